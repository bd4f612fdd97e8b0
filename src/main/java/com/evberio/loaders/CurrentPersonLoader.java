package com.evberio.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evberio.R;
import com.evberio.models.Account;
import com.evberio.models.Person;

public class CurrentPersonLoader extends AsyncTaskLoader<Person> {
	public static final int ID = R.id.loader_current_person;

	private final Account account;

	public CurrentPersonLoader(Context context, Account account) {
		super(context);

		this.account = account;
	}

	@Override
	protected void onStartLoading() {
		// The cached person is shown at once when there is one, and no null is delivered here. The
		// background load then replaces it with the server's copy, or with null when nothing could
		// be loaded.
		Person currentPerson = account.findCurrentPerson();

		if (currentPerson != null) {
			deliverResult(currentPerson);
		}

		forceLoad();
	}

	@Override
	public Person loadInBackground() {
		return account.reloadCurrentPerson();
	}
}
