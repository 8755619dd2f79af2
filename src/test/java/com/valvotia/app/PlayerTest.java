/*
 * Runs the player screen, its media-session playback service and the offline audio store together
 * under Robolectric, driving them through the page bridge as the web page would. setUp starts a
 * local audio host on a temp folder, installs an OfflineAudio whose upstream rewrites request URIs
 * to that host's port, and registers a fake MP3 decoder. launch then builds the service, routes
 * binds to it and opens the activity. Tests copy tone.mp3 to each queued item's path with serve,
 * send numbered JSON requests with request and ask or result, and poll with waitFor while idling
 * the main looper. tearDown closes each piece and deletes the folder.
 */
package com.valvotia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.session.MediaSessionService;

import audiohost.AudioHost;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The Quran player screen, its playback service and offline audio, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageBridge.Feature.class, PageBridge.Compat.class}, instrumentedPackages = "androidx.webkit")
public class PlayerTest {
    // The page is loaded from this origin, and every posted request claims it. The screen's
    // expected URL and the intercepted page request are both built on it.
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    private Application app;
    private Path folder;
    private AudioHost host;
    private OfflineAudio offline;
    private ServiceController<QuranPlaybackService> service;
    private ActivityController<QuranPlayerActivity> screen;
    // Counter for request ids. Each request takes the next number, so ask can match a reply to the
    // request that caused it.
    private int requests;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("audiohost");
        host = new AudioHost(folder);
        // Port 0 lets the host pick a free port, which port() reads back for the URI rewrite.
        host.start(0);
        int port = host.port();
        // The app's own store, reaching the stand-in host through the upstream it is given.
        offline = new OfflineAudio(app, new ResolvingDataSource.Factory(new DefaultHttpDataSource.Factory(),
                spec -> spec.withUri(Uri.parse("http://127.0.0.1:" + port + spec.uri.getPath()))));
        // Sets OfflineAudio's private static instance field to this store by reflection; tearDown
        // sets it back to null.
        instance().set(null, offline);
        // Registers one decoder that accepts 22050 Hz mono MPEG audio, so decoder lookups for MP3
        // tracks find a match.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 22050, 1)).build())
                .build());
        // Each input buffer is consumed whole and answered with 2304 zero bytes of output, so
        // playback advances without real decoding.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[2304]);
        }));
    }

    @After
    public void tearDown() throws Exception {
        // Screen and service are torn down before the store and the host they use. Either may
        // already be null when a test ended it itself.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        offline.close();
        instance().set(null, null);
        host.stop();
        // Clears cached decoder lookups so the next test's registration is looked up afresh.
        MediaCodecUtil.clearDecoderInfoCache();
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order puts children before their parent directory, so each directory is
            // already empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    // The field is static, so callers pass null as the target to get or set.
    private static Field instance() throws Exception {
        Field field = OfflineAudio.class.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }

    // (16) The screen loads its page, init answers with the catalogs and the launch intent's
    // openDownloads, the page sends every request type handle takes, and back asks closeOverlay.
    @Test
    public void playerPageAndInit() throws Exception {
        // The openDownloads extra set here must come back as true in the init reply.
        QuranPlayerActivity activity = launch(new Intent(app, QuranPlayerActivity.class).putExtra("openDownloads", true));
        WebView view = PageBridge.VIEWS.get("QuranPlayerBridge");
        assertEquals(ORIGIN + "/assets/player/index.html", shadowOf(view).getLastLoadedUrl());
        // The page is fetched through the WebViewClient's interception for the ORIGIN URL, the
        // route the WebView itself would take.
        WebResourceResponse page = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get(ORIGIN + "/assets/player/index.html"));
        assertEquals("text/html", page.getMimeType());
        String html;
        try (InputStream in = page.getData()) { html = new String(in.readAllBytes(), StandardCharsets.UTF_8); }

        Set<String> sent = new HashSet<>();
        // Collects the first argument of each send("...") call in the page script. The list below
        // only has to be contained in it, so extra types in the page don't fail the test.
        Matcher send = Pattern.compile("send\\(\"(\\w+)\"").matcher(html);
        while (send.find()) sent.add(send.group(1));
        for (String type : Arrays.asList("init", "state", "chooseReciter", "chooseSurah", "setSelection", "favorite",
                "playSelected", "playPause", "stop", "next", "previous", "repeat", "seek", "sleep", "reconnect", "back",
                "offlineList", "downloadSelection", "offlinePlay", "offlineRetry", "offlineRemove", "offlinePause",
                "offlineResume", "offlineWifi")) {
            assertTrue("page never sends " + type, sent.contains(type));
        }
        assertTrue(html.contains("window.PlayerUI = {"));
        assertTrue(html.contains("receiveState:"));
        assertTrue(html.contains("closeOverlay:"));
        // Launching has already pushed one state into the page through PlayerUI.receiveState.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("window.PlayerUI&&window.PlayerUI.receiveState({"));

        JSONObject init = result(request("init"));
        // The defaults are reciter 123, surah 1 and a whole-surah selection ending at ayah 7, the
        // length of surah 1.
        assertEquals(114, init.getJSONArray("surahs").length());
        assertEquals(30, init.getJSONArray("juzs").length());
        JSONArray reciters = init.getJSONArray("reciters");
        assertEquals(2, reciters.length());
        assertEquals("123", init.getString("reciter"));
        assertEquals(1, init.getInt("surah"));
        assertEquals("surah", init.getJSONObject("selection").getString("mode"));
        assertEquals(7, init.getJSONObject("selection").getInt("to"));
        assertTrue(init.getBoolean("openDownloads"));
        assertTrue(init.getJSONObject("state").getBoolean("connected"));

        // Back first asks the page to close an overlay. A "true" answer means the page handled it
        // and the activity stays; "false" lets the activity finish.
        activity.onBackPressed();
        assertEquals("window.PlayerUI&&window.PlayerUI.closeOverlay()", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    // (16) Reciter, surah and selection choices are saved and read back; an unknown reciter and a
    // range beyond the surah are refused and change nothing.
    @Test
    public void choicesAreSavedAndBadOnesRefused() throws Exception {
        launch(new Intent(app, QuranPlayerActivity.class));
        assertTrue(ask(request("chooseReciter", "reciter", "51")).getBoolean("result"));
        assertTrue(ask(request("chooseSurah", "surah", 2)).getBoolean("result"));
        // The range 255 to 257 fits inside surah 2, whose 286 ayahs bound the refusal below.
        JSONObject selection = result(request("setSelection", "mode", "range", "from", 255, "to", 257));
        assertEquals(255, selection.getInt("from"));

        assertEquals("Choose an available reciter.", ask(request("chooseReciter", "reciter", "999")).getString("error"));
        // 280 to 290 runs past ayah 286, the end of surah 2, so it is refused.
        assertEquals("Choose ayahs from 1 to 286.", ask(request("setSelection", "mode", "range", "from", 280, "to", 290)).getString("error"));

        // A fresh init shows only the accepted choices; the refused requests left reciter 51 and
        // the 255-257 range in place.
        JSONObject init = result(request("init"));
        assertEquals("51", init.getString("reciter"));
        assertEquals(2, init.getInt("surah"));
        assertEquals("range", init.getJSONObject("selection").getString("mode"));
        assertEquals(255, init.getJSONObject("selection").getInt("from"));
        assertEquals(257, init.getJSONObject("selection").getInt("to"));
    }

    // (17) playSelected queues a surah, an ayah range and a juz, each starting at its first track,
    // and the service plays it.
    @Test
    public void playSelectedPlaysSurahRangeAndJuz() throws Exception {
        // Every track the test will queue is served first, so the service can fetch its audio from
        // the local host.
        serve(QuranAudio.fullQuran(app, "123"));
        serve(QuranAudio.ayahs(app, "123", "range", 2, 255, 257, 1));
        serve(QuranAudio.ayahs(app, "123", "juz", 1, 1, 1, 2));
        launch(new Intent(app, QuranPlayerActivity.class));
        assertTrue(ask(request("chooseSurah", "surah", 2)).getBoolean("result"));

        // A media id holds the kind, surah, ayah, reciter and, for ayah queues, the range or juz.
        // Juz 2 begins at surah 2 ayah 142, so its first file name is 002142: surah then ayah,
        // each zero-padded to three digits.
        playsFirst(request("playSelected", "mode", "surah"), "surah:2:reciter:123", "https://server8.mp3quran.net/afs/002.mp3");
        playsFirst(request("playSelected", "mode", "range", "from", 255, "to", 257),
                "ayah:2:255:reciter:123:range:255-257", "https://everyayah.com/data/Alafasy_128kbps/002255.mp3");
        playsFirst(request("playSelected", "mode", "juz", "juz", 2),
                "ayah:2:142:reciter:123:juz:2", "https://everyayah.com/data/Alafasy_128kbps/002142.mp3");
    }

    private void playsFirst(JSONObject request, String mediaId, String uri) throws Exception {
        result(request);
        // The first session of the built service. Its player holds the queue that playSelected has
        // just set.
        Player player = service.get().getSessions().get(0).getPlayer();
        MediaItem first = player.getCurrentMediaItem();
        assertEquals(mediaId, first.mediaId);
        assertEquals(uri, first.localConfiguration.uri.toString());
        // The current item can be checked at once, but playing only turns true after the looper
        // and the decoder have run.
        waitFor("playing " + mediaId, () -> result(request("state")).getBoolean("playing"));
        assertFalse(result(request("state")).getBoolean("error"));
    }

    // (17) Pause, resume, next, previous, repeat, seek and the sleep timer act on the queue, and
    // the queue comes back paused at its place when the service is built again.
    @Test
    public void controlsAndQueueRestoredPaused() throws Exception {
        serve(QuranAudio.ayahs(app, "123", "range", 2, 255, 257, 1));
        launch(new Intent(app, QuranPlayerActivity.class));
        assertTrue(ask(request("chooseSurah", "surah", 2)).getBoolean("result"));
        result(request("playSelected", "mode", "range", "from", 255, "to", 257));
        waitFor("playing", () -> result(request("state")).getBoolean("playing"));

        // playPause toggles. playWhenReady flips in the reply, while playing turns false only once
        // the player settles.
        JSONObject state = result(request("playPause"));
        assertFalse(state.getBoolean("playWhenReady"));
        waitFor("paused", () -> !result(request("state")).getBoolean("playing"));
        // Queue indexes here count from 1. From the first of three tracks, next gives 2 and
        // previous returns to 1.
        assertEquals(2, result(request("next")).getInt("queueIndex"));
        assertEquals(1, result(request("previous")).getInt("queueIndex"));
        assertEquals(2, result(request("next")).getInt("queueIndex"));
        // With enabled true, repeat turns on repeating the queue, not repeating a single track.
        state = result(request("repeat", "enabled", true));
        assertTrue(state.getBoolean("repeatOn"));
        assertFalse(state.getBoolean("repeatOne"));
        long deadline = result(request("sleep", "minutes", 30)).getLong("sleepDeadline");
        // The deadline is wall-clock milliseconds. The 5 s tolerance covers the time spent
        // handling the request.
        assertEquals(30 * 60_000L, deadline - System.currentTimeMillis(), 5_000);
        assertTrue(result(request("playPause")).getBoolean("playWhenReady"));
        waitFor("playing again", () -> result(request("state")).getBoolean("playing"));
        result(request("playPause"));
        // The seek is sent only once a duration is known; the reply then reports the 300 ms asked
        // for.
        waitFor("a seekable track", () -> result(request("state")).getLong("durationMs") > 0);
        assertEquals(300, result(request("seek", "positionMs", 300)).getLong("positionMs"));
        String title = result(request("state")).getString("title");

        // Destroying the screen and the service and nulling both makes launch build a new service.
        // That service must bring back the saved queue, title, position and repeat, paused.
        screen.pause().stop().destroy();
        screen = null;
        service.destroy();
        service = null;
        launch(new Intent(app, QuranPlayerActivity.class));
        state = result(request("state"));
        assertEquals(3, state.getInt("queueCount"));
        assertEquals(title, state.getString("title"));
        assertEquals(300, state.getLong("positionMs"));
        assertFalse(state.getBoolean("playWhenReady"));
        assertTrue(state.getBoolean("repeatOn"));
    }

    // (18) A downloaded selection becomes "Ready offline", Wi-Fi only, pause, resume and retry
    // reach the download manager, it plays from the cache with the host gone, and is removed.
    @Test
    public void downloadPlayOfflineAndRemove() throws Exception {
        serve(QuranAudio.ayahs(app, "123", "range", 1, 1, 3, 1));
        // Fakes an active Wi-Fi network with internet, validated and unmetered capabilities, so a
        // Wi-Fi-only download setting sees a suitable connection.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Registers 500,000 of 1,000,000 blocks as free and available on the files directory, so
        // space checks there see room.
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 500_000, 500_000);
        launch(new Intent(app, QuranPlayerActivity.class));

        // count is the number of tracks: ayahs 1 to 3 of surah 1 give 3.
        JSONObject added = result(request("downloadSelection", "mode", "range", "from", 1, "to", 3));
        String id = added.getString("id");
        assertEquals(3, added.getInt("count"));
        waitFor("Ready offline", () -> {
            JSONObject entry = result(request("offlineList")).getJSONArray("entries").getJSONObject(0);
            return entry.getString("status").equals("Ready offline");
        });

        // Each setting request answers true, and offlineList then reflects the change.
        assertTrue(ask(request("offlineWifi", "enabled", false)).getBoolean("result"));
        assertFalse(result(request("offlineList")).getBoolean("wifiOnly"));
        assertTrue(ask(request("offlinePause")).getBoolean("result"));
        assertTrue(result(request("offlineList")).getBoolean("paused"));
        assertTrue(ask(request("offlineResume")).getBoolean("result"));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Resume is checked through the last intent sent to start a service, which must carry
        // DownloadService's resume action.
        assertEquals(DownloadService.ACTION_RESUME_DOWNLOADS, started.get(started.size() - 1).getAction());
        assertTrue(ask(request("offlineRetry", "selectionId", id)).getBoolean("result"));
        assertFalse("a retry queues again and lifts the pause", result(request("offlineList")).getBoolean("paused"));

        // With the host stopped, playback can only succeed from what the downloads cached.
        host.stop();
        result(request("offlinePlay", "selectionId", id));
        waitFor("offline playback", () -> {
            JSONObject state = result(request("state"));
            assertFalse("playback failed", state.getBoolean("error"));
            return state.getBoolean("playing") && state.getBoolean("offline");
        });
        // Reaching index 3, the last of three, shows that every saved track played without an
        // error.
        waitFor("the last saved track", () -> result(request("state")).getInt("queueIndex") == 3);
        assertFalse(result(request("state")).getBoolean("error"));

        // Removing the only selection empties the list and also clears the queue that was playing
        // from it.
        assertTrue(ask(request("offlineRemove", "selectionId", id)).getBoolean("result"));
        assertEquals(0, result(request("offlineList")).getJSONArray("entries").length());
        assertFalse(result(request("state")).getBoolean("hasQueue"));
    }

    // (18) Two selections with the same first track, last track and count but other middle tracks
    // are kept apart.
    @Test
    public void selectionsDifferingInTheMiddleStaySeparate() throws Exception {
        List<MediaItem> ayahs = QuranAudio.ayahs(app, "123", "range", 1, 1, 7, 1);
        serve(ayahs);
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 500_000, 500_000);
        // Both lists share ayahs 1 and 7 and a count of 3, and differ only in the middle track, 2
        // versus 3. They go straight into the store without the screen.
        String first = offline.add("A", "R", Arrays.asList(ayahs.get(0), ayahs.get(1), ayahs.get(6))).getString("id");
        String second = offline.add("B", "R", Arrays.asList(ayahs.get(0), ayahs.get(2), ayahs.get(6))).getString("id");
        assertNotEquals(first, second);
        // snapshotTask returns a Callable, which is run here on the test thread.
        assertEquals(2, offline.snapshotTask().call().getJSONArray("entries").length());
    }

    // (19) The policy accepts every link the bundled catalogs build and refuses anything else.
    @Test
    public void audioUrlPolicyAcceptsOnlyCatalogLinks() throws Exception {
        // Every link built for each reciter must pass: the full Quran, surah 2 ayahs 1 to 286, and
        // juz 1 through 30.
        JSONArray reciters = QuranAudio.reciters(app);
        for (int index = 0; index < reciters.length(); index++) {
            String reciter = reciters.getJSONObject(index).getString("id");
            for (MediaItem item : QuranAudio.fullQuran(app, reciter)) assertAllowed(item);
            for (MediaItem item : QuranAudio.ayahs(app, reciter, "range", 2, 1, 286, 1)) assertAllowed(item);
            for (MediaItem item : QuranAudio.ayahs(app, reciter, "juz", 1, 1, 1, 30)) assertAllowed(item);
        }
        // Each refused URL changes one part of a catalog link: null, plain http, user info, an
        // explicit port, another server, a query, another extension, surah 115, ayah 8 of a
        // seven-ayah surah, and ayah 0.
        for (String url : Arrays.asList(null,
                "http://server8.mp3quran.net/afs/001.mp3",
                "https://user@server8.mp3quran.net/afs/001.mp3",
                "https://server8.mp3quran.net:8443/afs/001.mp3",
                "https://server9.mp3quran.net/afs/001.mp3",
                "https://server8.mp3quran.net/afs/001.mp3?download=1",
                "https://server8.mp3quran.net/afs/001.wav",
                "https://server8.mp3quran.net/afs/115.mp3",
                "https://everyayah.com/data/Alafasy_128kbps/001008.mp3",
                "https://everyayah.com/data/Alafasy_128kbps/001000.mp3")) {
            assertFalse(url, AudioUrlPolicy.allowed(url));
        }
    }

    private static void assertAllowed(MediaItem item) {
        assertTrue(item.localConfiguration.uri.toString(), AudioUrlPolicy.allowed(item.localConfiguration.uri.toString()));
    }

    // Ayah counts and juz bounds that queues and the link policy rest on.
    @Test
    public void quranBounds() {
        // Summing the ayah counts over 114 surahs and the listed ayahs over 30 juz must give 6236
        // both times.
        int total = 0, juzTotal = 0;
        for (int surah = 1; surah <= 114; surah++) total += QuranBounds.count(surah);
        assertEquals(6236, total);
        for (int juz = 1; juz <= 30; juz++) juzTotal += QuranBounds.juz(juz).size();
        assertEquals(6236, juzTotal);
        // Entries are {surah, ayah} pairs. Juz 1 ends at surah 2 ayah 141, juz 2 starts at 142,
        // and juz 30 ends at surah 114 ayah 6.
        assertArrayEquals(new int[] {2, 142}, QuranBounds.juz(2).get(0));
        assertArrayEquals(new int[] {2, 141}, QuranBounds.juz(1).get(QuranBounds.juz(1).size() - 1));
        List<int[]> last = QuranBounds.juz(30);
        assertArrayEquals(new int[] {114, 6}, last.get(last.size() - 1));
        // range is inclusive: 255 to 257 gives 3 ayahs.
        assertEquals(3, QuranBounds.range(2, 255, 257).size());
        // Surah or juz numbers outside 1-114 or 1-30, ayah 0, a start after the end, and an end
        // past surah 1's 7 ayahs must each throw IllegalArgumentException.
        for (Runnable bad : Arrays.<Runnable>asList(() -> QuranBounds.count(0), () -> QuranBounds.count(115),
                () -> QuranBounds.range(1, 0, 3), () -> QuranBounds.range(1, 4, 3), () -> QuranBounds.range(1, 1, 8),
                () -> QuranBounds.juz(0), () -> QuranBounds.juz(31))) {
            assertThrows(IllegalArgumentException.class, bad::run);
        }
    }

    // Builds the playback service, lets binds reach it, opens the screen and waits for its controller.
    private QuranPlayerActivity launch(Intent intent) throws Exception {
        // The service is built once and kept across launches until a test destroys it and nulls
        // the field.
        if (service == null) {
            Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, QuranPlaybackService.class.getName());
            service = Robolectric.buildService(QuranPlaybackService.class, bind).create();
            // Robolectric returns this binder for any bindService aimed at the service's
            // component, so a bind from the screen reaches the built service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QuranPlaybackService.class), service.get().onBind(bind));
        }
        // setup runs the activity through create, start and resume, and window focus is then given
        // as well.
        screen = Robolectric.buildActivity(QuranPlayerActivity.class, intent).setup().windowFocusChanged(true);
        // Returns only once a state reply reports the controller as connected.
        waitFor("the player to connect", () -> result(request("state")).getBoolean("connected"));
        return screen.get();
    }

    /** Puts tone.mp3 on the stand-in host at each item's path. */
    private void serve(List<MediaItem> items) throws Exception {
        for (MediaItem item : items) {
            // Dropping the leading slash keeps the path inside folder. For example, /afs/002.mp3
            // becomes folder/afs/002.mp3, the same path the rewritten request asks the host for.
            Path file = folder.resolve(item.localConfiguration.uri.getPath().substring(1));
            Files.createDirectories(file.getParent());
            try (InputStream tone = getClass().getResourceAsStream("/tone.mp3")) {
                Files.copy(tone, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Fields come in name/value pairs; an odd count throws on the missing value. For example,
    // after six requests, request("seek", "positionMs", 300) gives
    // {"id":"7","type":"seek","positionMs":300}.
    private JSONObject request(String type, Object... fields) throws Exception {
        JSONObject request = new JSONObject().put("id", String.valueOf(++requests)).put("type", type);
        for (int index = 0; index < fields.length; index += 2) request.put((String) fields[index], fields[index + 1]);
        return request;
    }

    /** Posts a page request from the player's origin and returns the app's reply. */
    private JSONObject ask(JSONObject request) throws Exception {
        // A reply may arrive on a later looper turn. ask waits for one, then checks that its id
        // matches the request.
        PageBridge.Replies replies = PageBridge.post("QuranPlayerBridge", ORIGIN, request.toString());
        waitFor("a reply to " + request, () -> !replies.received.isEmpty());
        assertEquals(request.getString("id"), replies.last().getString("id"));
        // A user's next tap comes a moment later; lets the controller and session catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return replies.last();
    }

    private JSONObject result(JSONObject request) throws Exception {
        JSONObject reply = ask(request);
        // A reply carrying error fails the test with that message; otherwise the result object is
        // returned.
        assertFalse(request + " failed: " + reply.optString("error"), reply.has("error"));
        return reply.getJSONObject("result");
    }

    /** Idles the main looper in 20 ms steps, giving other threads time, for up to 20 s of fake time. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 1000 steps of 20 ms fake time make 20 s. The condition is checked before each idle, so
        // one that is already true returns without waiting. The 5 ms real sleep lets work on other
        // threads progress between steps.
        for (int step = 0; step < 1000; step++) {
            if (condition.call()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        fail("Timed out waiting for " + what);
    }

    // A minimal main-frame GET with no headers, enough for shouldInterceptRequest to answer with
    // the page.
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
