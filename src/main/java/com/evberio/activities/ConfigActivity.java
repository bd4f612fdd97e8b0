/*
 * Reads the intent URI and either clears the configuration when there is no query or applies the
 * query's values. In both cases it then signs out.
 */
package com.evberio.activities;

import android.net.Uri;
import android.os.Bundle;

import com.evberio.Basecamp;
import com.evberio.BasecampConfiguration;

/**
 * Handles https://bcx.android/config links. Query parameters (basecampDomain, launchpadDomain,
 * uriScheme) update the server configuration, and a bare link restores the defaults. Either way
 * the user is signed out, since the session belongs to the old servers.
 */
public class ConfigActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Uri uri = getIntent().getData();
    BasecampConfiguration config = Basecamp.getConfig();

    if (uri.getQuery() == null) {
      config.clear();
    } else {
      config.updateWithUri(uri);
    }

    // No content view is ever set, because this screen only acts and then hands off to sign-in.
    RootActivityActions.signOutAndGoToLogin(this);
  }
}
