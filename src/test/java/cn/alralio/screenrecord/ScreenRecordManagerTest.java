/*
 * Drives ScreenRecordManager under Robolectric, with Host acting as the consent Activity, the
 * bindable ScreenRecordService and the system's projection grant. Each test clears the manager's
 * singleton state, starts a recording and answers the pending consent request through Host.answer.
 * It then checks, in order, the callbacks collected in events, the shadow of the manager's
 * MediaRecorder, the service's foreground state and the service bindings.
 */
package cn.alralio.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;

import cn.alralio.screenrecord.util.NotificationUtil;

import com.alibaba.fastjson.JSON;

import example.Host;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host.Events events = new Host.Events();
    private Activity activity;
    private ScreenRecordService service;
    private ScreenRecordManager manager;
    private String path;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        activity = Robolectric.buildActivity(Host.CallerActivity.class).setup().get();
        service = Host.install(activity);
        manager = ScreenRecordManager.getInstance();
        manager.setVideoRecordListener(events);
        // Nested folders that don't exist yet, so the first test can check that starting a
        // recording creates them.
        path = new File(folder.getRoot(), "new/dir/screen.mp4").getPath();
    }

    @Test
    @Config(qualifiers = "w1440dp-h3120dp-mdpi")
    public void startsWithTheConfigAndStopsReleasingAll() throws Exception {
        // The three config values come back unchanged from the recorder's shadow below: encoder 2,
        // bit rate 4000000 and frame rate 24.
        manager.setRecordConfig(JSON.parseObject("{videoEncoder:2,videoEncodingBitRate:4000000,videoFrameRate:24}"));
        manager.startRecord(activity, path);
        // true means a consent request was pending, so startRecord asked the user for permission.
        assertTrue(Host.answer(activity, Activity.RESULT_OK));

        assertEquals(List.of("onStart"), events);
        assertTrue(manager.isRecording());
        ShadowMediaRecorder recorder = Host.recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(new File(path).getAbsolutePath(), recorder.getOutputPath());
        assertTrue(new File(path).getParentFile().isDirectory());
        assertEquals(1080, recorder.getVideoWidth());
        assertEquals(1920, recorder.getVideoHeight());
        assertEquals(2, recorder.getVideoEncoder());
        assertEquals(4000000, recorder.getVideoEncodingBitRate());
        assertEquals(24, recorder.getVideoFrameRate());
        ShadowService shadowService = shadowOf(service);
        // Recording puts the service in the foreground with NotificationUtil's notification id.
        assertEquals(NotificationUtil.NOTIFY_ID, shadowService.getLastForegroundNotificationId());

        manager.stopRecord();
        assertEquals(List.of("onStart", "onEnd", "onSuccess(" + path + ")"), events);
        assertFalse(manager.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(Host.recorder());
        assertTrue(shadowService.isForegroundStopped());
        // Stopping unbinds the service connection that starting created.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

        // A second stop with nothing recording adds no callback.
        manager.stopRecord();
        assertEquals(3, events.size());
    }

    @Test
    public void audioOnAddsTheMicAndTheConfiguredEncoder() throws Exception {
        manager.setAudioEnabled(true);
        manager.setRecordConfig(JSON.parseObject("{audioEncoder:1}"));
        manager.startRecord(activity, path);
        Host.answer(activity, Activity.RESULT_OK);
        // With audio on, the microphone is the source and the configured audioEncoder 1 reaches
        // the recorder.
        assertEquals(MediaRecorder.AudioSource.MIC, Host.recorder().getAudioSource());
        assertEquals(1, Host.recorder().getAudioEncoder());
    }

    @Test
    public void refusesANullActivityAndAnEmptyPath() {
        // Both inputs are checked before consent is asked: no consent Activity is started, and an
        // empty path gets the same message as a null one.
        manager.startRecord(null, path);
        manager.startRecord(activity, "");
        assertEquals(List.of("onFailed(activity is null)", "onFailed(path is null)"), events);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void consentCancelledOrRefused() {
        manager.startRecord(activity, path);
        // RESULT_CANCELED gives onCancel. Code 5, which is neither OK nor CANCELED, gives
        // onFailed, and neither outcome leaves a service bound.
        Host.answer(activity, Activity.RESULT_CANCELED);
        assertEquals(List.of("onCancel"), events);
        manager.startRecord(activity, path);
        Host.answer(activity, 5);
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("onFailed("));
        assertFalse(manager.isRecording());
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aGrantWithoutAProjectionFails() throws Exception {
        manager.startRecord(activity, path);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A RESULT_OK answer whose Intent has no projection token. It is sent directly rather than
        // through Host.answer, so settle must run the queued steps.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        Host.settle();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("onFailed("));
        assertFalse(manager.isRecording());
        assertNull(Host.recorder());
        // The failure comes after the service went to the foreground and was bound, so both must
        // be undone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void reusesAnEarlierGrantOnlyWhenConfigured() {
        // Without screenCaptureIntent, every start asks for consent again, which answer returning
        // true proves.
        manager.startRecord(activity, path);
        Host.answer(activity, Activity.RESULT_OK);
        manager.stopRecord();
        manager.startRecord(activity, path);
        assertTrue(Host.answer(activity, Activity.RESULT_OK));
        manager.stopRecord();

        // With screenCaptureIntent true, the earlier grant is reused: no consent request is
        // pending, and settle alone lets the recording start.
        manager.setRecordConfig(JSON.parseObject("{screenCaptureIntent:true}"));
        manager.startRecord(activity, path);
        assertFalse(Host.answer(activity, Activity.RESULT_OK));
        Host.settle();
        assertTrue(manager.isRecording());
        assertEquals("onStart", events.get(events.size() - 1));
    }
}
