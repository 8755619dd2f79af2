/*
 * Derives the identifiers used for offline audio: download ids from URL digests, cache keys with
 * or without the offline prefix, and a quick MP3 header check on the first bytes.
 */
package com.valvotia.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class OfflineKeys {
  static final String PREFIX = "tilawah-offline:";

  /**
   * Rejects URLs that fail AudioUrlPolicy, then returns the SHA-256 as 64 lowercase hex
   * characters.
   */
  static String id(String url) {
    if (!AudioUrlPolicy.allowed(url)) throw new IllegalArgumentException("Unsupported Quran audio URL.");
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
      return out.toString();
    } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }
  static boolean offline(String key) { return key != null && key.startsWith(PREFIX); }
  static String canonical(String key, String fallback) {
    // "tilawah-offline:" followed by a URL becomes just the URL; a null key uses the fallback; the
    // result must still pass the policy.
    String value = offline(key) ? key.substring(PREFIX.length()) : key == null ? fallback : key;
    if (!AudioUrlPolicy.allowed(value)) throw new IllegalArgumentException("Unsupported offline audio key.");
    return value;
  }
  /**
   * Accepts an ID3 tag at the start, or any MPEG frame sync whose version, layer, bitrate and
   * sample-rate bits are not reserved.
   */
  static boolean mp3(byte[] b, int n) {
    if (n >= 3 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') return true;
    for (int i = 0; i + 3 < n; i++) if ((b[i] & 255) == 0xff && (b[i+1] & 0xe0) == 0xe0
        && (b[i+1] & 0x18) != 0x08 && (b[i+1] & 0x06) != 0
        && (b[i+2] & 0xf0) != 0xf0 && (b[i+2] & 0x0c) != 0x0c) return true;
    return false;
  }
}
