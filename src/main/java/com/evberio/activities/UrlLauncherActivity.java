/*
 * Routes an incoming link without showing any UI: project, project item and person links in the
 * signed-in account open their native screens, and every other link goes to a browsable
 * ACTION_VIEW intent. The activity finishes in both cases.
 */
package com.evberio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evberio.AccountPreferences;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

public class UrlLauncherActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Uri uri = getIntent().getData();
    BasecampUri basecampUri = BasecampUri.fromUri(uri);
    boolean launchedNatively = false;

    if (isWithinCurrentAccount(basecampUri)) {
      if (basecampUri.isProjectItemUri() || basecampUri.isProjectUri() || basecampUri.isPersonUri()) {
        Intent intent = basecampUri.getIntent(this);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        launchedNatively = true;
      }
    }

    if (!launchedNatively) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri)
          .addCategory(Intent.CATEGORY_BROWSABLE);

      startActivity(browserIntent);
    }

    finish();
  }

  private boolean isWithinCurrentAccount(BasecampUri basecampUri) {
    AccountPreferences accountPreferences = new AccountPreferences();
    Uri accountUri = accountPreferences.getAccountUri();

    // A missing stored account, or a link that is not an account URI, counts as outside; this
    // check also guards the cast below.
    if (accountUri == null || !AccountUri.matches(basecampUri.toUri())) {
      return false;
    }

    AccountUri currentAccountUri = (AccountUri) AccountUri.fromUri(accountUri);
    AccountUri newAccountUri = (AccountUri) basecampUri;

    // Accounts match only by id, so a link to another account falls through to the browser.
    return currentAccountUri.getAccountId() == newAccountUri.getAccountId();
  }

}
