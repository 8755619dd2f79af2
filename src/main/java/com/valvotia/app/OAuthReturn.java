/*
 * Validates the Google sign-in round trip for the app origin. It checks that a requested start URL
 * targets the origin's initiate endpoint with the google provider. startUrl() then builds the real
 * start URL, embedding a 43-character state in the callback address. On return, complete() checks
 * the callback's origin, path, state and age, then rebuilds a root-origin fragment holding only
 * the checked tokens. Parsing rejects oversized input and duplicate keys, and every failure
 * surfaces as a SecurityException with a user-facing message.
 */
package com.valvotia.app;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

final class OAuthReturn {
    static final String ORIGIN = "https://app.recitation.example";
    static final String CALLBACK_PATH = "/android-auth/callback";
    /**
     * 600,000 ms, or ten minutes, allowed between starting and completing sign-in.
     */
    static final long MAX_AGE_MS = 10 * 60 * 1000L;

    private OAuthReturn() {}

    /**
     * Requires https, the exact host compared case-insensitively, no user-info, and the default or
     * explicit port 443. A URL with user-info before the host, or on port 8443, fails.
     */
    private static boolean own(URI u) {
        return "https".equalsIgnoreCase(u.getScheme()) && "app.recitation.example".equalsIgnoreCase(u.getHost())
            && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
    }

    /**
     * Decodes a raw query or fragment into an insertion-ordered map. Input over 32,768 characters
     * throws before splitting, a duplicate key throws instead of overriding, and a key without '='
     * maps to an empty value. For example, "a=1&&b" gives a=1 and b with an empty value.
     */
    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        if (raw.length() > 32_768) throw new SecurityException("The sign-in response is too large.");
        for (String item : raw.split("&")) {
            if (item.isEmpty()) continue;
            int equals = item.indexOf('=');
            String key = decode(equals < 0 ? item : item.substring(0, equals));
            String value = decode(equals < 0 ? "" : item.substring(equals + 1));
            if (out.containsKey(key)) throw new SecurityException("The sign-in response has duplicate parameters.");
            out.put(key, value);
        }
        return out;
    }

    private static String decode(String value) {
        // URLDecoder also turns '+' into a space. Malformed percent escapes throw and are reported
        // as an invalid response.
        try { return URLDecoder.decode(value, "UTF-8"); }
        catch (Exception e) { throw new SecurityException("The sign-in response is not valid."); }
    }

    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception e) { throw new IllegalStateException("UTF-8 is unavailable."); }
    }

    /**
     * Any failure, including a SecurityException from params, yields false.
     */
    static boolean isGoogleStart(String value) {
        try {
            URI u = new URI(value);
            return own(u) && "/~oauth/initiate".equals(u.getPath()) && "google".equals(params(u.getRawQuery()).get("provider"));
        } catch (Exception e) { return false; }
    }

    static boolean isCallback(String value) {
        try { URI u = new URI(value); return own(u) && CALLBACK_PATH.equals(u.getPath()); }
        catch (Exception e) { return false; }
    }

    /** Conservative check; input that cannot be parsed counts as containing authentication material. */
    static boolean containsAuthMaterial(String value) {
        try {
            URI u = new URI(value);
            // Only the presence of these keys counts, not their values. Oversized or duplicated
            // parameters make params throw, so they also count as containing material.
            Map<String, String> query = params(u.getRawQuery());
            Map<String, String> fragment = params(u.getRawFragment());
            for (String name : new String[] {"access_token", "refresh_token", "code"})
                if (query.containsKey(name) || fragment.containsKey(name)) return true;
            return false;
        } catch (Exception e) { return true; }
    }

    static String startUrl(String returned, String state) {
        // The state must be exactly 43 characters from the URL-safe base64 alphabet. It travels
        // twice: inside redirect_uri as app_state, which complete() checks, and as the state
        // parameter.
        if (!isGoogleStart(returned) || state == null || !state.matches("[A-Za-z0-9_-]{43}"))
            throw new SecurityException("The sign-in request is not valid.");
        String redirect = ORIGIN + CALLBACK_PATH + "?app_state=" + state;
        return ORIGIN + "/~oauth/initiate?provider=google"
            + "&redirect_uri=" + encode(redirect) + "&state=" + encode(state);
    }

    static String complete(String callback, String expectedState, long expectedAt, long now) {
        // expectedAt must be positive, and now must fall within expectedAt to expectedAt +
        // MAX_AGE_MS. For example, a start at 1,000,000 ms with completion at 1,600,001 ms is
        // 600,001 ms later and fails. A now earlier than expectedAt also fails.
        if (expectedState == null || expectedState.isEmpty() || expectedAt <= 0L
            || now < expectedAt || now - expectedAt > MAX_AGE_MS)
            throw new SecurityException("This sign-in request has expired. Please start Google sign-in again.");
        try {
            if (!isCallback(callback)) throw new SecurityException("The sign-in return address is not valid.");
            URI u = new URI(callback);
            String returnedState = params(u.getRawQuery()).get("app_state");
            // MessageDigest.isEqual compares the byte arrays in full rather than stopping at the
            // first differing byte.
            if (returnedState == null || !MessageDigest.isEqual(expectedState.getBytes(StandardCharsets.UTF_8), returnedState.getBytes(StandardCharsets.UTF_8)))
                throw new SecurityException("The sign-in response does not match the request. Please try again.");
            // Tokens arrive in the fragment, and an error key there aborts the sign-in.
            Map<String, String> f = params(u.getRawFragment());
            if (f.containsKey("error"))
                throw new SecurityException("Google sign-in was cancelled or did not complete. Please try again.");
            String access = f.get("access_token");
            String refresh = f.get("refresh_token");
            if (!validToken(access) || !validToken(refresh))
                throw new SecurityException("Google sign-in did not return a session. Please try again.");
            // A missing token_type is treated as bearer; any other type is refused.
            if (!"bearer".equalsIgnoreCase(f.getOrDefault("token_type", "bearer")))
                throw new SecurityException("The sign-in session type is not supported.");
            // expires_in defaults to 3600 when absent and must be 1 to 7 digits. expires_at, when
            // present, must be 1 to 12 digits.
            String expiresIn = f.getOrDefault("expires_in", "3600");
            if (!expiresIn.matches("[0-9]{1,7}")) throw new SecurityException("The sign-in session expiry is not valid.");
            // The result is rebuilt from re-encoded checked values only, so any other fragment
            // parameters from the callback are dropped.
            String completed = ORIGIN + "/#access_token=" + encode(access) + "&refresh_token=" + encode(refresh)
                + "&token_type=bearer&expires_in=" + encode(expiresIn);
            String expiresAt = f.get("expires_at");
            if (expiresAt != null) {
                if (!expiresAt.matches("[0-9]{1,12}")) throw new SecurityException("The sign-in session expiry is not valid.");
                completed += "&expires_at=" + encode(expiresAt);
            }
            return completed;
        } catch (SecurityException e) { throw e; }
        catch (Exception e) { throw new SecurityException("The sign-in response is not valid."); }
    }

    /**
     * Refuses null, empty, over-16,384-character tokens and any containing CR, LF or NUL.
     */
    private static boolean validToken(String token) {
        return token != null && !token.isEmpty() && token.length() <= 16_384
            && token.indexOf('\r') < 0 && token.indexOf('\n') < 0 && token.indexOf(0) < 0;
    }
}
