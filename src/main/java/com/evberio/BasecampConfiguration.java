/*
 * Wraps a SharedPreferences store that holds the server domains, URI scheme and debug settings,
 * returning a built-in default for any key not yet written. Setters commit each value
 * synchronously. updateWithUri copies selected query parameters of a URI into the store, and clear
 * wipes everything so that reads revert to their defaults. The Basecamp 3 domain is fixed and
 * never stored.
 */
package com.evberio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class BasecampConfiguration {
  private static final String LAUNCHPAD_DOMAIN = "launchpadDomain";
  private static final String BASECAMP_DOMAIN = "basecampDomain";
  private static final String BASECAMP_CLASSIC_DOMAIN = "basecampClassicDomain";
  private static final String QUEENBEE_DOMAIN = "queenbeeDomain";
  private static final String URI_SCHEME = "uriScheme";
  private static final String DEBUG_MODE_ENABLED = "debugMode";
  private static final String DEBUG_ENVIRONMENT_NAME = "debugEnvironmentName";

  /**
   * These three keys are the only ones updateWithUri can set from a URI and the only ones toString
   * prints.
   */
  private static final String[] KEYS = {
      LAUNCHPAD_DOMAIN,
      BASECAMP_DOMAIN,
      URI_SCHEME
  };

  private final SharedPreferences preferences;

  public BasecampConfiguration(Application application) {
    // The Application constructor delegates to the SharedPreferences constructor with the file
    // named Basecamp.Configuration.
    this(application.getSharedPreferences("Basecamp.Configuration", Context.MODE_PRIVATE));
  }

  public BasecampConfiguration(SharedPreferences prefs) {
    preferences = prefs;
  }

  public void updateWithUri(Uri uri) {
    for (String key : KEYS) {
      // A key that is absent from the query, or present with an empty value, leaves the stored
      // value unchanged: for ?basecampDomain=&uriScheme=http only the scheme becomes http.
      if (uri.getQueryParameterNames().contains(key)) {
        String value = uri.getQueryParameter(key);
        if (value != null && value.length() > 0) {
          setString(key, value);
        }
      }
    }
  }

  public boolean isUsingXipIo() {
    // A plain substring test on the current Basecamp domain, which includes the default when
    // nothing is stored.
    if (getBasecampDomain().contains("xip.io")) {
      return true;
    } else {
      return false;
    }
  }

  public String getQueenbeeDomain() {
    return preferences.getString(QUEENBEE_DOMAIN, "billing.37signals.com");
  }

  public void setQueenbeeDomain(String value) {
    setString(QUEENBEE_DOMAIN, value);
  }

  public String getLaunchpadDomain() {
    return preferences.getString(LAUNCHPAD_DOMAIN, "launchpad.37signals.com");
  }

  public void setLaunchpadDomain(String value) {
    setString(LAUNCHPAD_DOMAIN, value);
  }

  public String getBasecampDomain() {
    return preferences.getString(BASECAMP_DOMAIN, "evberio.com");
  }

  public void setBasecampDomain(String value) {
    setString(BASECAMP_DOMAIN, value);
  }

  public String getBasecampClassicDomain() {
    return preferences.getString(BASECAMP_CLASSIC_DOMAIN, "basecamphq.com");
  }

  public String getBasecamp3Domain() {
    // Not stored, so neither clear nor updateWithUri affects it.
    return "3.evberio.com";
  }

  public String getUriScheme() {
    return preferences.getString(URI_SCHEME, "https");
  }

  public void setUriScheme(String value) {
    setString(URI_SCHEME, value);
  }

  public boolean getDebugModeEnabled() {
    return preferences.getBoolean(DEBUG_MODE_ENABLED, false);
  }

  public void setDebugModeEnabled(boolean value) {
    setBoolean(DEBUG_MODE_ENABLED, value);
  }

  public String getDebugEnvironmentName() {
    return preferences.getString(DEBUG_ENVIRONMENT_NAME, null);
  }

  public void setDebugEnvironmentName(String value) {
    setString(DEBUG_ENVIRONMENT_NAME, value);
  }

  public void clear() {
    SharedPreferences.Editor editor = preferences.edit();
    // Removes every key, including debug mode and the environment name, and not just the three
    // listed in KEYS.
    editor.clear();
    editor.commit();
  }

  @Override
  public String toString() {
    String str = "";
    for (String key : KEYS) {
      // Keys never written print as null, and the result ends with a trailing comma and space.
      str += key + ": " + preferences.getString(key, null) + ", ";
    }
    return str;
  }

  private void setString(String key, String value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, value);
    editor.commit();
  }

  private void setBoolean(String key, boolean value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  private Uri getUri(String key) {
    String value = preferences.getString(key, null);
    return value != null ? Uri.parse(value) : null;
  }

  private void setUri(String key, Uri value) {
    SharedPreferences.Editor editor = preferences.edit();
    if (value != null) {
      editor.putString(key, value.toString());
    } else {
      editor.putString(key, null);
    }
    editor.commit();
  }

}
