/*
 * These Robolectric tests follow the alarm, reminder and push paths from end to end. Each test
 * schedules through one of the app's entry points: WebsiteNotifications, NativeAlarms, the
 * settings switch, PushService or a boot broadcast. It then reads what the shadow AlarmManager
 * holds, fires it with deliver(), and checks the notifications posted, the services started and
 * the screens shown. setUp resets the time zone, clock, permissions, exact-alarm access,
 * full-screen access and alarm tone, so every test starts from the same phone state. Checks on
 * screens walk the view tree through views(), texts(), click() and find().
 */
package com.valvotia.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/**
 * Alarms, reminders and push notifications. System.currentTimeMillis() follows
 * Robolectric's clock only inside instrumented classes, so the app classes that read it are
 * instrumented. Every test starts that clock at 08:00 today (the host's date, which
 * Notifications.schedule reads through Calendar) in Riyadh, and only moves it forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmsTest.FullScreenAccess.class, instrumentedPackages = {
    "com.valvotia.app.NativeAlarms", "com.valvotia.app.WebsiteNotifications", "com.valvotia.app.Notifications",
    "com.valvotia.app.AlarmSettingsActivity", "com.valvotia.app.PushService"})
public class AlarmsTest {
    // setUp makes this zone the JVM default, so app code that reads the default zone agrees with
    // the times at() computes.
    static final ZoneId ZONE = ZoneId.of("Asia/Riyadh");
    static final long MINUTE = 60_000L;
    // setUp grants this runtime notification permission, and the walkthrough test denies it to
    // start without access.
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    /** "Full-screen alarms" access, which Robolectric always reports as denied. */
    @Implements(NotificationManager.class)
    public static class FullScreenAccess extends ShadowNotificationManager {
        /**
         * The field is static, so the shadow and the tests read one shared value. setUp puts it
         * back to true because one test sets it to false.
         */
        static boolean allowed;
        /**
         * The override applies only from API 34, the level at which canUseFullScreenIntent is
         * available.
         */
        @Implementation(minSdk = 34) protected boolean canUseFullScreenIntent() { return allowed; }
    }

    Application app;
    AlarmManager alarmManager;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;
    // The date is captured once in ZONE. at() counts its days from it, so day 0 stays the first
    // day even after the clock passes midnight.
    LocalDate today;

    @Before public void setUp() {
        // The default zone has to be in place before "today" is read and before any app code
        // builds a Calendar.
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        app = RuntimeEnvironment.getApplication();
        alarmManager = app.getSystemService(AlarmManager.class);
        alarms = shadowOf(alarmManager);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        today = LocalDate.now(ZONE);
        // From here every test begins at 08:00 on day 0. A time such as 07:30 today has therefore
        // already passed.
        moveClockTo(at(0, 8, 0));
        shadowOf(app).grantPermissions(NOTIFY);
        // Exact-alarm access is granted by default; single tests take it away to check refusal and
        // waiting.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        FullScreenAccess.allowed = true;
        // The phone has an alarm tone and its alarm volume up.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // The default alarm tone is registered as 30,000 ms of media with no preparation delay, so
        // MediaPlayer in the ringing service can prepare it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
            new ShadowMediaPlayer.MediaInfo(30_000, 0));
    }

    @Test public void websiteReminderFiresOpensItsLinkAndComesBackNextDay() throws Exception {
        // The reminder is set for 07:30 daily, while the clock already reads 08:00.
        WebsiteNotifications.schedule(app, new JSONArray().put(new JSONObject().put("id", 1200)
            .put("title", "Surah Al-Kahf").put("body", "Read Al-Kahf before Jumu'ah.")
            .put("schedule", new JSONObject().put("on", new JSONObject().put("hour", 7).put("minute", 30)).put("repeats", true))
            .put("extra", new JSONObject().put("link", "/surah/18"))));

        ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        // Because 07:30 today has passed, the first ring comes 07:30 tomorrow, which is at(1, 7,
        // 30).
        assertEquals(at(1, 7, 30), reminder.triggerAtTime);
        assertEquals(WebsiteReminderReceiver.class.getName(), target(reminder.operation).getComponent().getClassName());
        deliver(reminder);

        // The posted notification takes the reminder's own id, 1200, as its notification id.
        Notification posted = notifications.getNotification(1200);
        assertEquals("Surah Al-Kahf", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = target(posted.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The relative link "/surah/18" is resolved against the https app.example host.
        assertEquals("https://app.example/surah/18", open.getDataString());
        // Launching MainActivity with the tap's intent must load that exact URL, because the link
        // is trusted and carries no sign-in material.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://app.example/surah/18", shadowOf(find(main, WebView.class)).getLastLoadedUrl());

        // Delivering the repeating reminder arms it again one day later, at 07:30 on day 2.
        assertEquals(at(2, 7, 30), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test public void dailyReminderSwitchArmsSevenPmAndPostsNotification41() throws Exception {
        Activity settings = Robolectric.buildActivity(AlarmSettingsActivity.class, new Intent(app, AlarmSettingsActivity.class)).setup().get();
        Switch daily = find(settings, Switch.class);
        // The switch starts off because the "reminder" preference has not been saved yet.
        assertFalse(daily.isChecked());
        // performClick toggles the switch, which fires its listener, saves the preference and
        // calls Notifications.schedule.
        daily.performClick();
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("reminder", false));

        ScheduledAlarm evening = alarms.getNextScheduledAlarm();
        assertEquals(ReminderReceiver.class.getName(), target(evening.operation).getComponent().getClassName());
        // Notifications.schedule starts from Calendar.getInstance(), whose milliseconds it keeps.
        assertEquals(at(0, 19, 0), evening.triggerAtTime / 1000 * 1000);
        // The daily reminder repeats with AlarmManager's one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, evening.interval);
        deliver(evening);

        // The daily reminder always posts under the fixed notification id 41.
        Notification posted = notifications.getNotification(41);
        assertEquals("Time for your tilawah", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://app.example/", target(posted.contentIntent).getDataString());
    }

    // Play services hands each message to the manifest's FirebaseInstanceIdReceiver, which
    // binds the MESSAGING_EVENT service (Robolectric binds to the binder the test registers).
    @Test public void pushTokenIsSavedAndMessagesBecomeNotifications() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // This checks that the manifest routes the MESSAGING_EVENT intent to PushService before
        // the service is built.
        assertEquals(PushService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        PushService push = Robolectric.buildService(PushService.class, event).create().get();
        // Robolectric then hands this binder to the Firebase receiver's bindService call.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), push.onBind(event));
        // A new token is stored under "pushToken" in the "app" preferences.
        push.onNewToken("push-token-1");
        assertEquals("push-token-1", app.getSharedPreferences("app", 0).getString("pushToken", null));

        // The message carries both a notification block and data. The data title, body and "url"
        // must win, and "link" must be ignored.
        Bundle both = notificationBlock("Block title", "Block body");
        both.putString("title", "Data title");
        both.putString("body", "Data body");
        both.putString("url", "/juz/30");
        both.putString("link", "https://app.example/not-this");
        both.putString("google.message_id", "push-1");
        // The notification id comes from the time the message is received, masked to 31 bits. For
        // example, a time whose low 32 bits are 0x80000005 gives id 5, which is never negative.
        long sent = now();
        // This broadcast goes through Firebase's own receiver and service binding, which completes
        // asynchronously. The loop below therefore waits for the notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(both));
        // The loop polls at most 100 times with a 20 ms sleep, about 2 seconds, idling the main
        // looper each time.
        for (int wait = 0; wait < 100 && notifications.size() == 0; wait++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        Notification fromData = notifications.getNotification((int) (sent & 0x7fffffff));
        assertEquals("Data title", fromData.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data body", fromData.extras.getString(Notification.EXTRA_TEXT));
        // The data "url" value "/juz/30" opens on the app.recitation.example host, not on the host
        // given in "link".
        assertEquals("https://app.recitation.example/juz/30", target(fromData.contentIntent).getDataString());

        // The clock moves one second forward so the second message gets a different id from the
        // first.
        moveClockTo(now() + 1000);
        Bundle blockOnly = notificationBlock("Block title", "Block body");
        blockOnly.putString("link", "https://app.example/daily");
        sent = now();
        // Without a data title, body or "url", the notification block supplies the text and "link"
        // supplies the page.
        push.onMessageReceived(new RemoteMessage(blockOnly));
        Notification fromBlock = notifications.getNotification((int) (sent & 0x7fffffff));
        assertEquals("Block title", fromBlock.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Block body", fromBlock.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://app.example/daily", target(fromBlock.contentIntent).getDataString());
    }

    @Test public void websiteProfileSyncKeepsAlarm1001InStep() throws Exception {
        // The account is in UUID form, which syncWebsite accepts; the refusal test shows that a
        // free-form string is rejected.
        String account = "0f8fad5b-d9cb-469f-a165-70867728950e";
        JSONObject profile = new JSONObject().put("reminder_time", "06:30").put("notifications_enabled", true)
            .put("alarm_style", true).put("reminder_sound", "adhan").put("daily", true);
        // The "satisfied" flag is false, as on an ordinary profile sync. The answer reports
        // enabled, waiting and the next ring time.
        JSONObject answer = NativeAlarms.syncWebsite(app, account, profile, false);
        assertTrue(answer.getBoolean("enabled"));
        assertFalse(answer.getBoolean("waiting"));
        // A reminder at 06:30 is earlier than 08:00, so the alarm is set for tomorrow.
        assertEquals(at(1, 6, 30), answer.getLong("at"));
        assertEquals(at(1, 6, 30), armedAlarm(1001).triggerAtTime);

        // profile.put changes the same object in place, so every later call in this test carries
        // 07:15.
        answer = NativeAlarms.syncWebsite(app, account, profile.put("reminder_time", "07:15"), false);
        assertEquals(at(1, 7, 15), answer.getLong("at"));
        assertEquals(at(1, 7, 15), NativeAlarms.get(app, 1001).getLong("at"));
        assertEquals(at(1, 7, 15), armedAlarm(1001).triggerAtTime);

        // When notifications are turned off on the website, both the saved entry 1001 and its
        // armed alarm are removed.
        answer = NativeAlarms.syncWebsite(app, account, profile.put("notifications_enabled", false), false);
        assertFalse(answer.getBoolean("enabled"));
        assertNull(NativeAlarms.get(app, 1001));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        NativeAlarms.syncWebsite(app, account, profile.put("notifications_enabled", true), false);
        assertNotNull(armedAlarm(1001));
        // Deleting the alarm on the phone means the next ordinary sync does not bring it back. The
        // sync only answers that the alarm was removed on the phone.
        NativeAlarms.cancel(app, 1001);  // deleted on the phone
        answer = NativeAlarms.syncWebsite(app, account, profile, false);
        assertTrue(answer.getBoolean("removedOnPhone"));
        assertNull(NativeAlarms.get(app, 1001));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void websiteAlarmRingsSnoozesAndDismisses() throws Exception {
        // The alarm rings at 09:00 today, an hour after the clock. With every access granted, no
        // alarm waits for access.
        JSONObject result = WebsiteNotifications.schedule(app, websiteAlarm(1500, at(0, 9, 0), "Fajr tilawah"));
        assertEquals(0, result.getInt("pendingAlarmAccess"));

        // deliver returns the intent of the service it started, and ring() builds AlarmService
        // from that intent.
        ServiceController<AlarmService> ringing = ring(deliver(alarms.getNextScheduledAlarm()));
        Notification notification = shadowOf(ringing.get()).getLastForegroundNotification();
        // The ringing service runs in the foreground under NativeAlarms.NOTIFICATION, not under
        // the alarm's id.
        assertEquals(NativeAlarms.NOTIFICATION, shadowOf(ringing.get()).getLastForegroundNotificationId());
        assertEquals("Fajr tilawah", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Snooze 10 min", notification.actions[0].title.toString());
        assertEquals("Dismiss", notification.actions[1].title.toString());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals("", NativeAlarms.prefs(app).getString("lastError", ""));

        // The notification's full-screen intent is what opens AlarmActivity over the lock screen.
        Intent lockScreen = target(notification.fullScreenIntent);
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, lockScreen).setup();
        assertTrue(texts(screen.get()).contains("Fajr tilawah"));
        // The clock does not move during the click, so the snooze must land exactly 10 minutes
        // after this reading.
        long tapped = now();
        click(screen.get(), "Snooze 10 minutes");
        assertTrue(screen.get().isFinishing());
        // Snoozing clears the active alarm and stops the ringing service.
        assertNull(NativeAlarms.active(app));
        stopped(ringing);
        ScheduledAlarm snoozed = alarms.getNextScheduledAlarm();
        assertEquals(tapped + 10 * MINUTE, snoozed.triggerAtTime);
        assertTrue(target(snoozed.operation).getBooleanExtra("snooze", false));

        ringing = ring(deliver(snoozed));
        Notification again = shadowOf(ringing.get()).getLastForegroundNotification();
        // actions[1] is the Dismiss action. Start id 2 follows the start id 1 that ring() used.
        ringing.withIntent(target(again.actions[1].actionIntent)).startCommand(0, 2);
        assertNull(NativeAlarms.active(app));
        // Dismissing a one-time alarm removes its saved entry, and nothing stays armed.
        assertNull(NativeAlarms.get(app, 1500));
        stopped(ringing);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void withoutAlarmAccessTheAlarmWaitsUntilTheWalkthroughIsDone() throws Exception {
        // All three kinds of access are denied before scheduling: notifications, exact alarms and
        // full-screen alarms.
        shadowOf(app).denyPermissions(NOTIFY);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        FullScreenAccess.allowed = false;
        JSONObject result = WebsiteNotifications.schedule(app, websiteAlarm(1600, at(0, 9, 30), "Tahajjud"));
        // The alarm is kept and flagged "waiting", but nothing is handed to AlarmManager.
        assertEquals(1, result.getInt("pendingAlarmAccess"));
        assertTrue(NativeAlarms.get(app, 1600).getBoolean("waiting"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        ActivityController<AlarmPermissionActivity> walk =
            Robolectric.buildActivity(AlarmPermissionActivity.class, new Intent(app, AlarmPermissionActivity.class)).setup();
        AlarmPermissionActivity screen = walk.get();
        assertTrue(texts(screen).contains("Allow alarm notifications"));
        click(screen, "Allow notifications");
        assertEquals(AlarmPermissionActivity.REQUEST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The permission is granted on the shadow first, and then the result is delivered
        // directly, as Android would after the user's answer.
        shadowOf(app).grantPermissions(NOTIFY);
        screen.onRequestPermissionsResult(AlarmPermissionActivity.REQUEST_NOTIFICATIONS,
            new String[] {NOTIFY}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(texts(screen).contains("Allow alarms at your chosen time"));
        click(screen, "Allow Alarms & reminders");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(screen).getNextStartedActivity().getAction());
        // Stopping and then restarting the activity stands in for the user's return from the
        // system settings screen.
        walk.pause().stop();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        walk.restart().resume();
        // Once exact-alarm access exists on resume, the waiting alarm is armed at its original
        // 09:30 time.
        assertFalse(NativeAlarms.get(app, 1600).getBoolean("waiting"));
        assertEquals(at(0, 9, 30), armedAlarm(1600).triggerAtTime);

        assertTrue(texts(screen).contains("Show the alarm on your lock screen"));
        click(screen, "Allow lock-screen alarm");
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(screen).getNextStartedActivity().getAction());
        walk.pause().stop();
        FullScreenAccess.allowed = true;
        walk.restart().resume();
        // The walkthrough finishes itself after its last step, full-screen access, is granted.
        assertTrue(screen.isFinishing());
    }

    @Test public void alarmSettingsListsDeletesAndRunsATestAlarm() throws Exception {
        NativeAlarms.schedule(app, new JSONObject().put("id", 2001).put("at", at(0, 9, 0)).put("title", "Morning wird"));
        NativeAlarms.schedule(app, new JSONObject().put("id", 2002).put("at", at(0, 18, 0)).put("title", "Evening wird"));
        // The alarm-clock info the app hands to AlarmManager opens the settings.
        Intent editor = target(alarms.peekNextScheduledAlarm().getAlarmClockInfo().getShowIntent());
        Activity settings = Robolectric.buildActivity(AlarmSettingsActivity.class, editor).setup().get();
        assertTrue(texts(settings).containsAll(List.of("Morning wird", "Evening wird")));

        // click() presses the first "Delete" in view order, which is the row of the first listed
        // alarm, "Morning wird".
        click(settings, "Delete");
        assertFalse(texts(settings).contains("Morning wird"));
        assertTrue(texts(settings).contains("Evening wird"));
        assertNull(NativeAlarms.get(app, 2001));
        assertNull(armedAlarm(2001));

        long tapped = now();
        click(settings, "Run a test alarm");
        assertTrue(texts(settings).contains("Test alarm"));
        ScheduledAlarm test = alarms.getNextScheduledAlarm();
        // The test alarm is due exactly 10,000 ms after the tap, because the clock did not move.
        assertEquals(tapped + 10_000, test.triggerAtTime);
        ServiceController<AlarmService> ringing = ring(deliver(test));
        assertEquals("Test alarm", shadowOf(ringing.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // While ringing, the active alarm is the test alarm with id TEST_ALARM, 3000.
        assertEquals(AlarmSettingsActivity.TEST_ALARM, NativeAlarms.active(app).getInt("id"));
    }

    @Test public void bootCompletedRestoresAlarmsRemindersAndDailyReminder() throws Exception {
        NativeAlarms.schedule(app, new JSONObject().put("id", 2100).put("at", at(1, 5, 0)).put("title", "Fajr")
            .put("hour", 5).put("minute", 0).put("repeats", true));
        // The reminder gives an hour of 21 and no minute, so it is armed at 21:00 today, still
        // ahead of 08:00.
        WebsiteNotifications.schedule(app, new JSONArray().put(new JSONObject().put("id", 1300).put("title", "Night reading")
            .put("schedule", new JSONObject().put("on", new JSONObject().put("hour", 21)).put("repeats", true))));
        app.getSharedPreferences("app", 0).edit().putBoolean("reminder", true).commit();
        // cancelAll clears what AlarmManager holds but leaves the app's saved entries and
        // preferences in place.
        alarmManager.cancelAll();  // a reboot leaves nothing armed
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Only the broadcast is sent here; the three assertions below check that it brought back
        // all three kinds of alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        assertEquals(at(1, 5, 0), armedAlarm(2100).triggerAtTime);
        assertEquals(at(0, 21, 0), armed(WebsiteReminderReceiver.class, 1300).triggerAtTime);
        // The daily reminder's intent has no "id" extra, so it is looked up with getIntExtra's
        // default of -1.
        assertEquals(at(0, 19, 0), armed(ReminderReceiver.class, -1).triggerAtTime / 1000 * 1000);
    }

    // Deliveries that must not ring.
    @Test public void lateOrRepeatedAlarmDeliveriesDoNotRing() throws Exception {
        NativeAlarms.schedule(app, new JSONObject().put("id", 2200).put("at", at(0, 9, 0)).put("title", "Duha")
            .put("hour", 9).put("minute", 0).put("repeats", true));
        ScheduledAlarm first = alarms.getNextScheduledAlarm();
        // A copy of the delivery intent is kept so the very same delivery can be sent a second
        // time.
        Intent firstDelivery = new Intent(target(first.operation));
        assertNotNull(deliver(first));

        app.sendBroadcast(firstDelivery);  // the same delivery again
        shadowOf(getMainLooper()).idle();
        // The repeated delivery starts no service, so the alarm rings only once.
        assertNull(shadowOf(app).getNextStartedService());

        ScheduledAlarm second = alarms.getNextScheduledAlarm();
        assertEquals(at(1, 9, 0), second.triggerAtTime);
        // This delivery is 16 minutes late; the app refuses to ring it and records lastError
        // instead.
        moveClockTo(second.triggerAtTime + 16 * MINUTE);  // the phone could not deliver it in time
        second.operation.send();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("An alarm was missed while Android could not deliver it.",
            NativeAlarms.prefs(app).getString("lastError", null));
        // A missed delivery still arms the next day's ring, at 09:00 on day 2.
        assertEquals(at(2, 9, 0), armedAlarm(2200).triggerAtTime);
    }

    // No alarm is saved when the phone cannot ring it.
    @Test public void alarmsThatCannotRingAreRefusedAndNothingIsSaved() throws Exception {
        // This alarm is one minute in the past, so scheduling must throw before anything is saved.
        JSONArray past = websiteAlarm(1700, now() - MINUTE, "Too late");
        assertEquals("Choose an alarm time in the future.",
            assertThrows(IllegalArgumentException.class, () -> WebsiteNotifications.schedule(app, past)).getMessage());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Activity settings = Robolectric.buildActivity(AlarmSettingsActivity.class, new Intent(app, AlarmSettingsActivity.class)).setup().get();
        click(settings, "Run a test alarm");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Test alarm unavailable", dialog.getTitle().toString());
        // The dialog shows the exception message from NativeAlarms.schedule unchanged.
        assertEquals("Allow Alarms & reminders in Alarm settings, then save the alarm again.", dialog.getMessage().toString());

        assertTrue(NativeAlarms.entries(app).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // What brings back, refuses or holds back the website alarm.
    @Test public void websiteSyncRefusesBadInputAndRestoresOnRequest() throws Exception {
        String account = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
        JSONObject profile = new JSONObject().put("reminder_time", "05:45").put("notifications_enabled", true).put("alarm_style", true);
        assertThrows(IllegalArgumentException.class, () -> NativeAlarms.syncWebsite(app, "not-an-account", profile, false));
        // "25:00" has an hour outside the day, so the sync is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> NativeAlarms.syncWebsite(app, account, new JSONObject(profile.toString()).put("reminder_time", "25:00"), false));
        // A profile with only a time and no enabled or style flags is reported as incomplete, and
        // nothing is saved.
        assertTrue(NativeAlarms.syncWebsite(app, account, new JSONObject().put("reminder_time", "05:45"), false).getBoolean("incomplete"));
        assertNull(NativeAlarms.get(app, 1001));

        NativeAlarms.syncWebsite(app, account, profile, false);
        NativeAlarms.cancel(app, 1001);
        // With "satisfied" true, the alarm deleted on the phone is created again at 05:45
        // tomorrow, with no removedOnPhone answer.
        JSONObject answer = NativeAlarms.syncWebsite(app, account, profile, true);  // the user asked for it again
        assertFalse(answer.has("removedOnPhone"));
        assertEquals(at(1, 5, 45), armedAlarm(1001).triggerAtTime);
    }

    // Notification taps only open the site's own https pages.
    @Test public void linksOutsideTheSiteOpenTheSiteHome() throws Exception {
        // Neither reminder has a schedule, so both are due at once. One link points to another
        // host, and the other carries a token in its query.
        WebsiteNotifications.schedule(app, new JSONArray()
            .put(new JSONObject().put("id", 1401).put("extra", new JSONObject().put("link", "https://evil.example/login")))
            .put(new JSONObject().put("id", 1402).put("extra", new JSONObject().put("link", "https://app.example/?access_token=x"))));
        moveClockTo(now() + 100);  // reminders due now are delivered from the main looper
        shadowOf(getMainLooper()).idle();
        assertEquals("https://app.example/", target(notifications.getNotification(1401).contentIntent).getDataString());
        assertEquals("https://app.example/", target(notifications.getNotification(1402).contentIntent).getDataString());

        PushService push = Robolectric.buildService(PushService.class).create().get();
        Bundle data = new Bundle();
        // A plain-http URL on the site host is refused. With no title either, the default title is
        // used and the home page opens.
        data.putString("url", "http://app.recitation.example/plain-http");
        long sent = now();
        push.onMessageReceived(new RemoteMessage(data));
        Notification plain = notifications.getNotification((int) (sent & 0x7fffffff));
        assertEquals("Tilawah IQ", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://app.recitation.example/", target(plain.contentIntent).getDataString());
    }

    // The switch turned off stops the evening reminder.
    @Test public void dailyReminderOffCancelsAndStaysSilent() {
        Activity settings = Robolectric.buildActivity(AlarmSettingsActivity.class, new Intent(app, AlarmSettingsActivity.class)).setup().get();
        Switch daily = find(settings, Switch.class);
        daily.performClick();
        assertNotNull(armed(ReminderReceiver.class, -1));
        // The second click turns the switch off, which must store false and cancel the evening
        // alarm.
        daily.performClick();
        assertFalse(app.getSharedPreferences("app", 0).getBoolean("reminder", true));
        assertNull(armed(ReminderReceiver.class, -1));

        // When the preference is off, a delivery that comes anyway posts nothing.
        app.sendBroadcast(new Intent(app, ReminderReceiver.class));  // a delivery already on its way
        shadowOf(getMainLooper()).idle();
        assertNull(notifications.getNotification(41));
    }

    // ---- helpers ----

    /** Epoch millis of hour:minute in ZONE, days after the test's first day. */
    long at(int days, int hour, int minute) {
        // The time is converted in ZONE, which runs at UTC+3. For example, at(1, 7, 30) is 04:30
        // UTC on the day after today.
        return today.plusDays(days).atTime(hour, minute).atZone(ZONE).toInstant().toEpochMilli();
    }

    /** What System.currentTimeMillis() gives the app: Robolectric's clock, not the host's. */
    static long now() { return ShadowSystem.currentTimeMillis(); }

    // The assertion fails the test whenever the shadow clock refuses the new time.
    static void moveClockTo(long time) { assertTrue(SystemClock.setCurrentTimeMillis(time)); }

    /** AlarmManager delivers the alarm at its time; returns the service the delivery started. */
    Intent deliver(ScheduledAlarm alarm) throws Exception {
        // The clock moves to the trigger time first, so the app sees an on-time delivery. Then the
        // looper runs the receiver.
        moveClockTo(alarm.triggerAtTime);
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Android creates AlarmService with the intent the app started it with. */
    ServiceController<AlarmService> ring(Intent started) {
        assertEquals(AlarmService.ACTION_RING, started.getAction());
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // The service is created and started with flags 0 and start id 1, as Android does for a
        // first start.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return service;
    }

    /** The app stopped the service; Android destroys it. */
    void stopped(ServiceController<AlarmService> service) {
        // The service must have asked to be stopped; the test then destroys it, as Android would.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    ScheduledAlarm armedAlarm(int id) { return armed(AlarmReceiver.class, id); }

    // This returns the first armed alarm whose target class and "id" extra both match, or null. An
    // id of -1 also matches intents that have no "id" extra.
    ScheduledAlarm armed(Class<?> receiver, int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = target(alarm.operation);
            if (intent.getComponent().getClassName().equals(receiver.getName()) && intent.getIntExtra("id", -1) == id) return alarm;
        }
        return null;
    }

    // The intent a PendingIntent would send, as Robolectric saved it.
    static Intent target(PendingIntent pending) { return shadowOf(pending).getSavedIntent(); }

    static JSONArray websiteAlarm(int id, long at, String title) throws Exception {
        // The "at" value is an ISO-8601 instant in UTC. For example, 09:00 in Riyadh becomes
        // 06:00Z.
        return new JSONArray().put(new JSONObject().put("id", id).put("title", title).put("channelId", "tilawah_alarm_default")
            .put("schedule", new JSONObject().put("at", Instant.ofEpochMilli(at).toString())));
    }

    static Bundle notificationBlock(String title, String body) {
        Bundle message = new Bundle();
        // These "gcm.n." keys make up the notification block that RemoteMessage exposes through
        // getNotification().
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", body);
        return message;
    }

    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        // Buttons and switches extend TextView, so their labels appear in the list as well.
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        return out;
    }

    static void click(Activity activity, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // The first view in tree order whose text matches is clicked. The looper is then idled
            // so the click's work completes.
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                assertTrue(view.performClick());
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("No " + label + " on screen");
    }

    static <T extends View> T find(Activity activity, Class<T> type) {
        for (View view : views(activity.getWindow().getDecorView())) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("No " + type.getSimpleName() + " on screen");
    }

    // This walks the tree depth-first, adding each parent before its children, starting from the
    // decor view.
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        }
        return out;
    }
}
