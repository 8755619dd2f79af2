/*
 * Hosts the ExoPlayer and MediaSession that play recitations, reading cached downloads through
 * OfflineAudio's data source. The session accepts only this app or trusted controllers, validates
 * added items, and handles a custom sleep-timer command. The queue, index, position and repeat
 * mode are saved to shared preferences on every player event, every five seconds while playing,
 * and in full when the task is removed or the service is destroyed. On start, the saved queue is
 * restored paused at the saved position.
 */
package com.valvotia.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuranPlaybackService extends MediaSessionService {
    private ExoPlayer player; private MediaSession session; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Caches the last serialized queue JSON, so routine saves write only the index and position.
     * Null forces the next save to rebuild the queue.
     */
    private String savedQueue; private final Runnable sleep = () -> {
        // The sleep timer pauses and saves, then clears the stored deadline so the UI stops
        // showing a countdown.
        if (player != null) { player.pause(); save(false); }
        getSharedPreferences(QuranAudio.PREFS, MODE_PRIVATE).edit().putLong("sleepDeadline", 0).apply();
    };
    private final Runnable checkpoint = new Runnable() {
        // Reposts itself unconditionally every 5 seconds but writes only while playing. It keeps
        // running until onDestroy clears the handler.
        @Override public void run() { if (player != null && player.isPlaying()) save(false); handler.postDelayed(this, 5000); }
    };

    @Override public void onCreate() {
        // A new service instance has no pending sleep runnable, so any deadline stored earlier is
        // cleared.
        super.onCreate(); getSharedPreferences(QuranAudio.PREFS, MODE_PRIVATE).edit().putLong("sleepDeadline", 0).apply();
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build();
        // The `true` in setAudioAttributes makes the player manage audio focus. Noisy handling
        // pauses playback when headphones disconnect, and the local wake mode keeps the CPU awake
        // during playback.
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(OfflineAudio.get(this).playback()))
                .setAudioAttributes(attributes, true).setHandleAudioBecomingNoisy(true).setWakeMode(C.WAKE_MODE_LOCAL).build();
        PendingIntent open = PendingIntent.getActivity(this, 90, new Intent(this, QuranPlayerActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session = new MediaSession.Builder(this, player).setSessionActivity(open).setCallback(new MediaSession.Callback() {
            @Override public MediaSession.ConnectionResult onConnect(MediaSession s, MediaSession.ControllerInfo info) {
                // Controllers from other apps are rejected unless Media3 marks them trusted.
                // Accepted ones get the default commands plus the sleep command.
                if (info.getUid() != Process.myUid() && !info.isTrusted()) return MediaSession.ConnectionResult.reject();
                SessionCommands commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(new SessionCommand(QuranAudio.SLEEP_COMMAND, Bundle.EMPTY)).build();
                return new MediaSession.ConnectionResult.AcceptedResultBuilder(s).setAvailableSessionCommands(commands).build();
            }
            @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession s, MediaSession.ControllerInfo info, List<MediaItem> items) {
                if (items.size() > 700) return Futures.immediateFailedFuture(new IllegalArgumentException("Too many audio tracks."));
                // Rejects the whole batch if any item lacks a URI or fails the URL policy. This is
                // the same check QuranAudio.item applies.
                for (MediaItem item : items) if (item.localConfiguration == null || !AudioUrlPolicy.allowed(item.localConfiguration.uri.toString())) return Futures.immediateFailedFuture(new IllegalArgumentException("Unsupported audio link."));
                return Futures.immediateFuture(items);
            }
            @Override public ListenableFuture<SessionResult> onCustomCommand(MediaSession s, MediaSession.ControllerInfo info, SessionCommand command, Bundle args) {
                // Even a connected trusted controller cannot set the timer unless it runs in this
                // app's process.
                if (!QuranAudio.SLEEP_COMMAND.equals(command.customAction) || info.getUid() != Process.myUid()) return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
                int minutes = args.getInt("minutes", 0); if (minutes < 0 || minutes > 120) return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE));
                // Any earlier timer is cancelled first, so only one is ever pending. Minutes of 0
                // just cancel. For 30 minutes, the deadline is now plus 1,800,000 ms.
                handler.removeCallbacks(sleep); long deadline = minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L;
                getSharedPreferences(QuranAudio.PREFS, MODE_PRIVATE).edit().putLong("sleepDeadline", deadline).apply();
                if (minutes > 0) handler.postDelayed(sleep, minutes * 60_000L);
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
        }).build();
        player.addListener(new Player.Listener() {
            @Override public void onEvents(Player player, Player.Events events) {
                // Queue content changed, so the cached JSON is stale. Other events only move the
                // index or position.
                if (events.contains(Player.EVENT_TIMELINE_CHANGED)) savedQueue = null;
                save(false);
            }
        });
        restore(); handler.postDelayed(checkpoint, 5000);
    }

    @Nullable @Override public MediaSession onGetSession(MediaSession.ControllerInfo controller) { return session; }

    private void restore() {
        SharedPreferences preferences = getSharedPreferences(QuranAudio.PREFS, MODE_PRIVATE);
        // Parse failures land in the catch block, including an empty saved array. The broken queue
        // is then deleted so later starts skip it.
        String json = preferences.getString("queue", ""); if (json.isEmpty()) return;
        try {
            List<MediaItem> items = QuranAudio.parse(this, new JSONArray(json));
            // Clamps the saved index into the restored list, e.g. index 12 with 5 items becomes 4.
            int index = Math.max(0, Math.min(items.size() - 1, preferences.getInt("index", 0)));
            long position = Math.max(0, preferences.getLong("position", 0));
            // Falls back to the older boolean "repeat" key when no repeatMode is stored. Unknown
            // stored values become REPEAT_MODE_OFF.
            int stored = preferences.getInt("repeatMode", preferences.getBoolean("repeat", false) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            int mode = stored == Player.REPEAT_MODE_ONE || stored == Player.REPEAT_MODE_ALL ? stored : Player.REPEAT_MODE_OFF;
            // Play-when-ready is false, so a restored queue waits for the user instead of starting
            // on its own.
            player.setMediaItems(items, index, position); player.setRepeatMode(mode); player.setPlayWhenReady(false);
        } catch (Exception ignored) { preferences.edit().remove("queue").apply(); }
    }

    /**
     * With full false, the queue is rebuilt only when savedQueue is null. With full true, it is
     * always rebuilt. An empty player saves nothing, so an earlier queue stays stored.
     */
    private void save(boolean full) {
        if (player == null || player.getMediaItemCount() == 0) return;
        try {
            SharedPreferences.Editor editor = getSharedPreferences(QuranAudio.PREFS, MODE_PRIVATE).edit();
            if (savedQueue == null || full) {
                JSONArray items = new JSONArray();
                for (int index = 0; index < Math.min(player.getMediaItemCount(), 700); index++) {
                    MediaItem item = player.getMediaItemAt(index);
                    // One unacceptable item aborts the save before apply, leaving all stored
                    // values unchanged.
                    if (item.localConfiguration == null || !AudioUrlPolicy.allowed(item.localConfiguration.uri.toString())) return;
                    items.put(new JSONObject().put("id", item.mediaId).put("url", item.localConfiguration.uri.toString())
                            .put("title", String.valueOf(item.mediaMetadata.title)).put("artist", String.valueOf(item.mediaMetadata.artist))
                            .put("offline", OfflineKeys.offline(item.localConfiguration.customCacheKey)));
                }
                // The first 700 items are stored, matching the limit parse enforces on restore.
                editor.putString("queue", savedQueue = items.toString());
            }
            // Both repeatMode and the boolean repeat key are written, so either read path in
            // restore gives the same mode.
            editor.putInt("index", player.getCurrentMediaItemIndex()).putLong("position", Math.max(0, player.getCurrentPosition())).putInt("repeatMode", player.getRepeatMode()).putBoolean("repeat", player.getRepeatMode() == Player.REPEAT_MODE_ONE).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Swiping the app away forces a full queue write before the service may stop.
     */
    @Override public void onTaskRemoved(Intent intent) { save(true); super.onTaskRemoved(intent); }

    @Override public void onDestroy() {
        // Removing callbacks first stops the sleep and checkpoint runnables from touching a
        // released player. The session is released before the player it wraps.
        handler.removeCallbacksAndMessages(null); save(true); getSharedPreferences(QuranAudio.PREFS, MODE_PRIVATE).edit().putLong("sleepDeadline", 0).apply();
        if (session != null) { session.release(); session = null; } if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
