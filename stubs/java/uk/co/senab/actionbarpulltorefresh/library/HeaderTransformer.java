// Stand-in for ActionBar-PullToRefresh (the registry serves only 0.5, an apklib with another API):
// drives the header view of a PullToRefreshLayout as refreshes start and end.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public abstract class HeaderTransformer {
  // Called once, after the header layout has been inflated into the PullToRefreshLayout.
  public abstract void onViewCreated(Activity activity, View headerView);

  /**
   * Unlike the library, no callback reports how far the pull has gone; only start and reset.
   */
  public abstract void onRefreshStarted();

  // The refresh is complete and the header hidden.
  public abstract void onReset();
}
