/*
 * Shows an account management page in the inherited web view and sends cancel-account, edit-card
 * and plans links to their own screens, leaving every other link to load in place. The intent data
 * must parse as an AccountUri or the cast in onCreate fails. refreshData reloads the view through
 * reloadIfStale when the base activity asks for a refresh.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

public class ManageAccountActivity extends AbstractWebViewActivity implements AbstractWebViewActivity.Refreshable {
  public static void start(Context context, Uri manageAccountUri) {
    Intent intent = new Intent(context, ManageAccountActivity.class);
    intent.setData(manageAccountUri);
    context.startActivity(intent);
  }

  private AccountUri manageAccountUri;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    manageAccountUri = (AccountUri) BasecampUri.fromUri(getIntent().getData());

    webView.setWebViewClient(new BasecampWebViewClient() {
      // This screen is not finished when it hands off, so back returns to the management page.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BasecampUri basecampUri = BasecampUri.fromUri(url);

        if (basecampUri.isCancelAccountUri()) {
          CancelAccountActivity.start(currentActivity, basecampUri.toUri());
          return true;
        } else if (basecampUri.isEditCreditCardUri()) {
          EditCreditCardActivity.start(currentActivity, basecampUri.toUri());
          return true;
        } else if (basecampUri.isAccountPlansUri()) {
          // Plans links start whatever intent the URI itself builds.
          startActivity(basecampUri.getIntent(currentActivity));
          return true;
        }

        return false;
      }
    });

    webView.loadUrl(manageAccountUri.toUri());
  }

  @Override public void refreshData() {
    webView.reloadIfStale();
  }
}
