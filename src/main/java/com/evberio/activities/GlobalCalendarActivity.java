/*
 * Shows the account-wide calendar for the stored login account in the web view, plus an options
 * submenu listing that account's calendars and projects. onCreate derives the calendar URI from
 * the stored account URI, starts a projects loader and a calendars loader, and installs a web view
 * client that routes item and calendar links to their own activities. Each loader's completion
 * stores its array and invalidates the options menu, so the submenu is rebuilt from the latest
 * arrays. Submenu items map to Runnables in calendarListActions, which onOptionsItemSelected
 * checks first. refreshData repeats both loads.
 */
package com.evberio.activities;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evberio.AccountPreferences;
import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.loaders.AccountCalendarsLoader;
import com.evberio.loaders.AccountProjectsLoader;
import com.evberio.models.Account;
import com.evberio.models.Bucket;
import com.evberio.models.Calendar;
import com.evberio.models.Project;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.GlobalCalendarUri;

import java.util.HashMap;
import java.util.Map;

public class GlobalCalendarActivity extends AbstractWebViewActivity implements AbstractWebViewActivity.Refreshable {
    public static void start(Context context) {
        Intent intent = new Intent(context, GlobalCalendarActivity.class);
        // If an instance already sits in the task, the activities above it are closed rather than
        // a second calendar screen being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
    private GlobalCalendarUri globalCalendarUri;
    private Account account;
    /**
     * Both arrays start empty rather than null, so onPrepareOptionsMenu and addBucketToMenu work
     * before the loaders report. Each loader result replaces its array as a whole.
     */
    private Project[] projects = new Project[]{};
    private Calendar[] calendars = new Calendar[]{};

    private MenuItem calendarListItem;
    private Menu calendarListMenu;
    /**
     * Keys are the MenuItem objects created by addBucketToMenu. Entries are only ever added.
     */
    protected Map<MenuItem, Runnable> calendarListActions = new HashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored account URI is expected to parse as an AccountUri. Both the calendar page URI
        // and the account root handed to the loaders derive from it.
        AccountUri loginAccountUri = (AccountUri) BasecampUri.fromUri(new AccountPreferences().getAccountUri());
        globalCalendarUri = (GlobalCalendarUri) BasecampUri.fromUri(loginAccountUri.getGlobalCalendarUri());
        account = new Account(globalCalendarUri.getAccountRootUri());

        // The loaders run asynchronously alongside the page load. Their results arrive through the
        // callback classes at the end of this class.
        loadBuckets();
        setupWebViewClient();

        webView.loadUrl(globalCalendarUri.toString());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_calendar, menu);

        addCalendarList(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu item shows once either loader has returned at least one entry. For example,
        // 0 projects and 2 calendars gives 2 > 0, so it is visible.
        boolean isListVisible = (projects.length + calendars.length) > 0;
        menu.findItem(R.id.calendar_list_item).setVisible(isListVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items built by addBucketToMenu have an action. Every other item, including the
        // submenu parent, falls through to the superclass.
        Runnable runnable = calendarListActions.get(item);
        if (runnable != null) {
            runnable.run();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupWebViewClient() {
        webView.setWebViewClient(new BasecampWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (globalCalendarUri.isEquivalentTo(Uri.parse(url))) {
                    return false;
                } else {
                    BasecampUri targetUri = BasecampUri.fromUri(url);
                    if (targetUri.isProjectItemUri() || targetUri.isCalendarItemUri()) {
                        if (targetUri.isTodo()) {
                            TodoActivity.start(currentActivity, targetUri.toUri());
                        } else {
                            CalendarItemActivity.start(currentActivity, targetUri.toUri());
                        }
                        return true;
                    } else if (targetUri.isCalendarUri()) {
                        CalendarActivity.start(currentActivity, targetUri.toUri());
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private void addCalendarList(Menu menu) {
        calendarListItem = menu.findItem(R.id.calendar_list_item);
        calendarListMenu = calendarListItem.getSubMenu();

        // getSubMenu gives null when the item has no submenu, and then the list is skipped.
        // Calendars are added before projects, so they come first among items of equal order.
        if (calendarListMenu != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addBucketToMenu(calendarListMenu, calendars, R.drawable.ic_calendar);
                    addBucketToMenu(calendarListMenu, projects, R.drawable.ic_project);
                }
            });
        }
    }

    private void addBucketToMenu(Menu menu, Bucket[] buckets, int icon) {
        for (Bucket bucket : buckets) {
            // Id and order are both Menu.NONE, so items are told apart only by object identity as
            // map keys.
            MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, bucket.getName());
            item.setIcon(icon);
            calendarListActions.put(item, launchCalendar(bucket));
        }
    }

    /**
     * The bucket is captured when the menu is built. Choosing the item opens CalendarActivity with
     * that bucket's calendar URI.
     */
    private Runnable launchCalendar(final Bucket bucket) {
        return new Runnable() {
            public void run() {
                CalendarActivity.start(currentActivity, bucket.getCalendarUri());
            }
        };
    }

    @Override
    public void refreshData() {
        // Both lists are fetched again. The page reloads only when reloadIfStale decides it
        // should.
        loadBuckets();
        webView.reloadIfStale();
    }

    private void loadBuckets() {
        // restartLoader discards any earlier loader with the same id and starts a fresh load. This
        // is what lets refreshData refetch, where initLoader would reuse the existing data.
        getLoaderManager().restartLoader(R.id.loader_account_projects, null, new ProjectsLoaderCallbacks());
        getLoaderManager().restartLoader(R.id.loader_account_calendars, null, new CalendarsLoaderCallbacks());
    }

    /**
     * onCreateLoader builds a loader only for the projects id and pairs startWork with the
     * stopWork in onLoadFinished. onLoadFinished then stores the array and invalidates the menu so
     * the submenu is rebuilt.
     */
    class ProjectsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Project[]> {
        @Override
        public Loader<Project[]> onCreateLoader(int id, Bundle args) {
            Loader<Project[]> loader = null;
            if (id == R.id.loader_account_projects) {
                loader = new AccountProjectsLoader(currentActivity, account);
                startWork(loader);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Project[]> loader, Project[] result) {
            stopWork(loader);
            projects = result;
            invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<Project[]> loader) {
        }
    }

    /**
     * Same flow as ProjectsLoaderCallbacks, for the calendars id and the calendars array.
     */
    class CalendarsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Calendar[]> {
        @Override
        public Loader<Calendar[]> onCreateLoader(int id, Bundle args) {
            Loader<Calendar[]> loader = null;
            if (id == R.id.loader_account_calendars) {
                loader = new AccountCalendarsLoader(currentActivity, account);
                startWork(loader);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Calendar[]> loader, Calendar[] result) {
            stopWork(loader);
            calendars = result;
            invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<Calendar[]> loader) {
        }
    }
}
