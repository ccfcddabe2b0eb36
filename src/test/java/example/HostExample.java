/*
 * A runnable walk-through of the plug-in as a host app would drive it. It calls the screenshot
 * module's JS methods and prints FLAG_SECURE after each one. It then records through
 * ScreenRecordManager, using the path, config, audio and consent given as system properties. It
 * prints the callbacks, the recorder's settings and the foreground notification, and finally stops
 * and prints the callbacks that stopping produced.
 */
package example;

import android.app.Activity;
import android.app.Notification;
import android.view.WindowManager;

import cn.alralio.screenrecord.ScreenRecordManager;
import cn.alralio.screenrecord.ScreenRecordService;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import uni.UNI52D9C10.uniplugin_dz_module.ScreenShotModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the host for the plug-in. Run: mvn -q test -Dtest=HostExample
 * [-Djs=antiCapture,enableCapture] [-Dpath=FILE] [-Dconfig=JSON] [-Daudio=true] [-Dconsent=ok|cancel]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Host.CallerActivity activity = Robolectric.buildActivity(Host.CallerActivity.class).setup().get();

        ScreenShotModule module = new ScreenShotModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
        // An empty entry is skipped, so -Djs= with no value calls no JS method.
        for (String js : System.getProperty("js", "antiCapture,enableCapture").split(",")) {
            if (js.isEmpty()) continue;
            Host.callJs(module, js, data -> System.out.println(js + " callback: " + data));
            boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            System.out.println(js + " -> FLAG_SECURE " + (secure ? "on" : "off"));
        }

        // The recording part needs the consent Activity and the service installed first.
        ScreenRecordService service = Host.install(activity);
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        Host.Events events = new Host.Events();
        manager.setRecordConfig(JSON.parseObject(System.getProperty("config", "{}")));
        // Boolean.getBoolean is true only when the property "audio" equals "true", ignoring case.
        manager.setAudioEnabled(Boolean.getBoolean("audio"));
        manager.setVideoRecordListener(events);
        manager.startRecord(activity, System.getProperty("path", "target/example/screen.mp4"));
        // Any consent value other than "cancel", including none, answers RESULT_OK.
        Host.answer(activity, "cancel".equals(System.getProperty("consent")) ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
        System.out.println("callbacks: " + events + ", isRecording() " + manager.isRecording());

        ShadowMediaRecorder recorder = Host.recorder();
        // Null when the recorder is no longer held, for example after a cancel or a failed start.
        if (recorder != null) {
            System.out.println("recorder: file " + recorder.getOutputPath() + ", size " + recorder.getVideoWidth() + "x"
                    + recorder.getVideoHeight() + ", video encoder " + recorder.getVideoEncoder() + ", bitrate "
                    + recorder.getVideoEncodingBitRate() + ", frame rate " + recorder.getVideoFrameRate()
                    + (recorder.getAudioSource() > 0 ? ", audio source " + recorder.getAudioSource()
                    + ", audio encoder " + recorder.getAudioEncoder() : ", no audio"));
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        // Cleared so the printed list shows only what stopRecord adds.
        events.clear();
        manager.stopRecord();
        System.out.println("stopRecord(): " + events + ", isRecording() " + manager.isRecording());
    }
}
