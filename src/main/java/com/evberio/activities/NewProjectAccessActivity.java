/*
 * Shows the page for inviting people to a project, loaded from the project's new-access URI. start
 * stores the project root rather than the given URI. Any link the page follows closes the screen
 * without loading it.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectUri;

public class NewProjectAccessActivity extends AbstractWebViewActivity {
  public static void start(Context context, ProjectUri projectUri) {
    Intent intent = new Intent(context, NewProjectAccessActivity.class);
    intent.setData(projectUri.getProjectRootUri());
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ProjectUri projectUri = (ProjectUri) BasecampUri.fromUri(getIntent().getData());

    webView.setWebViewClient(new BasecampWebViewClient() {
      // Every navigation finishes this screen whatever its target, so the user returns to the
      // previous screen.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        finish();
        return true;
      }
    });

    setActionBarTitle("Invite more people");
    webView.loadUrl(projectUri.getNewProjectAccessUri());
  }
}
