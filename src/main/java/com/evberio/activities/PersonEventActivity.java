/*
 * Shows a single person event page with the same routing as the person screen. Equivalent links
 * stay in the view, others open the screen their intent names, and links with no intent go to the
 * base client. The action bar title comes from the event URI, and refreshData reloads only through
 * reloadIfStale.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.PersonEventUri;

public class PersonEventActivity extends AbstractWebViewActivity implements AbstractWebViewActivity.Refreshable {
  public static void start(Context context, Uri personEventUri) {
    Intent intent = new Intent(context, PersonEventActivity.class);
    intent.setData(personEventUri);
    context.startActivity(intent);
  }

  protected PersonEventUri personEventUri;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    personEventUri = (PersonEventUri) BasecampUri.fromUri(getIntent().getData());
    webView.loadUrl(personEventUri.toString());
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The comparison uses equivalence, not string equality, so the event's own page loads in
        // place.
        if (personEventUri.isEquivalentTo(Uri.parse(url))) {
          return false;
        } else {
          // A null intent sends the link to the base client instead.
          Intent intent = BasecampUri.fromUri(url).getIntent(view.getContext());
          if (intent != null) {
            startActivity(intent);
            return true;
          } else {
            return super.shouldOverrideUrlLoading(view, url);
          }
        }
      }
    });

    setActionBarTitle(personEventUri.getActivityTitle());
  }

  @Override public void refreshData() {
    webView.reloadIfStale();
  }
}
