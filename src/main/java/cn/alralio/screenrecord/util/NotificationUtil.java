/*
 * Builds the notification that ScreenRecordManager's foreground service shows, configured from
 * optional JSON keys. The channel, identified by the package name, is created once per process
 * behind the static isCreatedChannel flag, so light and badge settings in later configs have no
 * effect. Icons, title and text fall back to app metadata or fixed defaults, and any exception
 * makes buildNotification return null. getBooleanValue and getString return the default when data
 * is null or lacks the key.
 */
package cn.alralio.screenrecord.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;

import com.alibaba.fastjson.JSONObject;

public class NotificationUtil {
    /**
     * Fixed id given to startForeground; posting again with it replaces the same notification.
     */
    public static final int NOTIFY_ID = 2023;

    /**
     * Cached on first use and shared by every later call.
     */
    private static NotificationManager notificationManager;
    private static boolean isCreatedChannel = false;
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundMediaProjection";

    // 构建前台服务通知
    public static Notification buildNotification(Context context, JSONObject data) {
        Notification notification = null;
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = context.getPackageName();
            if (!isCreatedChannel) {
                NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(getBooleanValue(data, "enableLights", true));
                // lightColor must be in a form Color.parseColor accepts; anything else throws
                // IllegalArgumentException, which is caught below, so buildNotification returns
                // null.
                channel.setLightColor(Color.parseColor(getString(data, "lightColor", "#0000FF")));
                channel.setShowBadge(getBooleanValue(data, "showBadge", true));
                notificationManager.createNotificationChannel(channel);
                isCreatedChannel = true;
            }

            Notification.Builder builder = new Notification.Builder(context, channelId);
            // Stays 0 if the package lookup below fails.
            int iconId = 0;
            String appName = "\u5e94\u7528";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                iconId = packageInfo.applicationInfo.icon;
                int labelId = packageInfo.applicationInfo.labelRes;
                // A missing label resource throws here; the exception is caught and appName keeps
                // its default.
                appName = context.getResources().getString(labelId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 小图标
            if (data.containsKey("smallIconPath")) {
                // 根据图标路径画小图标
                builder.setSmallIcon(Icon.createWithFilePath(data.getString("smallIconPath")));
            } else if (data.containsKey("smallIcon")) {
                // 通过图标数据画小图标
                Bitmap smallIcon = ConvertUtil.convertToBitmap(data.getString("smallIcon"));
                // If the conversion yields null, the app's own icon is used instead.
                if (smallIcon != null) {
                    builder.setSmallIcon(Icon.createWithBitmap(smallIcon));
                } else {
                    builder.setSmallIcon(iconId);
                }
            } else {
                builder.setSmallIcon(iconId);
            }
            // 大图标
            if (data.containsKey("largeIcon")) {
                Bitmap largeIcon = ConvertUtil.convertToBitmap(data.getString("largeIcon"));
                if(largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
            }
            // 标题和正文
            String contentTitle = getString(data, "contentTitle", appName);
            String contentText = getString(data, "contentText", "\u6b63\u5728\u540e\u53f0\u8fd0\u884c");
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setWhen(System.currentTimeMillis());
            // intent
            Intent i_continuation = new Intent(context, Class.forName("io.dcloud.PandoraEntryActivity"));//用于返回app程序
            // Tapping opens the activity loaded by name above; if that class is absent,
            // ClassNotFoundException is caught and null is returned.
            PendingIntent pendingIntentContinuation = PendingIntent.getActivity(context, 0, i_continuation, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntentContinuation);
            notification = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * Returns an empty string instead of throwing when the label cannot be read; catching
     * Throwable covers Errors as well.
     */
    public static String getAppName(Context context) {
        String title = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int labelId = packageInfo.applicationInfo.labelRes;
            title = context.getResources().getString(labelId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * {enableLights:false} gives false, while {} or null data gives def.
     */
    public static boolean getBooleanValue(JSONObject data, String key, boolean def) {
        if (data != null && data.containsKey(key)) {
            return data.getBooleanValue(key);
        } else {
            return def;
        }
    }

    /**
     * A present key returns its value even if it is null; only a missing key or null data gives
     * def.
     */
    public static String getString(JSONObject data, String key, String def) {
        if (data != null && data.containsKey(key)) {
            return data.getString(key);
        } else {
            return def;
        }
    }
}
