/*
 * Plays the alarm sound, vibrates, and keeps an ongoing notification with Snooze and Dismiss
 * actions while an alarm rings. Every command carries a token, and commands whose token is not the
 * active alarm are ignored. RING enters the foreground with the notification, then requests audio
 * focus and starts the tone. DISMISS and SNOOZE hand off to NativeAlarms. Player, vibrator and
 * focus live in fields and are torn down together by releaseAudio when a different alarm starts
 * and in onDestroy. Problems go through showError, which stores the message, rewrites the
 * notification text and calls NativeAlarms.changed.
 */
package com.valvotia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

/** Plays the alarm tone until dismiss/snooze, with user-facing failure handling. */
public final class AlarmService extends Service {
    /**
     * These actions are carried by the notification's PendingIntents back to this service.
     */
    static final String ACTION_RING = "com.valvotia.app.RING";
    static final String ACTION_DISMISS = "com.valvotia.app.DISMISS";
    static final String ACTION_SNOOZE = "com.valvotia.app.SNOOZE";
    /**
     * Shared by startForeground and showError's notify, so an error message replaces the ringing
     * notification's text instead of posting a second notification.
     */
    private static final int NOTIFICATION_ID = NativeAlarms.NOTIFICATION;

    private MediaPlayer player;
    private Vibrator vibrator;
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * USAGE_ALARM sends both the tone and the vibration through the alarm stream, which the volume
     * check below relies on.
     */
    private final AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    /**
     * Token of the alarm now sounding. Empty means nothing has started, which decides whether a
     * stale command stops the service.
     */
    private String token = "";
    private boolean focused;
    /**
     * Set once the bundled tone has been tried, which limits sound failures to a single retry.
     */
    private boolean fallback;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent gives nothing to act on, so the service stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String requested = intent.getStringExtra("token");
        if (requested == null || !NativeAlarms.activeToken(this, requested)) {
            // A stale or missing token stops the service only when nothing is ringing; a live
            // alarm keeps playing.
            if (token.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_DISMISS.equals(intent.getAction())) {
            NativeAlarms.dismiss(this, requested);
            return START_NOT_STICKY;
        }
        if (ACTION_SNOOZE.equals(intent.getAction())) {
            try { NativeAlarms.snooze(this, requested); }
            catch (Exception failure) {
                NativeAlarms.error(this, failure.getMessage());
                showError(failure.getMessage());
            }
            // A failed snooze keeps the alarm ringing and reports the reason in prefs and in the
            // notification.
            return START_REDELIVER_INTENT;
        }
        if (!ACTION_RING.equals(intent.getAction())) return START_NOT_STICKY;

        JSONObject active = NativeAlarms.active(this);
        // A repeated ring for the alarm already playing only refreshes the notification.
        boolean alreadyRinging = token.equals(requested) && player != null;
        if (!alreadyRinging) {
            // A different token tears down the old sound and resets the fallback, so the new alarm
            // gets its own retry.
            releaseAudio();
            token = requested;
            fallback = false;
        }
        NativeAlarms.channel(this);
        Notification notification = notification(active, null);
        // startForeground comes before the blocked-channel check, so even that dismiss path enters
        // the foreground first, as a service started with startForegroundService must.
        startForeground(NOTIFICATION_ID, notification);
        if (alreadyRinging) return START_REDELIVER_INTENT;

        // When the channel is blocked the notification and its controls cannot be shown, so the
        // alarm is recorded as an error and dismissed instead of ringing.
        if (Notifications.blockReason(this, "tilawah_ringing_alarms") != null) {
            NativeAlarms.error(this, "Alarms are blocked in Android notification settings.");
            NativeAlarms.dismiss(this, token);
            return START_NOT_STICKY;
        }
        audio = getSystemService(AudioManager.class);
        // Delayed gain is accepted. When the request returns delayed, focused stays false and the
        // listener starts playback once GAIN arrives.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes).setAcceptsDelayedFocusGain(true)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(change -> {
                // Only full GAIN counts as focused; any transient loss or duck pauses the player,
                // because setWillPauseWhenDucked(true) delivers ducking to this listener.
                focused = change == AudioManager.AUDIOFOCUS_GAIN;
                // Pause while focus is lost and resume once it is regained.
                if (player != null) try {
                    if (focused) player.start(); else if (player.isPlaying()) player.pause();
                } catch (IllegalStateException ignored) {}
            }, new Handler(Looper.getMainLooper()))
            .build();
        // A delayed or failed request leaves focused false. The tone is still prepared, but
        // onPrepared will not start it.
        focused = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        startTone(false);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Waveform: 0 ms wait, 700 on, 500 off, 700 on, 1300 off. Repeat index 0 loops the
            // whole 3.2-second cycle until cancel.
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 700, 500, 700, 1300}, 0), attributes);
        }
        // The volume warning appears only when focus was granted, since the focus warning comes
        // first.
        if (!focused) showError("Waiting for audio access. Dismiss and Snooze remain available.");
        else if (audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
            showError("Alarm volume is zero. Use the phone's Alarm volume setting.");
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * The new player is stored before preparing, so the async callbacks can compare against player
     * and ignore any replaced instance.
     */
    private void startTone(boolean fallbackTone) {
        if (player != null) { player.release(); player = null; }
        try {
            MediaPlayer next = new MediaPlayer();
            player = next;
            next.setAudioAttributes(attributes);
            next.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            next.setLooping(true);
            next.setOnPreparedListener(ready -> {
                // Starts only if this player is still current, the alarm is still active and focus
                // is held; otherwise the focus listener starts it later.
                if (player == ready && NativeAlarms.activeToken(this, token) && focused) ready.start();
            });
            next.setOnErrorListener((source, what, extra) -> {
                // Errors from a replaced player are consumed and ignored.
                if (player != source) return true;
                // The first failure switches to the bundled tone; a second failure only shows an
                // error and leaves the controls in place.
                if (!fallback) { fallback = true; startTone(true); }
                else showError("Alarm sound could not play. Dismiss or Snooze below.");
                return true;
            });
            Uri tone = fallbackTone
                ? Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tilawah_alarm)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // A null default alarm URI goes straight to the bundled tone.
            next.setDataSource(this, tone == null
                ? Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tilawah_alarm) : tone);
            next.prepareAsync();
        } catch (Exception failure) {
            // Synchronous failures, such as setDataSource throwing, follow the same one-retry
            // rule.
            if (!fallback) { fallback = true; startTone(true); }
            else showError("Alarm sound could not play. Check the phone's audio settings.");
        }
    }

    /**
     * The data URI holds the token and the action, for example
     * tilawah-alarm-action:abc:com.valvotia.app.SNOOZE. Because every action shares request code
     * 6102, this keeps different alarms' intents apart, so FLAG_UPDATE_CURRENT does not overwrite
     * another alarm's token.
     */
    private PendingIntent action(String value) {
        Intent intent = new Intent(this, AlarmService.class)
            .setAction(value).setData(Uri.parse("tilawah-alarm-action:" + token + ":" + value))
            .putExtra("token", token);
        return PendingIntent.getService(this, 6102, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null text uses the default line. A null active gives an empty token and the default title.
     */
    private Notification notification(JSONObject active, String text) {
        String activeToken = active == null ? "" : active.optString("activeToken");
        // SINGLE_TOP with CLEAR_TOP sends a reopen to the existing AlarmActivity's onNewIntent
        // rather than stacking another copy.
        PendingIntent open = NativeAlarms.activity(this, new Intent(this, AlarmActivity.class)
            .setData(Uri.parse("tilawah-ringing:" + activeToken))
            .putExtra("token", activeToken)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP), 6103);
        Notification.Builder builder = new Notification.Builder(this, "tilawah_ringing_alarms")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(active == null ? "Tilawah IQ alarm" : active.optString("title", "Tilawah IQ alarm"))
            .setContentText(text == null ? "Time for tilawah · Snooze or Dismiss" : text)
            .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open)
            .setDeleteIntent(action(ACTION_DISMISS))
            .addAction(new Notification.Action.Builder(null, "Snooze 10 min", action(ACTION_SNOOZE)).build())
            .addAction(new Notification.Action.Builder(null, "Dismiss", action(ACTION_DISMISS)).build());
        // From API 31 this shows the foreground notification at once instead of letting the system
        // delay it.
        if (Build.VERSION.SDK_INT >= 31)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        // The full-screen intent is attached only when NativeAlarms.fullScreen allows it.
        if (NativeAlarms.fullScreen(this)) builder.setFullScreenIntent(open, true);
        return builder.build();
    }

    private void showError(String message) {
        NativeAlarms.error(this, message);
        // Re-reads the active alarm so the rebuilt notification keeps its current title and token.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,
            notification(NativeAlarms.active(this), message));
        NativeAlarms.changed(this);
    }

    private void releaseAudio() {
        if (player != null) {
            // stop can throw in some player states; release still runs either way.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (vibrator != null) vibrator.cancel();
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        focus = null;
        // Resetting focused keeps a later prepared callback from starting sound before focus is
        // granted again.
        focused = false;
    }

    @Override public void onDestroy() {
        releaseAudio();
        // STOP_FOREGROUND_REMOVE also removes the ringing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
