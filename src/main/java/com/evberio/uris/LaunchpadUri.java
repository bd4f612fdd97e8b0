/*
 * Wraps Launchpad addresses; getLaunchpadRoot builds the bare scheme and Launchpad host with no
 * path.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.Basecamp;

public class LaunchpadUri extends BasecampUri {

    public static LaunchpadUri getLaunchpadRoot() {
        return new LaunchpadUri(Uri.parse(Basecamp.getUriScheme() + "://" + Basecamp.getLaunchpadDomain()));
    }

    protected LaunchpadUri(Uri uri) {
        super(uri);
    }
}
