/*
 * Loads an account's projects in two steps. onStartLoading immediately delivers the projects
 * Account already holds or reads from cache, then starts a background reload from the server. The
 * reloaded array replaces the first delivery.
 */
package com.evberio.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evberio.R;
import com.evberio.models.Account;
import com.evberio.models.Project;

public class AccountProjectsLoader extends AsyncTaskLoader<Project[]> {
	public static final int ID = R.id.loader_account_projects;
	private Account account;

	public AccountProjectsLoader(Context context, Account account) {
		super(context);
		this.account = account;
	}

	@Override
	protected void onStartLoading() {
		// getProjects falls back to an empty array when no cached list exists, so this delivery is
		// never null.
		deliverResult(account.getProjects());
		forceLoad();
	}

	@Override
	public Project[] loadInBackground() {
		return account.reloadProjects();
	}
}
