/*
 * Posts app notifications and schedules a daily evening reminder broadcast. post() refuses to
 * notify when permission, the app-wide switch or the target channel blocks it. It then rewrites
 * the tap target to a URI that passes MainActivity.trusted and carries no sign-in parameters.
 * show() creates the default channel first so post() has a channel to use. schedule() always
 * cancels any existing reminder before optionally registering it again, so it can be called
 * repeatedly.
 */
package com.valvotia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

final class Notifications {
    static final String CHANNEL = "tilawah_updates";

    /**
     * Creating a channel whose id already exists does not duplicate it, so this can run before
     * every post.
     */
    static void channels(Context c) {
        c.getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(CHANNEL, "Tilawah IQ updates", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Below API 33 there is no runtime notification permission, so only the app-wide switch is
     * checked.
     */
    static boolean allowed(Context c) {
        return (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
            && c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Returns a user-facing message, or null when posting may go ahead; a channel that does not
     * exist counts as not blocked.
     */
    static String blockReason(Context c, String channelId) {
        if (!allowed(c))
            return "Tilawah IQ notifications are disabled in Android app settings.";
        NotificationChannel channel = c.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
            return "This Tilawah IQ notification category is disabled. Enable it in Android app settings.";
        return null;
    }

    static void show(Context c, String title, String body, String url, int id) {
        channels(c);
        post(c, title, body, url, id, CHANNEL);
    }

    static boolean post(Context c, String title, String body, String url, int id, String channelId) {
        if (blockReason(c, channelId) != null) return false;
        // A path like "/library" becomes absolute on the app origin. A value starting with "//" is
        // a network-path reference naming a host, so it is left alone.
        if (url != null && url.startsWith("/") && !url.startsWith("//")) url = "https://app.recitation.example" + url;
        Uri safeUri = Uri.parse(url == null ? "https://app.recitation.example/" : url);
        // Any URI that fails MainActivity.trusted, or that carries access_token, refresh_token or
        // code in its query or fragment, falls back to the origin root.
        if (!MainActivity.trusted(safeUri) || OAuthReturn.containsAuthMaterial(safeUri.toString()))
            safeUri = Uri.parse("https://app.recitation.example/");
        // The notification id doubles as the request code, so each id keeps its own PendingIntent,
        // and UPDATE_CURRENT replaces the data when an id is reused.
        PendingIntent open = PendingIntent.getActivity(c, id, new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(safeUri).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        c.getSystemService(NotificationManager.class).notify(id, new Notification.Builder(c, channelId)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).build());
        return true;
    }

    /**
     * The fixed request code and intent return the same PendingIntent identity on every call,
     * which lets schedule() cancel an alarm registered earlier.
     */
    static PendingIntent reminder(Context c) {
        return PendingIntent.getBroadcast(c, 41, new Intent(c, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void schedule(Context c) {
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        alarms.cancel(reminder(c));
        // The reminder preference defaults to off; when off, the cancel above leaves no alarm.
        if (!c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("reminder", false)) return;
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 19); next.set(Calendar.MINUTE, 0); next.set(Calendar.SECOND, 0);
        // Targets 19:00 local time today. If that time has passed or is exactly now, for example a
        // call at 20:15, the first trigger moves to tomorrow. Delivery is inexact and repeats
        // every 86,400,000 ms, which is one day.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, reminder(c));
    }
}
