/*
 * Opens the edit form for a bucket item. start passes the item URI as intent data. onCreate sets
 * the action bar title from the item's type name, registers a JavaScript bridge for the form, and
 * loads the URI given by getAccountUri. Edit-action navigation stays inside the web view, and any
 * other navigation closes the screen. The submit label and icon come from app resources.
 */
package com.evberio.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.BucketItemUri;

public class EditItemActivity extends BucketItemForm {

	public static void start(Context context, Uri itemUri) {
		Intent intent = new Intent(context, EditItemActivity.class);
		intent.setData(itemUri);
		context.startActivity(intent);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        BucketItemUri bucketItemUri = (BucketItemUri) BasecampUri.fromUri(getIntent().getData());
        setActionBarTitle("Edit " + bucketItemUri.getItemTypeName().toLowerCase());
        webView.setWebViewClient(new BasecampWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BasecampUri nextTargetUri = BasecampUri.fromUri(url);
                // Returning false lets the web view load edit-action URLs itself. Any other URL is
                // not loaded and finishes the activity instead.
                if (nextTargetUri.isEditAction()) {
                    return false;
                }
                finish();
                return true;
            }
        });

		// Page scripts see the bridge under the name BucketItemFormJavascriptInterface. A bridge
		// takes effect from the next page load, so it is added before loadUrl.
		webView.addJavascriptInterface(new BucketItemFormJavascriptInterface(this), "BucketItemFormJavascriptInterface");
        webView.loadUrl(bucketItemUri.getAccountUri().toUri());
    }

    @Override
    public String getSubmitIconLabel() {
        return getResources().getString(R.string.save_changes);
    }

    @Override
    public int getSubmitIcon() {
        return R.drawable.ic_action_save;
    }
}
