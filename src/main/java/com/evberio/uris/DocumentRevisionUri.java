/*
 * Represents one version of a project document and can recover the document's own address.
 */
package com.evberio.uris;

import android.net.Uri;
import android.text.TextUtils;

import com.evberio.activities.DocumentRevisionActivity;

public class DocumentRevisionUri extends ProjectUri {
    public static boolean matches(Uri uri) {
        // Needs seven segments with "documents" fourth and "versions" sixth, e.g.
        // "/1/projects/2/documents/3/versions/4".
        return BasecampUri.isBasecampUri(uri) &&
                uri.getPath().matches("/[0-9]+/projects/[0-9]+[^/]*/.*") &&
                uri.getPathSegments().size() == 7 &&
                uri.getPathSegments().get(3).equals("documents") &&
                uri.getPathSegments().get(5).equals("versions");
    }

    public DocumentRevisionUri(Uri uri) {
        super(uri);
    }

    public ProjectItemUri parentDocumentUri() {
        // Segments 1 to 4 are rejoined under the account root, so the example gives
        // "/1/projects/2/documents/3"; fromUri must classify that as a ProjectItemUri for the cast
        // to hold.
        String parentUriString = TextUtils.join(
                "/",
                uri.getPathSegments().subList(1, 5));
        Uri parentUri = getAccountRootUri().buildUpon().appendEncodedPath(parentUriString).build();
        return (ProjectItemUri) BasecampUri.fromUri(parentUri);
    }

    @Override
    public Class getActivityClass() {
        return DocumentRevisionActivity.class;
    }
}
