/*
 * Shows a fixed tilawah notification with id 41 when this broadcast arrives, but only if the
 * boolean "reminder" in the "app" preferences is set; it defaults to off.
 */
package com.valvotia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    if (!preferences.getBoolean("reminder", false)) return;
    Notifications.show(context, "Time for your tilawah", "Continue your Quran journey with Tilawah IQ.", "https://app.example/", 41);
  }
}
