/*
 * Holds a snapshot of an HTTP response taken either from a live HttpRequest or from the platform
 * HttpResponseCache. It keeps the URL, status, headers and decoded body. The header helpers read
 * the first value of a named header and derive the MIME type, charset, ETag and Location from it,
 * while the status helpers compare against fixed codes. A failure to read a response is raised as
 * FailedRequest, which carries the request URL, and fromServer turns that into null.
 */
package com.evberio.net;

import android.net.http.HttpResponseCache;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evberio.Basecamp;
import com.evberio.util.IO;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpResponse {
  /**
   * As a RuntimeException it propagates out of constructors and run() without throws clauses.
   * getUrl tells handlers which request failed.
   */
  public static class FailedRequest extends RuntimeException {
    private final String url;

    public FailedRequest(String url, String message, Throwable cause) {
      super(message, cause);
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }

  private final String url;
  private final String body;
  private final int status;
  private final Map<String, List<String>> headers;
  private final boolean fromCache;

  /**
   * Looks up the installed cache using the request's URL, method and current request headers. It
   * returns null when no cache is installed, when nothing matches, or when the lookup throws
   * IOException. Reading the request properties requires the request to be unconnected.
   */
  public static HttpResponse fromCache(HttpRequest request) {
    try {
      HttpResponseCache cache = HttpResponseCache.getInstalled();
      if (cache == null)
        return null;

      CacheResponse cacheResponse = cache.get(URI.create(request.url().toString()), 
          request.method(),
          request.getConnection().getRequestProperties()
      );

      if (cacheResponse != null) {
        return new HttpResponse(request.url().toString(), cacheResponse);
      }
    } catch (IOException e) {
      // Cache failed
      e.printStackTrace();
    }

    return null;
  }

  public static HttpResponse fromServer(HttpRequest request) {
    try {
      return new HttpResponse(request);
    } catch (FailedRequest ex) {
      return null;
    }
  }

  /**
   * Reading the code, body and headers performs the network exchange. An HttpRequestException is
   * rethrown directly as FailedRequest. Any other exception is logged through logException first
   * and then thrown as FailedRequest.
   */
  public HttpResponse(HttpRequest request) {
    try {
      url = request.url().toString();
      status = request.code();
      body = request.body();
      headers = request.headers();
      fromCache = false;
    } catch (HttpRequest.HttpRequestException ex) {
      throw new FailedRequest(request.url().toString(), "failed to get response from request to " + request.url(), ex);
    } catch (Exception t) {
      FailedRequest ex = new FailedRequest(request.url().toString(),
          "failed to get response from request to " + request.url(), t);
      Basecamp.logException(t.getMessage(), t);
      throw ex;
    }
  }

  /**
   * A cached entry is always reported as status 200. A gzip Content-Encoding is decompressed
   * before reading. Otherwise the body is decoded with the charset from Content-Type, which is
   * null when the header has none.
   */
  public HttpResponse(String url, CacheResponse cacheResponse) {
    try {
      this.url = url;
      headers = cacheResponse.getHeaders();

      // headers must be assigned before this call, because header() reads the headers field.
      String encoding = header("Content-Encoding");
      if (encoding != null && encoding.equals("gzip")) {
        body = IO.copyToString(new GZIPInputStream(cacheResponse.getBody()));
      } else {
        body = IO.copyToString(cacheResponse.getBody(), getCharset());
      }

      status = 200;
      fromCache = true;
    } catch (IOException e) {
      Basecamp.logException("failed to build response from cached request", e);
      throw new FailedRequest(url, "failed to build response from cached request", e);
    }
  }

  @Override
  public String toString() {
    if (fromCache)
      return String.format("HttpResponse (from cache) Url: %s, Status: %s, Etag: %s", url, status, getEtag());
    else
      return String.format("HttpResponse (from request) Url: %s, Status: %s, Etag: %s", url, status, getEtag());
  }

  public String getUrl() {
    return url;
  }

  public String getBody() {
    return body;
  }

  public int getStatus() {
    return status;
  }

  public String getContentType() {
    return header("Content-Type");
  }

  /**
   * Keeps the part before the first ';'. For example, "text/html; charset=utf-8" gives
   * "text/html".
   */
  public String getMimeType() {
    if (getContentType() != null) {
      return getContentType().split(";")[0];
    } else {
      return null;
    }
  }

  public String getCharset() {
    if (getContentType() != null) {
      return getParam(getContentType(), "charset");
    } else {
      return null;
    }
  }

  public String getEtag() {
    return header("Etag");
  }

  public boolean isRedirect() {
    return status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP;
  }

  public boolean isNotModified() {
    return status == HttpURLConnection.HTTP_NOT_MODIFIED;
  }

  public boolean isNotFound() {
    return status == HttpURLConnection.HTTP_NOT_FOUND;
  }

  public boolean isUnprocessableEntity() {
    return status == 422;
  }

  public boolean isInternalServerError() {
    return status == HttpURLConnection.HTTP_INTERNAL_ERROR;
  }

  public boolean isServiceUnavailable() {
    return status == HttpURLConnection.HTTP_UNAVAILABLE;
  }

  public String getLocation() {
    return header("Location");
  }

  /**
   * Returns an empty array, never null, when the name has no entry. This lets header() and
   * rememberCookies iterate without null checks.
   */
  public String[] headers(String name) {
    if (headers.get(name) != null) {
      return headers.get(name).toArray(new String[0]);
    } else {
      return new String[]{};
    }
  }

  public String header(String name) {
    String[] headers = headers(name);

    if (headers != null && headers.length > 0) {
      return headers[0];
    } else {
      return null;
    }
  }

  /**
   * Stores each Set-Cookie value against this response's URL in the WebView cookie store and syncs
   * it. Later requests built by Http then send these cookies back in their Cookie header.
   */
  public void rememberCookies() {
    for (String cookie : this.headers("Set-Cookie")) {
      CookieManager.getInstance().setCookie(getUrl(), cookie);
    }

    CookieSyncManager.getInstance().sync();
  }

  /**
   * Scans the ';'-separated parameters after the first segment for one whose trimmed name equals
   * parameterToFind. It returns that parameter's trimmed value, with surrounding double quotes
   * removed when the value is longer than two characters. For example, text/html; charset="utf-8"
   * yields utf-8. It returns null when there is no ';', when the header ends at its first ';', or
   * when no non-empty match exists.
   */
  private String getParam(String header, String parameterToFind) {
    if (header == null || header.length() == 0)
      return null;

    int headerLength = header.length();
    int start = header.indexOf(';') + 1;
    if (start == 0 || start == headerLength)
      return null;

    int end = header.indexOf(';', start);
    if (end == -1)
      end = headerLength;

    while (start < end) {
      int nameEnd = header.indexOf('=', start);
      if (nameEnd != -1 && nameEnd < end) {
        String name = header.substring(start, nameEnd).trim();
        if (parameterToFind.equals(name)) {
          String value = header.substring(nameEnd + 1, end).trim();
          int valueLength = value.length();
          if (valueLength != 0) {
            if (valueLength > 2 && '"' == value.charAt(0)
                && '"' == value.charAt(valueLength - 1))
              value = value.substring(1, valueLength - 1);
            return value;
          }
        }
      }

      // Moves past the current segment. After the last segment, start is headerLength + 1 and end
      // falls back to headerLength, so start exceeds end and the loop stops.
      start = end + 1;
      end = header.indexOf(';', start);
      if (end == -1)
        end = headerLength;
    }

    return null;
  }
}
