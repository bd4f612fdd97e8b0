/*
 * Loads the cancellation URI from the intent in a web view whose client keeps every link in place.
 * When a navigation reaches a cancel-thanks or thanks page, the screen signs out and goes to
 * sign-in instead of loading that page.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;

/**
 * Account cancellation page. Links load in place until the page reaches its thanks page, which
 * signs out and returns to the sign-in screen.
 */
public class CancelAccountActivity extends AbstractWebViewActivity {
  public static void start(Context context, Uri cancelAccountUri) {
    Intent intent = new Intent(context, CancelAccountActivity.class);
    intent.setData(cancelAccountUri);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BasecampUri basecampUri = BasecampUri.fromUri(url);

        if (basecampUri.isCancelThanksUri() || basecampUri.isThanksUri()) {
          RootActivityActions.signOutAndGoToLogin(CancelAccountActivity.this);
          return true;
        }

        // Returns false without asking the base client, so every other link loads inside this
        // view.
        return false;
      }
    });

    webView.loadUrl(getIntent().getData());
  }
}
