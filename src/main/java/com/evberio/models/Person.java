package com.evberio.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Person extends Base {
  private final Account account;

  public final int id;
  public final String name;
  public final int outstandingTodosCount;
  public final int todaysEventCount;
  public final boolean hasBasecampSiblings;
  public final boolean accountOwner;

  /**
   * "id", "name", "outstanding_todos.count" and "calendar_events.today_count" are required. Any
   * JSONException is rethrown wrapped in a RuntimeException, so a caller never receives a
   * partially built Person.
   */
  public Person(Account account, String rawJSON) {
    this.account = account;

    try {
      JSONObject personJSONObject = new JSONObject(rawJSON);

      this.id = personJSONObject.getInt("id");
      this.name = personJSONObject.getString("name");
      this.outstandingTodosCount = personJSONObject.getJSONObject("outstanding_todos").getInt("count");
      this.todaysEventCount = personJSONObject.getJSONObject("calendar_events").getInt("today_count");
      // A flag that is absent from the JSON reads as false. A value that is present but not a
      // boolean still throws.
      this.hasBasecampSiblings = fetchBooleanFromJSONObject(personJSONObject, "has_basecamp_siblings");
      this.accountOwner = fetchBooleanFromJSONObject(personJSONObject, "account_owner");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean isAccountOwner() {
    return accountOwner;
  }

  @Override
  public String toString() {
    return "Person:<id:" + id +
        " name:" + name +
        " outstanding_todos:" + outstandingTodosCount +
        " todays_event:" + todaysEventCount + ">";
  }

  protected boolean fetchBooleanFromJSONObject(JSONObject jsonObject, String key) {
    return fetchBooleanFromJSONObject(jsonObject, key, false);
  }

  /**
   * Calling has() first means a missing key returns defaultValue instead of raising a
   * JSONException from getBoolean.
   */
  protected boolean fetchBooleanFromJSONObject(JSONObject jsonObject, String key, boolean defaultValue) {
    try {
      return jsonObject.has(key) ? jsonObject.getBoolean(key) : defaultValue;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
