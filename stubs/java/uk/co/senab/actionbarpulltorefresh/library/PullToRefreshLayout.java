// Stand-in for ActionBar-PullToRefresh (the registry serves only 0.5, an apklib with another API):
// a FrameLayout around scrolling content; pulling the content down while it is at its top starts a
// refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
  private final int touchSlop;
  private View contentView;
  private View headerView;
  private HeaderTransformer headerTransformer;
  private OnRefreshListener listener;
  private boolean refreshing;
  // Set on ACTION_DOWN when the content was at its top; cleared when the gesture ends.
  private boolean pullPossible;
  private float initialY;

  public PullToRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  void setup(Activity activity, Options options, OnRefreshListener listener) {
    // The content is the layout's first child; the header goes on top of it, hidden.
    contentView = getChildAt(0);
    // The header sits inside this layout, over the content; the library places it over the action
    // bar in the activity's window.
    headerView = LayoutInflater.from(activity).inflate(options.headerLayout, this, false);
    headerView.setVisibility(View.GONE);
    addView(headerView);
    headerTransformer = options.headerTransformer;
    this.listener = listener;
    headerTransformer.onViewCreated(activity, headerView);
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  public void setRefreshComplete() {
    refreshing = false;
    headerView.setVisibility(View.GONE);
    headerTransformer.onReset();
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    // Taking over the gesture cancels it for the content.
    return trackPull(event);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Reached when no child consumed the gesture; keep receiving it while a pull is possible.
    trackPull(event);
    return pullPossible;
  }

  // Returns true once the gesture has started a refresh.
  private boolean trackPull(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        initialY = event.getY();
        pullPossible = !refreshing && !contentView.canScrollVertically(-1);
        break;
      case MotionEvent.ACTION_MOVE:
        // Any pull past the touch slop refreshes at once; the library waits for a pull over a
        // share of the view's height.
        if (pullPossible && event.getY() - initialY > touchSlop) {
          pullPossible = false;
          startRefresh();
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        pullPossible = false;
        break;
    }
    return false;
  }

  private void startRefresh() {
    refreshing = true;
    headerView.setVisibility(View.VISIBLE);
    headerTransformer.onRefreshStarted();
    listener.onRefreshStarted(contentView);
  }
}
