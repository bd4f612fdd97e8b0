/*
 * Loads either a project or a calendar by id. The type string chooses which one: "Project" means a
 * project, any other value means a calendar. A copy already held by Account is delivered first,
 * then the list of that type is reloaded and the bucket is looked up again. The final result is
 * null if the id is not in the list.
 */
package com.evberio.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evberio.R;
import com.evberio.models.Account;
import com.evberio.models.Bucket;

public class BucketLoader extends AsyncTaskLoader<Bucket> {
	public static final int ID = R.id.loader_bucket;

	private final Account account;
	private final String bucketType;
	private final int bucketId;

	public BucketLoader(Context context, Account account, String bucketType, int bucketId) {
		super(context);

		this.account = account;
		this.bucketType = bucketType;
		this.bucketId = bucketId;
	}

	@Override
	protected void onStartLoading() {
		// Nothing is delivered here when the id is missing from the cached list, so the first
		// result the caller sees then comes from loadInBackground.
		Bucket preCachedProject = findBucket();
		if (preCachedProject != null) {
			deliverResult(preCachedProject);
		}
		forceLoad();
	}

	@Override
	public Bucket loadInBackground() {
		// Only the exact string "Project" selects projects; for example, "Calendar" and "project"
		// both reload calendars.
		if (bucketType.equals("Project")) {
			account.reloadProjects();
		} else {
			account.reloadCalendars();
		}
		// Reloading replaces Account's cached array first, so this lookup searches the fresh list.
		return findBucket();
	}

	private Bucket findBucket() {
		if (bucketType.equals("Project")) {
			return account.findProject(bucketId);
		} else {
			return account.findCalendar(bucketId);
		}
	}
}
