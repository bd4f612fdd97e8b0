/*
 * Uploads content as a raw POST body on a high-priority background thread, reporting start,
 * completion or failure through Callbacks. The content is first copied into a temporary file,
 * which is then sent to the given URI as application/octet-stream.
 */
package com.evberio.net;

import android.net.Uri;

import com.evberio.util.IO;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HttpUploadThread extends Thread {
  public static interface Callbacks {
    void onUploadStarted();
    void onUploadCompleted(HttpResponse response);
    void onUploadFailed();
  }

  /**
   * Supplies the content lazily, so getInputStream is called on the upload thread rather than by
   * the caller of uploadContent.
   */
  public static interface InputStreamSource {
    InputStream getInputStream() throws IOException;
  }

  private final Uri uri;
  private final InputStreamSource contentSource;
  private final Callbacks callbacks;

  public static void uploadContent(Uri uri, InputStreamSource contentSource, Callbacks callbacks) {
    new HttpUploadThread(uri, contentSource, callbacks).start();
  }

  public HttpUploadThread(Uri uri, InputStreamSource contentSource, Callbacks callbacks) {
    this.uri = uri;
    this.contentSource = contentSource;
    this.callbacks = callbacks;
    this.setPriority(MAX_PRIORITY);
  }

  /**
   * Every callback runs on this worker thread. Any exception, including I/O errors from the source
   * or the temporary file and FailedRequest, ends in onUploadFailed with no detail. An HTTP error
   * status still counts as completed, so callers must check getStatus.
   */
  @Override
  public void run() {
    try {
      callbacks.onUploadStarted();

      File temp = IO.storeInTempfile(contentSource.getInputStream());

      HttpRequest request = Http.post(uri);
      request.contentType("application/octet-stream");
      request.send(temp);
      HttpResponse response = new HttpResponse(request);

      callbacks.onUploadCompleted(response);
    } catch (HttpResponse.FailedRequest failedRequest) {
      callbacks.onUploadFailed();
    } catch (Exception e) {
      callbacks.onUploadFailed();
    }
  }
}
