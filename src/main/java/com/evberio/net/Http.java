/*
 * Builds preconfigured HttpRequest objects for GET, POST and DELETE. It also manages the platform
 * HTTP response cache kept in an "http" subdirectory of a given directory. Every request overload
 * funnels into buildRequest. buildRequest adds the caller's headers, gzip handling, the app user
 * agent, the WebView cookies for the URL and a default Accept header. curlCommand renders a built
 * request as a shell command string.
 */
package com.evberio.net;

import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.webkit.CookieManager;

import com.evberio.Basecamp;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Http {
  public static void installCache(File cacheDir, long cacheSize) {
    try {
      HttpResponseCache.install(httpCacheDir(cacheDir), cacheSize);
    } catch (IOException e) {
      Basecamp.logException("Failed to install cache", e);
    }
  }

  /**
   * Keeps the current maximum size and flushes the cache. It deletes the cache contents when the
   * directory exists and something is stored, then installs a new cache with the same limit. A
   * cache must already be installed, because the result of getInstalled is used directly.
   */
  public static void resetCache(File cacheDir) {
    try {
      HttpResponseCache cache = HttpResponseCache.getInstalled();
      long cacheSize = cache.maxSize();

      cache.flush();

      if (cacheDir.exists() && cache.size() > 0) {
        cache.delete();
      }

      installCache(cacheDir, cacheSize);
    } catch (IOException e) {
      Basecamp.logException("Failed to reset cache", e);
    }
  }

  private static File httpCacheDir(File cacheDir) {
    return new File(cacheDir, "http");
  }

  public static HttpRequest get(String url, Map<String, String> headers) {
    return buildRequest(url, HttpRequest.METHOD_GET, headers);
  }

  public static HttpRequest get(String url) {
    return get(url, new HashMap<String, String>());
  }

  public static HttpRequest get(Uri uri) {
    return get(uri.toString());
  }

  public static HttpRequest getJson(Uri uri) {
    HttpRequest r = Http.get(uri);
    // Set after buildRequest, this value replaces the "text/html" Accept default that buildRequest
    // added.
    r.header("Accept", "application/json");
    return r;
  }

  public static HttpRequest post(String url, Map<String, String> headers) {
    return buildRequest(url, HttpRequest.METHOD_POST, headers);
  }

  public static HttpRequest post(String url) {
    return post(url, new HashMap<String, String>());
  }

  public static HttpRequest post(Uri uri) {
    return post(uri.toString());
  }

  public static HttpRequest delete(String url, Map<String, String> headers) {
    return buildRequest(url, HttpRequest.METHOD_DELETE, headers);
  }

  public static HttpRequest delete(String url) {
    return delete(url, new HashMap<String, String>());
  }

  public static HttpRequest delete(Uri uri) {
    return delete(uri.toString());
  }

  /**
   * Prints only the first value of each request header. The request must not be connected yet,
   * because HttpURLConnection refuses getRequestProperties once connected.
   */
  public static String curlCommand(HttpRequest request) {
    Map<String,List<String>> headers  = request.getConnection().getRequestProperties();
    Iterator<String> keys = headers.keySet().iterator();
    String headerList = "";

    while (keys.hasNext()) {
      String key = keys.next();
      String value = headers.get(key).get(0);
      headerList += String.format(" -H \"%s: %s\"", key, value);
    }

    return String.format("curl -X %s %s \"%s\"", request.method(), headerList, request.url());
  }

  /**
   * Caller headers are applied first, so the User-Agent and Cookie set afterwards override
   * same-named caller entries. Accept defaults to "text/html" only when the caller map has no
   * "Accept" key. The Cookie value comes from the WebView CookieManager, so requests share the
   * browser's session cookies.
   */
  private static HttpRequest buildRequest(String url, String method, Map<String, String> headers) {
    HttpRequest request = new HttpRequest(url, method);
    request.headers(headers);
    request.acceptGzipEncoding();
    request.uncompress(true);
    request.header("User-Agent", Basecamp.getUserAgent());
    request.header("Cookie", CookieManager.getInstance().getCookie(url));

    if (headers.get("Accept") == null)
      request.header("Accept", "text/html");
    
    return request;
  }
}
