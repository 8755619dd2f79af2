/*
 * Shows the ringing alarm over the lock screen with Snooze and Dismiss buttons. The activity
 * remembers the token of the alarm it was opened for. Every render first asks
 * NativeAlarms.activeToken whether that token is still the active alarm, and finishes if it is
 * not. Otherwise it rebuilds the whole layout from NativeAlarms.active and the stored lastError,
 * then restarts a 30-second clock tick. A receiver registered between onStart and onStop
 * re-renders on each ALARM_CHANGED broadcast, so a snooze or dismiss done from the notification
 * closes or updates this screen.
 */
package com.valvotia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Date;

import org.json.JSONObject;

/** Minimal screen shown over the lock screen while an alarm is ringing. */
public final class AlarmActivity extends Activity {
    /**
     * Kept non-null so activeToken and the button actions always get a string; it falls back to
     * empty when the launching intent has no token extra.
     */
    private String token = "";
    /**
     * Main-thread handler that drives the clock text. Its queue is cleared on every render and in
     * onStop, so at most one tick chain runs.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Guards onStop so the receiver is unregistered only while it is registered;
     * unregisterReceiver throws for a receiver that is not registered.
     */
    private boolean registered;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The activity methods exist from API 27; older releases get the same behaviour through
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        token = getIntent().getStringExtra("token");
        if (token == null) token = "";
        render();
    }

    /**
     * A new ringing intent can reach this same instance. setIntent keeps getIntent current, and
     * the token is swapped before re-rendering for the new alarm.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        token = intent.getStringExtra("token");
        if (token == null) token = "";
        render();
    }

    @Override public void onStart() {
        super.onStart();
        // RECEIVER_NOT_EXPORTED means only this app can deliver the broadcast. Rendering right
        // after registering catches changes missed while stopped.
        ContextCompat.registerReceiver(this, receiver,
            new IntentFilter("com.valvotia.app.ALARM_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true;
        render();
    }

    @Override public void onStop() {
        // Clock ticks are dropped while the screen is stopped; the render in the next onStart
        // posts a fresh chain.
        clock.removeCallbacksAndMessages(null);
        if (registered) { unregisterReceiver(receiver); registered = false; }
        super.onStop();
    }

    private void render() {
        // Finishes as soon as this screen's alarm is no longer the active one, for example after a
        // dismiss from the notification.
        if (!NativeAlarms.activeToken(this, token)) { finish(); return; }
        // Without this, each re-render would add another self-reposting 30-second runnable.
        clock.removeCallbacksAndMessages(null);
        JSONObject active = NativeAlarms.active(this);
        LinearLayout body = AlarmUi.screen(this);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.tilawah_logo);
        logo.setContentDescription("Tilawah IQ");
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
            AlarmUi.dp(this, 88), AlarmUi.dp(this, 88));
        logoLp.gravity = Gravity.CENTER;
        body.addView(logo, logoLp);
        AlarmUi.text(this, body, "TILAWAH IQ ALARM", 12, false);
        TextView time = AlarmUi.text(this, body,
            DateFormat.getTimeFormat(this).format(new Date()), 52, true);
        time.setGravity(Gravity.CENTER);
        TextView title = AlarmUi.text(this, body,
            active.optString("title", "Time for tilawah"), 26, true);
        title.setGravity(Gravity.CENTER);
        String note = active.optString("body");
        if (!note.isEmpty()) AlarmUi.text(this, body, note, 16, false);
        // Shows the last error recorded in prefs, such as a sound failure reported by the service,
        // next to the alarm.
        String error = NativeAlarms.prefs(this).getString("lastError", "");
        if (!error.isEmpty()) AlarmUi.text(this, body, error, 14, false);

        AlarmUi.button(this, body, "Snooze 10 minutes", false, () -> {
            try {
                // If snooze throws, the screen stays open and shows the exception message, so
                // Dismiss is still reachable.
                NativeAlarms.snooze(this, token);
                finish();
            } catch (Exception failure) {
                new AlertDialog.Builder(this).setTitle("Snooze unavailable")
                    .setMessage(failure.getMessage()).setPositiveButton("OK", null).show();
            }
        });
        AlarmUi.button(this, body, "Dismiss alarm", true, () -> {
            NativeAlarms.dismiss(this, token);
            finish();
        });

        // The runnable reposts itself every 30 s, so the shown minute lags by at most 30 s. It
        // stops when the activity is finishing or when the handler queue is cleared.
        clock.postDelayed(new Runnable() {
            @Override public void run() {
                if (isFinishing()) return;
                time.setText(DateFormat.getTimeFormat(AlarmActivity.this).format(new Date()));
                clock.postDelayed(this, 30_000L);
            }
        }, 30_000L);
    }
}
