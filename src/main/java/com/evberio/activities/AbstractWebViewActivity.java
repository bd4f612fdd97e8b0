/*
 * Hosts a BasecampWebView inside a pull-to-refresh layout and ties it to the activity lifecycle.
 * Pulling down asks the web view to reload if stale, and stopWork ends the spinner. Subclasses
 * implementing Refreshable get a refresh menu item and, by default, a reload on resume, except the
 * first resume after onCreate and the one right after any activity result, tracked by two flags
 * that onResume clears. File inputs in the page open a system chooser, and the pending callback
 * waits in uploadMessage until onActivityResult hands it the picked URI or null.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.evberio.R;
import com.evberio.util.Emoji;
import com.evberio.views.BasecampWebView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class AbstractWebViewActivity extends BaseActivity implements OnRefreshListener {

  private PullToRefreshLayout mPullToRefreshLayout;
  BasecampWebView webView;
  /**
   * Pending callback from the page's file input, held between onShowFileChooser and
   * onActivityResult and then cleared so it is answered once.
   */
  ValueCallback<Uri[]> uploadMessage;
  private final static int FILECHOOSER_RESULTCODE = 1;
  boolean activityJustCreated = true;
  boolean resultJustReceived = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);

    mPullToRefreshLayout = findViewById(R.id.ptr_layout);

    Options options = new Options.Builder()
      .noMinimize()
      .headerLayout(R.layout.pull_spinner)
      .headerTransformer(new PullRefreshHeaderTransformer())
      .build();

    ActionBarPullToRefresh.from(this)
      .options(options)
      .listener(this)
      .setup(mPullToRefreshLayout);

    webView = findViewById(R.id.webview);
    // Script in the page can call ToastJavascriptInterface.show(message) to pop a native toast.
    webView.addJavascriptInterface(new ToastJavascriptInterface(this), "ToastJavascriptInterface");

    // when we first create the activity, we don't need to reload
    activityJustCreated = true;

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(final WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Overwrites any earlier pending callback, so only the latest chooser receives a result.
        uploadMessage = filePathCallback;

        // create the file browser intent
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, yet onActivityResult reads a single URI from getData, so one
        // file comes back even if the page allows several.
        i.setType("*/*");

        // kick it off
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

        // Returning true tells WebView the app handles the chooser and will call the callback
        // itself.
        return true;
      }
    });
  }

  @Override
  protected void onResume() {
    // do not refresh right after creation or after returning with an activity result
    if (!this.activityJustCreated && !this.resultJustReceived && this instanceof AbstractWebViewActivity.Refreshable && this.shouldRefreshOnResume()) {
      ((Refreshable) this).refreshData();
    }

    super.onResume();
    // Both flags reset after every resume, so each creation or result skips exactly one refresh.
    this.activityJustCreated = false;
    this.resultJustReceived = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (this instanceof Refreshable) {
      menu.add(Menu.NONE,
          R.id.action_refresh_activity,
          Menu.CATEGORY_SECONDARY,
          R.string.action_refresh_activity);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    switch (itemId) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_refresh_activity:
        if (this instanceof Refreshable) {
          ((Refreshable) this).refreshData();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public interface Refreshable {
    public void refreshData();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Set before the request code is checked, so any result, not only the file chooser's,
    // suppresses the next resume refresh.
    this.resultJustReceived = true;

    if (requestCode == FILECHOOSER_RESULTCODE) {
      if (null == this.uploadMessage) {
        return;
      }

      Uri[] selectedFiles = null;

      // A cancelled pick or a missing intent sends null, which tells WebView no file was chosen.
      if (intent != null && resultCode == RESULT_OK) {
        selectedFiles = new Uri[] { intent.getData() };
      }

      this.uploadMessage.onReceiveValue(selectedFiles);
      this.uploadMessage = null;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void stopWork(Object sender) {
    super.stopWork(sender);

    // Completes the header only while a pull is in progress, leaving it alone for work started
    // some other way.
    if (this.mPullToRefreshLayout.isRefreshing()) {
      this.mPullToRefreshLayout.setRefreshComplete();
    }
  }

  protected void setActionBarTitle(int resourceId) {
    setActionBarTitle(getString(resourceId));
  }

  protected void setActionBarTitle(CharSequence title) {
    getActionBar().setTitle(Emoji.emojify(title.toString(), getApplicationContext()));
  }

  /**
   * Subclasses return false here to skip the resume refresh while keeping the menu refresh item.
   */
  protected boolean shouldRefreshOnResume() {
    return true;
  }

  @Override
  public void onRefreshStarted(View view) {
    webView.reloadIfStale();
  }

  protected class ToastJavascriptInterface {

    private Context context;

    public ToastJavascriptInterface(Context context) {
      this.context = context;
    }

    @JavascriptInterface
    public void show(final String message) {
      // Page calls arrive on a thread of the web view's own, and toasts need the main thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
      });
    }

  }

  /**
   * Opens the URI in another app; startActivity throws ActivityNotFoundException if no app can
   * handle it.
   */
  protected void launchExternally(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);

    startActivity(intent);
  }

}
