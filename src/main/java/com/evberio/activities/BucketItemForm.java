/*
 * Base for web-form screens. Subclasses give the label and icon of a submit action that always
 * shows in the action bar. Tapping the action runs the page's bcx.android.submitForm. The page
 * turns the action on or off through BucketItemFormJavascriptInterface, which stores the flag and
 * rebuilds the menu so that onCreateOptionsMenu applies it.
 */
package com.evberio.activities;

import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import com.evberio.R;

/**
 * Web form for a bucket item with a submit action in the action bar. Choosing the action submits
 * the page's form through JavaScript.
 */
public abstract class BucketItemForm extends AbstractWebViewActivity {
  // The submit action is enabled until the page calls setSubmitEnabled(false).
  private boolean submitEnabled = true;

  public abstract String getSubmitIconLabel();

  public abstract int getSubmitIcon();

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // The fixed id R.id.action_submit is how onOptionsItemSelected recognises this item.
    MenuItem submitItem = menu.add(Menu.NONE, R.id.action_submit, Menu.NONE, getSubmitIconLabel());
    submitItem.setIcon(getSubmitIcon());
    submitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    // Applied every time the menu is built, so the state survives rebuilds.
    submitItem.setEnabled(submitEnabled);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_submit) {
      // The trailing undefined keeps loadUrl from replacing the page with the script's result.
      webView.loadUrl("javascript:bcx.android.submitForm(); undefined");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  void setSubmitEnabled(boolean enabled) {
    submitEnabled = enabled;
    // Rebuilds the menu, so the submit item picks up the new state.
    invalidateOptionsMenu();
  }

  /**
   * Installed by each form as "BucketItemFormJavascriptInterface". The page calls it when its form
   * becomes submittable or stops being so.
   */
  public static class BucketItemFormJavascriptInterface {
    private final BucketItemForm form;

    /**
     * Each form must create this with itself and register it; the class does not register itself.
     */
    public BucketItemFormJavascriptInterface(BucketItemForm form) {
      this.form = form;
    }

    @JavascriptInterface public void setSubmitEnabled(final boolean enabled) {
      // Page calls arrive on a background thread, and the menu must change on the UI thread.
      form.runOnUiThread(new Runnable() {
        @Override public void run() {
          form.setSubmitEnabled(enabled);
        }
      });
    }
  }
}
