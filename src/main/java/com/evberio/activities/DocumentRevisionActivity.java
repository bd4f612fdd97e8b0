/*
 * Shows one revision of a document. The intent data is parsed as a DocumentRevisionUri and the
 * revision loads in a web view. The client keeps the revision itself in place, opens any link that
 * maps to a native screen, and otherwise falls back to the base client. Up starts the parent
 * document's screen and finishes this one, instead of returning to whatever opened the revision.
 */
package com.evberio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.DocumentRevisionUri;

/**
 * One revision of a document. Up leads to the document it belongs to.
 */
public class DocumentRevisionActivity extends AbstractWebViewActivity {
  private DocumentRevisionUri documentRevisionUri;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The cast requires the intent data to parse as a document revision.
    documentRevisionUri = (DocumentRevisionUri) BasecampUri.fromUri(getIntent().getData());

    getActionBar().setDisplayHomeAsUpEnabled(true);
    setActionBarTitle(R.string.document_revision);

    webView.setWebViewClient(new BasecampWebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (documentRevisionUri.isEquivalentTo(Uri.parse(url))) {
          return false;
        }
        // Unlike the bucket item screen, this applies to links from any account, not just the
        // revision's own.
        Intent intent = BasecampUri.fromUri(url).getIntent(view.getContext());
        if (intent != null) {
          startActivity(intent);
          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }
    });
    webView.loadUrl(documentRevisionUri.toUri());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      startActivity(documentRevisionUri.parentDocumentUri().getIntent(this));
      // Finishing removes the revision from the back stack, so Back from the document does not
      // return here.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
