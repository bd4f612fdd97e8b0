/*
 * Shows a project or calendar item. The intent data is parsed as a BucketItemUri, the screen is
 * titled by the item type, and the item's page loads in the web view with a JavaScript interface
 * attached. Navigation stays in place for the item itself, opens a native screen for other links
 * in the same account when one exists, and sends outside links to handleExternalURL. The menu maps
 * each MenuItem to a Runnable: onCreateOptionsMenu adds edit and trash only after the page has
 * called addPermaActions, and onOptionsItemSelected runs the action found for the tapped item.
 * Subclasses reuse all of this and can override setupWebViewClient.
 */
package com.evberio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.BucketItemUri;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a single item of a project or calendar. The page asks for the edit and trash actions
 * through BucketItemJavascriptInterface when the item may be changed.
 */
public class BucketItemActivity extends AbstractWebViewActivity implements AbstractWebViewActivity.Refreshable {
  /**
   * Set in onCreate, and the cast requires the intent data to parse as a bucket item.
   */
  protected BucketItemUri bucketItemUri;

  /**
   * The menu being created, which addMenuAction adds to.
   */
  private Menu menu;
  /**
   * Added items have no ids, so their actions are looked up by the item itself.
   */
  private final Map<MenuItem, Runnable> menuActions = new HashMap<>();
  /**
   * Once set, this flag stays true for the life of the activity.
   */
  private boolean permaActionsVisible = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    bucketItemUri = (BucketItemUri) BasecampUri.fromUri(getIntent().getData());

    getActionBar().setDisplayHomeAsUpEnabled(true);
    setActionBarTitle(bucketItemUri.getItemTypeName());

    setupWebViewClient();
    webView.addJavascriptInterface(new BucketItemJavascriptInterface(), "BucketItemJavascriptInterface");
    webView.loadUrl(bucketItemUri.toUri());
  }

  protected void setupWebViewClient() {
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Reloads of this same item stay in the web view.
        if (((BasecampUri) bucketItemUri).isEquivalentTo(Uri.parse(url))) {
          return false;
        }

        // Same-account links try a native screen first. Links outside the account never reach the
        // base client.
        if (bucketItemUri.getAccountUri().isWithinSameAccount(url)) {
          Intent intent = BasecampUri.fromUri(url).getIntent(view.getContext());
          // Links in the account with no native screen fall back to the base client.
          if (intent != null) {
            startActivity(intent);
            return true;
          }
          return super.shouldOverrideUrlLoading(view, url);
        }

        return handleExternalURL(view, url);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    // Items of an earlier menu are gone, and so are their actions.
    menuActions.clear();

    if (permaActionsVisible) {
      // The edit and trash URIs are read when the menu is built, while the screen for them is
      // resolved only when the item is tapped.
      addMenuAction(R.string.action_edit, launchActivityFromUri(bucketItemUri.getEditItemUri()));
      addMenuAction(R.string.action_trash, launchActivityFromUri(bucketItemUri.getTrashItemUri()));
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items that were not added through addMenuAction, such as Up, find no action and go to the
    // base class.
    Runnable action = menuActions.get(item);
    if (action != null) {
      action.run();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Adds an item to the menu being created. Only valid from onCreateOptionsMenu.
   */
  protected MenuItem addMenuAction(int titleId, Runnable action) {
    // Every added item gets Menu.NONE as its id, so ids cannot tell them apart.
    MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, titleId);
    menuActions.put(menuItem, action);
    return menuItem;
  }

  protected Runnable launchActivityFromUri(final Uri uri) {
    return new Runnable() {
      @Override
      public void run() {
        // Does nothing when no screen is mapped to the URI.
        Intent intent = BasecampUri.fromUri(uri).getIntent(BucketItemActivity.this);
        if (intent != null) {
          startActivity(intent);
        }
      }
    };
  }

  /**
   * Adds the edit and trash actions from the next menu creation on.
   */
  public void addPermaActions() {
    permaActionsVisible = true;
    // Makes the system call onCreateOptionsMenu again, which reads the flag that was just set.
    invalidateOptionsMenu();
  }

  @Override
  public void refreshData() {
    // Reloads only when the web view judges its page stale.
    webView.reloadIfStale();
  }

  protected class BucketItemJavascriptInterface {
    @JavascriptInterface
    public void addPermaActions() {
      // Calls from the page arrive on a background thread, and the menu is changed on the UI
      // thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          BucketItemActivity.this.addPermaActions();
        }
      });
    }
  }
}
