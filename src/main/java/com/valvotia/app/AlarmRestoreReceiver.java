/*
 * Re-arms everything the app scheduled after Android dropped it. After a reboot or an app update
 * nothing can still be ringing, so the active alarm is cleared; after the clock or time zone
 * changed, repeating alarms are recomputed from now. Website reminders and the daily reminder are
 * armed again as well.
 */
package com.valvotia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlarmRestoreReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        boolean clock = Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
        boolean restarted = Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!clock && !restarted) return;
        NativeAlarms.restore(context, clock, restarted);
        WebsiteNotifications.restore(context);
        Notifications.schedule(context);
    }
}
