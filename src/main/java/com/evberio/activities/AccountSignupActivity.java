/*
 * Hosts a sign-up flow in a web view, started with the sign-up URI as the intent data. onCreate
 * turns off launchpad interception and installs a client that checks each navigation. When a
 * navigation reaches an account progress or account root page, the client stores that account with
 * its personal flag cleared, opens the account screen and closes itself. Launchpad and app-host
 * pages stay in the view, and every other link goes to the base client.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.AccountPreferences;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

/**
 * Sign-up page opened from the launchpad. Once the page reaches the new account, that account is
 * remembered and opened.
 */
public class AccountSignupActivity extends AbstractWebViewActivity {
  /**
   * The URI passed here is the page that onCreate loads.
   */
  public static void start(Context context, Uri signupUri) {
    Intent intent = new Intent(context, AccountSignupActivity.class);
    intent.setData(signupUri);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Sign-up runs signed out, so launchpad pages have to load in this web view too.
    webView.setInterceptingLaunchpadUris(false);
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BasecampUri basecampUri = BasecampUri.fromUri(url);

        // Only AccountUris answer true to these two checks, so the casts hold.
        if (basecampUri.isAccountProgressUri() || basecampUri.isAccountRootUri()) {
          AccountPreferences accountPreferences = new AccountPreferences();
          // The stored URI is the account's root, while AccountActivity is started with the exact
          // page that was reached, which may be a progress page.
          accountPreferences.setAccountUri(((AccountUri) basecampUri).getAccountRootUri());
          accountPreferences.setPersonalAccountFlag((AccountUri) basecampUri, false);
          AccountActivity.start(currentActivity, basecampUri.toUri());
          // Finishing keeps Back on the account screen from returning to the sign-up pages.
          finish();
          return true;
        } else if (basecampUri.isLaunchpadUri() || BasecampUri.isBasecampUri(basecampUri.toUri())) {
          // Sign-up pages are on the app's host, so they load in place too.
          return false;
        }

        // Only links that match none of the checks above reach the base client.
        return super.shouldOverrideUrlLoading(view, url);
      }
    });

    webView.loadUrl(getIntent().getData());
  }
}
