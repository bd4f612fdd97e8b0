/*
 * Runs a GET on a background thread and reports through HttpResponseCallbacks. getUrl fires
 * onRequestStarted, and any cached copy, on the caller's thread. It makes the request conditional
 * on the cached ETag before starting the worker, which then delivers completion or failure.
 */
package com.evberio.net;

import com.github.kevinsawicki.http.HttpRequest;

public class HttpRequestThread extends Thread {
  private final HttpRequest request;
  private final HttpResponseCallbacks callbacks;

  public static interface HttpResponseCallbacks {
    void onRequestStarted();
    void onResponseFoundInCache(HttpResponse response);
    void onRequestCompleted(HttpResponse response);
    void onRequestFailed(HttpResponse.FailedRequest failedRequest);
  }

  /**
   * Redirects are not followed, so the callback sees a 3xx response itself. When a cached copy
   * exists, its ETag goes into If-None-Match so the server may answer 304. skipCacheCallback
   * suppresses only the cache callback, not that header.
   */
  public static void getUrl(String url, boolean skipCacheCallback, HttpResponseCallbacks callbacks) {
    callbacks.onRequestStarted();

    HttpRequest request = Http.get(url);
    request.followRedirects(false);

    HttpResponse response = HttpResponse.fromCache(request);

    if (response != null) {
      request.header("If-None-Match", response.getEtag());

      if (!skipCacheCallback) {
        callbacks.onResponseFoundInCache(response);
      }
    }

    new HttpRequestThread(request, callbacks).start();
  }

  private HttpRequestThread(HttpRequest request, HttpResponseCallbacks callbacks) {
    this.request = request;
    this.callbacks = callbacks;
    this.setPriority(MAX_PRIORITY);
  }

  /**
   * Both completion callbacks run on this worker thread, not on the thread that called getUrl.
   */
  @Override
  public void run() {
    try {
      callbacks.onRequestCompleted(new HttpResponse(request));
    } catch (HttpResponse.FailedRequest failedRequest) {
      callbacks.onRequestFailed(failedRequest);
    }
  }
}
