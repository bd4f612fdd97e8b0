/*
 * Routes an account's new-project page to its own screen.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.NewProjectActivity;

public class NewProjectUri extends AccountUri {
    public static boolean matches(Uri uri) {
        // Exact path only, e.g. "/42/projects/new"; fromUri tests this before the broader
        // AccountUri match.
        return BasecampUri.isBasecampUri(uri) &&
                uri.getPath().matches("/[0-9]+/projects/new");
    }

    public NewProjectUri(Uri uri) {
        super(uri);
    }

    @Override
    public Class getActivityClass() {
        return NewProjectActivity.class;
    }
}
