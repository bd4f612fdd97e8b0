/*
 * Form screen for creating a calendar event, built on BucketItemForm. It loads the intent's URI in
 * the web view and exposes the shared form bridge to the page as
 * BucketItemFormJavascriptInterface. When the page navigates to the created project or calendar
 * item, it opens that item and closes the form.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.models.ItemType;
import com.evberio.uris.BasecampUri;

public class NewCalendarEventActivity extends BucketItemForm {
  public static void start(Context context, Uri newCalendarEventUri) {
    Intent intent = new Intent(context, NewCalendarEventActivity.class);
    intent.setData(newCalendarEventUri);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setActionBarTitle(R.string.new_calendar_event);
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

        BasecampUri uri = BasecampUri.fromUri(url);
        if (uri.isProjectItemUri() || uri.isCalendarItemUri()) {
          CalendarItemActivity.start(currentActivity, uri.toUri());
          // Finishing after opening the item keeps the form out of the back stack.
          finish();
          return true;
        }

        return false;
      }
    });

    webView.addJavascriptInterface(new BucketItemFormJavascriptInterface(this), "BucketItemFormJavascriptInterface");
    webView.loadUrl(getIntent().getData());
  }

  @Override public String getSubmitIconLabel() {
    // The label array is indexed by item type id minus one, so an id of 1 maps to index 0.
    return getResources().getStringArray(R.array.new_bucket_item_icon_title)[ItemType.EVENT.getId() - 1];
  }

  @Override public int getSubmitIcon() {
    return R.drawable.ic_action_send_now;
  }
}
