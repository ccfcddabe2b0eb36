// Stand-in for the uni-app runtime's module base class (the runtime is a host no registry serves):
// the runtime creates a module and sets its instance; only the members the plug-in calls are here.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** The page instance that a module runs in; it answers the context it was made with. */
    public static class UniSDKInstance {
        private final Context mContext;

        public UniSDKInstance(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }
    }
}
