package com.evberio.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.loaders.BucketLoader;
import com.evberio.models.Account;
import com.evberio.models.Bucket;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.BucketUri;

/**
 * Calendar of one bucket: a calendar, or a project's calendar_events page. Events open their own
 * screen, and an active bucket offers a new event.
 */
public class CalendarActivity extends AbstractWebViewActivity implements AbstractWebViewActivity.Refreshable {
  public static void start(Context context, Uri calendarUri) {
    Intent intent = new Intent(context, CalendarActivity.class);
    intent.setData(calendarUri);
    context.startActivity(intent);
  }

  private BucketUri bucketUri;
  /**
   * Null until the loader has found the bucket.
   */
  private Bucket bucket;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A project's calendar parses as a ProjectUri and a calendar as a CalendarUri, both buckets.
    bucketUri = (BucketUri) BasecampUri.fromUri(getIntent().getData());

    getActionBar().setDisplayHomeAsUpEnabled(true);
    // Shown only until onLoadFinished replaces it with the bucket's name.
    setActionBarTitle("Calendar");

    // The first menu is built while bucket is still null, so the new-event item appears only after
    // the load.
    loadBucket();
    setupWebViewClient();
    webView.loadUrl(bucketUri.toUri());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // A bucket that is not active never shows the new-event item.
    if (bucket != null && bucket.isActive()) {
      MenuItem menuItem = menu.add(Menu.NONE, R.id.action_new_calendar_event, Menu.NONE, R.string.new_calendar_event);
      menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      menuItem.setIcon(R.drawable.ic_plus);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_new_calendar_event) {
      // bucket is non-null here, because the item is only added once a bucket has loaded.
      NewCalendarEventActivity.start(this, bucket.getNewCalendarEventUri());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void setupWebViewClient() {
    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The calendar page itself loads in place.
        if (bucketUri.isEquivalentTo(Uri.parse(url))) {
          return false;
        }

        BasecampUri targetUri = BasecampUri.fromUri(url);
        if (targetUri.isProjectItemUri() || targetUri.isCalendarItemUri()) {
          // Among project and calendar items, only to-dos get their own screen; all the others
          // open as calendar items.
          if (targetUri.isTodo()) {
            TodoActivity.start(currentActivity, targetUri.toUri());
          } else {
            CalendarItemActivity.start(currentActivity, targetUri.toUri());
          }
          return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
      }
    });
  }

  @Override
  public void refreshData() {
    loadBucket();
    webView.reloadIfStale();
  }

  private void loadBucket() {
    getLoaderManager().restartLoader(R.id.loader_bucket, null, new BucketLoaderCallbacks());
  }

  private class BucketLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bucket> {
    @Override
    public Loader<Bucket> onCreateLoader(int id, Bundle args) {
      Loader<Bucket> loader = null;
      if (id == R.id.loader_bucket) {
        // The account is built from the URI's account root, and the bucket is found by its type
        // and id.
        loader = new BucketLoader(currentActivity, new Account(bucketUri.getAccountRootUri()), bucketUri.getBucketType(), bucketUri.getBucketId());
        startWork(loader);
      }
      return loader;
    }

    @Override
    public void onLoadFinished(Loader<Bucket> loader, Bucket result) {
      stopWork(loader);
      // The loader gives null when the bucket is not in the account's list.
      if (result != null) {
        bucket = result;
        setActionBarTitle(bucket.getName());
        // Rebuilds the menu so that the new-event check sees the loaded bucket.
        invalidateOptionsMenu();
      }
    }

    @Override
    public void onLoaderReset(Loader<Bucket> loader) {
    }
  }
}
