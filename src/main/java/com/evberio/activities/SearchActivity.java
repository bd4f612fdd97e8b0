/*
 * Shows account search results in a WebView, optionally narrowed to one project. The query and
 * project id come from the launching intent, and getURL turns them into the account's search page;
 * a later intent replaces only the query and reloads. Same-account links open as native screens
 * when BasecampUri yields an intent for them, and other links go to handleExternalURL.
 */
package com.evberio.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.Toast;

import com.evberio.Basecamp;
import com.evberio.BasecampConfiguration;
import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

public class SearchActivity extends AbstractWebViewActivity implements AbstractWebViewActivity.Refreshable {

  /**
   * Intent extra key for the project id; when it is absent the value defaults to 0, which getURL
   * treats as no project filter.
   */
  public static String PROJECT_ID = "com.evberio.activities.SearchActivity.PROJECT_ID";

  protected String query;
  protected int projectId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();

    query = intent.getStringExtra(SearchManager.QUERY);
    projectId = intent.getIntExtra(PROJECT_ID, 0);

    setupWebViewClient();
    webView.loadUrl(getURL());

    updateActionBarTitle();
    checkForEnableDebug();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    String query = intent.getStringExtra(SearchManager.QUERY);
    // Only the query changes here; projectId keeps its onCreate value, so a new search stays
    // within the same project.
    setQuery(query);

    webView.loadUrl(getURL());
  }

  private void checkForEnableDebug() {
    final Basecamp basecamp = Basecamp.getInstance();
    final BasecampConfiguration config = Basecamp.getConfig();

    // An active xip.io configuration is dropped with a sign-out toast, and the debug toggle below
    // is skipped for this launch.
    if (config.isUsingXipIo()) {
      basecamp.killXipIoConfig();
      Toast.makeText(this, R.string.toast_xip_io_signed_out, Toast.LENGTH_LONG).show();
      return;
    }

    // Searching for this exact query flips debug mode, passing Basecamp.ENV_PRODUCTION to
    // switchServers when enabling and null when disabling; a null query never matches.
    if (query != null && query.equals("373737")) {
      final Toast toast;
      if (config.getDebugModeEnabled()) {
        config.setDebugModeEnabled(false);
        basecamp.switchServers(null);
        toast = Toast.makeText(this, R.string.toast_debug_disabled, Toast.LENGTH_LONG);
      } else {
        config.setDebugModeEnabled(true);
        basecamp.switchServers(Basecamp.ENV_PRODUCTION);
        toast = Toast.makeText(this, R.string.toast_debug_enabled, Toast.LENGTH_LONG);
      }
      toast.show();
    }
  }

  private void setQuery(String query) {
    this.query = query;
    updateActionBarTitle();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.search, menu);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    final MenuItem searchMenuItem = menu.findItem(R.id.search);
    SearchView searchView = (SearchView) searchMenuItem.getActionView();
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit through the searchable info set
        // above.
        searchMenuItem.collapseActionView();
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  protected void setupWebViewClient() {
    // Computed once when the client is installed; the cast assumes the stored account URL parses
    // to an AccountUri.
    final AccountUri accountUri = (AccountUri) BasecampUri.fromUri(Basecamp.getInstance().getAccountUrl());
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (accountUri.isWithinSameAccount(url)) {
          Intent intent = BasecampUri.fromUri(url).getIntent(view.getContext());
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }

        return handleExternalURL(view, url);
      }
    });
  }

  protected String getURL() {
    // For example, query "plan" with projectId 7 gives the account URL plus
    // /search?q=plan&project_id=7, with the query encoded by Uri.Builder.
    Uri.Builder builder = Uri.parse(application.getAccountUrl()).buildUpon().appendPath("search");
    builder.appendQueryParameter("q", query);
    if (projectId > 0) {
      builder.appendQueryParameter("project_id", Integer.toString(projectId));
    }

    return builder.build().toString();
  }

  private void updateActionBarTitle() {
    actionBar.setTitle(R.string.search);
    actionBar.setSubtitle("Showing results: " + query);
  }

  public void refreshData() {
    this.webView.reloadIfStale();
  }

  /**
   * Resuming never reloads the page; refreshData reloads only when the WebView reports stale
   * content.
   */
  protected boolean shouldRefreshOnResume() {
    return false;
  }

}
