/*
 * A test host that plays the uni-app runtime (calling module methods by name), the caller's
 * Activity (forwarding results) and the system (consent screen, service binding, projection
 * token). It also reaches private static state by reflection. Tests use it in this order: reset,
 * build a CallerActivity, install, call startRecord on the manager, then answer or settle. After
 * that they can inspect the recorder.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import cn.alralio.screenrecord.ScreenRecordManager;
import cn.alralio.screenrecord.ScreenRecordService;
import cn.alralio.screenrecord.util.NotificationUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Plays the parts that the uni-app runtime, the app's Activity and Android's system give the plug-in. */
public final class Host {
    /** The caller's Activity: forwards results to ScreenRecordManager as the library requires. */
    public static class CallerActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwarding happens after super, for every request code; the manager decides which
            // results are its own.
            ScreenRecordManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Every listener callback, in order. */
    public static class Events extends ArrayList<String> implements ScreenRecordManager.OnVideoRecordListener {
        /**
         * Each callback is stored as a string, so tests can compare the whole sequence with
         * List.of.
         */
        public void onStart() { add("onStart"); }
        public void onSuccess(String path) { add("onSuccess(" + path + ")"); }
        public void onFailed(String msg) { add("onFailed(" + msg + ")"); }
        public void onCancel() { add("onCancel"); }
        public void onEnd() { add("onEnd"); }
    }

    /** Calls a JS method the way the runtime does: by name, among those marked @UniJSMethod. */
    public static void callJs(UniModule module, String name, UniJSCallback callback) throws Exception {
        // getMethods lists only public methods, inherited ones included, and the first match by
        // name is used. It is invoked with the callback as its only argument, on the calling
        // thread, whatever the annotation's uiThread says.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module, callback);
                return;
            }
        }
        // An exception thrown by the invoked method arrives wrapped in InvocationTargetException;
        // an unknown name ends here.
        throw new NoSuchMethodException(name);
    }

    /** Makes the consent Activity resolvable and ScreenRecordService bindable; returns the service. */
    public static ScreenRecordService install(Activity activity) {
        Application app = activity.getApplication();
        MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
        // Registers the consent Activity's component, so Robolectric can resolve the consent
        // Intent that startActivityForResult sends.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(manager.createScreenCaptureIntent().getComponent());
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        Intent intent = new Intent(app, ScreenRecordService.class);
        // Any bindService to ScreenRecordService now gets this service's binder, so the manager
        // works with the same instance the tests inspect through shadowOf.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Answers the pending consent request as the system does (a grant carries a projection token); false if none. */
    public static boolean answer(Activity activity, int resultCode) {
        // Taking the request consumes it, so a second answer without a new startRecord returns
        // false.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) return false;
        // Only RESULT_OK carries grant data; any other code delivers a null Intent.
        shadowOf(activity).receiveResult(request.intent, resultCode, resultCode == Activity.RESULT_OK ? grant() : null);
        settle();
        return true;
    }

    /** Lets the service connect and the recorder start 150 ms later. */
    public static void settle() {
        // idle runs what is already queued, such as the service connection. idleFor then moves the
        // clock 150 ms ahead to run the delayed start.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /**
     * Builds the grant Intent: a Binder under EXTRA_MEDIA_PROJECTION with a proxy IMediaProjection
     * attached. Calling attachInterface with the interface's name makes queryLocalInterface on the
     * token return the proxy in-process.
     */
    static Intent grant() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    // applyVirtualDisplayFlags hands back the flags it was given. Any other
                    // boolean method answers true, int and long methods answer 0, and everything
                    // else answers null.
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    if (method.getName().equals("asBinder")) return token;
                    if (type == boolean.class) return true;
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** The recorder that ScreenRecordManager holds now, or null. */
    public static ShadowMediaRecorder recorder() throws Exception {
        // Reads the manager's private mediaRecorder field. A rename there makes getDeclaredField
        // throw NoSuchFieldException.
        MediaRecorder recorder = (MediaRecorder) field(ScreenRecordManager.class, "mediaRecorder").get(ScreenRecordManager.getInstance());
        return recorder == null ? null : shadowOf(recorder);
    }

    /** Forgets the process-wide state that ScreenRecordManager and NotificationUtil keep, as a new process would. */
    public static void reset() throws Exception {
        // Static fields are set with a null receiver. The field names must match the private
        // statics of ScreenRecordManager and NotificationUtil.
        field(ScreenRecordManager.class, "instance").set(null, null);
        field(NotificationUtil.class, "notificationManager").set(null, null);
        field(NotificationUtil.class, "isCreatedChannel").set(null, false);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // Needed because the fields are private.
        field.setAccessible(true);
        return field;
    }
}
