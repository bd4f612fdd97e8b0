/*
 * Holds one account's root URI and the projects, calendars and current person derived from it. All
 * requests are built by appending fixed API paths to that root. Each list follows the same
 * pattern: get returns the held copy or reads the cached JSON; reload sends a server request,
 * drops the response, and then reads the cache again. The cache read returns null for an empty
 * body. Failed parses are logged and turned into empty arrays or null, so callers get an empty
 * result rather than an exception. loadProject alone parses the server response directly.
 */
package com.evberio.models;

import android.net.Uri;

import com.evberio.Basecamp;
import com.evberio.net.Http;
import com.evberio.net.HttpResponse;
import com.evberio.uris.AccountUri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Base {
	private final Uri uri;
	private Project[] projects;
	private Calendar[] calendars;
	private Person currentPerson;

	public Account(int accountId) {
		// Builds the account through AccountUri, so all three constructors end at the same root
		// Uri.
		this(AccountUri.forAccount(accountId));
	}

	public Account(AccountUri accountUri) {
		this(accountUri.getAccountRootUri());
	}

	public Account(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public Project[] getProjects() {
		if (projects == null) {
			// loadProjects stores the array only when cached JSON exists, so with no cache this
			// returns an empty array, leaves the field null, and the next call tries the cache
			// again.
			return loadProjects();
		}
		return projects;
	}

	public Project[] reloadProjects() {
		// The response object is not used; the result comes from reading the cached copy right
		// after the request.
		HttpResponse.fromServer(Http.getJson(getProjectsJsonUri()));
		// Unlike getProjects, this always stores the outcome, so an empty array is kept as the
		// held list.
		return projects = loadProjects();
	}

	// reads the projects from the cached projects.json response
	private final Project[] loadProjects() {
		try {
			String json = loadJsonFromCache(getProjectsJsonUri());
			if (json != null) {
				// The field is assigned here too, so a successful read from getProjects also fills
				// the held list.
				return projects = Project.fromJSON(this, json);
			}
			return new Project[]{};
		} catch (Exception e) {
			Basecamp.logException("Cannot loadProjects()", e);
			return new Project[]{};
		}
	}

	/**
	 * Keeps the order of getProjects; together with getUnstarredProjects it splits the list with
	 * no project in both.
	 */
	public Project[] getStarredProjects() {
		List<Project> starredProjects = new ArrayList<Project>();
		for (Project p : getProjects()) {
			if (p.isStarred()) {
				starredProjects.add(p);
			}
		}

		return starredProjects.toArray(new Project[starredProjects.size()]);
	}

	public Project[] getUnstarredProjects() {
		List<Project> unstarredProjects = new ArrayList<Project>();
		for (Project p : getProjects()) {
			if (!p.isStarred()) {
				unstarredProjects.add(p);
			}
		}

		return unstarredProjects.toArray(new Project[unstarredProjects.size()]);
	}

	/**
	 * Linear search by id over the held or cached list; returns null when the id is absent or no
	 * list is available.
	 */
	public Project findProject(int projectId) {
		for (Project p : getProjects()) {
			if (p.getId() == projectId) {
				return p;
			}
		}
		return null;
	}

	public Uri getProjectUri(String resourceId) {
		// For example, resource id "12" on a root ending in "/1" gives a path ending
		// "/1/projects/12".
		return Uri.withAppendedPath(uri, "projects/" + resourceId);
	}

	public Uri getProjectsJsonUri() {
		return Uri.withAppendedPath(uri, "api/v1/projects/current.json");
	}

	public Uri getCurrentPersonJsonUri() {
		return Uri.withAppendedPath(uri, "api/v1/people/me.json");
	}

	public Person findCurrentPerson() {
		// Returns null when neither a held person nor cached JSON exists; a later successful cache
		// read is kept in the field.
		return currentPerson == null ? loadCurrentPerson() : currentPerson;
	}

	private Person loadCurrentPerson() {
		try {
			String json = loadJsonFromCache(getCurrentPersonJsonUri());

			if (json != null) {
				this.currentPerson = new Person(this, json);
				return this.currentPerson;
			}

			return null;
		} catch (Exception e) {
			Basecamp.logException("Cannot loadCurrentPerson()", e);
			return null;
		}
	}

	public Person reloadCurrentPerson() {
		HttpResponse.fromServer(Http.getJson(getCurrentPersonJsonUri()));
		// The held person is replaced even with null, so a failed reload clears an earlier value.
		this.currentPerson = loadCurrentPerson();
		return this.currentPerson;
	}

	public Calendar findCalendar(int id) {
		for (Calendar calendar : getCalendars()) {
			if (calendar.getId() == id) {
				return calendar;
			}
		}

		return null;
	}

	public Calendar[] getCalendars() {
		if (calendars == null) {
			return loadCalendars();
		}
		return calendars;
	}

	/**
	 * Same request-then-read-cache order as reloadProjects, and an empty result is stored as the
	 * held list.
	 */
	public Calendar[] reloadCalendars() {
		HttpResponse.fromServer(Http.getJson(getCalendarsJsonUri()));
		return calendars = loadCalendars();
	}

	// reads the calendars from the cached calendars.json response
	private final Calendar[] loadCalendars() {
		try {
			String json = loadJsonFromCache(getCalendarsJsonUri());
			if (json != null) {
				return calendars = Calendar.fromJSON(this, json);
			}
			return new Calendar[]{};
		} catch (Exception e) {
			Basecamp.logException("Cannot loadCalendars()", e);
			return new Calendar[]{};
		}
	}

	public Uri getCalendarsJsonUri() {
		return Uri.withAppendedPath(uri, "api/v1/calendars.json");
	}

	public Uri getCalendarUri(String resourceId) {
		return Uri.withAppendedPath(uri, "calendars/" + resourceId);
	}

	/**
	 * Load a project from the server. Falls back to a project holding
	 * only its id if the request or the parsing fails
	 */
	public final Project loadProject(int projectId) {
		// This uses the server response body itself, not the cache, unlike the list methods above.
		Uri uri = getProjectJSONUri(projectId);
		HttpResponse response = HttpResponse.fromServer(Http.getJson(uri));

		if (response != null) {
			try {
				JSONObject json = new JSONObject(response.getBody());
				return new Project(this, json);
			} catch (JSONException e) {
				Basecamp.logException("Failed to load JSON", e);
			}
		}

		// Reached when the response is null or its body is not a JSON object; the fallback holds
		// only the id.
		return new Project(this, projectId);
	}

	private Uri getProjectJSONUri(int projectId) {
		return Uri.withAppendedPath(uri, "api/v1/projects/" + projectId + ".json");
	}

	/**
	 * Loads the JSON resource from the cache, or null if there is
	 * no cached response or its body is empty
	 */
	private String loadJsonFromCache(Uri uri) {
		// A response whose body is empty counts the same as having no cached response.
		HttpResponse response = HttpResponse.fromCache(Http.getJson(uri));
		if (response != null) {
			String body = response.getBody();
			if (body.isEmpty()) {
				return null;
			} else {
				return body;
			}
		}
		return null;
	}
}
