/*
 * Checks how HttpResponse turns a cached response into text and header values: the charset chosen
 * from Content-Type, gzip decoding, and lookups of single and repeated headers. Every response is
 * built from an in-memory CacheResponse, so no network is used.
 */
package com.evberio.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseTest {
  /**
   * Holds a script comment and a CRLF, so the test sees the body come back unaltered.
   */
  private static final String PAGE = "<script>\n// a comment\nrun();\n</script>\n<pre>a\r\nb</pre>";

  /**
   * headers are name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException; each
   * name gets a one-element list.
   */
  private static HttpResponse cached(final byte[] body, String... headers) {
    final Map<String, List<String>> map = new HashMap<>();
    for (int i = 0; i < headers.length; i += 2) {
      map.put(headers[i], Arrays.asList(headers[i + 1]));
    }
    return new HttpResponse("https://evberio.com/42/progress", new CacheResponse() {
      @Override public Map<String, List<String>> getHeaders() {
        return map;
      }

      @Override public InputStream getBody() {
        // A new stream is returned per call, so the body can be read more than once.
        return new ByteArrayInputStream(body);
      }
    });
  }

  @Test
  public void cachedPagesKeepTheirTextAndCharset() throws IOException {
    // The charset value is quoted in the header, and the quotes must be stripped before decoding.
    HttpResponse response = cached(PAGE.getBytes("ISO-8859-1"),
        "Content-Type", "text/html; charset=\"ISO-8859-1\"", "Etag", "\"abc\"");
    assertEquals(PAGE, response.getBody());
    assertEquals("text/html", response.getMimeType());
    assertEquals("ISO-8859-1", response.getCharset());
    assertEquals("\"abc\"", response.getEtag());
    // A response rebuilt from the cache reports status 200.
    assertEquals(200, response.getStatus());
    assertFalse(response.isRedirect() || response.isNotModified());

    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
    gzip.write("caf\u00e9\nline".getBytes("UTF-8"));
    gzip.close();
    // Without a Content-Type, the gunzipped bytes are read as UTF-8.
    assertEquals("caf\u00e9\nline", cached(zipped.toByteArray(), "Content-Encoding", "gzip").getBody());
  }

  @Test
  public void charsetParameterRules() {
    // The charset is found even when another parameter precedes it; a bare trailing semicolon or
    // no parameters yield null.
    assertEquals("utf-8", cached(new byte[0], "Content-Type", "text/plain; format=flowed; charset=utf-8").getCharset());
    assertNull(cached(new byte[0], "Content-Type", "text/html;").getCharset());
    assertNull(cached(new byte[0], "Content-Type", "text/html").getCharset());
    // No Content-Type at all: no mime type and UTF-8 for the body.
    HttpResponse plain = cached("\u00e9".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    assertNull(plain.getMimeType());
    assertEquals("\u00e9", plain.getBody());
    // An absent header gives an empty array from headers() but null from header().
    assertArrayEquals(new String[]{}, plain.headers("Set-Cookie"));
    assertNull(plain.header("Location"));
  }
}
