// Stand-in for ActionBar-PullToRefresh (the registry serves only 0.5, an apklib with another API):
// entry point that sets up a PullToRefreshLayout with options and a listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
  public static SetupWizard from(Activity activity) {
    return new SetupWizard(activity);
  }

  public static class SetupWizard {
    private final Activity activity;
    private Options options;
    private OnRefreshListener listener;

    SetupWizard(Activity activity) {
      this.activity = activity;
    }

    public SetupWizard options(Options options) {
      this.options = options;
      return this;
    }

    public SetupWizard listener(OnRefreshListener listener) {
      this.listener = listener;
      return this;
    }

    public void setup(PullToRefreshLayout layout) {
      layout.setup(activity, options, listener);
    }
  }
}
