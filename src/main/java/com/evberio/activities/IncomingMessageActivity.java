/*
 * Shared-text variant of IncomingTextActivity that opens the chosen project's new-message URI.
 */
package com.evberio.activities;

import android.net.Uri;

import com.evberio.uris.ProjectUri;

public class IncomingMessageActivity extends IncomingTextActivity {

    @Override
    protected Uri getNewItemUri(ProjectUri projectUri) {
        return projectUri.getNewMessageUri();
    }

}
