/*
 * Lets Robolectric tests act as the page side of the app's web message bridges. The Feature shadow
 * reports every WebView feature as supported. The Compat shadow records each registered listener
 * and its WebView under the bridge name, in two shared static maps. post then looks both up and
 * delivers a JSON message as if the main frame at the given origin sent it, returning a Replies
 * that collects what the app posts back. The app must register a bridge name through
 * addWebMessageListener before post is called with it.
 */
package com.valvotia.app;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Brings the page's side of the web message bridges into Robolectric, whose WebView has none:
 * use with @Config(shadows = {PageBridge.Feature.class, PageBridge.Compat.class},
 * instrumentedPackages = "androidx.webkit").
 */
final class PageBridge {
    /**
     * Keyed by bridge name, so a second registration under the same name replaces the first. Being
     * static, these maps outlive each test.
     */
    static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();
    static final Map<String, WebView> VIEWS = new HashMap<>();

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Feature {
        /**
         * Answers true for any feature string, so the app always takes its web-message path under
         * Robolectric.
         */
        @Implementation public static boolean isFeatureSupported(String feature) { return true; }
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class Compat {
        @Implementation public static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            LISTENERS.put(name, listener);
            VIEWS.put(name, view);
        }
    }

    /** Records every reply the app posts back to the page. */
    static final class Replies extends JavaScriptReplyProxy {
        /**
         * Each reply is parsed into a JSON object and kept in arrival order; a reply that isn't
         * valid JSON fails the test at once.
         */
        final List<JSONObject> received = new ArrayList<>();
        @Override public void postMessage(String message) {
            try { received.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(e); }
        }
        @Override public void postMessage(byte[] message) { throw new AssertionError("unexpected binary reply"); }
        /**
         * Throws when no reply has arrived yet; callers wait for a non-empty list first.
         */
        JSONObject last() { return received.get(received.size() - 1); }
    }

    /** Posts one page message from the main frame of origin. */
    static Replies post(String bridge, String origin, String json) {
        Replies replies = new Replies();
        // Passes true as the main-frame flag. A bridge name that was never registered gives a
        // NullPointerException here.
        LISTENERS.get(bridge).onPostMessage(VIEWS.get(bridge), new WebMessageCompat(json), Uri.parse(origin), true, replies);
        return replies;
    }
}
