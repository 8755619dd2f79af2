/*
 * Alarm settings: lists the saved alarms with their next ring and a Delete button, shows the last
 * recorded alarm error, leads to the Alarms & reminders walkthrough, runs a test alarm a few
 * seconds ahead through NativeAlarms.schedule, and switches the daily tilawah reminder. Like
 * AlarmActivity it re-renders on every ALARM_CHANGED broadcast while started.
 */
package com.valvotia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import java.util.Date;

import org.json.JSONObject;

/**
 * Each call to render() builds a whole new page, because AlarmUi.screen sets a fresh content view.
 * Calling it from onCreate, onStart and the broadcast receiver therefore replaces the old view
 * tree and never adds to it.
 */
public final class AlarmSettingsActivity extends Activity {
    /**
     * Outside the website range 1000–2999, so a test never replaces a website alarm.
     */
    static final int TEST_ALARM = 3000;
    /**
     * This flag lets onStop unregister only a receiver that onStart really registered. Calling
     * unregisterReceiver on a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean registered;
    /**
     * The receiver is registered only between onStart and onStop, so a stopped screen ignores
     * alarm changes. onStart then calls render() to catch up.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        render();
    }

    @Override public void onStart() {
        super.onStart();
        // RECEIVER_NOT_EXPORTED means other apps cannot deliver NativeAlarms.CHANGED to this
        // receiver.
        ContextCompat.registerReceiver(this, receiver,
            new IntentFilter(NativeAlarms.CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true;
        render();
    }

    @Override public void onStop() {
        if (registered) { unregisterReceiver(receiver); registered = false; }
        super.onStop();
    }

    private void render() {
        LinearLayout body = AlarmUi.screen(this);
        AlarmUi.text(this, body, "Alarm settings", 28, true);
        // When nothing is stored under "lastError", the empty default hides the error line
        // altogether.
        String error = NativeAlarms.prefs(this).getString("lastError", "");
        if (!error.isEmpty()) AlarmUi.text(this, body, error, 14, false);

        AlarmUi.text(this, body, "Saved alarms", 20, true);
        if (NativeAlarms.entries(this).isEmpty()) AlarmUi.text(this, body, "No alarms are saved on this phone.", 15, false);
        for (JSONObject alarm : NativeAlarms.entries(this)) {
            int id = alarm.optInt("id");
            // A pending snooze takes the place of the planned time. For example, with "at" at
            // 09:00 and "snoozeAt" at 09:10, the row shows 09:10. When both are 0, the row reads
            // "Not scheduled".
            long next = alarm.optLong("snoozeAt") > 0 ? alarm.optLong("snoozeAt") : alarm.optLong("at");
            AlarmUi.text(this, body, alarm.optString("title", "Tilawah IQ alarm"), 17, true);
            AlarmUi.text(this, body, (next > 0 ? "Next ring " + DateFormat.getMediumDateFormat(this).format(new Date(next))
                + " " + DateFormat.getTimeFormat(this).format(new Date(next)) : "Not scheduled")
                + (alarm.optBoolean("waiting") ? " · waiting for Alarms & reminders access" : ""), 14, false);
            // Each lambda captures the id of its own row, so Delete cancels only the alarm shown
            // above it.
            AlarmUi.button(this, body, "Delete", false, () -> NativeAlarms.cancel(this, id));
        }

        AlarmUi.button(this, body, "Alarms & reminders access", false,
            () -> startActivity(new Intent(this, AlarmPermissionActivity.class)));
        AlarmUi.button(this, body, "Run a test alarm", true, () -> {
            try {
                // The test uses the fixed id TEST_ALARM and rings 10,000 ms after the tap. Any
                // failure thrown by NativeAlarms.schedule, such as missing alarm access, is shown
                // word for word in the dialog.
                NativeAlarms.schedule(this, new JSONObject().put("id", TEST_ALARM)
                    .put("at", System.currentTimeMillis() + 10_000L).put("title", "Test alarm")
                    .put("body", "Your alarms can ring on this phone."));
            } catch (Exception failure) {
                new AlertDialog.Builder(this).setTitle("Test alarm unavailable")
                    .setMessage(failure.getMessage()).setPositiveButton("OK", null).show();
            }
        });

        Switch reminder = new Switch(this);
        reminder.setText("Daily tilawah reminder at 19:00");
        reminder.setTextColor(NativeUi.TEXT);
        reminder.setPadding(0, AlarmUi.dp(this, 16), 0, AlarmUi.dp(this, 16));
        // The switch starts unchecked until the "reminder" preference has been saved as true.
        reminder.setChecked(getSharedPreferences("app", MODE_PRIVATE).getBoolean("reminder", false));
        reminder.setOnCheckedChangeListener((view, enabled) -> {
            // The new value is written before Notifications.schedule runs, and schedule runs
            // whether the switch was turned on or off.
            getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("reminder", enabled).commit();
            Notifications.schedule(this);
        });
        body.addView(reminder);
    }
}
