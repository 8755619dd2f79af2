/*
 * Handles the alarm broadcast. It turns the intent's id, snooze flag, token and trigger time into
 * the active alarm through NativeAlarms.claim, then starts AlarmService in the foreground with the
 * returned activeToken. A null claim starts nothing. Any exception records an error and dismisses
 * whatever alarm is active, so no alarm is left half-started.
 */
package com.valvotia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.json.JSONObject;

/** Claims the triggered alarm and starts the ringing foreground service. */
public final class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        PowerManager power = context.getSystemService(PowerManager.class);
        PowerManager.WakeLock wake = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "ValvoTia:alarm-delivery");
        // The lock is never released explicitly, so it always lasts the full 10-second timeout and
        // covers the service start.
        wake.acquire(10_000L);
        try {
            // Missing extras become -1, false, an empty token and 0 before claim sees them.
            JSONObject active = NativeAlarms.claim(context, intent.getIntExtra("id", -1),
                intent.getBooleanExtra("snooze", false),
                intent.getStringExtra("token") == null ? "" : intent.getStringExtra("token"),
                intent.getLongExtra("at", 0));
            if (active != null) {
                context.startForegroundService(new Intent(context, AlarmService.class)
                    .setAction(AlarmService.ACTION_RING)
                    .putExtra("token", active.getString("activeToken")));
            }
        } catch (Exception failure) {
            NativeAlarms.error(context, "Alarm could not ring. Open Alarm settings and run a test.");
            JSONObject active = NativeAlarms.active(context);
            // The active alarm is dismissed by its own activeToken, which may differ from the
            // token in the failing intent.
            if (active != null) NativeAlarms.dismiss(context, active.optString("activeToken"));
        }
    }
}
