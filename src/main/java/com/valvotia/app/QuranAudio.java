/*
 * Turns bundled JSON catalogs of surahs, reciters and juz into Media3 playlist items, either one
 * track per surah or one per ayah. Every item is built through one checked factory that validates
 * the URL and trims the id, title and artist. Each media id encodes the surah, ayah, reciter and
 * selection as colon-separated fields. The reader methods decode those fields back, so the
 * playback service can restore and label tracks from the id alone. The parse method rebuilds items
 * from the JSON queue that the playback service saves.
 */
package com.valvotia.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QuranAudio {
    /**
     * Shared preferences file name, also used by the playback service for the queue, position,
     * repeat mode and sleep deadline.
     */
    static final String PREFS = "quran_player";
    /**
     * Custom session action that the playback service accepts only from this app's own process.
     */
    static final String SLEEP_COMMAND = "com.valvotia.app.SET_SLEEP_TIMER";
    static final String RECITER = "Mishary Rashid Alafasy";
    private QuranAudio() { }

    static JSONArray catalog(Context context) throws Exception { return readCatalog(context, "quran-surahs.json"); }
    static JSONArray reciters(Context context) throws Exception { return readCatalog(context, "quran-reciters.json"); }
    static JSONArray juzs(Context context) throws Exception { return readCatalog(context, "quran-juz.json"); }

    /**
     * Reads the named asset completely in 4096-byte chunks, then decodes it as UTF-8. The
     * top-level JSON value must be an array, or the JSONArray constructor throws.
     */
    private static JSONArray readCatalog(Context context, String name) throws Exception {
        try (InputStream stream = context.getAssets().open(name); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[4096];
            int read;
            while ((read = stream.read(bytes)) != -1) buffer.write(bytes, 0, read);
            return new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Every playlist item passes through here, so an unaccepted URL always ends in an
     * IllegalArgumentException rather than a playable item. The id is cut to 120 characters, the
     * title to 160 and the artist to 120. The artwork points at the app's launcher icon resource.
     */
    static MediaItem item(Context context, String id, String url, String title, String artist) {
        if (!AudioUrlPolicy.allowed(url)) throw new IllegalArgumentException("This is not a supported public Quran audio link.");
        return new MediaItem.Builder().setMediaId(limit(id, 120)).setUri(url).setMediaMetadata(
                new MediaMetadata.Builder().setTitle(limit(title, 160)).setArtist(limit(artist, 120)).setAlbumTitle("Tilawah IQ")
                        .setArtworkUri(Uri.parse("android.resource://" + context.getPackageName() + "/mipmap/ic_launcher"))
                        .build()).build();
    }

    static List<MediaItem> fullQuran(Context context) throws Exception { return fullQuran(context, "123"); }
    /**
     * Builds one item per catalog entry, in catalog order. The file name is the surah number
     * padded to three digits, so surah 2 becomes baseUrl + "002.mp3". An unknown reciter id throws
     * before any item is built.
     */
    static List<MediaItem> fullQuran(Context context, String reciterId) throws Exception {
        JSONObject reciter = voice(context, reciterId);
        JSONArray surahs = catalog(context); List<MediaItem> items = new ArrayList<>();
        for (int index = 0; index < surahs.length(); index++) {
            JSONObject surah = surahs.getJSONObject(index); int number = surah.getInt("number");
            items.add(item(context, "surah:" + number + ":reciter:" + reciterId,
                    reciter.getString("baseUrl") + String.format(Locale.ROOT, "%03d.mp3", number),
                    number + ". " + surah.getString("englishName"), reciter.getString("name")));
        }
        return items;
    }

    /**
     * Linear search by exact id match. The first match wins, and a missing id throws.
     */
    private static JSONObject voice(Context context, String id) throws Exception {
        JSONArray reciters = reciters(context);
        for (int index = 0; index < reciters.length(); index++) {
            if (reciters.getJSONObject(index).getString("id").equals(id)) return reciters.getJSONObject(index);
        }
        throw new IllegalArgumentException("Choose an available reciter.");
    }

    /**
     * Each selected pair is read as {surah, ayah}. A juz selection ignores surah/from/to, and a
     * range selection ignores juz. The 700 cap is checked before any catalog is read.
     */
    static List<MediaItem> ayahs(Context context, String reciterId, String mode, int surah, int from, int to, int juz) throws Exception {
        if (!"range".equals(mode) && !"juz".equals(mode)) throw new IllegalArgumentException("Choose an ayah range or juz.");
        List<int[]> selected = "juz".equals(mode) ? QuranBounds.juz(juz) : QuranBounds.range(surah, from, to);
        if (selected.size() > 700) throw new IllegalArgumentException("This selection is too long.");
        JSONObject reciter = voice(context, reciterId); JSONArray surahs = catalog(context); List<MediaItem> items = new ArrayList<>();
        // Becomes the last id field, so every track of one selection shares it: range 250 to 257
        // gives "250-257", and juz 30 gives "30".
        String selectionId = "juz".equals(mode) ? String.valueOf(juz) : from + "-" + to;
        for (int[] value : selected) {
            // Surah and ayah are each padded to three digits: surah 2, ayah 255 gives
            // "002255.mp3".
            String url = reciter.getString("ayahBaseUrl") + String.format(Locale.ROOT, "%03d%03d.mp3", value[0], value[1]);
            items.add(item(context, "ayah:" + value[0] + ":" + value[1] + ":reciter:" + reciterId + ":" + mode + ":" + selectionId, url,
                    surahs.getJSONObject(value[0] - 1).getString("englishName") + " \u00b7 Ayah " + value[1], reciter.getString("name")));
        }
        return items;
    }

    /**
     * Reads the second id field for both id shapes. It returns 0 for null, other prefixes,
     * non-numbers or values outside 1 to 114, so 0 means "not a Quran track".
     */
    static int surahNumber(MediaItem item) {
        try {
            if (item != null && (item.mediaId.startsWith("surah:") || item.mediaId.startsWith("ayah:"))) {
                int value = Integer.parseInt(item.mediaId.split(":")[1]); if (value >= 1 && value <= 114) return value;
            }
        } catch (Exception ignored) { }
        return 0;
    }

    /**
     * Reads the third field only for ayah ids. The value must lie within the ayah count of the
     * decoded surah, and 0 is returned otherwise.
     */
    static int ayahNumber(MediaItem item) {
        try {
            if (item != null && item.mediaId.startsWith("ayah:")) {
                int value = Integer.parseInt(item.mediaId.split(":")[2]);
                if (value >= 1 && value <= QuranBounds.count(surahNumber(item))) return value;
            }
        } catch (Exception ignored) { }
        return 0;
    }

    /**
     * Example: "ayah:2:255:reciter:7:range:250-257" splits into 7 parts with parts[5] = "range".
     * Surah ids, and reciter ids that contain a colon, fall back to "surah".
     */
    static String mode(MediaItem item) {
        if (ayahNumber(item) <= 0) return "surah";
        String[] parts = item.mediaId.split(":");
        return parts.length == 7 && Arrays.asList("range", "juz").contains(parts[5]) ? parts[5] : "surah";
    }

    /**
     * Returns the selection field (parts[6]), e.g. "250-257", or an empty string when the item is
     * not a valid seven-field ayah id.
     */
    static String group(MediaItem item) { if (ayahNumber(item) <= 0) return ""; String[] parts = item.mediaId.split(":"); return parts.length == 7 ? parts[6] : ""; }

    /**
     * Accepts 1 to 700 tracks. A missing id becomes "web:<index>", and a missing url throws
     * JSONException. An offline flag pins a fixed custom cache key derived from the URL, so
     * playback looks the track up by that key.
     */
    static List<MediaItem> parse(Context context, JSONArray array) throws JSONException {
        if (array.length() < 1 || array.length() > 700) throw new IllegalArgumentException("Choose between 1 and 700 Quran audio tracks.");
        List<MediaItem> items = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject track = array.getJSONObject(index);
            MediaItem media = item(context, track.optString("id", "web:" + index), track.getString("url"),
                    track.optString("title", "Quran recitation"), track.optString("artist", "Tilawah IQ"));
            if (track.optBoolean("offline")) media = media.buildUpon().setCustomCacheKey("tilawah-offline:" + track.getString("url")).build();
            items.add(media);
        }
        return items;
    }

    /**
     * Truncates to at most maxLength characters, e.g. limit("Al-Fatiha", 5) is "Al-Fa". Null becomes
     * an empty string and shorter strings pass through unchanged.
     */
    static String limit(String value, int maxLength) { if (value == null) return ""; return value.substring(0, Math.min(maxLength, value.length())); }
}
