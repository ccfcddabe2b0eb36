/*
 * Lets uni-app JavaScript block or allow screenshots of the hosting Activity's window by setting
 * or clearing FLAG_SECURE, then reporting code 200 through the optional callback.
 */
package uni.UNI52D9C10.uniplugin_dz_module;

import android.app.Activity;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 屏幕截屏实现
 *
 */
public class ScreenShotModule extends UniModule {
    /**
     * 防截屏
     */
    @UniJSMethod(uiThread = true)
    public void antiCapture(UniJSCallback callback){
        // This only acts when the instance's context is an Activity; otherwise nothing changes and
        // the callback is never invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // FLAG_SECURE makes Android treat the window as secure, preventing screenshots and
            // display on non-secure displays.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 200);
                callback.invoke(result);
            }
        }
    }
    /**
     * 允许截屏
     */
    @UniJSMethod(uiThread = true)
    public void enableCapture(UniJSCallback callback){
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // This undoes antiCapture; clearing a flag that is not set leaves the window
            // unchanged.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 200);
                callback.invoke(result);
            }
        }
    }
}
