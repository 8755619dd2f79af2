/*
 * Passes the alarm's id extra to WebsiteNotifications.deliver; a missing extra becomes -1, which
 * matches no stored reminder.
 */
package com.valvotia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WebsiteReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    WebsiteNotifications.deliver(context, intent.getIntExtra("id", -1));
  }
}
