/*
 * Holds the one sign-out path, called by ProjectsListActivity when no account is stored and by
 * BasecampWebView when a redirect reaches the launchpad.
 */
package com.evberio.activities;

import android.app.Activity;

import com.evberio.AccountPreferences;
import com.evberio.Basecamp;

public class RootActivityActions {

  /**
   * Clears cookies and cache, forgets the stored account, then shows the launchpad sign-in and
   * finishes the given activity.
   */
  public static void signOutAndGoToLogin(Activity activity) {
    Basecamp application = Basecamp.getInstance();
    application.signOut();

    // Both the stored preference and the application's in-memory URL are cleared.
    new AccountPreferences().setAccountUri(null);
    application.setAccountUrl(null);

    LaunchpadActivity.start(activity);
    activity.finish();
  }
}
