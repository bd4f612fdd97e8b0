/*
 * Recognises only one exact address, the one the Google login button uses.
 */
package com.evberio.uris;

import android.net.Uri;

public class GoogleButtonUri extends BasecampUri {
    public static boolean matches(Uri uri) {
        return uri.toString().equals("basecamp://google-login");
    }

    public GoogleButtonUri(Uri uri) {
        super(uri);
    }
}
