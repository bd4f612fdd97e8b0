/*
 * Handles content shared into the app. After the user picks a project, it opens NewItemActivity on
 * that project's new-upload URI and finishes. Plain text that has a text extra is passed as the
 * contentUri extra, and otherwise the EXTRA_STREAM parcelable is passed in string form.
 */
package com.evberio.activities;

import android.content.Intent;
import android.os.Parcelable;

import com.evberio.models.Project;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectUri;

public class IncomingAttachmentActivity extends ProjectsListActivity {

    @Override
    protected void onProjectSelect(Project project) {
        ProjectUri projectUri = (ProjectUri) BasecampUri.fromUri(project.getUri());

        Intent intent = new Intent(this, NewItemActivity.class);
        intent.setData(projectUri.getNewUploadUri());
        // These flags start the form as the root of a cleared task, so the picker is not
        // underneath it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (isPlainText() && getTextFromIntent() != null) {
            intent.putExtra("contentUri", getTextFromIntent());
        } else {
            Parcelable uriParcelable = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            intent.putExtra("contentUri", uriParcelable.toString());
        }
        startActivity(intent);
        finish();
    }

    private boolean isPlainText() {
        return "text/plain".equals(getIntent().getType());
    }

    private String getTextFromIntent() {
        return getIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

}
