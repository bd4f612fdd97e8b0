/*
 * Displays a help page. start passes the URI as intent data, and onCreate loads it in the web view
 * with a plain BasecampWebViewClient, so links behave as that base client decides.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;

public class HelpActivity extends AbstractWebViewActivity {
    public static void start(Context context, Uri helpUri) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.setData(helpUri);
        context.startActivity(intent);
    }
    private BasecampUri helpUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There is no cast, so whatever type fromUri parses is accepted.
        helpUri = BasecampUri.fromUri(getIntent().getData());

        webView.setWebViewClient(new BasecampWebViewClient());
        webView.loadUrl(helpUri.toString());
    }
}
