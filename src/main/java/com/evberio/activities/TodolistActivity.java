/*
 * Shows a to-do list in a WebView and keeps its URI as a ProjectItemUri so it can build a
 * new-to-do link and an Up target at the project root. Loads that stay on the list or resolve a
 * redirection remain in the WebView, same-account links open native screens, and other links go to
 * handleExternalURL. The new-to-do action appears only after addPermaActions has set the flag that
 * onCreateOptionsMenu reads.
 */
package com.evberio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.models.ItemType;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectItemUri;
import com.evberio.util.Emoji;

public class TodolistActivity extends BucketItemActivity {
  private ProjectItemUri projectItemUri;
  private Boolean addTodoIconVisible = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Cached after super.onCreate has set bucketItemUri; the cast assumes the intent's URI is a
    // project item.
    projectItemUri = (ProjectItemUri) bucketItemUri;

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    if (addTodoIconVisible) {
      Uri newTodoUri = projectItemUri.getProjectRootUri().buildUpon()
          .appendPath("todos")
          .appendPath("new")
          .appendQueryParameter("todolist_id", String.valueOf(projectItemUri.getItemId()))
          .build();
      addActionBarMenuAction(R.string.action_new_todo,
          launchActivityFromUri(newTodoUri),
          R.drawable.ic_plus);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setData(((ProjectItemUri) bucketItemUri).getProjectRootUri());
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
          TaskStackBuilder.create(this)
              .addNextIntentWithParentStack(upIntent)
              .startActivities();
        } else {
          startActivity(upIntent);
        }
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void setupWebViewClient() {
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // While the stored URI is still a redirection, the first to-do list URL it resolves to
        // replaces both fields and loads in place, so later checks compare against the real list.
        if (projectItemUri.isRedirectionUri()) {
          BasecampUri basecampUri = BasecampUri.fromUri(url);
          if (basecampUri.isTodolist()) {
            bucketItemUri = projectItemUri = (ProjectItemUri) basecampUri;
            return false;
          }
        }

        if (projectItemUri.isEquivalentTo(Uri.parse(url))) {
          return false;
        }

        if (projectItemUri.isWithinSameAccount(url)) {
          Intent intent = BasecampUri.fromUri(url).getIntent(view.getContext());
          if (intent != null) {
            startActivity(intent);
            return true;
          }
          // Same-account links that have no native screen fall back to the base client's handling.
          return super.shouldOverrideUrlLoading(view, url);
        }

        return handleExternalURL(view, url);
      }
    });
  }

  @Override
  public void addPermaActions() {
    // Set before super.addPermaActions so the flag is already true when the menu is next built.
    addTodoIconVisible = true;

    super.addPermaActions();
  }

  protected void addActionBarMenuAction(int actionTitleId, Runnable runnable, int iconId) {
    MenuItem menuItem = addMenuAction(actionTitleId, runnable);
    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menuItem.setIcon(iconId);
  }

  protected void setActionBarTitle(CharSequence title) {
    getActionBar().setTitle(Emoji.emojify(ItemType.TODO_LIST.getName(), getApplicationContext()));
  }
}
