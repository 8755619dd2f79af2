/*
 * The app's start: the site origin in a WebView under the app header. StartupSkeleton covers the
 * page until its main frame has loaded, and MihrabSplash plays over both at a cold start. Trusted
 * links stay in the WebView, others open in the browser, and a VIEW intent (a notification tap or
 * an App Link) opens its page when trusted. The page reaches the app through the TilawahBridge
 * message listener for reminders, the website alarm and alarm access. Google sign-in runs in the
 * browser with a fresh state and returns as an App Link that OAuthReturn checks. Microphone and
 * camera requests from the page get their runtime permission, and a recording first passes the
 * microphone check unless the user turned it off.
 */
package com.valvotia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOME = OAuthReturn.ORIGIN + "/";
    /**
     * The site's own hosts that the app links to: the origin, and the host that website reminders
     * and the daily reminder link to.
     */
    private static final List<String> HOSTS = Arrays.asList("app.recitation.example", "app.example");
    static final int REQUEST_MEDIA = 52;
    private WebView view;
    private StartupSkeleton skeleton;
    private MihrabSplash splash;
    private AlertDialog returnDialog;
    /**
     * The page's microphone or camera request while its permission or check is open; answer()
     * grants or denies it once.
     */
    private PermissionRequest pending;
    private MicrophoneCheck check;
    private boolean mainFrameFailed;
    private boolean destroyed;

    /**
     * https on one of HOSTS, compared case-insensitively, with no user-info and the default port.
     */
    static boolean trusted(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
            && HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT)) && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /** The site's origin itself, the only page that may use the bridge, microphone and camera. */
    private static boolean site(Uri uri) {
        return trusted(uri) && Uri.parse(OAuthReturn.ORIGIN).getHost().equals(uri.getHost());
    }

    private SharedPreferences app() { return getSharedPreferences("app", MODE_PRIVATE); }

    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(getLayoutInflater().inflate(R.layout.app_header, root, false));
        FrameLayout frame = new FrameLayout(this);
        root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        view = new WebView(this);
        view.setBackgroundColor(Color.rgb(8, 12, 14));
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        findViewById(R.id.app_options).setOnClickListener(ignored -> options());
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) { return leave(request.getUrl()); }
            @Override public void onPageStarted(WebView ignored, String url, Bitmap icon) { mainFrameFailed = false; }
            @Override public void onReceivedError(WebView ignored, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) mainFrameFailed = true;
            }
            // A failed main frame keeps the skeleton, whose Reload appears after eight seconds.
            @Override public void onPageFinished(WebView ignored, String url) { if (!mainFrameFailed) skeleton.dismiss(); }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) { permission(request); }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pending != request) return;
                pending = null;
                if (check != null) check.cancel();
            }
        });
        // Built like QuranPlayerActivity's bridge: main frame of the origin only, JSON requests
        // {id, type, ...}, replies {id, result} or {id, error}.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(view, "TilawahBridge", Collections.singleton(OAuthReturn.ORIGIN),
                (ignored, message, origin, main, proxy) -> {
                    if (!main || !site(origin)) return;
                    String id = "";
                    try {
                        JSONObject request = new JSONObject(message.getData());
                        id = request.optString("id");
                        reply(proxy, id, handle(request), null);
                    } catch (Exception failure) {
                        reply(proxy, id, null, failure.getMessage() == null ? "The app could not complete that action." : failure.getMessage());
                    }
                });
        }
        skeleton = new StartupSkeleton(this, frame, view, () -> view.reload(),
            () -> startActivity(new Intent(this, QuranPlayerActivity.class)),
            () -> { if (splash != null) splash.markReady(); });
        skeleton.show();
        if (saved == null) {
            splash = new MihrabSplash(this, frame, () -> { });
            splash.show();
        }
        open(getIntent(), true);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent, false);
    }

    /**
     * A sign-in callback completes Google sign-in; other VIEW data opens when trusted and free of
     * sign-in material, else the origin opens; at launch without data the origin opens.
     */
    private void open(Intent intent, boolean launch) {
        Uri data = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (data != null && OAuthReturn.isCallback(data.toString())) completeGoogle(data.toString());
        else if (data != null) view.loadUrl(trusted(data) && !OAuthReturn.containsAuthMaterial(data.toString()) ? data.toString() : HOME);
        else if (launch) view.loadUrl(HOME);
    }

    /**
     * Returns true for navigations the WebView must not load itself: Google sign-in, which runs in
     * the browser, and every untrusted link, which the browser opens.
     */
    private boolean leave(Uri url) {
        if (OAuthReturn.isGoogleStart(url.toString())) { startGoogle(url.toString()); return true; }
        if (trusted(url)) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException ignored) { }
        return true;
    }

    private void startGoogle(String requested) {
        // 32 random bytes give exactly 43 URL-safe base64 characters without padding.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String state = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        app().edit().putString("googleState", state).putLong("googleStartedAt", System.currentTimeMillis()).apply();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OAuthReturn.startUrl(requested, state))).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missing) {
            dropGoogle();
            Toast.makeText(this, R.string.google_browser_missing, Toast.LENGTH_LONG).show();
        }
    }

    private void dropGoogle() { app().edit().remove("googleState").remove("googleStartedAt").apply(); }

    private void completeGoogle(String callback) {
        String state = app().getString("googleState", null);
        long startedAt = app().getLong("googleStartedAt", 0L);
        dropGoogle();
        try {
            view.loadUrl(OAuthReturn.complete(callback, state, startedAt, System.currentTimeMillis()));
        } catch (SecurityException failure) {
            Toast.makeText(this, getString(R.string.google_return_failed, failure.getMessage()), Toast.LENGTH_LONG).show();
            view.loadUrl(HOME);
        }
    }

    /**
     * Coming back while a sign-in is pending means its link did not return here, usually because
     * the app may not open its links by default.
     */
    @Override protected void onResume() {
        super.onResume();
        if (app().getString("googleState", null) == null || (returnDialog != null && returnDialog.isShowing())) return;
        Intent links = Build.VERSION.SDK_INT >= 31
            ? new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, Uri.parse("package:" + getPackageName()))
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        returnDialog = new AlertDialog.Builder(this, R.style.TilawahDialogTheme)
            .setTitle(R.string.google_return_title).setMessage(R.string.google_return_description)
            .setPositiveButton(R.string.google_return_settings, (dialog, which) -> AlarmUi.open(this, links))
            .setNegativeButton(R.string.google_return_cancel, (dialog, which) -> dropGoogle())
            .show();
    }

    private Object handle(JSONObject request) throws Exception {
        switch (request.optString("type")) {
            case "schedule":
                return WebsiteNotifications.schedule(this, request.getJSONArray("notifications"));
            case "cancel":
                WebsiteNotifications.cancel(this, request.getJSONArray("notifications"));
                return true;
            case "createChannel":
                WebsiteNotifications.createChannel(this, request.getJSONObject("channel"));
                return true;
            case "syncAlarm":
                return NativeAlarms.syncWebsite(this, request.getString("account"), request.getJSONObject("profile"), request.optBoolean("satisfied"));
            case "alarmAccess":
                startActivity(new Intent(this, AlarmPermissionActivity.class));
                return true;
            default:
                throw new IllegalArgumentException("Unsupported app action.");
        }
    }

    private void reply(JavaScriptReplyProxy proxy, String id, Object result, String error) {
        if (destroyed || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            JSONObject response = new JSONObject().put("id", id);
            if (error == null) response.put("result", result == null ? JSONObject.NULL : result);
            else response.put("error", error);
            proxy.postMessage(response.toString());
        } catch (Exception ignored) {}
    }

    private void options() {
        NativeUi.options(this, Arrays.asList(
            new NativeUi.Option("headphones", "Quran player", "Listen by surah, ayah range or juz.",
                () -> startActivity(new Intent(this, QuranPlayerActivity.class))),
            new NativeUi.Option("download", "Saved recitations", "Play and manage audio saved for offline listening.",
                () -> startActivity(new Intent(this, QuranPlayerActivity.class).putExtra("openDownloads", true))),
            new NativeUi.Option("bell", "Alarm settings", "Saved alarms, alarm access, a test alarm and the daily reminder.",
                () -> startActivity(new Intent(this, AlarmSettingsActivity.class))),
            new NativeUi.Option("mic", "Microphone check", "Check that your phone can hear you.",
                () -> microphoneCheck(false, heard -> { })),
            new NativeUi.Option("refresh", "Reload", "Load this page again.", () -> view.reload())));
    }

    /**
     * The runtime permissions a page request needs, or null when it asks for anything besides
     * the microphone and the camera.
     */
    private static List<String> permissions(PermissionRequest request) {
        List<String> needed = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) needed.add(Manifest.permission.RECORD_AUDIO);
            else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) needed.add(Manifest.permission.CAMERA);
            else return null;
        }
        return needed.isEmpty() ? null : needed;
    }

    private List<String> missing(PermissionRequest request) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions(request)) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        return missing;
    }

    private String names(List<String> permissions) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) names.add(getString(Manifest.permission.CAMERA.equals(permission)
            ? R.string.permission_setup_camera : R.string.permission_setup_microphone));
        return String.join(", ", names);
    }

    private void permission(PermissionRequest request) {
        Uri origin = request.getOrigin();
        if (permissions(request) == null || !site(origin)) {
            request.deny();
            return;
        }
        answer(false);
        pending = request;
        List<String> missing = missing(request);
        if (missing.isEmpty()) { checkThenGrant(); return; }
        new AlertDialog.Builder(this, R.style.TilawahDialogTheme).setTitle(R.string.permission_setup_title)
            .setMessage(getString(R.string.permission_setup_description, names(missing)))
            .setPositiveButton(R.string.permission_setup_continue, (dialog, which) -> requestPermissions(missing.toArray(new String[0]), REQUEST_MEDIA))
            .setNegativeButton(R.string.permission_setup_skip, (dialog, which) -> answer(false))
            .setOnCancelListener(dialog -> answer(false)).show();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != REQUEST_MEDIA || pending == null) return;
        List<String> denied = missing(pending);
        if (denied.isEmpty()) { checkThenGrant(); return; }
        new AlertDialog.Builder(this, R.style.TilawahDialogTheme).setTitle(R.string.permission_setup_denied_title)
            .setMessage(getString(R.string.permission_setup_denied_description, names(denied)))
            .setPositiveButton(R.string.permission_setup_open_settings, (dialog, which) -> {
                answer(false);
                AlarmUi.open(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            })
            .setNegativeButton(R.string.permission_setup_continue_without, (dialog, which) -> answer(false))
            .setOnCancelListener(dialog -> answer(false)).show();
    }

    /**
     * Before a recording the microphone check runs first while "mic_check_before_recording" is on
     * (the default); its answer grants or denies the page's request.
     */
    private void checkThenGrant() {
        PermissionRequest request = pending;
        boolean recording = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        if (recording && app().getBoolean("mic_check_before_recording", true))
            microphoneCheck(true, allowed -> { if (pending == request) answer(allowed); });
        else answer(true);
    }

    private void microphoneCheck(boolean beforeRecording, Consumer<Boolean> completed) {
        if (check != null) check.cancel();
        check = new MicrophoneCheck(this, beforeRecording, completed);
        check.show();
    }

    private void answer(boolean allowed) {
        PermissionRequest request = pending;
        pending = null;
        if (request == null) return;
        if (allowed) request.grant(request.getResources());
        else request.deny();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        answer(false);
        if (check != null) check.cancel();
        skeleton.destroy();
        if (splash != null) splash.dismiss();
        ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
        super.onDestroy();
    }
}
