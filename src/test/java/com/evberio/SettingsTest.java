/*
 * Checks two settings rules without a server. First, a config link changes only the keys it names
 * with non-empty values, and clear restores the defaults. Second, each account's last-event
 * timestamp only ever grows.
 */
package com.evberio;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.evberio.uris.AccountUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Test
  public void configLinkSetsOnlyItsKeysAndClearRestoresDefaults() {
    BasecampConfiguration config = new BasecampConfiguration(RuntimeEnvironment.getApplication());
    config.updateWithUri(Uri.parse("https://bcx.android/config?basecampDomain=bcx.test&launchpadDomain="
        + "&uriScheme=http&queenbeeDomain=billing.test"));
    assertEquals("bcx.test", config.getBasecampDomain());
    // An empty value is ignored, and only the known keys are taken.
    assertEquals("launchpad.37signals.com", config.getLaunchpadDomain());
    assertEquals("http", config.getUriScheme());
    assertEquals("billing.37signals.com", config.getQueenbeeDomain());
    // forAccount builds the URI from the scheme and Basecamp domain just set: http, bcx.test and
    // account 42.
    assertEquals("http://bcx.test/42", AccountUri.forAccount(42).toString());

    config.clear();
    assertEquals("evberio.com", config.getBasecampDomain());
    assertEquals("https", config.getUriScheme());
  }

  @Test
  public void lastEventTimestampOnlyMovesForwardPerAccount() {
    AccountPreferences preferences = new AccountPreferences();
    AccountUri first = AccountUri.forAccount(42);
    AccountUri second = AccountUri.forAccount(43);
    preferences.setLastEventTimestamp(first, 100);
    // 50 is lower than the stored 100, so it is dropped and the next line still reads 100.
    preferences.setLastEventTimestamp(first, 50);
    assertEquals(100, preferences.getLastEventTimestamp(first));
    // 200 is higher, so it replaces 100.
    preferences.setLastEventTimestamp(first, 200);
    assertEquals(200, preferences.getLastEventTimestamp(first));
    // Writes for account 42 leave 43 untouched, and an account never set reads 0.
    assertEquals(0, preferences.getLastEventTimestamp(second));
  }
}
