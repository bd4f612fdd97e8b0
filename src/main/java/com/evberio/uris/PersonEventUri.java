/*
 * Recognizes four-segment person paths ending in events, attachments or completed_todos and routes
 * them to PersonEventActivity, with a screen title chosen from the last path segment.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.R;
import com.evberio.activities.PersonEventActivity;

public class PersonEventUri extends PersonUri {
	public static boolean matches(Uri uri) {
		// The size check rejects deeper paths: "/12/people/34/events" has the four segments 12,
		// people, 34 and events and passes, while "/12/people/34/events/5" fails both tests.
		return isBasecampUri(uri) && uri.getPathSegments().size() == 4
				&& uri.getPath().matches("/[0-9]+/people/[0-9]+(.*)?/(events|attachments|completed_todos)");
	}

	protected PersonEventUri(Uri uri) {
		super(uri);
	}

	public int getActivityTitle() {
		// Falls back to the generic person title when the last segment is none of the three names.
		if (isAllEventsUri()) return R.string.activity_across_projects;
		else if (isAllAttachmentsUri()) return R.string.files_across_projects;
		else if (isAllCompletedTodosUri()) return R.string.completed_todos_across_projects;
		else return R.string.person;
	}

	private boolean isAllEventsUri() {
		return uri.getLastPathSegment().equals("events");
	}

	private boolean isAllAttachmentsUri() {
		return uri.getLastPathSegment().equals("attachments");
	}

	private boolean isAllCompletedTodosUri() {
		return uri.getLastPathSegment().equals("completed_todos");
	}

	@Override
	public Class getActivityClass() {
		return PersonEventActivity.class;
	}
}
