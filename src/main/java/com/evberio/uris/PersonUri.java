package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.PersonActivity;

public class PersonUri extends AccountUri {
	public static boolean matches(Uri uri) {
		// Requires exactly three segments: account id, "people", then person id. Deeper person
		// paths are rejected here.
		return isBasecampUri(uri) && uri.getPath().matches("/[0-9]+/people/[0-9]+(.*)?") && uri.getPathSegments().size() == 3;
	}

	protected PersonUri(Uri uri) {
		super(uri);
	}

	@Override
	public Class getActivityClass() {
		return PersonActivity.class;
	}

	/**
	 * Get the id of the person described by this uri.
	 *
	 * @return the person id
	 */
	public int getPersonId() {
		return extractId(uri.getPathSegments().get(2));
	}
}
