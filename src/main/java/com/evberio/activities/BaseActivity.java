/*
 * Every screen extends this class. During onCreate it stores the application, the action bar and a
 * reference to itself, and it tracks work in progress as a set of arbitrary token objects.
 * startWork and stopWork add or remove a token and then show the window's progress spinner
 * whenever the set is not empty, so overlapping loads keep the spinner showing until the last one
 * stops.
 */
package com.evberio.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.evberio.Basecamp;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's screens. Shows the window's indeterminate progress while any work started
 * through startWork has not been stopped yet.
 */
public class BaseActivity extends FragmentActivity implements ProgressMonitor, ProgressBarIndeterminateVisibility {
  protected Basecamp application;
  protected ActionBar actionBar;
  /**
   * Lets anonymous and inner classes in subclasses pass the activity without writing Outer.this.
   */
  protected BaseActivity currentActivity;

  /**
   * Tokens are compared with equals and hashCode, so starting the same token twice counts once.
   * For example, start A, start B, stop A leaves the spinner on, and stop B hides it.
   */
  private final Set<Object> workInProgress = new HashSet<Object>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any setContentView, including the subclasses'.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);

    application = (Basecamp) getApplication();
    actionBar = getActionBar();
    currentActivity = this;
  }

  @Override
  public void startWork(Object object) {
    workInProgress.add(object);
    setProgressBarIndeterminateVisibility(!workInProgress.isEmpty());
  }

  /**
   * Stopping work that was never started, or already stopped, changes nothing.
   */
  @Override
  public void stopWork(Object object) {
    workInProgress.remove(object);
    setProgressBarIndeterminateVisibility(!workInProgress.isEmpty());
  }
}
