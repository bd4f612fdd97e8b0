/*
 * Shows an account-plan edit page in the inherited web view. The page's address comes in as the
 * intent data. A navigation whose address carries a notice query parameter goes to the plans
 * screen with that notice instead of loading; any other navigation goes to the base client.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

public class AccountPlanEditActivity extends AbstractWebViewActivity {

    private AccountUri accountPlanEditUri;

    public static void start(Context context, Uri accountPlanEditUri) {
        Intent i = new Intent(context, AccountPlanEditActivity.class);
        i.setData(accountPlanEditUri);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BasecampUri basecampUri = BasecampUri.fromUri(getIntent().getData());
        // The cast assumes the intent data parses to an AccountUri.
        accountPlanEditUri = (AccountUri) basecampUri;

        webView.setWebViewClient(new BasecampWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String notice = uri.getQueryParameter("notice");

                // For example, a redirect to an address ending in ?notice=Saved opens the plans
                // screen with "Saved" as the notice.
                if (notice != null) {
                    AccountPlansActivity.start(currentActivity, accountPlanEditUri.getAccountPlansUri(), notice);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        webView.loadUrl(accountPlanEditUri.toUri());
    }
}
