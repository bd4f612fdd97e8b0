/*
 * Persists account-related values in a private SharedPreferences file obtained through the
 * Basecamp application singleton. It holds one global current-account URI and, for each account, a
 * personal-account flag and the latest event timestamp. Per-account values live under keys built
 * by appending the account id to a fixed prefix, so every account has its own entries in the same
 * file. Every write commits synchronously before returning.
 */
package com.evberio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evberio.uris.AccountUri;

public class AccountPreferences {
    public static final String PREFERENCE_NAME = "AccountPreferences";

    private static final String ACCOUNT_URI = "accountUri";
    private static final String LAST_EVENT_TIMESTAMP = "lastEventTimestamp";
    private static final String PERSONAL_ACCOUNT_FLAG = "personalAccountFlag";

    private final SharedPreferences preferences;

    /**
     * Basecamp.getInstance() is only assigned at the end of Basecamp.onCreate, so constructing
     * this any earlier would dereference null.
     */
    public AccountPreferences() {
        Basecamp app = Basecamp.getInstance();
        preferences = app.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public Uri getAccountUri() {
        return getUri(ACCOUNT_URI);
    }

    public void setAccountUri(Uri accountUri) {
        setUri(ACCOUNT_URI, accountUri);
    }

    public boolean getPersonalAccountFlag(AccountUri accountUri) {
        String key = getPersonalAccountFlagKey(accountUri);
        return preferences.getBoolean(key, false);
    }

    public void setPersonalAccountFlag(AccountUri accountUri, boolean isPersonalAccount) {
        SharedPreferences.Editor editor = preferences.edit();
        String key = getPersonalAccountFlagKey(accountUri);
        editor.putBoolean(key, isPersonalAccount);
        editor.commit();
    }

    public long getLastEventTimestamp(AccountUri accountUri) {
        String key = getLastEventTimestampKey(accountUri);
        return preferences.getLong(key, 0);
    }

    public void setLastEventTimestamp(AccountUri accountUri, long timestamp) {
        long lastTimestamp = getLastEventTimestamp(accountUri);
        // The stored value only moves forward: with 1200 stored, 900 is ignored and 1500 replaces
        // it. Because reads default to 0, a timestamp of 0 or below is never written.
        if (timestamp > lastTimestamp) {
            SharedPreferences.Editor editor = preferences.edit();
            String key = getLastEventTimestampKey(accountUri);
            editor.putLong(key, timestamp);
            editor.commit();
        }
    }

    private Uri getUri(String key) {
        String uriString = preferences.getString(key, null);
        if (uriString != null) {
            return Uri.parse(uriString);
        } else {
            return null;
        }
    }

    private void setUri(String key, Uri uri) {
        SharedPreferences.Editor editor = preferences.edit();
        if (uri != null) {
            editor.putString(key, uri.toString());
        } else {
            // Putting null removes the key in SharedPreferences, so getUri later finds no string
            // and returns null.
            editor.putString(key, null);
        }
        editor.commit();
    }

    private String getLastEventTimestampKey(AccountUri accountUri) {
        // For account id 42 this gives "lastEventTimestamp:42"; the flag key follows the same
        // pattern with its own prefix.
        return LAST_EVENT_TIMESTAMP + ":" + accountUri.getAccountId();
    }

    private String getPersonalAccountFlagKey(AccountUri accountUri) {
        return PERSONAL_ACCOUNT_FLAG + ":" + accountUri.getAccountId();
    }
}
