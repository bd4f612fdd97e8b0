/*
 * Shows one named container of the current project in a web view with pull-to-refresh. create
 * stores the container name in the arguments. onCreateView combines it with the activity's
 * ProjectUri to pick the page to load. Links inside the same project either stay in this web view
 * or open another screen through the link's own Intent; every other link goes to
 * handleExternalURL. The fragment registers with ProjectActivity in onCreate and unregisters in
 * onDestroy, so onStopWork can end the refresh spinner once a page finishes.
 */
package com.evberio.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.evberio.R;
import com.evberio.activities.ProjectActivity;
import com.evberio.activities.PullRefreshHeaderTransformer;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectUri;
import com.evberio.views.BasecampWebView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ProjectContainerFragment extends Fragment implements ProjectActivity.Listener, OnRefreshListener {
	public PullToRefreshLayout mPullToRefreshLayout;
	private BasecampWebView projectContainerWebView;
	/**
	 * Bundle key for the container name; create writes it and onCreateView reads it back.
	 */
	private static String ACTION_NAME = "actionName";
	private ProjectUri projectUri;
	private Uri containerUri;

	/**
	 * @param action name of the project container to show
	 * @return new fragment showing that container of the current project
	 */
	public static ProjectContainerFragment create(String action) {
		Bundle args = new Bundle();
		// The name is kept in the arguments rather than a field, so the fragment framework can
		// restore it when it recreates the fragment.
		args.putString(ACTION_NAME, action);

		ProjectContainerFragment fragment = new ProjectContainerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity must be a ProjectActivity; both the cast here and getProjectUri below
		// depend on it.
		View root = inflater.inflate(R.layout.activity_webview, container,false);
		Bundle args = getArguments();
		ProjectActivity activity = (ProjectActivity) getActivity();

		// Now find the PullToRefreshLayout to setup
		mPullToRefreshLayout = root.findViewById(R.id.ptr_layout);

		// We can now setup the PullToRefreshLayout
		Options options = new Options.Builder()
			.noMinimize()
			.headerLayout(R.layout.pull_spinner)
			.headerTransformer(new PullRefreshHeaderTransformer())
			.build();

		// Pulls are reported to this fragment through OnRefreshListener, which leads to
		// onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity())
			.options(options)
			.listener(this)
			.setup(mPullToRefreshLayout);

		projectUri = activity.getProjectUri();
		// The container URI is computed once per view creation; the link handler below compares
		// tapped links against its path.
		containerUri = projectUri.getProjectContainerUri(args.getString(ACTION_NAME));

		projectContainerWebView = root.findViewById(R.id.webview);
		// The anonymous client keeps the base class's page and asset handling and replaces only
		// the link routing.
		projectContainerWebView.setWebViewClient(new BasecampWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				boolean shouldOverride;
				// is this an link within the current project?
				if (projectUri.isWithinSameProject(url)) {
					// yes, convert it to a project BasecampUri
					ProjectUri appUri = (ProjectUri) BasecampUri.fromUri(url);
					// Comparing paths alone ignores query and fragment, so a link that differs
					// only in those also stays in this web view.
					if (appUri.getPath().equals(containerUri.getPath())) {
						// this is identical to the current file, don't create infinite stack of webviews
						shouldOverride = false;
					} else if (appUri.isProjectSummaryUri() || appUri.isProjectAttachmentsUri() || appUri.isProjectTopicsUri() || appUri.isAttachmentTagUri() ) {
						// Summary, attachments, topics and attachment-tag pages load inside this
						// web view instead of opening another screen.
						return false;
					} else {
						// start an activity for it, if possible
						Intent deepLinkIntent = appUri.getIntent(webView.getContext());
						// getIntent may return null when no screen handles this path; the link
						// then falls back to the generic external handling.
						if (deepLinkIntent != null) {
							startActivity(deepLinkIntent);
							shouldOverride = true;
						} else {
							shouldOverride = handleExternalURL(webView, url);
						}
					}
				} else {
					// Links outside the current project always go to the base class, which returns
					// true.
					shouldOverride = handleExternalURL(webView, url);
				}
				return shouldOverride;
			}
		});
		projectContainerWebView.loadUrl(containerUri.toString());

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate runs before onCreateView, so the listener exists before the layout does; that
		// is why onStopWork checks mPullToRefreshLayout for null.
		super.onCreate(savedInstanceState);
		((ProjectActivity) getActivity()).addListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The web view is asked to reload each time the fragment comes back to the foreground;
		// reloadIfStale decides whether a load actually happens.
		refreshData();
	}

	@Override
	public void onRefresh() {
		refreshData();
	}

	@Override
	public void onStopWork() {
		// always stop the spinner after page load
		if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
			// Called after any page load the activity reports; the spinner is reset only when a
			// pull is in progress.
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((ProjectActivity) getActivity()).removeListener(this);
	}

	/**
	 * Called from onResume and onRefresh, which can run when no view has been created yet, hence
	 * the null check.
	 */
	private void refreshData() {
		// Only refresh if there is a webview
		if (projectContainerWebView != null) {
			projectContainerWebView.reloadIfStale();
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// Both pull-to-refresh callbacks end in the same reloadIfStale call.
		projectContainerWebView.reloadIfStale();
	}
}
