/*
 * Hosts a full-screen WebView page loaded from bundled assets and connects it to a Media3 playback
 * session. The page sends JSON requests through the QuranPlayerBridge message listener, and handle
 * dispatches each one by its type. A request may save listening choices to preferences, drive the
 * MediaController or use the OfflineAudio store, and each answer goes back through reply with the
 * request's id. State flows the other way: controller events, connection results and queue clears
 * call publish, which pushes the state() snapshot into window.PlayerUI.receiveState. The
 * controller exists only between onStart and onStop, and requests that need it fail with a message
 * while it is absent.
 */
package com.valvotia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuranPlayerActivity extends Activity {
    /**
     * Virtual host that WebViewAssetLoader answers for. Both the page URL and the only accepted
     * message origin use https on this host, so the page gets an https origin while file access
     * stays off.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private WebView view;
    /**
     * Null until the connection future completes, and null again after onStop or a new
     * connectPlayer call. Every player action checks it first.
     */
    private MediaController controller;
    /**
     * The current connection attempt. The listener in connectPlayer compares against it to drop
     * results from attempts that were replaced.
     */
    private ListenableFuture<MediaController> future;
    /**
     * True between onStart and onStop. While it is false, publish and the connection listener do
     * nothing.
     */
    private boolean active;
    /**
     * Set first in onDestroy so that late replies and state pushes stop touching the destroyed
     * WebView.
     */
    private boolean destroyed;
    /**
     * Sent to the page in every state snapshot. An empty string means no connection failure is
     * waiting to be shown.
     */
    private String connectionError = "";
    /**
     * One thread, so offline snapshot reads run one at a time and off the main thread. It is shut
     * down together with the activity.
     */
    private final ExecutorService offlineIO = Executors.newSingleThreadExecutor();

    /**
     * Holds the listening choices: reciter, surah, mode, from, to, juz and favorites. The sleep
     * deadline and the saved queue keys live in the separate quran_player file.
     */
    private SharedPreferences choices() { return getSharedPreferences("listening_preferences", MODE_PRIVATE); }

    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 12, 14));
        // Pads the root rather than the WebView, so the page never draws under system bars or
        // cutouts. On API 30 and above it also avoids the on-screen keyboard, and the insets are
        // returned unchanged.
        root.setOnApplyWindowInsetsListener((panel, window) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets insets = window.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                panel.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            } else {
                panel.setPadding(window.getSystemWindowInsetLeft(), window.getSystemWindowInsetTop(),
                        window.getSystemWindowInsetRight(), window.getSystemWindowInsetBottom());
            }
            return window;
        });
        view = new WebView(this);
        view.setBackgroundColor(Color.rgb(8, 12, 14));
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        WebSettings settings = view.getSettings();
        // Scripts run, but DOM storage, file and content URLs and mixed content are all off, and
        // media started by the page needs a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Follows the system font size: a fontScale of 1.3 gives a text zoom of 130 percent.
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        view.setWebViewClient(new WebViewClient() {
            // Only bundled assets are served; every other request is blocked.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView ignored, WebResourceRequest request) {
                Uri url = request.getUrl();
                // A request is served only when it uses https on HOST and the loader has a
                // matching asset. Anything else, including an asset path that is not found, gets
                // an empty 403 response.
                if ("https".equals(url.getScheme()) && HOST.equals(url.getHost())) {
                    WebResourceResponse response = assetLoader.shouldInterceptRequest(url);
                    if (response != null) return response;
                }
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // Returning true cancels link and script navigations, so the page cannot move away
            // from the loaded index.html.
            @Override
            public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) { return true; }
        });
        // Without the web-message listener feature, the page has no bridge and its requests never
        // reach handle.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(view, "QuranPlayerBridge",
                    Collections.singleton("https://" + HOST), (ignored, message, origin, main, proxy) -> {
                        // Messages from subframes or from any other origin are ignored, and no
                        // reply is sent.
                        if (!main || !HOST.equals(origin.getHost()) || !"https".equals(origin.getScheme())) return;
                        // Declared outside the try so that a failure after parsing still replies
                        // with the request's id, letting the page match the error to its call.
                        String id = "";
                        try {
                            String data = message.getData();
                            // A null body or one longer than 16,000 characters is rejected before
                            // JSON parsing, and the exception's message becomes the error text.
                            if (data == null || data.length() > 16_000) throw new IllegalArgumentException("Request too large.");
                            JSONObject request = new JSONObject(data);
                            id = request.optString("id");
                            handle(request, proxy);
                        } catch (Exception failure) {
                            // Any exception from parsing or from handle becomes an error reply.
                            // Its message is shown to the page, or a generic text when the
                            // exception has none.
                            reply(proxy, id, null, failure.getMessage() == null ? "The player could not complete that action." : failure.getMessage());
                        }
                    });
        }
        // Loaded after the client and listener are set, so the very first page request already
        // goes through them.
        view.loadUrl("https://" + HOST + "/assets/player/index.html");
        // On API 33 and above, back gestures arrive through this callback; older versions use
        // onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    @Override public void onBackPressed() { back(); }
    // The page may close an open overlay first; otherwise the screen is left.
    private void back() {
        if (view == null) { finish(); return; }
        // evaluateJavascript reports the expression's value as JSON text. Only a literal true from
        // closeOverlay keeps the screen open, so a missing PlayerUI or a false result finishes the
        // activity.
        view.evaluateJavascript("window.PlayerUI&&window.PlayerUI.closeOverlay()", value -> { if (!"true".equals(value)) finish(); });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Must be set before connecting, because the completion listener discards its result while
        // active is false.
        active = true;
        connectPlayer();
    }

    private void connectPlayer() {
        // Releases any earlier attempt so only one connection is held. controller and
        // connectionError are cleared, so state() reports disconnected until the new attempt
        // completes.
        if (future != null) MediaController.releaseFuture(future);
        controller = null;
        connectionError = "";
        try {
            ListenableFuture<MediaController> pending = new MediaController.Builder(this,
                    new SessionToken(this, new ComponentName(this, QuranPlaybackService.class))).buildAsync();
            future = pending;
            pending.addListener(() -> {
                // Drops the result when the activity has stopped or connectPlayer has run again in
                // the meantime. In both cases that future was already released.
                if (!active || future != pending) return;
                try {
                    controller = pending.get();
                    // Every batch of player events pushes a fresh snapshot to the page.
                    controller.addListener(new Player.Listener() {
                        @Override public void onEvents(Player ignored, Player.Events ignoredEvents) { publish(); }
                    });
                } catch (Exception failure) {
                    connectionError = "The player could not connect. Tap Reconnect player to try again.";
                }
                // Runs on the main executor after both success and failure, so the page learns
                // either the connected state or the reconnect message.
                publish();
            }, ContextCompat.getMainExecutor(this));
        } catch (Exception failure) {
            connectionError = "The player could not connect. Tap Reconnect player to try again.";
            publish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView timers and media follow the activity's resume and pause.
        if (view != null) view.onResume();
    }

    @Override
    protected void onPause() {
        if (view != null) view.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        active = false;
        // Releasing the future also releases the controller if it had connected, so this screen
        // holds no connection while it is stopped.
        if (future != null) MediaController.releaseFuture(future);
        future = null;
        controller = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // shutdownNow interrupts a pending offline snapshot. Its reply would be dropped anyway,
        // because destroyed is already set.
        offlineIO.shutdownNow();
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
            view = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the snapshot the page renders. The base object holds idle defaults plus sleepDeadline
     * and connectionError. When connected, live values overwrite those defaults and more keys are
     * added: offline, repeatOn, canNext, ended, mode, ayah, group and the queue position. The page
     * must therefore treat those extra keys as optional.
     */
    private JSONObject state() throws JSONException {
        JSONObject empty = new JSONObject()
                .put("connected", controller != null)
                .put("playing", false)
                .put("playWhenReady", false).put("hasQueue", false).put("positionMs", 0)
                .put("durationMs", 0)
                .put("surah", 0).put("title", "").put("artist", "").put("buffering", false)
                .put("repeatOne", false)
                .put("error", false).put("sleepDeadline", getSharedPreferences("quran_player", MODE_PRIVATE).getLong("sleepDeadline", 0L));
        empty.put("connectionError", connectionError);
        if (controller == null) return empty;
        MediaItem selected = controller.getCurrentMediaItem();
        // True only when the current item has a local configuration whose custom cache key passes
        // OfflineKeys.offline.
        empty.put("offline", selected != null && selected.localConfiguration != null && OfflineKeys.offline(selected.localConfiguration.customCacheKey));
        // playWhenReady reads false once playback has ended, so the page offers play rather than
        // pause. Position and duration are floored at 0 because Media3 reports an unknown time as
        // a negative constant. queueIndex counts from one, so the second item gives 2.
        return empty
                .put("playing", controller.isPlaying())
                .put("playWhenReady", controller.getPlayWhenReady() && controller.getPlaybackState() != Player.STATE_ENDED)
                .put("hasQueue", controller.getMediaItemCount() > 0)
                .put("positionMs", Math.max(0, controller.getCurrentPosition()))
                .put("durationMs", Math.max(0, controller.getDuration()))
                .put("surah", QuranAudio.surahNumber(selected))
                .put("title", selected == null ? "" : String.valueOf(selected.mediaMetadata.title))
                .put("artist", selected == null ? "" : String.valueOf(selected.mediaMetadata.artist))
                .put("buffering", controller.getPlaybackState() == Player.STATE_BUFFERING)
                .put("repeatOne", controller.getRepeatMode() == Player.REPEAT_MODE_ONE)
                .put("repeatOn", controller.getRepeatMode() != Player.REPEAT_MODE_OFF)
                .put("error", controller.getPlayerError() != null)
                .put("canNext", controller.hasNextMediaItem())
                .put("ended", controller.getPlaybackState() == Player.STATE_ENDED)
                .put("mode", QuranAudio.mode(selected))
                .put("ayah", QuranAudio.ayahNumber(selected))
                .put("group", QuranAudio.group(selected))
                .put("queueIndex", controller.getCurrentMediaItemIndex() + 1)
                .put("queueCount", controller.getMediaItemCount());
    }

    /**
     * Reads the saved selection and clamps it on every read: from and to stay between 1 and the
     * count QuranBounds.count returns for the saved surah, and juz stays between 1 and 30. With a
     * count of 7 and a saved from of 12, from reads as 7, and a missing to defaults to min(10, 7)
     * = 7.
     */
    private JSONObject selection() throws JSONException {
        int surah = QuranBounds.count(choices().getInt("surah", 1));
        return new JSONObject()
                .put("mode", choices().getString("mode", "surah"))
                .put("from", Math.max(1, Math.min(surah, choices().getInt("from", 1))))
                .put("to", Math.max(1, Math.min(surah, choices().getInt("to", Math.min(10, surah)))))
                .put("juz", Math.max(1, Math.min(30, choices().getInt("juz", 1))));
    }

    /**
     * Merges the request over the current selection, so fields it leaves out keep their clamped
     * values. The mode must be one of the three names. A range is passed to QuranBounds.range with
     * the saved surah before anything is written, and juz must be 1 to 30. In the other modes,
     * from and to are stored as given and clamped later by selection().
     */
    private void saveSelection(JSONObject request) throws Exception {
        JSONObject current = selection();
        String mode = request.optString("mode", current.getString("mode"));
        if (!Arrays.asList("surah", "range", "juz").contains(mode)) {
            throw new IllegalArgumentException("Choose a playback mode.");
        }
        int from = request.optInt("from", current.getInt("from"));
        int to = request.optInt("to", current.getInt("to"));
        int juz = request.optInt("juz", current.getInt("juz"));
        if ("range".equals(mode)) QuranBounds.range(choices().getInt("surah", 1), from, to);
        if (juz < 1 || juz > 30) throw new IllegalArgumentException("Choose a juz from 1 to 30.");
        // apply writes to disk later, but the in-memory preferences already hold the new values,
        // so a selection() call right after this sees them.
        choices().edit().putString("mode", mode)
                .putInt("from", from).putInt("to", to)
                .putInt("juz", juz).apply();
    }

    private void publish() {
        // Nothing is pushed while stopped, destroyed or without a view. A failure while building
        // the state is ignored, and nothing is sent.
        if (!active || destroyed || view == null) return;
        try {
            // The snapshot is inlined as a JSON object literal, and the guard makes the call do
            // nothing before PlayerUI exists.
            view.evaluateJavascript("window.PlayerUI&&window.PlayerUI.receiveState(" + state() + ")", null);
        } catch (Exception ignored) {}
    }

    /**
     * Sends one response for each request id: result on success, as JSON null when there is no
     * value, or error text otherwise. Nothing is sent after onDestroy.
     */
    private void reply(JavaScriptReplyProxy proxy, String id, Object result, String error) {
        if (destroyed || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            JSONObject response = new JSONObject().put("id", id);
            if (error == null) response.put("result", result == null ? JSONObject.NULL : result);
            else response.put("error", error);
            proxy.postMessage(response.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Requests that touch only preferences, the catalog or offline storage come first and return
     * on their own. Everything after the controller check needs a connection. Player actions fall
     * out of the switch and reply with the new state at the end, except sleep, which replies once
     * the session answers.
     */
    private void handle(JSONObject request, JavaScriptReplyProxy proxy) throws Exception {
        String id = request.optString("id");
        String type = request.optString("type");
        if ("init".equals(type)) {
            // One reply gives the page everything for its first screen. It holds the catalogs, the
            // saved choices with their defaults (reciter 123, surah 1), the favorites, the launch
            // intent's openDownloads flag and the current state.
            reply(proxy, id, new JSONObject()
                    .put("surahs", QuranAudio.catalog(this))
                    .put("juzs", QuranAudio.juzs(this))
                    .put("selection", selection())
                    .put("reciters", QuranAudio.reciters(this))
                    .put("reciter", choices().getString("reciter", "123"))
                    .put("surah", choices().getInt("surah", 1))
                    .put("openDownloads", getIntent().getBooleanExtra("openDownloads", false))
                    .put("favoriteReciters", new JSONArray(choices().getStringSet("favoriteReciters", new HashSet<>())))
                    .put("favoriteSurahs", new JSONArray(choices().getStringSet("favoriteSurahs", new HashSet<>())))
                    .put("state", state()), null);
            return;
        } else if ("state".equals(type)) {
            reply(proxy, id, state(), null);
            return;
        } else if ("offlineList".equals(type)) {
            // The snapshot task is created on the main thread but called on offlineIO. Both
            // outcomes move back to the main executor before replying.
            Callable<JSONObject> snapshot = OfflineAudio.get(this).snapshotTask();
            offlineIO.execute(() -> {
                try {
                    JSONObject value = snapshot.call();
                    ContextCompat.getMainExecutor(this).execute(() -> reply(proxy, id, value, null));
                } catch (Exception failure) {
                    ContextCompat.getMainExecutor(this).execute(() -> reply(proxy, id, null,
                            "Downloads could not be read. Close this screen and try again."));
                }
            });
            return;
        } else if ("downloadSelection".equals(type)) {
            // Downloads, resumes, retries and playback start only while this window has focus.
            if (!hasWindowFocus()) throw new IllegalStateException("Open the player to start a download.");
            // The request's selection is saved first and then read back, so the clamped values are
            // the ones used.
            saveSelection(request);
            JSONObject selected = selection();
            String mode = selected.getString("mode");
            String reciter = choices().getString("reciter", "123");
            int surah = choices().getInt("surah", 1);
            // A full-surah download takes just that surah's item from the full list, so surah 2 is
            // index 1. The other modes build ayah items from the selection.
            List<MediaItem> items = "surah".equals(mode)
                    ? Collections.singletonList(QuranAudio.fullQuran(this, reciter).get(surah - 1))
                    : QuranAudio.ayahs(this, reciter, mode, surah, selected.getInt("from"), selected.getInt("to"), selected.getInt("juz"));
            // Example titles: juz 3 gives "Juz 3"; a range from 1 to 5 gives the surah's English
            // name plus " · Ayahs 1–5"; surah mode adds " · Full surah".
            String title = "juz".equals(mode) ? "Juz " + selected.getInt("juz")
                    : QuranAudio.catalog(this).getJSONObject(surah - 1).getString("englishName")
                    + ("range".equals(mode) ? " · Ayahs " + selected.getInt("from") + "–" + selected.getInt("to") : " · Full surah");
            // The artist label comes from the first item, and the reply carries whatever
            // OfflineAudio.add returns.
            reply(proxy, id, OfflineAudio.get(this).add(title, String.valueOf(items.get(0).mediaMetadata.artist), items), null);
            return;
        } else if ("offlineWifi".equals(type)) {
            OfflineAudio.get(this).wifiOnly(request.optBoolean("enabled", true));
            reply(proxy, id, true, null);
            return;
        } else if ("offlinePause".equals(type)) {
            OfflineAudio.get(this).pause();
            reply(proxy, id, true, null);
            return;
        } else if ("offlineResume".equals(type)) {
            if (!hasWindowFocus()) throw new IllegalStateException("Open the player to resume downloads.");
            OfflineAudio.get(this).resume();
            reply(proxy, id, true, null);
            return;
        } else if ("offlineRetry".equals(type)) {
            if (!hasWindowFocus()) throw new IllegalStateException("Open the player to retry downloads.");
            OfflineAudio.get(this).retry(request.getString("selectionId"));
            reply(proxy, id, true, null);
            return;
        } else if ("offlineRemove".equals(type)) {
            String selectionId = request.getString("selectionId");
            OfflineAudio store = OfflineAudio.get(this);
            JSONObject entry = store.get(selectionId);
            // Clear the queue when it plays saved files that are about to be removed.
            if (controller != null && entry != null) {
                // Collects the entry's track URLs. The queue counts as affected if any of its
                // items is an offline item whose URI is one of those URLs.
                Set<String> urls = new HashSet<>();
                JSONArray entryTracks = entry.getJSONArray("tracks");
                for (int index = 0; index < entryTracks.length(); index++) urls.add(entryTracks.getJSONObject(index).getString("url"));
                boolean affectsQueue = false;
                for (int index = 0; index < controller.getMediaItemCount(); index++) {
                    MediaItem item = controller.getMediaItemAt(index);
                    affectsQueue |= item.localConfiguration != null && OfflineKeys.offline(item.localConfiguration.customCacheKey) && urls.contains(item.localConfiguration.uri.toString());
                }
                if (affectsQueue) {
                    controller.pause();
                    controller.stop();
                    controller.clearMediaItems();
                    // The persisted queue, index and position in quran_player are removed as well,
                    // so nothing saved there still points at those files.
                    getSharedPreferences("quran_player", MODE_PRIVATE).edit().remove("queue").remove("index").remove("position").apply();
                }
            }
            // The entry is removed even when no controller is connected; in that case the queue
            // check is simply skipped.
            store.remove(selectionId);
            reply(proxy, id, true, null);
            // Pushes the new state, because clearing the queue may have changed it.
            publish();
            return;
        } else if ("reconnect".equals(type)) {
            // Allowed only while started and focused. The reply carries the state from before the
            // connection completes, and the connected state follows later through publish.
            if (!active || !hasWindowFocus()) throw new IllegalStateException("Open the player to reconnect.");
            connectPlayer();
            reply(proxy, id, state(), null);
            return;
        } else if ("back".equals(type)) {
            // finish does not tear the activity down at once, so the reply can still reach the
            // page.
            finish();
            reply(proxy, id, true, null);
            return;
        } else if ("chooseReciter".equals(type)) {
            String value = request.getString("reciter");
            JSONArray reciters = QuranAudio.reciters(this);
            boolean known = false;
            // The id must match one in the reciter catalog; an unknown id is never written.
            for (int index = 0; index < reciters.length(); index++) known |= reciters.getJSONObject(index).getString("id").equals(value);
            if (!known) throw new IllegalArgumentException("Choose an available reciter.");
            choices().edit().putString("reciter", value).apply();
            reply(proxy, id, true, null);
            return;
        } else if ("setSelection".equals(type)) {
            saveSelection(request);
            reply(proxy, id, selection(), null);
            return;
        } else if ("chooseSurah".equals(type)) {
            int surah = request.getInt("surah");
            // Changing surah resets the range so it starts at 1 and ends at 10, or at the surah's
            // count if that is smaller; a count of 7 gives 7.
            int count = QuranBounds.count(surah);
            choices().edit().putInt("surah", surah)
                    .putInt("from", 1)
                    .putInt("to", Math.min(10, count)).apply();
            reply(proxy, id, true, null);
            return;
        } else if ("favorite".equals(type)) {
            String kind = request.getString("kind");
            String value = request.getString("value");
            if (!Arrays.asList("reciters", "surahs").contains(kind)) throw new IllegalArgumentException("Unsupported favorite.");
            // A surah favorite must parse to a number from 1 to 114. A value that is not a number
            // throws NumberFormatException, whose message becomes the error reply. A reciter
            // favorite must match a catalog id.
            boolean known = "surahs".equals(kind) ? Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 114 : false;
            if ("reciters".equals(kind)) {
                JSONArray reciters = QuranAudio.reciters(this);
                for (int index = 0; index < reciters.length(); index++) known |= reciters.getJSONObject(index).getString("id").equals(value);
            }
            if (!known) throw new IllegalArgumentException("Unsupported favorite.");
            String key = "reciters".equals(kind) ? "favoriteReciters" : "favoriteSurahs";
            // Copied because the set that SharedPreferences returns must not be changed. Adding a
            // value that is already there, or removing one that is missing, leaves the set as it
            // was.
            Set<String> values = new HashSet<>(choices().getStringSet(key, new HashSet<>()));
            if (request.optBoolean("enabled")) values.add(value); else values.remove(value);
            choices().edit().putStringSet(key, values).apply();
            reply(proxy, id, true, null);
            return;
        }
        // Every case below drives the player. While the connection is still pending, the page gets
        // a retry message instead.
        if (controller == null) throw new IllegalStateException("The player is connecting. Try again in a moment.");
        switch (type) {
            case "playPause":
                if (controller.getMediaItemCount() == 0) throw new IllegalStateException("Choose a selection first.");
                // Pauses only while actually set to play. An ended queue counts as paused, so the
                // same request starts it again.
                if (controller.getPlayWhenReady() && controller.getPlaybackState() != Player.STATE_ENDED) controller.pause();
                else {
                    if (!hasWindowFocus()) throw new IllegalStateException("Open the player to resume.");
                    // After the end, surah mode restarts the current item, while the other modes
                    // go back to the first item in the queue.
                    if (controller.getPlaybackState() == Player.STATE_ENDED) {
                        if ("surah".equals(QuranAudio.mode(controller.getCurrentMediaItem()))) controller.seekTo(0);
                        else controller.seekTo(0, 0);
                    }
                    // An idle player, or one with an error, needs prepare before play takes
                    // effect.
                    if (controller.getPlaybackState() == Player.STATE_IDLE || controller.getPlayerError() != null) controller.prepare();
                    controller.play();
                }
                break;
            case "stop":
                controller.pause();
                controller.stop();
                break;
            case "next":
                if (controller.hasNextMediaItem()) controller.seekToNextMediaItem();
                break;
            case "previous":
                if (controller.hasPreviousMediaItem()) controller.seekToPreviousMediaItem();
                else controller.seekTo(0);
                break;
            case "repeat":
                // Surah mode repeats the single item; ayah, range and juz queues repeat as a
                // whole.
                controller.setRepeatMode(request.optBoolean("enabled")
                        ? ("surah".equals(QuranAudio.mode(controller.getCurrentMediaItem())) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_ALL)
                        : Player.REPEAT_MODE_OFF);
                break;
            case "seek":
                // Clamped between 0 and seven days, which is 604,800,000 ms; a missing positionMs
                // reads as 0.
                controller.seekTo(Math.max(0L, Math.min(7L * 24 * 60 * 60 * 1000, request.optLong("positionMs"))));
                break;
            case "playSelected": {
                if (!hasWindowFocus()) throw new IllegalStateException("Open the player to start listening.");
                saveSelection(request);
                JSONObject selected = selection();
                int surah = choices().getInt("surah", 1);
                String reciter = choices().getString("reciter", "123");
                // Whether repeat is on carries over to the new queue, but the repeat kind is
                // worked out again for the new mode.
                boolean repeat = controller.getRepeatMode() != Player.REPEAT_MODE_OFF;
                List<MediaItem> items = "surah".equals(selected.getString("mode"))
                        ? QuranAudio.fullQuran(this, reciter)
                        : QuranAudio.ayahs(this, reciter, selected.getString("mode"), surah, selected.getInt("from"), selected.getInt("to"), selected.getInt("juz"));
                // In surah mode the whole list from fullQuran is queued, and playback starts at
                // the chosen surah clamped to index 0 through 113, so surah 2 starts at 1. The
                // other modes start at their first item, and all start at position 0.
                controller.setMediaItems(items, "surah".equals(selected.getString("mode")) ? Math.max(0, Math.min(113, surah - 1)) : 0, 0);
                controller.setRepeatMode(repeat ? ("surah".equals(selected.getString("mode")) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_ALL) : Player.REPEAT_MODE_OFF);
                controller.prepare();
                controller.play();
                break;
            }
            case "offlinePlay":
                if (!hasWindowFocus()) throw new IllegalStateException("Open the player to start listening.");
                // Plays the saved files of one offline selection from the start, with repeat off.
                List<MediaItem> offlineItems = OfflineAudio.get(this).saved(request.getString("selectionId"));
                controller.setMediaItems(offlineItems, 0, 0);
                controller.setRepeatMode(Player.REPEAT_MODE_OFF);
                controller.prepare();
                controller.play();
                break;
            case "sleep":
                int minutes = request.getInt("minutes");
                // Only these durations are accepted, and 0 is among them.
                if (!Arrays.asList(0, 10, 20, 30, 45, 60, 90, 120).contains(minutes)) throw new IllegalArgumentException("Choose an available sleep timer.");
                Bundle payload = new Bundle();
                payload.putInt("minutes", minutes);
                // The duration travels in the args bundle while the command's own extras stay
                // empty. The reply waits for the session's result on the main thread, which is why
                // this case returns instead of replying below.
                ListenableFuture<SessionResult> result = controller.sendCustomCommand(new SessionCommand("com.valvotia.app.SET_SLEEP_TIMER", Bundle.EMPTY), payload);
                result.addListener(() -> {
                    try {
                        if (result.get().resultCode != SessionResult.RESULT_SUCCESS) throw new IllegalStateException();
                        reply(proxy, id, state(), null);
                    } catch (Exception failure) {
                        reply(proxy, id, null, "Sleep timer could not be set. Try again.");
                    }
                }, ContextCompat.getMainExecutor(this));
                return;
            default:
                throw new IllegalArgumentException("Unsupported player action.");
        }
        reply(proxy, id, state(), null);
    }
}
