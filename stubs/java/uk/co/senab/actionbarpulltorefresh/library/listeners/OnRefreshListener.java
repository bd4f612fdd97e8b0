// Stand-in for ActionBar-PullToRefresh (the registry serves only 0.5, an apklib with another API):
// told when a pull starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
  // view is the pulled content.
  void onRefreshStarted(View view);
}
