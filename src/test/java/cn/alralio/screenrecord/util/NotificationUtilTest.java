/*
 * Checks the notification that NotificationUtil.buildNotification makes from a JSON config, and
 * the notification channel it creates. Defaults come from the app: its label "Screen Record", its
 * icon, and the host's entry Activity as the tap target. Host.reset clears NotificationUtil's
 * static manager and channel flag before each test, so every test starts as a new process would.
 */
package cn.alralio.screenrecord.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.Host;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshChannelState() throws Exception {
        Host.reset();
    }

    private Notification build(String config) {
        return NotificationUtil.buildNotification(app, JSON.parseObject(config));
    }

    /**
     * The channel id is the app's package name.
     */
    private NotificationChannel channel() {
        return app.getSystemService(NotificationManager.class).getNotificationChannel(app.getPackageName());
    }

    /**
     * A 4 x 4 PNG as base64 with no line breaks and no data prefix, which ConvertUtil accepts
     * either way.
     */
    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void getAppNameReadsTheLabel() {
        assertEquals("Screen Record", NotificationUtil.getAppName(app));
    }

    @Test
    public void defaultsComeFromTheApp() {
        Notification notification = build("{}");
        assertEquals("Screen Record", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\u6b63\u5728\u540e\u53f0\u8fd0\u884c", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertNull(notification.getLargeIcon());
        // Tapping the notification opens the host's entry Activity, PandoraEntryActivity.
        assertEquals("io.dcloud.PandoraEntryActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 12+ refuses a PendingIntent that states no mutability.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Default channel: lights on, blue light and a badge.
        assertTrue(channel().shouldShowLights());
        assertEquals(Color.BLUE, channel().getLightColor());
        assertTrue(channel().canShowBadge());
    }

    @Test
    public void configSetsTextIconsAndTheChannelOnce() {
        // lightColor is a "#RRGGBB" string, so "#FF0000" becomes Color.RED below.
        JSONObject config = JSON.parseObject("{contentTitle:'T',contentText:'X',enableLights:false,lightColor:'#FF0000',showBadge:false}");
        config.put("largeIcon", png());
        Notification notification = NotificationUtil.buildNotification(app, config);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("X", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertFalse(channel().shouldShowLights());
        assertEquals(Color.RED, channel().getLightColor());
        assertFalse(channel().canShowBadge());

        // A second build with other values leaves the channel as first created: still red, still
        // no badge.
        build("{lightColor:'#00FF00',showBadge:true}");
        assertEquals(Color.RED, channel().getLightColor());
        assertFalse(channel().canShowBadge());
    }

    @Test
    public void smallIconFromPathElseDataElseTheAppIcon() {
        // smallIconPath wins over smallIcon and gives a URI icon. smallIcon data alone gives a
        // bitmap. Data that doesn't decode, such as 'A', falls back to the app icon resource.
        assertEquals(Icon.TYPE_URI, build("{smallIconPath:'/sdcard/icon.png',smallIcon:'" + png() + "'}").getSmallIcon().getType());
        assertEquals(Icon.TYPE_BITMAP, build("{smallIcon:'" + png() + "'}").getSmallIcon().getType());
        Icon fallback = build("{smallIcon:'A'}").getSmallIcon();
        assertEquals(Icon.TYPE_RESOURCE, fallback.getType());
        assertEquals(app.getApplicationInfo().icon, fallback.getResId());
    }

    @Test
    public void anUnreadableLightColorGivesNull() {
        // An unparsable colour makes the whole notification null rather than falling back to a
        // default colour.
        assertNull(build("{lightColor:'blue-ish'}"));
    }
}
