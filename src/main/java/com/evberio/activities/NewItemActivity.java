/*
 * Form screen for a new project item of the type named in the intent URI, which must parse as a
 * ProjectItemUri. onCreate wires an AttachmentUploader to the web view and the staging URI, reads
 * optional shared text and registers two page bridges. After each page load an optional contentUri
 * extra is attached, and onActivityResult forwards results to the same uploader. Navigation to a
 * viewed item or to the project's attachments ends the form.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectItemUri;
import com.evberio.uris.ProjectUri;

public class NewItemActivity extends BucketItemForm {
  /**
   * Extra key for text shared into the app; the page reads the text back through sharedText() on
   * the bridge.
   */
  public static String EXTRA_SHARED_TEXT = "com.evberio.activities.NewItemActivity.EXTRA_SHARED_TEXT";

  public static void start(Context context, Uri newItemUri) {
    Intent intent = new Intent(context, NewItemActivity.class);
    intent.setData(newItemUri);
    context.startActivity(intent);
  }

  /**
   * Read by the bridge; null when the intent had no such extra.
   */
  public String sharedText;
  private ProjectItemUri projectItemUri;
  private AttachmentUploader attachmentUploader;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    projectItemUri = (ProjectItemUri) BasecampUri.fromUri(intent.getData());
    attachmentUploader = AttachmentUploader.attachTo(this, webView, projectItemUri.getAttachmentStagingUri());
    sharedText = intent.getStringExtra(EXTRA_SHARED_TEXT);
    // The title is built from the item type name, so a type name of Message gives New message.
    setActionBarTitle("New " + projectItemUri.getItemTypeName().toLowerCase());

    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BasecampUri basecampUri = BasecampUri.fromUri(url);
        if (basecampUri.isProjectItemUri() && basecampUri.isViewAction()) {
          if (!projectItemUri.isTodo()) {
            startActivity(basecampUri.getIntent(currentActivity));
          }
          finish();
          return true;
        } else if (basecampUri.isProjectUri() && ((ProjectUri) basecampUri).isProjectAttachmentsUri()) {
          finish();
          return true;
        }

        return false;
      }

      @Override public void onPageFinished(WebView view, String url) {
        // Checked on every finished load, so the same content URI is attached again whenever the
        // form page loads again.
        if (NewItemActivity.this.getIntent().getStringExtra("contentUri") != null) {
          attachmentUploader.attachFile(Uri.parse(NewItemActivity.this.getIntent().getStringExtra("contentUri")));
        }
        super.onPageFinished(view, url);
      }
    });

    webView.addJavascriptInterface(new NewItemActivityJavascriptInterface(this), "NewItemActivityJavascriptInterface");
    webView.addJavascriptInterface(new BucketItemFormJavascriptInterface(this), "BucketItemFormJavascriptInterface");
    webView.loadUrl(projectItemUri.toUri());
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes to the uploader after the base class has handled it, whatever its request
    // code.
    attachmentUploader.handleActivityResult(requestCode, resultCode, data);
  }

  @Override public int getSubmitIcon() {
    if (projectItemUri.isUpload()) {
      return R.drawable.ic_action_upload;
    } else {
      return R.drawable.ic_action_send_now;
    }
  }

  @Override public String getSubmitIconLabel() {
    int id = projectItemUri.getItemType().getId();
    // The index is the type id minus one, as in the calendar form.
    return getResources().getStringArray(R.array.new_bucket_item_icon_title)[id - 1];
  }

  private class NewItemActivityJavascriptInterface {
    private NewItemActivity newItemActivity;

    public NewItemActivityJavascriptInterface(NewItemActivity newItemActivity) {
      this.newItemActivity = newItemActivity;
    }

    @JavascriptInterface public String sharedText() {
      if (newItemActivity.sharedText != null) {
        // Plain newlines become CRLF pairs before the text reaches the page, so a\nb becomes
        // a\r\nb.
        return newItemActivity.sharedText.replaceAll("\n", "\r\n");
      } else {
        return null;
      }
    }
  }
}
