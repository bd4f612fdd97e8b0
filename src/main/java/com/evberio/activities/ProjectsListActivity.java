/*
 * Picks a project for content shared into the app. onCreate first requires a stored Basecamp
 * account URI, or else it signs out and stops. Then it builds the Account, binds the list to a
 * DrawerProjectAdapter and restarts the projects loader. The loader callbacks read the account
 * field and feed each result into the adapter, with startWork and stopWork around the load.
 * Subclasses decide what a chosen project does.
 */
package com.evberio.activities;

import android.app.LoaderManager;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evberio.AccountPreferences;
import com.evberio.R;
import com.evberio.adapters.DrawerProjectAdapter;
import com.evberio.loaders.AccountProjectsLoader;
import com.evberio.models.Account;
import com.evberio.models.Project;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

/**
 * Lists the signed-in account's projects for a share target. A tap passes the project to
 * onProjectSelect; the shared content stays readable through getIntent().
 */
public abstract class ProjectsListActivity extends BaseActivity {
    /**
     * Set in onCreate before the loader is restarted; onCreateLoader reads it, so that order must
     * stay.
     */
    private Account account;
    private DrawerProjectAdapter projectAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a stored account the user signs in first, the same check as AccountActivity.
        Uri accountUri = new AccountPreferences().getAccountUri();
        if (accountUri == null || !BasecampUri.isBasecampUri(accountUri)) {
            RootActivityActions.signOutAndGoToLogin(this);
            // Returning here skips the layout and the loader, so a finishing activity starts no
            // load.
            return;
        }
        // The cast requires the stored URI to parse as an AccountUri; any other BasecampUri type
        // throws ClassCastException here.
        account = new Account(((AccountUri) BasecampUri.fromUri(accountUri)).getAccountRootUri());

        setContentView(R.layout.activity_projects_list);
        actionBar.setTitle(R.string.choose_a_project);

        projectAdapter = new DrawerProjectAdapter(this);
        ListView listView = findViewById(R.id.projects_list);
        listView.setAdapter(projectAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onProjectSelect((Project) projectAdapter.getItem(position));
            }
        });

        // restartLoader drops any loader already under this id and creates a fresh one, so every
        // onCreate loads again.
        getLoaderManager().restartLoader(R.id.loader_account_projects, null, new AccountProjectsLoaderCallbacks());
    }

    protected abstract void onProjectSelect(Project project);

    private class AccountProjectsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Project[]> {
        @Override
        public Loader<Project[]> onCreateLoader(int id, Bundle args) {
            Loader<Project[]> loader = null;
            if (id == R.id.loader_account_projects) {
                loader = new AccountProjectsLoader(currentActivity, account);
                // Paired with stopWork in onLoadFinished.
                startWork(loader);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Project[]> loader, Project[] projects) {
            // Called with the cached projects first, then with the reloaded ones, which replace them.
            stopWork(loader);
            // The array must not be null, because the adapter reads its length in getCount.
            projectAdapter.resetProjects(projects);
        }

        @Override
        public void onLoaderReset(Loader<Project[]> loader) {
        }
    }
}
