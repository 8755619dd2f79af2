/*
 * Saves the push token to preferences and turns each incoming message into a notification. Data
 * fields take precedence over the notification block, "url" takes precedence over "link", and the
 * notification id comes from the current time masked to a non-negative int.
 */
package com.valvotia.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService {
  public void onNewToken(String token) {
    getSharedPreferences("app", MODE_PRIVATE).edit().putString("pushToken", token).apply();
  }

  public void onMessageReceived(RemoteMessage message) {
    RemoteMessage.Notification n = message.getNotification();
    String title = message.getData().get("title");
    String body = message.getData().get("body");
    String url = message.getData().get("url");
    String target = url != null ? url : message.getData().get("link");
    Notifications.show(this, title != null ? title : n == null ? "Tilawah IQ" : n.getTitle(),
        body != null ? body : n == null ? "" : n.getBody(), target,
        (int) (System.currentTimeMillis() & 0x7fffffff));
  }
}
