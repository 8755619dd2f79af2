/*
 * Guides the user through each permission that alarms need and closes once all are granted. next
 * checks the requirements in a fixed order and returns the first one missing: runtime notification
 * permission on API 33+, then blocked notifications for the ringing channel, then exact alarms,
 * then full-screen intents. Every onResume runs refresh. refresh re-activates saved alarms through
 * the restore calls and recomputes the step, so coming back from a system settings screen moves
 * the walkthrough on by itself. runtimePending stops refresh from running while the system
 * permission dialog is on screen.
 */
package com.valvotia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Permission walkthrough whose progress survives process death. */
public final class AlarmPermissionActivity extends Activity {
    /**
     * Request code that onRequestPermissionsResult matches before clearing runtimePending.
     */
    static final int REQUEST_NOTIFICATIONS = 719;

    /**
     * Constants follow the order in which next checks them; READY means nothing is left to grant.
     */
    enum Step { NOTIFICATIONS_PERMISSION, NOTIFICATIONS_SETTINGS, EXACT, FULL_SCREEN, READY }

    /**
     * Set just before the runtime permission request and cleared when its result arrives. It is
     * saved in the instance state so a recreated activity still waits for the result.
     */
    private boolean runtimePending;

    /**
     * Returns only the earliest unmet requirement. For example, on API 32 the permission check is
     * skipped; with notifications allowed but exact alarms and full-screen both denied, the result
     * is EXACT. NativeAlarms.channel is called before the channel is inspected.
     */
    static Step next(Context context) {
        NativeAlarms.channel(context);
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
            != PackageManager.PERMISSION_GRANTED) return Step.NOTIFICATIONS_PERMISSION;
        if (Notifications.blockReason(context, "tilawah_ringing_alarms") != null) return Step.NOTIFICATIONS_SETTINGS;
        if (!NativeAlarms.exact(context)) return Step.EXACT;
        if (!NativeAlarms.fullScreen(context)) return Step.FULL_SCREEN;
        return Step.READY;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The state is null on first launch, which leaves runtimePending false.
        if (state != null) runtimePending = state.getBoolean("runtimePending");
    }

    @Override public void onResume() {
        super.onResume();
        refresh();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("runtimePending", runtimePending);
        super.onSaveInstanceState(state);
    }

    private void refresh() {
        // While the dialog is pending, the resume it causes must not rebuild the screen or run the
        // restore calls early.
        if (isFinishing() || runtimePending) return;
        // Restoring before next lets alarms saved while access was missing become active as soon
        // as the last permission is granted.
        WebsiteNotifications.restore(this);
        NativeAlarms.restore(this, false, false);
        Step step = next(this);
        if (step == Step.READY) {
            Toast.makeText(this, "Alarm access is ready. Saved future alarms are activated.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The screen is built again on every refresh, so it always shows the current step only.
        LinearLayout body = AlarmUi.screen(this);
        AlarmUi.text(this, body, "Finish setting your alarm", 28, true);
        AlarmUi.text(this, body,
            "Your alarm stays saved while you allow access. When you return, we activate it automatically.", 16, false);
        switch (step) {
            case NOTIFICATIONS_PERMISSION:
                AlarmUi.text(this, body, "Allow alarm notifications", 22, true);
                AlarmUi.text(this, body, "Notifications show the ringing alarm and its Snooze and Dismiss controls.", 15, false);
                AlarmUi.button(this, body, "Allow notifications", true, () -> {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // Setting the flag before the request keeps the resume that follows the
                        // dialog from refreshing before the result arrives.
                        runtimePending = true;
                        requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, REQUEST_NOTIFICATIONS);
                    }
                });
                // Offers the settings page next to the runtime dialog for this step.
                AlarmUi.button(this, body, "Open notification settings", false, this::notificationSettings);
                break;
            case NOTIFICATIONS_SETTINGS:
                AlarmUi.text(this, body, "Turn on alarm notifications", 22, true);
                AlarmUi.text(this, body,
                    "Enable notifications for Tilawah IQ and its ringing alarm category so you can control the alarm.", 15, false);
                AlarmUi.button(this, body, "Enable alarm notifications", true, this::notificationSettings);
                break;
            case EXACT:
                AlarmUi.text(this, body, "Allow alarms at your chosen time", 22, true);
                AlarmUi.text(this, body,
                    "Android calls this Alarms & reminders. Enable Allow setting alarms and reminders on the next screen, then come back.",
                    15, false);
                AlarmUi.button(this, body, "Allow Alarms & reminders", true, () -> {
                    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31; below that the
                    // button does nothing.
                    if (Build.VERSION.SDK_INT >= 31) AlarmUi.open(this, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
                });
                break;
            case FULL_SCREEN:
                AlarmUi.text(this, body, "Show the alarm on your lock screen", 22, true);
                AlarmUi.text(this, body,
                    "Your alarm can now ring. Allow full-screen alarms if you also want its controls over the lock screen.", 15, false);
                AlarmUi.button(this, body, "Allow lock-screen alarm", true, () -> {
                    // This settings action exists from API 34 and is given as a literal string;
                    // below 34 the button does nothing.
                    if (Build.VERSION.SDK_INT >= 34) AlarmUi.open(this, new Intent(
                        "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + getPackageName())));
                });
                // Full-screen access is optional, so this closes the walkthrough and leaves alarms
                // controlled from the notification.
                AlarmUi.button(this, body, "Use notification controls", false, this::finish);
                break;
        }
        // FULL_SCREEN has its own skip button, so the generic Not now is added only for the other
        // steps.
        if (step != Step.FULL_SCREEN) AlarmUi.button(this, body, "Not now", false, this::finish);
    }

    /**
     * When Notifications.allowed reports app notifications off, the channel page would not help,
     * so the app-level page opens instead. Otherwise the ringing channel's page opens directly.
     */
    private void notificationSettings() {
        if (!Notifications.allowed(this)) {
            AlarmUi.open(this, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            return;
        }
        AlarmUi.open(this, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, "tilawah_ringing_alarms"));
    }

    /**
     * Any result for this request, granted or denied, clears the flag and rechecks. next then
     * decides whether to advance or to show the same step again.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == REQUEST_NOTIFICATIONS) {
            runtimePending = false;
            refresh();
        }
    }
}
