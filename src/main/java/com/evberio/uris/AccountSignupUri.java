/*
 * Marks the signup page on a Basecamp host; it names no activity, so getIntent returns null.
 */
package com.evberio.uris;

import android.net.Uri;

public class AccountSignupUri extends BasecampUri {
    public static boolean matches(Uri uri) {
        return BasecampUri.isBasecampUri(uri) && uri.getPath().matches("/signup/new");
    }

    public AccountSignupUri(Uri uri) {
        super(uri);
    }
}
