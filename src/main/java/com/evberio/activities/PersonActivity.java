/*
 * Shows a person's page in the web view. Links equivalent to that person stay in place, any other
 * link whose URI yields an intent opens that screen, and links with no intent fall back to the
 * base client. The title is Me when the account's current person has the same id as the URI's
 * person, otherwise Person.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.models.Account;
import com.evberio.models.Person;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.PersonUri;

public class PersonActivity extends AbstractWebViewActivity implements AbstractWebViewActivity.Refreshable {
  public static void start(Context context, Uri personUri) {
    Intent intent = new Intent(context, PersonActivity.class);
    intent.setData(personUri);
    context.startActivity(intent);
  }

  protected PersonUri personUri;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    personUri = (PersonUri) BasecampUri.fromUri(getIntent().getData());
    webView.loadUrl(personUri.toString());
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (personUri.isEquivalentTo(Uri.parse(url))) {
          return false;
        } else {
          // A null intent means the URI maps to no screen, and that case goes to the base client.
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

    // When no current person is found, currentPerson is null and the title falls back to Person.
    Person currentPerson = new Account(personUri).findCurrentPerson();
    if (currentPerson != null && currentPerson.id == personUri.getPersonId()) {
      setActionBarTitle("Me");
    } else {
      setActionBarTitle("Person");
    }
  }

  @Override public void refreshData() {
    webView.reloadIfStale();
  }
}
