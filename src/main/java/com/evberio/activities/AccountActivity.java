/*
 * Shows an account's progress page in a web view beside a navigation drawer, and fills the drawer
 * with global links, then starred projects, then the other projects, all through one merged
 * adapter. onCreate takes the account address from the intent, or else from saved preferences. If
 * neither gives a usable address it signs out; otherwise it builds pull-to-refresh, the drawer and
 * the web view. Each resume rereads the stored last-event timestamp and restarts two loaders,
 * whose callbacks fill the drawer, reveal extra menu actions and save the newest event time.
 * Drawer choices that open another screen wait in a pending runnable until the drawer reports it
 * has closed.
 */
package com.evberio.activities;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.evberio.AccountPreferences;
import com.evberio.Basecamp;
import com.evberio.R;
import com.evberio.adapters.DrawerGlobalLinksAdapter;
import com.evberio.adapters.DrawerProjectAdapter;
import com.evberio.adapters.DrawerStarredProjectAdapter;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.helpers.WebViewHelper;
import com.evberio.loaders.AccountProjectsLoader;
import com.evberio.loaders.CurrentPersonLoader;
import com.evberio.models.Account;
import com.evberio.models.Person;
import com.evberio.models.Project;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.GlobalCalendarUri;
import com.evberio.views.BasecampWebView;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.Date;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implementing OnRefreshListener lets the pull gesture on the refresh layout call
 * onRefreshStarted.
 */
public class AccountActivity extends BaseActivity implements OnRefreshListener {
    // The handler and the runnable defer an action chosen in the drawer
    // until the drawer has been closed.
    private final Handler drawerHandler = new Handler();
    /**
     * Holds one action at a time: a later drawer click replaces an earlier one that hasn't run
     * yet. onDrawerClosed posts it and then clears it.
     */
    private Runnable pendingDrawerRunnable;

    /**
     * These flags start false and are set true by the person loader's result. Nothing in this
     * class resets them. They are read only in onCreateOptionsMenu, so each setter calls
     * invalidateOptionsMenu to rebuild the menu.
     */
    protected Boolean showSwitchAccountAction = false;
    protected Boolean showManageAccountAction = false;

    private Account account;
    private AccountPreferences preferences;
    private AccountUri accountUri;
    private MenuItem searchMenuItem;

    private String[] globalNavigationTitles;

    private DrawerGlobalLinksAdapter globalAdapter;
    private DrawerStarredProjectAdapter starredProjectAdapter;
    private DrawerProjectAdapter projectAdapter;

    private MergeAdapter mergeAdapter;

    private PullToRefreshLayout mPullToRefreshLayout;
    private BasecampWebView accountWebView;
    private ListView listView;
    /**
     * Exposed to the page through the JavaScript bridge below. It is read from preferences before
     * the loaders restart, so during one visit it keeps the value saved by the previous load. The
     * newest time saved by the current load only shows up on the next resume or manual refresh.
     */
    public long lastEventTimestamp;
    private DrawerLayout navigationDrawerLayout;
    private ActionBarDrawerToggle navigationDrawerToggle;

    /**
     * NEW_TASK with CLEAR_TASK makes this activity the root of a fresh task and drops whatever
     * screens were on it before.
     */
    public static void start(Context context, Uri accountUri) {
        Intent i = new Intent(context, AccountActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.setData(accountUri);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new AccountPreferences();

        // An address passed in the intent takes precedence; the saved account address is only the
        // fallback.
        Uri accountUri = getIntent().getData();
        if (accountUri == null) {
            accountUri = preferences.getAccountUri();
        }

        // On a missing or non-matching address the user is signed out without a transition
        // animation. The return comes before setContentView, so no view or field below gets set.
        if (accountUri == null || !BasecampUri.isBasecampUri(accountUri)) {
            RootActivityActions.signOutAndGoToLogin(this);
            overridePendingTransition(0, 0);
            return; // not executing the rest of this activity;
        }
        // The cast relies on fromUri producing an AccountUri for an address that passed
        // isBasecampUri.
        this.accountUri = (AccountUri) BasecampUri.fromUri(accountUri);

        setContentView(R.layout.activity_account);

        mPullToRefreshLayout = findViewById(R.id.ptr_layout);

        Options options = new Options.Builder()
                .noMinimize()
                // required option to tell the library to use our layout as the header view
                .headerLayout(R.layout.pull_spinner)
                // required option to tell the library how to transform our layout, this is used to
                // modify the animations of the original layout with the view it has been injected.
                .headerTransformer(new PullRefreshHeaderTransformer())
                .build();
        ActionBarPullToRefresh.from(this)
                .options(options)
                .listener(this)
                .setup(mPullToRefreshLayout);

        // The same Account object is given to both loaders, and the projects callback later reads
        // starred and unstarred lists back from it.
        account = new Account(this.accountUri.getAccountRootUri());

        // The titles of the global links at the top of the drawer list.
        globalNavigationTitles = getResources().getStringArray(R.array.global_action_titles);
        listView = findViewById(R.id.accounts_project_list);

        // The merge adapter has to exist before setupNavigationDrawer, because setupDrawerAdapter
        // adds the three child adapters to it.
        mergeAdapter = new MergeAdapter();

        setupNavigationDrawer();
        setupWebview();

        // The application keeps the root address of the account now shown.
        application.setAccountUrl(this.accountUri.getAccountRootUri().toString());
        // These checks run once per creation, after the views exist, and each may open a dialog
        // over the page.
        checkForNewVersion();
        checkForOutdatedSystemWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionBar.setTitle(R.string.progress_label);
        // The timestamp is read before refreshData, so a newer time saved by this round's project
        // load doesn't change the value the page sees until the next resume.
        setLastEventTimestamp();
        refreshData();

        // searchMenuItem is null until the options menu has been created, so an expanded search
        // field is collapsed only when there is one.
        if (searchMenuItem != null) searchMenuItem.collapseActionView();

        // Every return to this screen starts with the drawer closed.
        navigationDrawerLayout.closeDrawer(listView);
    }

    private void setupNavigationDrawer() {
        navigationDrawerLayout = findViewById(R.id.drawer_layout);

        navigationDrawerToggle = new ActionBarDrawerToggle(this, navigationDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a closed state */
            public void onDrawerClosed(View view) {
                actionBar.setTitle(R.string.progress_label);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

                // Dropping everything queued on this handler before posting means only the latest
                // pending action runs. Posting instead of calling it directly lets the close
                // callback finish first.
                drawerHandler.removeCallbacksAndMessages(null);
                if (pendingDrawerRunnable != null) {
                    drawerHandler.post(pendingDrawerRunnable);
                    pendingDrawerRunnable = null;
                }
            }

            /** Called when a drawer has settled in an open state */
            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(R.string.app_name);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // With the indicator enabled, the home button shows the drawer icon, and its clicks reach
        // the toggle through onOptionsItemSelected.
        navigationDrawerToggle.setDrawerIndicatorEnabled(true);

        // Set the drawer toggle as the DrawerListener
        navigationDrawerLayout.setDrawerListener(navigationDrawerToggle);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // setupDrawerAdapter needs listView, which onCreate finds before calling this method.
        setupDrawerAdapter();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        if (navigationDrawerToggle != null) navigationDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (navigationDrawerToggle != null) {
            navigationDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void setupWebview() {
        accountWebView = findViewById(R.id.account_webview);
        accountWebView.setWebViewClient(new BasecampWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BasecampUri basecampUri = BasecampUri.fromUri(url);

                // Links inside the same account stay in the app. A project link whose account has
                // the personal flag in preferences finishes this screen without animation and
                // opens the personal project screen. Any other link opens the intent its address
                // type maps to, or is handled as external when it has none. Returning true stops
                // the web view from loading the link itself.
                if (accountUri.isWithinSameAccount(url)) {

                    if (basecampUri.isProjectUri() && preferences.getPersonalAccountFlag((AccountUri) basecampUri)) {
                        overridePendingTransition(0, 0);
                        finish();
                        overridePendingTransition(0, 0);
                        PersonalProjectActivity.start(currentActivity, basecampUri.toUri());
                    } else {
                        Intent intent = basecampUri.getIntent(view.getContext());

                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            handleExternalURL(view, url);
                        }
                    }
                    return true;
                }

                // Links to other accounts or hosts go to handleExternalURL, whose result decides
                // whether the web view loads them.
                return handleExternalURL(view, url);
            }
        });

        accountWebView.loadUrl(accountUri.getAccountProgressUri());
        // Scripts in the page reach this object under the name
        // AndroidAccountActivityJavascriptInterface; only its annotated method is callable from
        // there.
        accountWebView.addJavascriptInterface(new AccountActivityJavascriptInterface(this), "AndroidAccountActivityJavascriptInterface");
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back only closes it; otherwise Back does what it normally
        // does.
        if (navigationDrawerLayout != null
                && listView != null
                && navigationDrawerLayout.isDrawerOpen(listView)) {
            navigationDrawerLayout.closeDrawer(listView);
        } else {
            super.onBackPressed();
        }
    }

    protected void addSwitchAccountAction() {
        this.showSwitchAccountAction = true;
        invalidateOptionsMenu();
    }

    protected void addManageAccountAction() {
        this.showManageAccountAction = true;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.account, menu);

        // In debug builds the environment menu is added, and the subtitle names the current server
        // environment.
        if (Basecamp.getConfig().getDebugModeEnabled()) {
            menuInflater.inflate(R.menu.account_debug, menu);
            actionBar.setSubtitle("Debug: " + Basecamp.getConfig().getDebugEnvironmentName());
        }

        // Visibility is changed only when a flag is true; otherwise the item keeps the state from
        // the menu resource.
        if (this.showSwitchAccountAction) {
            MenuItem menuItem = menu.findItem(R.id.action_switch_accounts);
            menuItem.setVisible(true);
        }

        if (this.showManageAccountAction) {
            MenuItem menuItem = menu.findItem(R.id.action_manage_account);
            menuItem.setVisible(true);
        }

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The item is kept in a field so onResume can collapse its search view. The view searches
        // with this activity's searchable configuration.
        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_inside_projects));
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(this.getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search item is hidden while the drawer is open; the null checks cover the case where
        // onCreate returned before the views were set up.
        if (navigationDrawerLayout != null && listView != null) {
            boolean drawerOpen = navigationDrawerLayout.isDrawerOpen(listView);
            menu.findItem(R.id.search).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles clicks on the Home/Up button.
        if (navigationDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

            case R.id.action_switch_accounts:
                // Switching accounts opens the launchpad and finishes this screen, so Back doesn't
                // return to the old account.
                LaunchpadActivity.start(this);
                finish();
                return true;

            case R.id.action_manage_account:
                goToManageAccount();
                return true;

            case R.id.action_need_help:
                HelpActivity.start(this, accountUri.getHelpUri());
                return true;

            case R.id.action_start_new_project:
                goToNewProject();
                return true;

            case R.id.action_refresh_activity:
                // A manual refresh does the same as a resume: it rereads the timestamp, restarts
                // both loaders and reloads the page if it is stale.
                setLastEventTimestamp();
                refreshData();
                return true;

            case R.id.action_env_production:
                switchEnvironments(Basecamp.ENV_PRODUCTION);
                return true;

            case R.id.action_env_rollout:
                switchEnvironments(Basecamp.ENV_ROLLOUT);
                return true;

            case R.id.action_env_staging:
                switchEnvironments(Basecamp.ENV_STAGING);
                return true;

            case R.id.action_env_beta_1:
                switchEnvironments(Basecamp.ENV_BETA_1);
                return true;

            case R.id.action_env_beta_2:
                switchEnvironments(Basecamp.ENV_BETA_2);
                return true;

            case R.id.action_env_beta_3:
                switchEnvironments(Basecamp.ENV_BETA_3);
                return true;

            case R.id.action_env_beta_4:
                switchEnvironments(Basecamp.ENV_BETA_4);
                return true;

            // Asks for a custom domain rather than switching to a fixed environment.
            case R.id.action_env_xip_io:
                showXipIoDialog();
                return true;

            case R.id.action_signout:
                // Signing out leaves this screen through the same path onCreate uses for an
                // unusable address.
                RootActivityActions.signOutAndGoToLogin(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goToNewProject() {
        NewProjectActivity.start(this, accountUri.newProjectUri());
    }

    private void goToManageAccount() {
        ManageAccountActivity.start(this, accountUri.manageAccountUri());
    }

    private void setupDrawerAdapter() {
        buildGlobalNavigationAdapter();
        initializeProjectsAdapter();

        listView.setAdapter(mergeAdapter);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The global adapter's current rows come first, and the rest are projects. It shows
                // no rows until both the person and the projects have loaded.
                if (position >= globalAdapter.getCount()) {
                    // For example, with three global rows, positions 0 to 2 are global links and
                    // position 3 is the first starred project. The merge adapter maps these
                    // overall positions back to the right child adapter.
                    onProjectClick(parent, view, position, id);
                } else {
                    onGlobalNavigationClick(parent, view, position, id);
                }
            }
        };
        listView.setOnItemClickListener(itemClickListener);
    }

    private void buildGlobalNavigationAdapter() {
        globalAdapter = new DrawerGlobalLinksAdapter(this);
        mergeAdapter.addAdapter(globalAdapter);
    }

    private void initializeProjectsAdapter() {
        starredProjectAdapter = new DrawerStarredProjectAdapter(this);
        mergeAdapter.addAdapter(starredProjectAdapter);
        projectAdapter = new DrawerProjectAdapter(this);
        mergeAdapter.addAdapter(projectAdapter);
    }

    private void onGlobalNavigationClick(AdapterView<?> parent, View view, int position, long id) {
        navigationDrawerLayout.closeDrawer(listView);
        // The item's link is appended as an encoded path to the account root; for example, a link
        // of "a/b" gives the root address followed by /a/b.
        DrawerGlobalLinksAdapter.Item selectedItem = (DrawerGlobalLinksAdapter.Item) mergeAdapter.getItem(position);
        Uri uri = accountUri.getAccountRootUri().buildUpon().appendEncodedPath(selectedItem.link).build();

        // The global calendar opens its own screen, deferred until the drawer has closed. Any
        // other link loads right away in the existing web view while the drawer is still closing.
        if (GlobalCalendarUri.matches(uri)) {
            pendingDrawerRunnable = new Runnable() {
                @Override
                public void run() {
                    GlobalCalendarActivity.start(currentActivity);
                }
            };
        } else {
            accountWebView.loadUrl(uri);
        }
    }

    private void onProjectClick(final AdapterView<?> parent, View view, final int position, long id) {
        navigationDrawerLayout.closeDrawer(listView);

        pendingDrawerRunnable = new Runnable() {
            @Override
            public void run() {
                // The project is looked up by position only when the runnable runs, after the
                // drawer has closed.
                Project selectedProject = (Project) mergeAdapter.getItem(position);
                ProjectActivity.start(currentActivity, selectedProject);
            }
        };
    }

    private void refreshData() {
        // restartLoader throws away any earlier loader with the same id and starts a new one with
        // fresh callbacks. The two loaders run independently, so their results can arrive in
        // either order.
        getLoaderManager().restartLoader(R.id.loader_account_projects, null, new AccountProjectsLoaderCallbacks());
        getLoaderManager().restartLoader(R.id.loader_current_person, null, new CurrentPersonLoaderCallbacks());

        // The page is reloaded only if reloadIfStale decides it is stale; the drawer data is
        // reloaded every time.
        accountWebView.reloadIfStale();
    }

    private void setLastEventTimestamp() {
        lastEventTimestamp = preferences.getLastEventTimestamp(accountUri);
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull refreshes only the web page, not the drawer loaders; stopWork ends the spinner.
        accountWebView.reloadIfStale();
    }

    // Ends a running pull-to-refresh once the work has stopped
    @Override
    public void stopWork(Object element) {
        super.stopWork(element);
        // The spinner is completed only if a pull started it, so work stopping for other reasons
        // doesn't touch the layout.
        if (mPullToRefreshLayout.isRefreshing()) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    private void checkForNewVersion() {
        int currentVersion = application.getVersion();
        int lastVersion = application.getLastSavedVersion();
        // Only a higher version triggers the dialog. The version is saved before the dialog
        // appears, so each upgrade shows it once; an equal or lower version shows nothing.
        if (currentVersion > lastVersion) {
            application.setLastSavedVersion(currentVersion);
            showWhatsNewDialog();
        }
    }

    private void checkForOutdatedSystemWebView() {
        if (WebViewHelper.usingBrokenSystemWebView(this)) {
            WebViewHelper.showUpdateSystemWebViewDialog(this);
        }
    }

    private void showWhatsNewDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.dialog_whatsnew, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView)
                .setTitle("What\u2019s new in Basecamp")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void switchEnvironments(String environment) {
        // The subtitle is refreshed after the switch so it names the new environment.
        Basecamp.getInstance().switchServers(environment);
        actionBar.setSubtitle(Basecamp.getConfig().getDebugEnvironmentName());
    }

    private void showXipIoDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_custom_domain, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);

        builder.setTitle(R.string.debug_title_xip_io)
                .setMessage(R.string.debug_message_xip_io)
                .setView(view)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText editText = view.findViewById(R.id.editText_customDomain);
                        // Empty input changes nothing, but the dialog still closes. Non-empty
                        // input switches the domain and then shows a toast.
                        if (editText.getText().length() > 0) {
                            String domain = editText.getText().toString();
                            Basecamp.getInstance().switchToXipIo(domain);

                            showXipIoToastMessage();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


        AlertDialog dialog = builder.create();
        // The soft keyboard is requested so the domain field can be typed into straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void showXipIoToastMessage() {
        Toast.makeText(AccountActivity.this, R.string.toast_xip_io_sign_in, Toast.LENGTH_LONG).show();
    }

    private class CurrentPersonLoaderCallbacks implements LoaderManager.LoaderCallbacks<Person> {

        @Override
        public Loader<Person> onCreateLoader(int id, Bundle args) {
            // Each callback object builds a loader only for its own id and returns null for any
            // other.
            if (id == R.id.loader_current_person) {
                return new CurrentPersonLoader(currentActivity, account);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Person> loader, Person currentPerson) {
            // A null person changes nothing. A loaded person resets the global links and can only
            // turn the switch-account and manage-account actions on.
            if (currentPerson != null) {
                globalAdapter.resetCurrentPerson(currentPerson);
                if (currentPerson.hasBasecampSiblings) {
                    addSwitchAccountAction();
                }
                if (currentPerson.isAccountOwner()) {
                    addManageAccountAction();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Person> loader) {
        }
    }

    private class AccountProjectsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Project[]> {

        @Override
        public Loader<Project[]> onCreateLoader(int id, Bundle args) {
            if (id == R.id.loader_account_projects) {
                return new AccountProjectsLoader(currentActivity, account);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Project[]> loader, Project[] allProjects) {
            // The two project lists come from the shared Account, while the global adapter gets
            // the loaded array itself.
            starredProjectAdapter.resetProjects(account.getStarredProjects());
            projectAdapter.resetProjects(account.getUnstarredProjects());
            globalAdapter.resetProjects(allProjects);

            // For an empty array, or one with no event date, the stored timestamp stays as it was;
            // otherwise the newest date is saved in milliseconds.
            if (allProjects.length > 0) {
                Date newestDate = Project.getLatestEventDate(allProjects);
                if (newestDate != null) {
                    preferences.setLastEventTimestamp(accountUri, newestDate.getTime());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Project[]> loader) {
        }
    }

    /**
     * The bridge reads the activity's public field at each call, so the page sees whatever value
     * was last set by setLastEventTimestamp.
     */
    private class AccountActivityJavascriptInterface {

        private AccountActivity accountActivity;

        public AccountActivityJavascriptInterface(AccountActivity activity) {
            this.accountActivity = activity;
        }

        @JavascriptInterface
        public long lastEventTimestamp() {
            return accountActivity.lastEventTimestamp;
        }
    }
}
