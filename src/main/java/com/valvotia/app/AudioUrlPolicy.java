/*
 * Accepts only the public Quran audio links that the bundled reciter catalog builds: https, no
 * user-info, the default port, no query or fragment, a surah file NNN.mp3 under a reciter's
 * baseUrl or an ayah file SSSAAA.mp3 under its ayahBaseUrl, with surah and ayah inside the mushaf.
 */
package com.valvotia.app;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AudioUrlPolicy {
    private static final Pattern SURAH = Pattern.compile("(?:server8\\.mp3quran\\.net/afs|server7\\.mp3quran\\.net/basit)/([0-9]{3})\\.mp3");
    private static final Pattern AYAH = Pattern.compile("everyayah\\.com/data/(?:Alafasy_128kbps|Abdul_Basit_Murattal_192kbps)/([0-9]{3})([0-9]{3})\\.mp3");

    private AudioUrlPolicy() { }

    static boolean allowed(String url) {
        if (url == null) return false;
        try {
            URI u = new URI(url);
            if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null || (u.getPort() != -1 && u.getPort() != 443)
                || u.getRawQuery() != null || u.getRawFragment() != null || u.getHost() == null) return false;
            String target = u.getHost() + u.getRawPath();
            Matcher surah = SURAH.matcher(target);
            if (surah.matches()) return QuranBounds.count(Integer.parseInt(surah.group(1))) > 0;
            Matcher ayah = AYAH.matcher(target);
            if (!ayah.matches()) return false;
            int number = Integer.parseInt(ayah.group(2));
            return number >= 1 && number <= QuranBounds.count(Integer.parseInt(ayah.group(1)));
        } catch (Exception e) {
            return false;
        }
    }
}
