/*
 * Adds the bucket id and type to an account address, read from the second and third path segments.
 */
package com.evberio.uris;

import android.net.Uri;

public class BucketUri extends AccountUri {
    private final int bucketId;
    private final String bucketType;

    public BucketUri(Uri uri) {
        super(uri);
        this.bucketId = extractId(uri.getPathSegments().get(2));
        // Only "calendars" gives Calendar; any other collection, e.g. "/1/projects/5-site", gives
        // Project with id 5.
        this.bucketType = uri.getPathSegments().get(1).equals("calendars") ? "Calendar" : "Project";
    }

    public int getBucketId() {
        return bucketId;
    }

    public String getBucketType () {
        return bucketType;
    }
}
