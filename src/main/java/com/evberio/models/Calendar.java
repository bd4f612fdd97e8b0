/*
 * A calendar bucket read from the account's calendars JSON array, with fixed type "Calendar". Each
 * entry keeps its id, name and an identifier taken from its URL. Account joins that identifier to
 * the root to build the calendar's web address. Calendars are always reported as active.
 */
package com.evberio.models;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendar extends Base implements Bucket {
	public static final String BUCKET_TYPE = "Calendar";

	private final Account account;
	private final String name;
	private final int id;

	// last path segment of the calendar url, used to build the calendar uri
	private String bucketIdentifier;

	/**
	 * Any malformed entry aborts the whole array with a RuntimeException instead of skipping it.
	 */
	public static Calendar[] fromJSON(Account account , String jsonText) {
		List<Calendar> calendars = new ArrayList<Calendar>();
		try {
			JSONArray array = new JSONArray(jsonText);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonCalendar = array.getJSONObject(i);
				calendars.add(new Calendar(account, jsonCalendar));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return calendars.toArray(new Calendar[calendars.size()]);
	}

	public Calendar(Account account, JSONObject json) {
		this.account = account;
		try {
			id = json.getInt("id");
			name = json.getString("name");
			String url = json.getString("url");
			// strip the ".json" suffix and keep just the last path segment
			bucketIdentifier = Uri.parse(url.substring(0, url.length()-5)).getLastPathSegment();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This constructor sets only the id, with the type name as the name, and leaves
	 * bucketIdentifier unset.
	 */
	public Calendar(Account account, int id) {
		this.account = account;
		this.id = id;
		name = BUCKET_TYPE;
	}

	public Account getAccount() {
		return account;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getBucketType() {
		return BUCKET_TYPE;
	}

	@Override
	public Uri getCalendarUri() {
		return account.getCalendarUri(bucketIdentifier);
	}

	@Override
	public Uri getNewCalendarEventUri() {
		// For example, a calendar URI ending "/calendars/42" becomes one ending
		// "/calendars/42/calendar_events/new".
		return getCalendarUri().buildUpon().appendEncodedPath("calendar_events/new").build();
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
