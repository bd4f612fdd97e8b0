/*
 * Routes a WebView's page loads, link taps, asset requests and SSL errors for the app. Page start
 * and finish are reported to the hosting context's ProgressMonitor, paired on this client
 * instance. Every overridden link goes to handleExternalURL, which turns it into an Intent and
 * starts it. Requests with the basecamp scheme are answered from local assets instead of the
 * network. Subclasses can narrow which links reach handleExternalURL, as ProjectContainerFragment
 * does.
 */
package com.evberio.clients;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evberio.activities.ProgressMonitor;
import com.evberio.helpers.WebViewHelper;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.EmailUri;
import com.evberio.uris.LocalAssetUri;

public class BasecampWebViewClient extends WebViewClient {
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		// The view's context must implement ProgressMonitor, or this cast throws; startWork here
		// is balanced by stopWork in onPageFinished for the same client.
		super.onPageStarted(view, url, favicon);
		((ProgressMonitor) view.getContext()).startWork(this);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		((ProgressMonitor) view.getContext()).stopWork(this);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Always returns true, because handleExternalURL always does, so the WebView itself never
		// follows a link through this base class.
		return handleExternalURL(view, url);
	}

	// basecamp:// resources asked for by pages are served from the assets
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		// Only the scheme is compared, so a basecamp URL with any host or path is handed to
		// LocalAssetUri.
		if ("basecamp".equals(request.getUrl().getScheme())) {
			return new LocalAssetUri(request.getUrl().toString()).toWebResourceResponse();
		}
		return super.shouldInterceptRequest(view, request);
	}

	// On a broken system webview ask the user to update it, otherwise just show a toast
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The update dialog is shown instead of the toast, not alongside it.
		if (WebViewHelper.usingBrokenSystemWebView(view.getContext())) {
			WebViewHelper.showUpdateSystemWebViewDialog(view.getContext());
		} else {
			Toast.makeText(view.getContext(), "SSL error occurred: " + WebViewHelper.sslErrorText(error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds an Intent for the URL and starts it from the view's context; returns true so callers
	 * can pass the result straight back as shouldOverrideUrlLoading's answer.
	 */
	public boolean handleExternalURL(final View view, final String url) {
		Uri parsedUri = Uri.parse(url);
		Intent deepLinkIntent = null;

		// mailto links get their Intent from EmailUri rather than a plain ACTION_VIEW, so the
		// address parts can be handled there.
		if (MailTo.isMailTo(url)) {
			EmailUri emailUri = new EmailUri(parsedUri);
			deepLinkIntent = emailUri.getIntent(view.getContext());
		} else {
			// Anything that is not mailto, including http links, is opened with ACTION_VIEW on the
			// parsed Uri.
			deepLinkIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
			// if this is a BasecampUri, include the BROWSABLE category so the app comes up
			if (BasecampUri.isBasecampUri(parsedUri)) {
				deepLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			}
		}

		// The Intent is started even when it is the plain ACTION_VIEW built above, so the choice
		// of handling app is left to the system.
		view.getContext().startActivity(deepLinkIntent);
		return true;
	}
}
