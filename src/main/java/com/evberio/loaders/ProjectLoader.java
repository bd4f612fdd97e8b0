/*
 * Loads one project by id. onStartLoading delivers the copy in Account's cached list when there is
 * one, then forces a background request for that single project. That request always yields a
 * Project: the server's version, or one holding only the id.
 */
package com.evberio.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evberio.R;
import com.evberio.models.Account;
import com.evberio.models.Project;

public class ProjectLoader extends AsyncTaskLoader<Project> {
	public static final int ID = R.id.loader_project;

	private final Account account;
	private final int projectId;

	public ProjectLoader(Context context, Account account, int projectId) {
		super(context);

		this.account = account;
		this.projectId = projectId;
	}

	@Override
	protected void onStartLoading() {
		// The lookup scans the full cached project list; if the list has not been loaded yet,
		// getProjects reads it from cache first.
		Project preCachedProject = account.findProject(projectId);

		if (preCachedProject != null) {
			deliverResult(preCachedProject);
		}

		forceLoad();
	}

	@Override
	public Project loadInBackground() {
		// Never null: Account.loadProject falls back to a Project built from the id alone.
		return account.loadProject(projectId);
	}
}
