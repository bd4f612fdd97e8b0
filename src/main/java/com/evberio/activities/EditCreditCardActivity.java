/*
 * Shows a page for the URI passed as intent data in the shared web view, and closes as soon as
 * that page tries to navigate into a URI the app recognizes. start puts the URI in the intent, and
 * onCreate parses it back and loads it.
 */
package com.evberio.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.QueenbeeUri;

public class EditCreditCardActivity extends AbstractWebViewActivity {
    public static void start(Context context, Uri editCreditCardUri) {
        Intent intent = new Intent(context, EditCreditCardActivity.class);
        intent.setData(editCreditCardUri);
        context.startActivity(intent);
    }

    private QueenbeeUri queenbeeUri;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes start was given a URI that BasecampUri.fromUri parses as a QueenbeeUri.
        // Any other parsed type throws ClassCastException here.
        queenbeeUri = (QueenbeeUri) BasecampUri.fromUri(getIntent().getData());

        webView.setWebViewClient(new BasecampWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is intercepted. A URL whose parsed form reports isBasecampUri
                // finishes this activity. Any other URL goes to launchExternally. Because true is
                // always returned, the web view itself never follows a link.
                if (BasecampUri.fromUri(url).isBasecampUri()) {
                    finish();
                } else {
                    launchExternally(Uri.parse(url));
                }
                return true;
            }
        });
        webView.loadUrl(queenbeeUri.toUri());
    }
}
