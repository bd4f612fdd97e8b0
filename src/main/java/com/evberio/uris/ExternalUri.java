/*
 * Wraps addresses outside Basecamp and Launchpad and opens them with a generic view intent so
 * another app handles them.
 */
package com.evberio.uris;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evberio.Basecamp;

public class ExternalUri extends BasecampUri {
    public ExternalUri(Uri uri) {
        super(uri);
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    public boolean isBasecampClassicUri() {
        // True for the classic domain itself or any subdomain of it.
        return uri.getHost().equals(Basecamp.getBasecampClassicDomain()) ||
                uri.getHost().endsWith("." + Basecamp.getBasecampClassicDomain());
    }
}
