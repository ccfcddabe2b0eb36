/*
 * Coordinates screen recording through one shared instance. startRecord stores the activity and
 * target path, reads the display metrics, and then either reuses a stored capture grant (when
 * screenCaptureIntent is set) or asks the system for one via startActivityForResult. The host must
 * forward onActivityResult, which keeps the granted Intent and binds ScreenRecordService. Once
 * connected, the service is put in the foreground and yields a MediaProjection; 150 ms later,
 * initRecorder connects a MediaRecorder surface to a mirrored virtual display, and recording
 * starts. stopRecord finalizes the file, unbinds the service, releases the recorder, display and
 * projection, and reports outcomes through OnVideoRecordListener.
 */
package cn.alralio.screenrecord;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.alralio.screenrecord.util.NotificationUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * 全局录屏管理器
 */
public class ScreenRecordManager {
    /**
     * Created lazily by getInstance; every piece of recording state below lives on this single
     * object, so it tracks one recording at a time.
     */
    private static ScreenRecordManager instance;

    private Activity mActivity = null;
    /**
     * Result Intent from the capture permission screen. It is not cleared by stopRecord, so a
     * later startRecord can skip the prompt when screenCaptureIntent is true.
     */
    private Intent mIntentData = null;
    private ScreenRecordService mScreenRecordService = null;
    /**
     * Set only after mediaRecorder.start() in the connection callback and cleared at the start of
     * stopRecord; it decides whether stopRecord calls stop() and unbinds the service.
     */
    private boolean isRecording = false;
    private boolean mAudioEnable = false;
    /**
     * Kept whole so the foreground notification can read its own keys from it. It starts as an
     * empty object, so buildNotification gets non-null data even if setRecordConfig was never
     * called.
     */
    private JSONObject mConfig = new JSONObject();

    private boolean screenCaptureIntent = false;    // 复用已获取的录屏授权
    private int videoEncoder = MediaRecorder.VideoEncoder.DEFAULT;  // 视频编码
    private int audioEncoder = MediaRecorder.AudioEncoder.AAC;      // 音频编码
    /**
     * 8388608 is 8 × 1024 × 1024, i.e. 8 Mbit/s.
     */
    private int videoEncodingBitRate = 8388608;     // 视频码率
    private int videoFrameRate = 30;                // 帧率

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private String savePath;
    private static final int REQUEST_CODE = 1024;

    private ScreenRecordManager() {

    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ScreenRecordManager getInstance() {
        if (instance == null) {
            synchronized (ScreenRecordManager.class) {
                if (instance == null) {
                    instance = new ScreenRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * **************************************************************
     * ********************************对外方法***********************
     * **************************************************************
     */
    // 设置是否记录音频
    public void setAudioEnabled(boolean enable) {
        mAudioEnable = enable;
    }

    // 设置录屏配置
    public void setRecordConfig(JSONObject config) {
        // A null config leaves all previous settings untouched. With a non-null config, keys it
        // lacks keep their current values, but mConfig is replaced outright, so notification
        // settings come only from the latest config.
        if (config != null) {
            mConfig = config;
            if (mConfig != null) {
                if (mConfig.containsKey("screenCaptureIntent")) {
                    this.screenCaptureIntent = mConfig.getBooleanValue("screenCaptureIntent");
                }
                if (mConfig.containsKey("videoEncoder")) {
                    this.videoEncoder = mConfig.getIntValue("videoEncoder");
                }
                if (mConfig.containsKey("audioEncoder")) {
                    this.audioEncoder = mConfig.getIntValue("audioEncoder");
                }
                if (mConfig.containsKey("videoEncodingBitRate")) {
                    this.videoEncodingBitRate = config.getIntValue("videoEncodingBitRate");
                }
                if (mConfig.containsKey("videoFrameRate")) {
                    this.videoFrameRate = config.getIntValue("videoFrameRate");
                }
            }
        }
    }

    // 设置录屏回调
    public void setVideoRecordListener(OnVideoRecordListener listener) {
        mVideoRecordListener = listener;
    }

    // 是否正在录制
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Validates the inputs and reports problems through onFailed, then stores the activity and
     * path for later steps; recording itself begins only after the service connects.
     */
    public void startRecord(Activity activity, String path) {
        if (activity == null) {
            if (mVideoRecordListener != null) {
                mVideoRecordListener.onFailed("activity is null");
            }
            return;
        }
        if (TextUtils.isEmpty(path)) {
            if (mVideoRecordListener != null) {
                mVideoRecordListener.onFailed("path is null");
            }
            return;
        }

        mActivity = activity;
        savePath = path;

        // These metrics later size the recorder and virtual display in initRecorder.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Reuse path: binds the service at once with the stored grant and shows no permission
        // screen.
        if (screenCaptureIntent && mIntentData != null) {
            bindService(mActivity);
        }else {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                // Launches only if some activity resolves the capture intent; if none does,
                // nothing happens and no listener callback fires.
                if (mActivity.getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    mActivity.startActivityForResult(captureIntent, REQUEST_CODE);
                }
            } else {
                if (mVideoRecordListener != null) {
                    mVideoRecordListener.onFailed("\u5f53\u524d\u624b\u673a\u6682\u4e0d\u652f\u6301\u5f55\u5c4f");
                }
            }
        }
    }

    /**
     * Resources are released even when not recording. onSuccess fires only if stop() did not
     * throw; otherwise onFailed does.
     */
    public void stopRecord() {
        // Only an active recording is stopped and the service unbound; the release steps below run
        // in every case, so this method also cleans up after a failed start.
        if (isRecording) {
            // Cleared before stop() so the manager reports not recording even when stop() throws.
            isRecording = false;
            if (mediaRecorder != null) {
                try {
                    // Listeners are detached before stop() so the recorder delivers no callbacks
                    // while it is being stopped and released.
                    mediaRecorder.setOnErrorListener(null);
                    mediaRecorder.setOnInfoListener(null);
                    mediaRecorder.setPreviewDisplay(null);
                    mediaRecorder.stop();
                    if (mVideoRecordListener != null) {
                        mVideoRecordListener.onEnd();
                        mVideoRecordListener.onSuccess(savePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // stop() throws when too little was recorded; the file is then unusable.
                    if (mVideoRecordListener != null) {
                        mVideoRecordListener.onEnd();
                        mVideoRecordListener.onFailed(e.getMessage());
                    }
                }
            }
            // Must run before mActivity is cleared at the end of this method, because unbinding
            // goes through that context.
            unbindService(mActivity);
        }

        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            // Stopping the projection ends capture; a later start gets a fresh projection through
            // the service connection.
            mediaProjection.stop();
            mediaProjection = null;
        }

        mActivity = null;
    }

    /**
     * The host activity's onActivityResult must call this. Only REQUEST_CODE (1024) is handled,
     * and other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                mIntentData = data;
                // Binds with the activity stored by startRecord; if stopRecord ran in between,
                // mActivity is null and bindService does nothing.
                bindService(mActivity);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (mVideoRecordListener != null) {
                    mVideoRecordListener.onCancel();
                }
            } else {
                if (mVideoRecordListener != null) {
                    mVideoRecordListener.onFailed("\u5f53\u524d\u624b\u673a\u6682\u4e0d\u652f\u6301\u5f55\u5c4f");
                }
            }
        }
    }

    /**
     * **************************************************************
     * ********************************内部方法***********************
     * **************************************************************
     */
    private boolean initRecorder() {
        // Creates the parent directory if needed and deletes any existing file, so each recording
        // starts from an empty path; for /sdcard/a/b.mp4, /sdcard/a is created.
        File file = new File(savePath);
        File saveDir = file.getParentFile();
        if (!saveDir.exists() || !saveDir.isDirectory()) {
            saveDir.mkdirs();
        }
        if (file.exists()) file.delete();

        mediaRecorder = new MediaRecorder();

        // Caps each side independently: a 1440×3200 screen records at 1080×1920, while a 720×1280
        // screen keeps its size.
        int w = Math.min(displayMetrics.widthPixels, 1080);
        int h = Math.min(displayMetrics.heightPixels, 1920);
        // MediaRecorder requires sources before setOutputFormat and encoders after it, so audio is
        // configured in two separate places.
        if (mAudioEnable) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(videoEncoder);
        if (mAudioEnable) {
            mediaRecorder.setAudioEncoder(audioEncoder);
        }
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        mediaRecorder.setVideoSize(w, h);
        mediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
        mediaRecorder.setVideoFrameRate(videoFrameRate);
        try {
            // For a SURFACE video source, getSurface() is valid only after prepare(), so the
            // virtual display is created afterwards.
            mediaRecorder.prepare();
            // Android 14+ refuses capture until a callback is registered on the projection.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, mHandler);
            // Mirrors the screen into the recorder's input surface at the capped size and the real
            // density.
            virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", w, h, displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception here, from prepare() or display creation, makes the connection
            // callback clean up and call onFailed.
            return false;
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the result arrives asynchronously in
     * mServiceConnection.
     */
    private void bindService(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, ScreenRecordService.class);
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Removes the foreground notification before unbinding.
     */
    private void unbindService(Context context) {
        if (context != null) {
            if (mScreenRecordService != null) {
                mScreenRecordService.stopForeground(true);
            }
            context.unbindService(mServiceConnection);
        }
    }

    /**
     * Drives the remaining startup steps once the bind completes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mScreenRecordService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mScreenRecordService = ((ScreenRecordService.MyBinder) service).getService();
            if (mScreenRecordService != null) {
                // The service is made foreground, with a notification built from mConfig, before
                // the projection is requested from it.
                mScreenRecordService.startForeground(NotificationUtil.NOTIFY_ID, NotificationUtil.buildNotification(mScreenRecordService, mConfig));
                // RESULT_OK is passed because mIntentData is only ever set from a granted result.
                mediaProjection = mScreenRecordService.getMediaProjection(Activity.RESULT_OK, mIntentData);
                // Recorder setup is deferred 150 ms and runs on mHandler's thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (initRecorder()) {
                            isRecording = true;
                            // Runs only after initRecorder has prepared the recorder and created
                            // the display; isRecording is already true, so a following stopRecord
                            // stops it.
                            mediaRecorder.start();
                            if (mVideoRecordListener != null) {
                                mVideoRecordListener.onStart();
                            }
                        } else {
                            // Not recording, so stopRecord alone would leave the service bound.
                            unbindService(mActivity);
                            stopRecord();
                            if (mVideoRecordListener != null) {
                                mVideoRecordListener.onFailed("\u5f53\u524d\u624b\u673a\u6682\u4e0d\u652f\u6301\u5f55\u5c4f");
                            }
                        }
                    }
                }, 150);
            }
        }
    };

    /**
     * **************************************************************
     * ********************************回调相关***********************
     * **************************************************************
     */
    private OnVideoRecordListener mVideoRecordListener = null;

    /**
     * onEnd precedes onSuccess or onFailed when a running recording stops. Start errors report
     * onFailed alone, and onCancel means the user declined the capture prompt.
     */
    public interface OnVideoRecordListener {
        void onStart();

        void onSuccess(String path);

        void onFailed(String msg);

        void onCancel();

        void onEnd();
    }

    /**
     * **************************************************************
     * ********************************内部类*************************
     * **************************************************************
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        // Handles no messages. The enclosing Handler binds to the Looper of the thread that first
        // calls getInstance, so that thread needs a Looper, and the delayed setup runs there.
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
}
