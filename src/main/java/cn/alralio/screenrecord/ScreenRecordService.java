/*
 * A bound Android service whose binder hands the binding client a direct reference to the service.
 * The client then calls getMediaProjection on it to turn the result of the screen-capture consent
 * screen into a MediaProjection.
 */
package cn.alralio.screenrecord;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * 录屏前台服务: bound by ScreenRecordManager, it hands out the MediaProjection while in the foreground.
 */
public class ScreenRecordService extends Service {
    private final MyBinder mBinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * resultCode and data must be the consent Activity's result, passed on unchanged. A grant
     * whose data carries no projection token cannot produce a projection, as the manager tests
     * show.
     */
    public MediaProjection getMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.getMediaProjection(resultCode, data);
    }

    /**
     * A local binder: it works only for clients in the same process, because getService returns
     * the service object itself rather than a proxy.
     */
    public class MyBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }
}
