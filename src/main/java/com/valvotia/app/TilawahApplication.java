/*
 * Creates notification channels at process start, then, if Firebase initializes, fetches the
 * messaging token and saves it as "pushToken" in the "app" preferences.
 */
package com.valvotia.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class TilawahApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    Notifications.channels(this);
    if (FirebaseApp.initializeApp(this) != null) {
      FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
          getSharedPreferences("app", MODE_PRIVATE).edit().putString("pushToken", token).apply());
    }
  }
}
