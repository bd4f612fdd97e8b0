/*
 * Shows the new-project form from an account URI. When the page moves to a project it opens that
 * project and closes, when it returns to the projects index it only closes, and other links load
 * inside the form.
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

public class NewProjectActivity extends AbstractWebViewActivity {
  public static void start(Context context, Uri newProjectUri) {
    Intent intent = new Intent(context, NewProjectActivity.class);
    intent.setData(newProjectUri);
    context.startActivity(intent);
  }

  private AccountUri newProjectUri;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    newProjectUri = (AccountUri) BasecampUri.fromUri(getIntent().getData());
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BasecampUri basecampUri = BasecampUri.fromUri(url);
        if (basecampUri.isProjectUri()) {
          // The project screen starts before finish, so the user lands on the new project rather
          // than on the caller.
          startActivity(basecampUri.getIntent(currentActivity));
          finish();
          return true;
        } else if (basecampUri.isProjectsIndexUri()) {
          finish();
          return true;
        }

        return false;
      }
    });

    webView.loadUrl(newProjectUri.toUri());
  }
}
