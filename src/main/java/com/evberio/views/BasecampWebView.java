/*
 * Loads pages through HttpRequestThread instead of the WebView's own loader. loadUrl records
 * currentUrl and calls fetch. A cached answer is shown at once on the calling thread, while the
 * network answer is posted to the main thread and goes through handleResponse. handleResponse
 * ignores not-modified answers, follows or intercepts redirects, and otherwise remembers cookies
 * and shows the body. Every page shown goes through loadDataWithBaseURL, and reloadIfStale repeats
 * the last fetch from currentUrl.
 */
package com.evberio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.Toast;

import com.evberio.Basecamp;
import com.evberio.activities.ProgressMonitor;
import com.evberio.activities.RootActivityActions;
import com.evberio.net.HttpRequestThread;
import com.evberio.net.HttpResponse;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.LocalAssetUri;

/**
 * A WebView that fetches its pages itself through HttpRequestThread, so a cached copy shows at once
 * and is replaced only when the server sends a newer page. The fetch counts as work for the
 * hosting ProgressMonitor.
 */
public class BasecampWebView extends WebView {
    /**
     * URLs with this prefix run script in the current page, so they bypass fetch and leave
     * currentUrl alone.
     */
    private static final String JAVASCRIPT_SCHEME = "javascript:";
    private static final String DEFAULT_CHARSET = "utf-8";

    // Network answers arrive on the request thread and are handed to the main thread here.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean interceptingLaunchpadUris = true;
    // The url last requested, asked for again by reloadIfStale
    private String currentUrl;

    public BasecampWebView(Context context) {
        super(context);
        // Both constructors call setup, so every instance gets JavaScript, the user agent and the
        // two interfaces.
        setup();
    }

    public BasecampWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setup() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUserAgentString(Basecamp.getUserAgent());

        AndroidJavascriptInterface.installInto(this);
        TimeAndDateJavascriptInterface.installInto(this);
    }

    /**
     * When true (the default), a redirect to the launchpad means the session is gone, so the user
     * is signed out and sent to sign in. The launchpad screen itself turns this off.
     */
    public void setInterceptingLaunchpadUris(boolean interceptingLaunchpadUris) {
        this.interceptingLaunchpadUris = interceptingLaunchpadUris;
    }

    public void loadUrl(Uri uri) {
        loadUrl(uri.toString());
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith(JAVASCRIPT_SCHEME)) {
            super.loadUrl(url);
            return;
        }

        // Set before the fetch, so reloadIfStale repeats even a request still in flight; a
        // followed redirect calls loadUrl again and moves it to the target.
        currentUrl = url;
        fetch(url, false);
    }

    /**
     * Asks the server again for the page last requested. The page changes only when the server
     * sends a new one; a not-modified answer keeps what is shown.
     */
    public void reloadIfStale() {
        if (currentUrl != null) {
            // Unlike loadUrl, this leaves currentUrl unchanged, and it passes true where loadUrl
            // passes false.
            fetch(currentUrl, true);
        }
    }

    /**
     * Shows a page bundled in the assets, e.g. "basecamp://html/page.html", with url as its base
     * and history url.
     */
    public void loadLocalAsset(String assetUrl, String url) {
        String content = new LocalAssetUri(assetUrl).getContent();
        // This does not set currentUrl, so a later reloadIfStale fetches the last URL given to
        // loadUrl, not this page.
        loadDataWithBaseURL(url, content, "text/html", DEFAULT_CHARSET, url);
    }

    private void fetch(String url, boolean skipCacheCallback) {
        // Each request is its own work, so overlapping requests end the progress when all are done.
        final Object work = new Object();
        HttpRequestThread.getUrl(url, skipCacheCallback, new HttpRequestThread.HttpResponseCallbacks() {
            // onRequestStarted and onResponseFoundInCache run on the caller's (main) thread.
            @Override
            public void onRequestStarted() {
                startWork(work);
            }

            @Override
            public void onResponseFoundInCache(HttpResponse response) {
                showResponse(response);
            }

            @Override
            public void onRequestCompleted(final HttpResponse response) {
                // Posted to the main looper because this callback runs on the request thread and
                // WebView calls belong on the UI thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This request's work ends before handleResponse; a followed redirect's
                        // new fetch registers its own work object.
                        stopWork(work);
                        handleResponse(response);
                    }
                });
            }

            @Override
            public void onRequestFailed(HttpResponse.FailedRequest failedRequest) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopWork(work);
                        // What is shown stays.
                        Toast.makeText(getContext(), "Could not load the page. Please check your connection.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void handleResponse(HttpResponse response) {
        // Keeps the page on screen and skips rememberCookies.
        if (response.isNotModified()) {
            return;
        }

        if (response.isRedirect()) {
            String location = response.getLocation();
            // The launchpad test comes before the client is asked, so while intercepting, a
            // launchpad redirect always signs out. getContext() must be an Activity for the cast.
            if (interceptingLaunchpadUris && BasecampUri.isLaunchpadUri(location)) {
                RootActivityActions.signOutAndGoToLogin((Activity) getContext());
            } else if (getWebViewClient() == null || !getWebViewClient().shouldOverrideUrlLoading(this, location)) {
                // As in a web view's own loads, the client may take the redirect's target.
                loadUrl(location);
            }
            // A redirect's body is never shown, and its cookies are not remembered.
            return;
        }

        response.rememberCookies();
        showResponse(response);
    }

    private void showResponse(HttpResponse response) {
        // Falls back to utf-8 when the response names no charset.
        String charset = response.getCharset() != null ? response.getCharset() : DEFAULT_CHARSET;
        // The response URL serves as both base and history URL, so relative links and back
        // navigation refer to the real page, not to a data URL.
        loadDataWithBaseURL(response.getUrl(), response.getBody(), response.getMimeType(), charset, response.getUrl());
    }

    private void startWork(Object work) {
        // With a context that is not a ProgressMonitor, requests run without any progress
        // tracking.
        if (getContext() instanceof ProgressMonitor) {
            ((ProgressMonitor) getContext()).startWork(work);
        }
    }

    private void stopWork(Object work) {
        if (getContext() instanceof ProgressMonitor) {
            ((ProgressMonitor) getContext()).stopWork(work);
        }
    }
}
