/*
 * Loads an account's calendars in two steps. onStartLoading delivers whatever Account already
 * holds or can read from cache, then starts a background load. That background load asks the
 * server again, so the cached list is replaced by the fresh one.
 */
package com.evberio.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evberio.R;
import com.evberio.models.Account;
import com.evberio.models.Calendar;

public class AccountCalendarsLoader extends AsyncTaskLoader<Calendar[]> {
	public static final int ID = R.id.loader_account_calendars;
	private Account account;

	public AccountCalendarsLoader(Context context, Account account) {
		super(context);
		this.account = account;
	}

	@Override
	protected void onStartLoading() {
		// getCalendars returns an empty array rather than null when nothing is cached, so the
		// first delivery is never null.
		deliverResult(account.getCalendars());
		forceLoad();
	}

	@Override
	public Calendar[] loadInBackground() {
		return account.reloadCalendars();
	}
}
