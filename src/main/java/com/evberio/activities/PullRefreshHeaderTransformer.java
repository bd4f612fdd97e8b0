/*
 * Drives the progress spinner of the pull-to-refresh header: onViewCreated finds and hides it,
 * onRefreshStarted shows it and onReset hides it again. onViewCreated must run first, since the
 * other two use the field it sets.
 */
package com.evberio.activities;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.evberio.R;

import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer;

/**
 * Header transformer for R.layout.pull_spinner: the spinner shows only while a refresh runs.
 */
public class PullRefreshHeaderTransformer extends HeaderTransformer {
  private ProgressBar progressBar;

  @Override
  public void onViewCreated(Activity activity, View headerView) {
    progressBar = headerView.findViewById(R.id.pull_spinner_progress);
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onRefreshStarted() {
    progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onReset() {
    progressBar.setVisibility(View.GONE);
  }
}
