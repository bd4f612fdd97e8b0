/*
 * Base for sharing text into a project. onCreate keeps the EXTRA_TEXT string. Once a project is
 * picked, it opens NewItemActivity on the URI the subclass's getNewItemUri supplies, passing the
 * text under EXTRA_SHARED_TEXT.
 */
package com.evberio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evberio.models.Project;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectUri;

public abstract class IncomingTextActivity extends ProjectsListActivity {
    private String sharedText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Override
    protected void onProjectSelect(Project project) {
        ProjectUri projectUri = (ProjectUri) BasecampUri.fromUri(project.getUri());

        Intent intent = new Intent(this, NewItemActivity.class);
        intent.setData(getNewItemUri(projectUri));
        intent.putExtra(NewItemActivity.EXTRA_SHARED_TEXT, sharedText);
        // The form launches as the root of a cleared task, and the picker then finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected abstract Uri getNewItemUri(ProjectUri projectUri);
}
