/*
 * Adds nothing to BasecampUri beyond passing the URI to its constructor.
 */
package com.evberio.uris;

import android.net.Uri;

/**
 * A URI on the Basecamp host whose path fits none of the known patterns. It is not an AccountUri
 * and names no activity, so getIntent returns null.
 */
public class UnhandledBasecampUri extends BasecampUri {
    public UnhandledBasecampUri(Uri uri) {
        super(uri);
    }
}
