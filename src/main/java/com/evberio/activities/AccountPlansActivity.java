/*
 * Shows the account plans page in the inherited web view. Links to the plan edit page open the
 * edit screen. When the edit screen is done, it calls start again with a notice. The CLEAR_TOP and
 * SINGLE_TOP flags bring back the existing plans screen, whose onNewIntent shows the notice as a
 * toast.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.AccountPlansUri;
import com.evberio.uris.BasecampUri;

public class AccountPlansActivity extends AbstractWebViewActivity {

    /**
     * Intent extra key carrying the notice text from the edit screen.
     */
    public static final String ACCOUNT_PLANS_NOTICE_KEY = "ACCOUNT_PLANS_NOTICE_KEY";

    private AccountPlansUri plansUri;

    public static void start(Context context, Uri accountPlansUri, String notice) {
        Intent i = new Intent(context, AccountPlansActivity.class);
        // With both flags, an existing instance lower in the stack is reused: screens above it
        // close and it gets onNewIntent instead of being created again.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setData(accountPlansUri);
        // A null notice adds no extra, so onNewIntent shows nothing.
        if (notice != null) {
            i.putExtra(ACCOUNT_PLANS_NOTICE_KEY, notice);
        }

        context.startActivity(i);
    }

    public static void start(Context context, Uri accountPlansUri) {
        start(context, accountPlansUri, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BasecampUri basecampUri = BasecampUri.fromUri(getIntent().getData());
        plansUri = (AccountPlansUri) basecampUri;

        webView.setWebViewClient(new BasecampWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BasecampUri basecampUri = BasecampUri.fromUri(url);

                if (basecampUri.isAccountPlanEditUri()) {
                    // Edit links open the screen their address type maps to, and the web view
                    // doesn't load them itself.
                    startActivity(basecampUri.getIntent(currentActivity));
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        webView.loadUrl(plansUri.toUri());
    }

    @Override
    protected void onResume() {
        // The page is reloaded on every resume if reloadIfStale decides it is stale, including the
        // resume that follows onNewIntent.
        webView.reloadIfStale();
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The notice is read only here; onCreate doesn't read this extra.
        String notice = intent.getStringExtra(ACCOUNT_PLANS_NOTICE_KEY);
        if (notice != null) {
            Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
        }
    }
}
