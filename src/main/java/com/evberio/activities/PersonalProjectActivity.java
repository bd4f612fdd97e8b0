/*
 * Project screen for a personal account that extends ProjectActivity with account-level menu
 * actions: switching accounts, signing out, help and managing the account. The manage action
 * starts hidden. It appears only when the current-person loader reports an account owner, which
 * sets showManageAccountAction and rebuilds the menu. The personal-account check and new-intent
 * handling inherited from ProjectActivity are replaced with no-ops.
 */
package com.evberio.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evberio.R;
import com.evberio.loaders.CurrentPersonLoader;
import com.evberio.models.Person;

public class PersonalProjectActivity extends ProjectActivity {
  public static void start(Context context, Uri personalProjectUri) {
    Intent intent = new Intent(context, PersonalProjectActivity.class);
    intent.setData(personalProjectUri);
    context.startActivity(intent);
  }

  /**
   * Starts false and is set true only by addManageAccountAction; onPrepareOptionsMenu reads it.
   */
  protected Boolean showManageAccountAction = false;

  @Override protected void checkForPersonalAccount() {
    // Do nothing here.
  }

  @Override protected void processNewIntent(Intent intent) {
    // Intentionally does nothing.
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // restartLoader discards any earlier loader with this id, so each creation queries the current
    // person again.
    getLoaderManager().restartLoader(R.id.loader_current_person, null, new CurrentPersonLoaderCallbacks());
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // These three items are always shown; the manage item's visibility follows the flag.
    menu.findItem(R.id.action_switch_accounts).setVisible(true);
    menu.findItem(R.id.action_signout).setVisible(true);
    menu.findItem(R.id.action_need_help).setVisible(true);
    menu.findItem(R.id.action_manage_account).setVisible(showManageAccountAction);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_manage_account:
        ManageAccountActivity.start(this, projectUri.manageAccountUri());
        return true;
      case R.id.action_need_help:
        HelpActivity.start(this, projectUri.getHelpUri());
        return true;
      case R.id.action_signout:
        RootActivityActions.signOutAndGoToLogin(this);
        return true;
      case R.id.action_switch_accounts:
        // Opens the launchpad in a cleared task and finishes this screen.
        LaunchpadActivity.start(this);
        finish();
        return true;
      // Up is consumed here, so the base class handling never runs for it.
      case android.R.id.home:
        // Do nothing
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  protected void addManageAccountAction() {
    showManageAccountAction = true;
    // invalidateOptionsMenu makes onPrepareOptionsMenu run again with the new flag.
    invalidateOptionsMenu();
  }

  private class CurrentPersonLoaderCallbacks implements LoaderManager.LoaderCallbacks<Person> {
    @Override public Loader<Person> onCreateLoader(int loaderID, Bundle args) {
      switch (loaderID) {
        case R.id.loader_current_person:
          // Only the current-person loader id is handled; any other id returns null.
          return new CurrentPersonLoader(currentActivity, project.getAccount());
      }
      return null;
    }

    @Override public void onLoadFinished(Loader<Person> loader, Person currentPerson) {
      // Null when nothing could be loaded (offline, no cache).
      if (currentPerson != null && currentPerson.isAccountOwner()) {
        addManageAccountAction();
      }
    }

    @Override public void onLoaderReset(Loader<Person> loader) {}
  }
}
