// Stand-in for the app's web server: the sign-in site and the account site with its pages and
// JSON API. It serves the files of a folder and invents no content:
//   <folder>/<host>/<path>             the file itself (host from the Host header, without the port)
//   <folder>/<host>/<path>/index.html  when <path> is a directory (also "/")
//   <folder>/<host>/<path>.html        when <path> is not a file (extension-less page paths)
//   <folder>/<host>/<path>.redirect    holds a Location: answered with 302
//   <folder>/<host>/<file>.cookie      holds a cookie sent with that file as Set-Cookie
// Anything else is 404. Query strings are ignored. Each file gets a quoted SHA-1 ETag, and a
// matching If-None-Match gets 304. A POST body is stored as <folder>/uploads/upload-<n>.bin and
// answered with {"name": "upload-<n>.bin", "size": N}.
//
// Plain sockets rather than com.sun.net.httpserver: that server rewrites header names
// ("Content-type"), and the JDK's HttpURLConnection, which the app uses here, looks headers up
// case-sensitively, so header names are sent as the app spells them (Content-Type, Etag,
// Location). One request per connection.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInServer {
  private final File folder;
  private final ServerSocket serverSocket;
  private final List<String> requests = new ArrayList<>();
  private int uploads;

  public StandInServer(File folder, int port) throws IOException {
    this.folder = folder;
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public void start() {
    Thread thread = new Thread(this::acceptLoop, "StandInServer");
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() throws IOException {
    serverSocket.close();
  }

  /** The requests seen so far, as "METHOD path" lines (path without the query). */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  private void acceptLoop() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        new Thread(() -> serve(socket)).start();
      } catch (IOException e) {
        // closed by stop()
      }
    }
  }

  private void serve(Socket socket) {
    try (Socket s = socket) {
      InputStream in = s.getInputStream();
      String[] requestLine = readLine(in).split(" ");
      Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
        int colon = line.indexOf(':');
        headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
      byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));

      String method = requestLine[0];
      String path = URI.create(requestLine[1]).getPath();
      synchronized (this) {
        requests.add(method + " " + path);
      }

      String host = headers.getOrDefault("Host", "").replaceFirst(":[0-9]+$", "");
      respond(s.getOutputStream(), method, new File(new File(folder, host), path), headers, body);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void respond(OutputStream out, String method, File file, Map<String, String> headers, byte[] body)
      throws IOException {
    if (method.equals("POST")) {
      String name;
      synchronized (this) {
        name = "upload-" + (++uploads) + ".bin";
      }
      File upload = new File(new File(folder, "uploads"), name);
      upload.getParentFile().mkdirs();
      Files.write(upload.toPath(), body);
      String json = "{\"name\": \"" + name + "\", \"size\": " + body.length + "}";
      send(out, "200 OK", "Content-Type: application/json; charset=utf-8\r\n", json.getBytes(StandardCharsets.UTF_8));
      return;
    }

    File redirect = new File(file.getPath() + ".redirect");
    if (redirect.isFile()) {
      String location = new String(Files.readAllBytes(redirect.toPath()), StandardCharsets.UTF_8).trim();
      send(out, "302 Found", "Location: " + location + "\r\n", new byte[0]);
      return;
    }

    if (file.isDirectory()) {
      file = new File(file, "index.html");
    } else if (!file.isFile()) {
      file = new File(file.getPath() + ".html");
    }
    if (!file.isFile()) {
      send(out, "404 Not Found", "", new byte[0]);
      return;
    }

    byte[] content = Files.readAllBytes(file.toPath());
    String etag = "\"" + sha1(content) + "\"";
    String contentType = file.getName().endsWith(".json")
        ? "application/json; charset=utf-8" : "text/html; charset=utf-8";
    String fileHeaders = "Etag: " + etag + "\r\nContent-Type: " + contentType + "\r\n";
    File cookie = new File(file.getPath() + ".cookie");
    if (cookie.isFile()) {
      fileHeaders += "Set-Cookie: " + new String(Files.readAllBytes(cookie.toPath()), StandardCharsets.UTF_8).trim() + "\r\n";
    }

    if (etag.equals(headers.get("If-None-Match"))) {
      send(out, "304 Not Modified", "Etag: " + etag + "\r\n", null);
    } else {
      send(out, "200 OK", fileHeaders, content);
    }
  }

  /** A null body sends no Content-Length and no body (304). */
  private static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
    String head = "HTTP/1.1 " + status + "\r\n" + headers
        + (body != null ? "Content-Length: " + body.length + "\r\n" : "")
        + "Connection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    if (body != null) {
      out.write(body);
    }
    out.flush();
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
      if (c != '\r') {
        line.write(c);
      }
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  private static String sha1(byte[] bytes) {
    try {
      return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }
}
