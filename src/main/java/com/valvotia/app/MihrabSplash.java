/*
 * Shows an animated splash page in a transparent WebView over the container and calls onDismiss
 * once when it ends. show() loads a bundled asset page from the asset-loader host. The splash ends
 * on whichever comes first: a "done" web message from the page, a main-frame load error, or a
 * 1.15-second timer. markReady() forwards a readiness signal to the page script, either at once
 * or, if it was called before loading finished, again from onPageFinished. dismiss() is idempotent
 * and destroys the WebView.
 */
package com.valvotia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.util.Collections;

final class MihrabSplash {
    private static final String HOST = "appassets.androidplatform.net";
    private final Activity activity;
    private final FrameLayout container;
    private final Runnable onDismiss;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView canvas;
    private boolean ready = false;
    private boolean finished = false;

    MihrabSplash(Activity activity, FrameLayout container, Runnable onDismiss) {
        this.activity = activity;
        this.container = container;
        this.onDismiss = onDismiss;
    }

    boolean isFinished() { return finished; }

    void show() {
        canvas = new WebView(activity);
        canvas.setBackgroundColor(Color.TRANSPARENT);
        canvas.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        WebSettings settings = canvas.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(activity))
                .build();
        canvas.setWebViewClient(new WebViewClient() {
            // Only https requests to HOST that the asset loader can serve get content; every other
            // request, including a missing asset, gets an empty 403.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("https".equals(url.getScheme()) && HOST.equals(url.getHost())) {
                    WebResourceResponse response = assets.shouldInterceptRequest(url);
                    if (response != null) return response;
                }
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // Returning true cancels the navigation, so the page can only move within HOST.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !HOST.equals(request.getUrl().getHost());
            }
            // Repeats the signal for a markReady() that came before the page loaded; the script
            // guard makes it a no-op if the page defines no MihrabSplash object.
            @Override public void onPageFinished(WebView view, String url) {
                if (ready) view.evaluateJavascript("window.MihrabSplash&&window.MihrabSplash.markReady()", null);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) dismiss();
            }
        });

        // Without this feature no "done" message can arrive, so the timer or a load error ends the
        // splash.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(canvas, "MihrabMotionBridge",
                Collections.singleton("https://" + HOST),
                (view, message, sourceUri, isMainFrame, replyProxy) -> {
                    if (isMainFrame && HOST.equals(sourceUri.getHost()) && "done".equals(message.getData())) dismiss();
                });
        }
        container.addView(canvas, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Passes reduced=1 to the page when animator durations are disabled system-wide.
        String query = ValueAnimator.areAnimatorsEnabled() ? "" : "?reduced=1";
        canvas.loadUrl("https://" + HOST + "/assets/mihrab/index.html" + query);
        // Hard cap: the splash is dismissed after 1150 ms even if the page never reports done.
        handler.postDelayed(this::dismiss, 1_150);
    }

    /**
     * Records readiness so onPageFinished can repeat it, and signals the page now if it is still
     * showing.
     */
    void markReady() {
        ready = true;
        if (canvas != null && !finished) canvas.evaluateJavascript("window.MihrabSplash&&window.MihrabSplash.markReady()", null);
    }

    /**
     * Runs once: it clears the timer, then detaches and destroys the WebView before onDismiss, so
     * a later markReady() finds canvas null.
     */
    void dismiss() {
        if (finished) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (canvas != null) {
            ViewGroup parent = (ViewGroup) canvas.getParent();
            if (parent != null) parent.removeView(canvas);
            canvas.destroy();
            canvas = null;
        }
        onDismiss.run();
    }
}
