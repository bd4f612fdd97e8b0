/*
 * Uploads a file the page asks for and hands the staged result back to the page. attachTo builds
 * an uploader and registers its JavaScript interface on the web view. The page's chooseFile opens
 * the system picker, and the host activity must forward onActivityResult to handleActivityResult,
 * which passes the picked URI to attachFile. attachFile streams the content to the staging URI on
 * an upload thread and then, on the UI thread, either calls the page's
 * bcx.android.attachmentStaged with the response body or shows a failure toast. The activity must
 * implement ProgressMonitor, because upload progress is reported through a cast to it.
 */
package com.evberio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.evberio.R;
import com.evberio.net.HttpResponse;
import com.evberio.net.HttpUploadThread;
import com.evberio.views.BasecampWebView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads files to the account's attachment staging URI and hands each staged upload to the
 * page. The page asks for a file to attach through "AttachmentUploaderJavascriptInterface".
 */
public class AttachmentUploader {
  // AbstractWebViewActivity already uses 1 for <input type=file>.
  static final int CHOOSE_FILE_REQUEST_CODE = 2;

  public static AttachmentUploader attachTo(Activity activity, BasecampWebView webView, Uri stagingUri) {
    AttachmentUploader uploader = new AttachmentUploader(activity, webView, stagingUri);
    // The interface is an inner instance, so the page's calls reach this uploader's activity.
    webView.addJavascriptInterface(uploader.new AttachmentUploaderJavascriptInterface(), "AttachmentUploaderJavascriptInterface");
    return uploader;
  }

  private final Activity activity;
  private final BasecampWebView webView;
  private final Uri stagingUri;

  private AttachmentUploader(Activity activity, BasecampWebView webView, Uri stagingUri) {
    this.activity = activity;
    this.webView = webView;
    this.stagingUri = stagingUri;
  }

  /**
   * Returns at once, because the upload and its callbacks run on the thread that HttpUploadThread
   * uses.
   */
  public void attachFile(final Uri contentUri) {
    HttpUploadThread.uploadContent(stagingUri, new HttpUploadThread.InputStreamSource() {
      @Override public InputStream getInputStream() throws IOException {
        // The resolver opens content:// as well as file:// URIs.
        return activity.getContentResolver().openInputStream(contentUri);
      }
    }, new HttpUploadThread.Callbacks() {
      // Every callback runs on the upload thread. This callbacks object marks the upload as work
      // in progress.
      @Override public void onUploadStarted() {
        // The same callbacks object is passed to both startWork and stopWork, so the one entry
        // that this call adds is the one that completion or failure removes.
        final Object work = this;
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            ((ProgressMonitor) activity).startWork(work);
          }
        });
      }

      @Override public void onUploadCompleted(final HttpResponse response) {
        final Object work = this;
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            ((ProgressMonitor) activity).stopWork(work);
            // Any status outside 2xx counts as a failed upload.
            if (response.getStatus() / 100 == 2) {
              // JSONObject.quote turns the body into a quoted, escaped string literal, so quotes
              // or newlines in it cannot break the script. The trailing undefined keeps loadUrl
              // from replacing the page with the call's result.
              webView.loadUrl("javascript:bcx.android.attachmentStaged(" + JSONObject.quote(response.getBody()) + "); undefined");
            } else {
              Toast.makeText(activity, R.string.attachment_upload_failed, Toast.LENGTH_LONG).show();
            }
          }
        });
      }

      @Override public void onUploadFailed() {
        final Object work = this;
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            ((ProgressMonitor) activity).stopWork(work);
            Toast.makeText(activity, R.string.attachment_upload_failed, Toast.LENGTH_LONG).show();
          }
        });
      }
    });
  }

  /**
   * Attaches the file picked for CHOOSE_FILE_REQUEST_CODE. Other request codes and cancelled
   * picks are ignored.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Both a cancelled pick and a result from another request code fall through silently.
    if (requestCode == CHOOSE_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
      attachFile(data.getData());
    }
  }

  public class AttachmentUploaderJavascriptInterface {
    /**
     * The page calls this method on a background thread, so the picker is started from the UI
     * thread.
     */
    @JavascriptInterface public void chooseFile() {
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          // Accepts any MIME type. CATEGORY_OPENABLE limits the picker to content that
          // openInputStream can read.
          intent.setType("*/*");
          // The picked file comes back through the activity's onActivityResult with code 2, which
          // the activity must forward to handleActivityResult.
          activity.startActivityForResult(intent, CHOOSE_FILE_REQUEST_CODE);
        }
      });
    }
  }
}
