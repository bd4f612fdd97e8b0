/*
 * Represents a project bucket. It is parsed from a JSON API response, either one object at a time
 * or from an array via fromJSON. It can also be a placeholder built from a URI when the account
 * has no stored copy. The bucket identifier comes from the project's "url" and is what getUri and
 * getCalendarUri hand to the owning Account to build links. The optional section counts stay at -1
 * unless the JSON carries a "topics" object, and getCountFor maps section names onto them.
 */
package com.evberio.models;

import android.net.Uri;

import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectUri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project extends Base implements Bucket {
  public final static String BUCKET_TYPE = "Project";

  public final Date lastEventAt;

  private final Account account;
  private final int id;
  private final String name;
  private final boolean starred;
  private final boolean archived;
  private final boolean draft;

  private String bucketIdentifier;

  /**
   * -1 marks a count the JSON did not supply. All seven counts are filled together, and only when
   * "topics" is present.
   */
  private int topicsCount = -1;
  private int completedTodolistsCount = -1;
  private int remainingTodolistsCount = -1;
  private int documentsCount = -1;
  private int attachmentsCount = -1;
  private int forwardsCount = -1;
  private int calendarEventsCount = -1;

  /**
   * Parses a JSON array of project objects in order. An empty array yields an empty result, and
   * any malformed element aborts the whole parse with a RuntimeException.
   */
  public static Project[] fromJSON(Account account, String rawJSON) {
    List<Project> projectList = new ArrayList<Project>();

    try {
      JSONArray jsonArray = new JSONArray(rawJSON);
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObj = jsonArray.getJSONObject(i);
        projectList.add(new Project(account, jsonObj));
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    return projectList.toArray(new Project[projectList.size()]);
  }

  /**
   * The cast requires the URI to parse to a ProjectUri. The project is looked up on a new Account
   * built from the URI's account id. When findProject returns null, the id-only placeholder
   * constructor is used instead.
   */
  public static Project fromUri(Uri uri) {
    ProjectUri basecampUri = (ProjectUri) BasecampUri.fromUri(uri);
    Account account = new Account(basecampUri.getAccountId());
    Project project = account.findProject(basecampUri.getProjectId());
    return project == null ? new Project(account, basecampUri.getProjectId()) : project;
  }

  /**
   * Returns the latest lastEventAt across the projects, or null for a null or empty array. A null
   * date replaces the running value only while that value is still null. For example, dates [null,
   * t1, t2 later than t1] give null, then t1, then t2.
   */
  public static Date getLatestEventDate(Project[] projects) {
    Date projectLastEventDate = null;

    if (projects != null) {
      for (int i = 0; i < projects.length; i++) {
        Date event = projects[i].lastEventAt;

        if (projectLastEventDate == null || (event != null && event.getTime() > projectLastEventDate.getTime())) {
          projectLastEventDate = event;
        }
      }
    }

    return projectLastEventDate;
  }

  /**
   * Builds a placeholder that has only an id. The name is "Project" and lastEventAt is the current
   * time. archived is true, so isActive returns false. bucketIdentifier is left null, and that
   * null is what getUri passes to the Account.
   */
  public Project(Account account, int id) {
    this.account = account;
    this.id = id;
    this.name = "Project";
    this.starred = false;
    this.lastEventAt = new Date();
    this.archived = true;
    this.draft = false;
  }

  public Project(Account account, JSONObject jsonObj) {
    this.account = account;

    try {
      this.id = jsonObj.getInt("id");
      this.name = jsonObj.getString("name");
      String url = jsonObj.getString("url");
      // Drops the last five characters of the URL and uses the final path segment of what remains
      // as the bucket identifier. A URL shorter than five characters throws
      // StringIndexOutOfBoundsException here.
      this.bucketIdentifier = Uri.parse(url.substring(0, url.length() - 5)).getLastPathSegment();
      this.starred = jsonObj.getBoolean("starred");
      this.archived = jsonObj.getBoolean("archived");
      this.draft = jsonObj.getBoolean("draft");

      String lastEventAtStr = jsonObj.getString("last_event_at");
      // org.json's getString returns a JSON null as the text "null". That case is therefore
      // treated as no date, and lastEventAt becomes the current time.
      if (lastEventAtStr == null || lastEventAtStr.equals("null")) {
        this.lastEventAt = new Date();
      } else {
        this.lastEventAt = parseTimestamp(jsonObj.getString("last_event_at"));
      }

      if (jsonObj.has("topics")) {
        topicsCount = jsonObj.getJSONObject("topics").getInt("count");
        completedTodolistsCount = jsonObj.getJSONObject("todolists").getInt("completed_count");
        remainingTodolistsCount = jsonObj.getJSONObject("todolists").getInt("remaining_count");
        documentsCount = jsonObj.getJSONObject("documents").getInt("count");
        attachmentsCount = jsonObj.getJSONObject("attachments").getInt("count");
        forwardsCount = jsonObj.getJSONObject("forwards").getInt("count");
        calendarEventsCount = jsonObj.getJSONObject("calendar_events").getInt("count");
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public Uri getUri() {
    return account.getProjectUri(bucketIdentifier);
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
  public boolean isActive() {
    return !archived;
  }

  @Override
  public Uri getCalendarUri() {
    return account.getProjectUri(bucketIdentifier).buildUpon().appendPath("calendar_events").build();
  }

  @Override
  public Uri getNewCalendarEventUri() {
    return getCalendarUri().buildUpon().appendPath("new").build();
  }

  @Override
  public String getBucketType() {
    return BUCKET_TYPE;
  }

  public boolean isStarred() {
    return starred;
  }

  public boolean isArchived() {
    return archived;
  }

  public boolean isDraft() {
    return draft;
  }

  /**
   * A draft shows "Unpublished". Otherwise the label comes from the age of lastEventAt. A
   * NullPointerException raised while building it, such as one from a null date, yields "Unknown".
   */
  public String lastEventTimeLabel() {
    try {
      if (isDraft()) {
        return "Unpublished";
      } else {
        return new TimeDifference(lastEventAt).timeAgoLabel();
      }
    } catch (NullPointerException npe) {
      return "Unknown";
    }
  }

  @Override
  public String toString() {
    return "Project:<" + getUri().toString() + ">";
  }

  public int getCountFor(String name) {
    if (name.equals("summary")) {
      return completedTodolistsCount;
    } else if (name.equals("topics")) {
      return topicsCount;
    } else if (name.equals("todolists")) {
      return remainingTodolistsCount;
    } else if (name.equals("documents")) {
      return documentsCount;
    } else if (name.equals("attachments")) {
      return attachmentsCount;
    } else if (name.equals("forwards")) {
      return forwardsCount;
    } else if (name.equals("calendar_events")) {
      return calendarEventsCount;
    } else {
      return -1;
    }
  }
}
