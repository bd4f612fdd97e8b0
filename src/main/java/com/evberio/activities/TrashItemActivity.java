/*
 * Shows a trashed item's page from the intent URI and closes the screen as soon as the WebView
 * tries to follow a link, passing that link on to the base client.
 */
package com.evberio.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;

public class TrashItemActivity extends AbstractWebViewActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    webView.loadUrl(getIntent().getData().toString());

    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        TrashItemActivity.this.finish();
        return super.shouldOverrideUrlLoading(view, url);
      }
    });
  }

}
