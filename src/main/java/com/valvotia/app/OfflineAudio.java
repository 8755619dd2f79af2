/*
 * Manages offline Quran audio by keeping one shared SimpleCache and DownloadManager, plus a SQLite
 * library of named selections that point at downloaded tracks. Adding or retrying a selection
 * writes its rows and then queues one download per track, keyed by the SHA-256 id of the URL.
 * ready() decides whether a track counts as downloaded by checking the cache spans and then a
 * short header read. Playback goes through RoutingSource, which reads only from the cache for keys
 * carrying the offline prefix and otherwise streams without writing to the cache. A main-thread
 * check pauses downloads and sets the "lowSpace" preference when free space drops below 64 MiB.
 */
package com.valvotia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineAudio {
  private static OfflineAudio instance;
  private final Context context;
  private final StandaloneDatabaseProvider database;
  private final Library library;
  final SimpleCache cache;
  final DownloadManager manager;
  private final DataSource.Factory online;
  private final DataSource.Factory readOnly;
  /**
   * Shared with the DownloadManager, which runs its download tasks on these threads; close() shuts
   * it down last.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(3);
  /**
   * Memoized result of the header check in ready(), keyed by URL; entries are dropped whenever a
   * download changes or a span looks damaged.
   */
  private final ConcurrentHashMap<String, Boolean> verified = new ConcurrentHashMap<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself every 3 s while downloads are running and not paused, and stops once they
   * finish or are paused; it only pauses and never resumes.
   */
  private final Runnable spaceCheck = new Runnable() {
    public void run() {
      if (!manager.getDownloadsPaused() && !manager.getCurrentDownloads().isEmpty()) {
        if (freeBytes() < 64L * 1024 * 1024) {
          context.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putBoolean("lowSpace", true).apply();
          manager.pauseDownloads();
        } else main.postDelayed(this, 3000);
      }
    }
  };

  /**
   * Lazily builds one instance on the application context so that every caller shares the same
   * cache directory; SimpleCache allows only one instance per folder.
   */
  static synchronized OfflineAudio get(Context c) {
    if (instance == null) instance = new OfflineAudio(c.getApplicationContext(), new DefaultHttpDataSource.Factory()
        .setUserAgent("ValvoTia/1.3.0").setConnectTimeoutMs(15000).setReadTimeoutMs(20000));
    return instance;
  }

  OfflineAudio(Context c, DataSource.Factory upstream) {
    context = c;
    database = new StandaloneDatabaseProvider(c);
    library = new Library(c);
    // NoOpCacheEvictor never evicts anything, so downloaded audio stays on disk until remove()
    // deletes its download.
    cache = new SimpleCache(new File(c.getFilesDir(), "quran_audio"), new NoOpCacheEvictor(), database);
    // Both cache factories and the downloads resolve keys here: an offline-prefixed key is
    // stripped back to its URL, and a null key falls back to the URI, so streamed, downloaded and
    // offline reads all land on the same URL key.
    CacheKeyFactory keys = s -> OfflineKeys.canonical(s.key, s.uri.toString());
    // A null write sink makes streaming read cached bytes when they exist but never store new
    // ones, so only the DownloadManager fills the cache.
    online = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream)
        .setCacheKeyFactory(keys).setCacheWriteDataSinkFactory(null);
    // With no upstream, reads from this factory fail instead of reaching the network when data is
    // missing.
    readOnly = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(null)
        .setCacheKeyFactory(keys);
    manager = new DownloadManager(c, database, cache, upstream, executor);
    manager.setMaxParallelDownloads(2);
    manager.setRequirements(requirements(wifiOnly()));
    // Every state change drops the memoized verification for that URL and restarts the space check
    // with a single pending post; low space is also checked at once so that a nearly full disk
    // pauses without waiting 3 s.
    manager.addListener(new DownloadManager.Listener() {
      public void onDownloadChanged(DownloadManager m, Download d, Exception e) {
        verified.remove(d.request.uri.toString());
        main.removeCallbacks(spaceCheck);
        main.postDelayed(spaceCheck, 3000);
        if (freeBytes() < 64L * 1024 * 1024 && !m.getDownloadsPaused()) {
          c.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putBoolean("lowSpace", true).apply();
          m.pauseDownloads();
        }
      }
    });
  }

  /**
   * Each created source chooses its cache or network path again on every open().
   */
  DataSource.Factory playback() { return () -> new RoutingSource(online, readOnly); }
  /**
   * NETWORK is always required; Wi-Fi-only adds NETWORK_UNMETERED, so true gives
   * NETWORK|NETWORK_UNMETERED and false gives NETWORK alone.
   */
  static Requirements requirements(boolean wifi) {
    return new Requirements(Requirements.NETWORK | (wifi ? Requirements.NETWORK_UNMETERED : 0));
  }
  /**
   * Defaults to true when the preference has never been written.
   */
  boolean wifiOnly() { return context.getSharedPreferences("offline", Context.MODE_PRIVATE).getBoolean("wifiOnly", true); }
  void wifiOnly(boolean enabled) {
    context.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putBoolean("wifiOnly", enabled).apply();
    // Changing the requirements takes effect on the running manager, which may start or stop
    // queued downloads at once.
    manager.setRequirements(requirements(enabled));
  }
  long freeBytes() {
    return new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
  }
  /**
   * Counts a track as ready only when the cache holds its full stated length, every span file
   * exists on disk at its full length, and the first bytes look like MP3. Any exception, including
   * a read failure, yields false.
   */
  boolean ready(String url) {
    try {
      long length = ContentMetadata.getContentLength(cache.getContentMetadata(url));
      if (length <= 0 || !cache.isCached(url, 0, length)) return false;
      // Catches span files that were deleted or truncated outside the cache, which isCached alone
      // would not notice.
      for (CacheSpan span : cache.getCachedSpans(url)) if (span.file == null || !span.file.isFile() || span.file.length() < span.length) {
        verified.remove(url); return false;
      }
      Boolean known = verified.get(url);
      if (known != null) return known;
      // DataSpec carries no key here, so the key factory falls back to the URL, which matches the
      // custom cache key set in queue().
      DataSource source = readOnly.createDataSource();
      try {
        source.open(new DataSpec(Uri.parse(url)));
        // Reads at most 512 bytes, looping because one read may return fewer bytes than asked.
        byte[] buffer = new byte[512]; int total = 0;
        while (total < buffer.length) {
          int read = source.read(buffer, total, buffer.length - total);
          if (read == C.RESULT_END_OF_INPUT) break;
          total += read;
        }
        known = OfflineKeys.mp3(buffer, total);
      } finally { source.close(); }
      verified.put(url, known); return known;
    } catch (Exception e) { return false; }
  }
  /**
   * Maps the persisted downloads by request id, the hex digest from OfflineKeys.id.
   */
  private static Map<String, Download> readIndex(DownloadIndex index) throws IOException {
    Map<String, Download> cached = new HashMap<>();
    try (DownloadCursor c = index.getDownloads()) {
      while (c.moveToNext()) {
        Download d = c.getDownload(); cached.put(d.request.id, d);
      }
    }
    return cached;
  }
  private Map<String, Download> index() throws IOException {
    Map<String, Download> indexed = readIndex(manager.getDownloadIndex());
    // Current downloads replace the persisted entries because they carry fresher progress and
    // state.
    for (Download d : manager.getCurrentDownloads()) indexed.put(d.request.id, d);
    return indexed;
  }
  /**
   * Reads the manager's live state on the calling thread and defers only the index read and the
   * database work to the returned Callable, so the Callable never touches the manager's in-memory
   * state.
   */
  Callable<JSONObject> snapshotTask() {
    DownloadIndex index = manager.getDownloadIndex();
    List<Download> active = new ArrayList<>(manager.getCurrentDownloads());
    boolean paused = manager.getDownloadsPaused();
    boolean waiting = manager.isWaitingForRequirements();
    boolean wifiOnly = wifiOnly();
    return () -> {
      Map<String, Download> cached = readIndex(index);
      for (Download d : active) cached.put(d.request.id, d);
      return snapshot(cached, paused, waiting, wifiOnly);
    };
  }
  /**
   * Builds one entry per selection, newest first, together with cache totals and flags for the UI.
   */
  private JSONObject snapshot(Map<String, Download> cached, boolean paused, boolean waiting,
      boolean wifiOnly) throws Exception {
    JSONArray entries = new JSONArray();
    SQLiteDatabase db = library.getReadableDatabase();
    try (Cursor c = db.query("selections", null, null, null, null, null, "created DESC")) {
      while (c.moveToNext()) {
        String id = c.getString(c.getColumnIndexOrThrow("id"));
        JSONArray tracks = new JSONArray(c.getString(c.getColumnIndexOrThrow("tracks")));
        int complete = 0, failed = 0; long bytes = 0;
        for (int i = 0; i < tracks.length(); i++) {
          String url = tracks.getJSONObject(i).getString("url");
          Download d = cached.get(OfflineKeys.id(url));
          // Bytes downloaded can be negative when unknown, so they are clamped to zero before
          // summing.
          if (d != null) bytes += Math.max(0, d.getBytesDownloaded());
          if (ready(url)) complete++;
          else if (d != null && (d.state == Download.STATE_FAILED || d.state == Download.STATE_COMPLETED)) failed++;
        }
        boolean ready = complete == tracks.length();
        // Priority is ready, then needs retry, then paused, then waiting, then downloading; for
        // example, 10 tracks with 7 ready and 1 failed give "Needs retry" even while paused.
        String status = ready ? "Ready offline" : failed > 0 ? "Needs retry" : paused ? "Paused"
          : waiting ? (wifiOnly ? "Waiting for Wi-Fi" : "Waiting for internet") : "Downloading";
        entries.put(new JSONObject().put("id", id).put("label", c.getString(c.getColumnIndexOrThrow("label")))
          .put("reciter", c.getString(c.getColumnIndexOrThrow("reciter"))).put("count", tracks.length())
          .put("completed", complete).put("failed", failed).put("bytes", bytes).put("ready", ready).put("status", status));
      }
    }
    return new JSONObject().put("entries", entries).put("bytes", cache.getCacheSpace())
      .put("freeBytes", freeBytes()).put("wifiOnly", wifiOnly)
      .put("paused", paused).put("lowSpace", context.getSharedPreferences("offline", Context.MODE_PRIVATE).getBoolean("lowSpace", false));
  }
  JSONObject add(String label, String reciter, List<MediaItem> items) throws Exception {
    // Accepts 1 to 700 items and requires 100 MB free, which is stricter than the 64 MiB pause
    // threshold.
    if (items.isEmpty() || items.size() > 700) throw new IllegalArgumentException("Choose a supported selection.");
    if (freeBytes() < 100L * 1024 * 1024)
      throw new IllegalStateException("Not enough free space. Free at least 100 MB before downloading.");
    JSONArray tracks = new JSONArray(); List<String> ids = new ArrayList<>();
    for (MediaItem item : items) {
      if (item.localConfiguration == null) throw new IllegalArgumentException("Missing audio URL.");
      String url = item.localConfiguration.uri.toString(); ids.add(OfflineKeys.id(url));
      tracks.put(new JSONObject().put("id", item.mediaId).put("url", url)
        .put("title", String.valueOf(item.mediaMetadata.title)).put("artist", String.valueOf(item.mediaMetadata.artist)));
    }
    // A selection is identified by its tracks, not by the visible label.
    String fingerprint = items.get(0).mediaId + ":" + OfflineKeys.id(items.get(0).localConfiguration.uri.toString()) + ":" + ids.size() + ":" + String.join(",", ids);
    SQLiteDatabase db = library.getWritableDatabase();
    String id;
    try (Cursor found = db.query("selections", new String[]{"id"}, "fingerprint=?", new String[]{fingerprint}, null, null, null)) {
      id = found.moveToFirst() ? found.getString(0) : UUID.randomUUID().toString();
    }
    try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM selections", null)) {
      // The cap of 100 is skipped when the id already exists, so re-adding an existing selection
      // always succeeds.
      if (count.moveToFirst() && count.getInt(0) >= 100 && get(id) == null)
        throw new IllegalStateException("Your library has 100 selections. Delete one before adding another.");
    }
    // Starts the download service in the foreground before any download is queued.
    DownloadService.startForeground(context, QuranDownloadService.class);
    // The selection row and its track links commit together or not at all.
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("id", id); values.put("fingerprint", fingerprint); values.put("label", QuranAudio.limit(label, 160));
      values.put("reciter", QuranAudio.limit(reciter, 120)); values.put("tracks", tracks.toString());
      values.put("created", System.currentTimeMillis()); db.insertWithOnConflict("selections", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      for (String trackId : ids) {
        ContentValues link = new ContentValues(); link.put("selection_id", id); link.put("track_id", trackId);
        // Ignoring conflicts keeps a single link when the same track appears twice in a selection.
        db.insertWithOnConflict("selection_tracks", null, link, SQLiteDatabase.CONFLICT_IGNORE);
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    // Queueing happens after the commit, so snapshot() and remove() already see the selection
    // while its downloads start.
    queue(tracks); return new JSONObject().put("id", id).put("count", items.size());
  }
  private void queue(JSONArray tracks) throws Exception {
    // Clears the low-space flag, since the callers have just confirmed at least 100 MB free.
    context.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putBoolean("lowSpace", false).apply();
    Map<String, Download> cached = index();
    for (int i = 0; i < tracks.length(); i++) {
      String url = tracks.getJSONObject(i).getString("url"), key = OfflineKeys.id(url);
      Download d = cached.get(key);
      // Tracks that are complete and verified are skipped; tracks that are complete but not
      // verified are removed first so a new request starts over.
      if (d != null && d.state == Download.STATE_COMPLETED && ready(url)) continue;
      if (d != null && d.state == Download.STATE_COMPLETED) manager.removeDownload(key);
      // The custom cache key is the raw URL, which is the key that ready() and canonical() use.
      manager.addDownload(new DownloadRequest.Builder(key, Uri.parse(url)).setMimeType("audio/mpeg")
        .setCustomCacheKey(url).build());
    }
    // Clears a pause, including one set by the low-space check.
    manager.resumeDownloads();
  }
  /**
   * Returns null for an unknown id; add() relies on this to tell a new selection from an existing
   * one.
   */
  JSONObject get(String id) throws Exception {
    try (Cursor c = library.getReadableDatabase().query("selections", null, "id=?", new String[]{id}, null, null, null)) {
      if (!c.moveToFirst()) return null;
      return new JSONObject().put("id", id).put("label", c.getString(c.getColumnIndexOrThrow("label")))
        .put("tracks", new JSONArray(c.getString(c.getColumnIndexOrThrow("tracks"))));
    }
  }
  /**
   * Re-queues every track; queue() skips the ones that are already verified.
   */
  void retry(String id) throws Exception {
    JSONObject item = get(id); if (item == null) throw new IllegalArgumentException("This download was removed.");
    if (freeBytes() < 100L * 1024 * 1024) throw new IllegalStateException("Free some storage before retrying.");
    DownloadService.startForeground(context, QuranDownloadService.class);
    queue(item.getJSONArray("tracks"));
  }
  /**
   * Refuses unless every track passes ready(), then prefixes each cache key so RoutingSource plays
   * it from the cache only.
   */
  List<MediaItem> saved(String id) throws Exception {
    JSONObject item = get(id); if (item == null) throw new IllegalArgumentException("This download was removed.");
    JSONArray json = item.getJSONArray("tracks");
    for (int i = 0; i < json.length(); i++) if (!ready(json.getJSONObject(i).getString("url")))
      throw new IllegalStateException("This selection is not fully downloaded. Retry it first.");
    List<MediaItem> parsed = QuranAudio.parse(context, json), out = new ArrayList<>();
    for (MediaItem track : parsed) out.add(track.buildUpon().setCustomCacheKey(OfflineKeys.PREFIX + track.localConfiguration.uri).build());
    return out;
  }
  /**
   * Deleting the selection cascades to its links because foreign keys are enabled in onConfigure;
   * a track's download is removed only when no other selection still links to it.
   */
  void remove(String id) throws Exception {
    JSONObject item = get(id); if (item == null) return;
    DownloadService.startForeground(context, QuranDownloadService.class);
    JSONArray tracks = item.getJSONArray("tracks"); SQLiteDatabase db = library.getWritableDatabase();
    db.delete("selections", "id=?", new String[]{id});
    for (int i = 0; i < tracks.length(); i++) {
      String url = tracks.getJSONObject(i).getString("url"), key = OfflineKeys.id(url);
      try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM selection_tracks WHERE track_id=?", new String[]{key})) {
        if (c.moveToFirst() && c.getInt(0) == 0) {
          verified.remove(url); manager.removeDownload(key);
        }
      }
    }
  }
  void resume() {
    if (freeBytes() < 100L * 1024 * 1024) throw new IllegalStateException("Free some storage before resuming.");
    context.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putBoolean("lowSpace", false).apply();
    // Resumes through the service intent with foreground set, whereas pause() acts on the manager
    // directly.
    DownloadService.sendResumeDownloads(context, QuranDownloadService.class, true);
  }
  void pause() { manager.pauseDownloads(); }
  /**
   * Cancels pending space checks first, then releases the manager before the cache it writes to.
   */
  void close() { main.removeCallbacksAndMessages(null); manager.release(); cache.release(); library.close(); database.close(); executor.shutdownNow(); }

  /**
   * Chooses a delegate on each open() by the DataSpec key, using the read-only cache for
   * offline-prefixed keys and the streaming source otherwise.
   */
  static final class RoutingSource implements DataSource {
    private final DataSource.Factory online, offline; private DataSource active;
    /**
     * Listeners are kept so that each newly created delegate receives all of them on open().
     */
    private final List<TransferListener> listeners = new ArrayList<>();
    RoutingSource(DataSource.Factory online, DataSource.Factory offline) { this.online = online; this.offline = offline; }
    public void addTransferListener(TransferListener listener) { listeners.add(listener); if (active != null) active.addTransferListener(listener); }
    public long open(DataSpec dataSpec) throws IOException {
      active = (OfflineKeys.offline(dataSpec.key) ? offline : online).createDataSource();
      for (TransferListener listener : listeners) active.addTransferListener(listener);
      return active.open(dataSpec);
    }
    /**
     * Valid only between open() and close(), because active is null otherwise.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException { return active.read(buffer, offset, length); }
    public Uri getUri() { return active == null ? null : active.getUri(); }
    public Map<String, List<String>> getResponseHeaders() { return active == null ? Collections.emptyMap() : active.getResponseHeaders(); }
    public void close() throws IOException { if (active != null) { active.close(); active = null; } }
  }
  /**
   * Version 1 schema; selection_tracks links selections to track ids so that shared tracks can be
   * reference-counted.
   */
  private static final class Library extends SQLiteOpenHelper {
    Library(Context c) { super(c, "quran_library.db", null, 1); }
    public void onConfigure(SQLiteDatabase db) { db.setForeignKeyConstraintsEnabled(true); }
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE selections(id TEXT PRIMARY KEY,fingerprint TEXT UNIQUE,label TEXT NOT NULL,reciter TEXT NOT NULL,tracks TEXT NOT NULL,created INTEGER NOT NULL)");
      db.execSQL("CREATE TABLE selection_tracks(selection_id TEXT NOT NULL REFERENCES selections(id) ON DELETE CASCADE,track_id TEXT NOT NULL,PRIMARY KEY(selection_id,track_id))");
      // Supports the per-track COUNT that remove() runs.
      db.execSQL("CREATE INDEX track_references ON selection_tracks(track_id)");
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  }
}
