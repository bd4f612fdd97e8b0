/*
 * Installs the real HttpResponseCache code on the host in place of Robolectric's shadow, and
 * controls which callers it answers. get() looks at the current call stack. A lookup made from
 * inside the JDK's HttpURLConnection gets null, so that request goes on to the server. Any other
 * lookup has the null values removed from its request headers and is passed to the real get()
 * through a reflector.
 */
package com.evberio.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.http.HttpResponseCache;

import java.io.IOException;
import java.net.CacheResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host set-up: the real android.net.http.HttpResponseCache, storing on disk. Robolectric's own
 * shadow stores and returns nothing, while Account reads projects, calendars and the current
 * person back from the cache.
 *
 * The app's HTTP runs here on the JDK's HttpURLConnection, which serves whatever the installed
 * cache returns without asking the server (Android's client asks the server conditionally
 * instead). So lookups by the JDK's connection find nothing and every request reaches the server,
 * while the app's own lookups (HttpResponse.fromCache) are answered from the cache. Responses are
 * stored through the real put().
 */
@Implements(HttpResponseCache.class)
public class RealHttpResponseCacheShadow {
  static {
    // Its class initialiser sets up the okhttp internals the real cache uses.
    try {
      // Loaded only to run its class initialiser. If the class is absent, loading this shadow
      // fails with a RuntimeException.
      Class.forName("com.android.okhttp.OkHttpClient");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Injected by Robolectric: the cache instance this shadow stands behind.
   */
  @RealObject private HttpResponseCache realCache;

  @Implementation
  protected CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders)
      throws IOException {
    // new Throwable().getStackTrace() lists the frames of the current call, and a matching frame
    // at any depth is enough to return null.
    for (StackTraceElement element : new Throwable().getStackTrace()) {
      if (element.getClassName().equals("sun.net.www.protocol.http.HttpURLConnection")) {
        return null;
      }
    }
    // The JDK's connection keeps headers set to null (e.g. Cookie with no cookies), which
    // Android's connection drops, and the real lookup cannot read.
    Map<String, List<String>> headers = new HashMap<>();
    for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
      // Each value list is copied, so the caller's map stays untouched. A header whose values are
      // all null is dropped: Cookie: [null] disappears, while [a, null] becomes [a].
      List<String> values = new ArrayList<>(header.getValue());
      values.removeIf(Objects::isNull);
      if (!values.isEmpty()) {
        headers.put(header.getKey(), values);
      }
    }
    // Passing through the reflector reaches the real method rather than this shadow, so the call
    // does not come back here.
    return reflector(HttpResponseCacheReflector.class, realCache).get(uri, requestMethod, headers);
  }

  @ForType(HttpResponseCache.class)
  interface HttpResponseCacheReflector {
    @Direct
    CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders)
        throws IOException;
  }
}
