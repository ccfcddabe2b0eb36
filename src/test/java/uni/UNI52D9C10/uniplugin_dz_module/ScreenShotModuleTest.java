/*
 * Checks the screenshot module's two JS methods, called by name through Host.callJs as the runtime
 * would. antiCapture sets FLAG_SECURE on the window of the page's Activity, and enableCapture
 * clears it; each replies {"code":200}. When the module's context is not an Activity, or it has no
 * instance at all, the window is untouched and no reply is sent.
 */
package uni.UNI52D9C10.uniplugin_dz_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import example.Host;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotModuleTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> replies = new ArrayList<>();

    /**
     * Sets the page instance as the runtime would after creating a module.
     */
    private ScreenShotModule module(Context context) {
        ScreenShotModule module = new ScreenShotModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(context);
        return module;
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void antiCaptureSetsFlagSecureAndReplies() throws Exception {
        Host.callJs(module(activity), "antiCapture", data -> replies.add(data.toString()));
        assertTrue(secure());
        // The reply object's toString gives its JSON text.
        assertEquals(List.of("{\"code\":200}"), replies);
    }

    @Test
    public void enableCaptureClearsFlagSecureAndReplies() throws Exception {
        // The flag is set first, so clearing it is observable.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Host.callJs(module(activity), "enableCapture", data -> replies.add(data.toString()));
        assertFalse(secure());
        assertEquals(List.of("{\"code\":200}"), replies);
    }

    @Test
    public void withoutAnActivityNothingChangesAndNoReply() throws Exception {
        ScreenShotModule noInstance = new ScreenShotModule();
        // Two cases: an Application context, which is not an Activity, and a module whose instance
        // was never set. callJs would pass on any exception, so the calls also show that neither
        // case throws.
        for (ScreenShotModule module : List.of(module(RuntimeEnvironment.getApplication()), noInstance)) {
            Host.callJs(module, "antiCapture", data -> replies.add(data.toString()));
            Host.callJs(module, "enableCapture", data -> replies.add(data.toString()));
        }
        assertFalse(secure());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void nullCallbackStillChangesTheFlag() throws Exception {
        ScreenShotModule module = module(activity);
        // A direct call, with a null callback, still changes the flag.
        module.antiCapture(null);
        assertTrue(secure());
        module.enableCapture(null);
        assertFalse(secure());
    }
}
