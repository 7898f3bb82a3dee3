/*
 * Creates and posts Android notifications at two importance levels. On Android 8.0+,
 * createChannels registers a low and a high channel and stores their ids in static fields that
 * createBuilder later reads. createChannels must therefore run before any builder is made on those
 * versions, or the builder gets the empty initial ids. buildNotification fills in text, ticker and
 * time, then applies the night-time quiet rule, the stored vibration preference, sound and LED
 * settings. showNotification posts the result under msgId, and cancelNotification removes it by
 * the same id.
 */
package cn.weldalor.network;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.obvalia.utils.AppInfoUtils;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.PreferencesHolder;

public class NotificationHelper {
    /**
     * Both ids stay empty until createChannels runs on 8.0+.
     */
    private static String lowChannelId = "";
    private static String highChannelId = "";

    /**
     * android 8.0 中需要创建通知的渠道（高低优先级）
     */
    public static void createChannels(Context context, String channelPrefix, String channelName) {
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
            // A prefix "app" gives "d.app.d" and "h.app.h"; both channels share the one display
            // name.
            lowChannelId = "d." + channelPrefix + ".d";
            highChannelId = "h." + channelPrefix + ".h";
            final NotificationChannel lowChannel = new NotificationChannel(lowChannelId, channelName, NotificationManager.IMPORTANCE_LOW);
            final NotificationChannel highChannel = new NotificationChannel(highChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            // On 8.0+ the channel settings, not the notification's defaults or LED fields, decide
            // lights and badges, and here both are turned off.
            lowChannel.enableLights(false);
            lowChannel.setShowBadge(false);
            highChannel.enableLights(false);
            highChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(lowChannel);
            notificationManager.createNotificationChannel(highChannel);
        }
    }

    /**
     * Below 8.0 the single-argument constructor is used, which takes no channel.
     */
    public static Notification.Builder createBuilder(Context context, boolean highPriority) {
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
            if (highPriority) {
                return new Notification.Builder(context, highChannelId);
            } else {
                return new Notification.Builder(context, lowChannelId);
            }
        } else {
            return new Notification.Builder(context);
        }
    }

    @TargetApi(17)
    public static Notification buildNotification(Context context, int iconResId, String defaultTitle, String text, PendingIntent intent, String title, String ticker, boolean withSound, boolean forceAlert, boolean highPriority) {
        Notification.Builder builder;
        Notification notification;

        // A null or empty title falls back to defaultTitle, and an empty ticker falls back to the
        // body text.
        title = TextUtils.isEmpty(title) ? defaultTitle : title;
        ticker = TextUtils.isEmpty(ticker) ? text : ticker;


        builder = createBuilder(context, highPriority);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(intent);
        builder.setSmallIcon(iconResId);
        builder.setTicker(ticker);
        builder.setWhen(System.currentTimeMillis());

        if (DeviceUtils.isSdkAtLeast(17)) {
            builder.setShowWhen(true);
        }

        // The Notification's public fields are edited directly after building.
        notification = builder.getNotification();
        // At night, unless forceAlert is set, every default is cleared, so there is no sound or
        // vibration. Otherwise vibration follows "vibrate_settings" (true when unset), and sound
        // is added only when withSound is set.
        if (!forceAlert && AppInfoUtils.isNightTime()) {
            notification.defaults = 0;
        } else {
            PreferencesHolder pref = new PreferencesHolder(context);
            SharedPreferences preferences = pref.getPrefs();
            if (preferences.getBoolean("vibrate_settings", true)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.defaults &= ~Notification.DEFAULT_VIBRATE;
            }
            if (withSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // This assignment replaces any flags the builder set. Auto-cancel dismisses the
        // notification on tap, and the LED blinks green for 500 ms on and 1000 ms off.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 500;
        notification.ledOffMS = 1000;

        // Before 8.0, importance comes from the priority field; the NoSuchFieldError catch covers
        // runtimes that lack it.
        if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.O) && highPriority) {
            try {
                notification.priority = Notification.PRIORITY_MAX;
            } catch (NoSuchFieldError ignored) {

            }
        }

        return notification;
    }

    /**
     * Shortcut that always uses the low-priority channel.
     */
    public static void showNotification(Context context, int iconResId, String defaultTitle, int msgId, String text, PendingIntent intent, String title, String ticker, boolean withSound, boolean forceAlert) {
        showNotification(context, iconResId, defaultTitle, msgId, text, intent, title, ticker, withSound, forceAlert, false);
    }

    public static void showNotification(Context context, int iconResId, String defaultTitle, int msgId, String text, PendingIntent intent, String title, String ticker, boolean withSound, boolean forceAlert, boolean highPriority) {
        Notification notification;

        notification = buildNotification(context, iconResId, defaultTitle, text, intent, title, ticker, withSound, forceAlert, highPriority);

        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same msgId replaces the notification already shown under that id.
        notificationManager.notify(msgId, notification);
    }

    public static void cancelNotification(Context c, int msgId) {
        NotificationManager notificationManager = (NotificationManager)c.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(msgId);
    }
}
