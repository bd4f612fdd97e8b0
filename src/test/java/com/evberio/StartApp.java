package com.evberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StandInServer;

/**
 * The start: runs the app on its host (Robolectric) against the server stand-in.
 *
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * It does what the device would do and no more: serves stubs/server/sample on port 80, opens the
 * config link that points the app's settings at the stand-in, then taps the launcher icon. The
 * activities the app starts are followed, a few screens at most, and each screen is printed with
 * its action-bar title and what its web view was given.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /**
   * Its query parameters name the domains and URI scheme that the app's settings are pointed at.
   */
  private static final String CONFIG_URL =
      "https://bcx.android/config?launchpadDomain=localhost&basecampDomain=127.0.0.1&uriScheme=http";
  /**
   * Caps how many activities one follow() call walks, so a chain of screens that keep starting one
   * another still ends. With 6, a seventh started activity is left unprinted.
   */
  private static final int MAX_SCREENS = 6;
  /**
   * Upper bound, in wall-clock time, on how long waitForNetwork pumps the looper for one screen.
   */
  private static final long WAIT_MILLIS = 10000;
  /**
   * Once a screen shows a sign of being done, the wait is cut to at most this much longer. For
   * example, a sign seen 2 s in ends the wait at about 2.5 s instead of 10 s.
   */
  private static final long SETTLE_MILLIS = 500;

  private StandInServer server;
  /**
   * Number of server requests already printed. print() starts its list at this index, so each
   * screen shows only the requests made since the previous screen.
   */
  private int requestsShown;

  @Test
  public void start() throws Exception {
    server = new StandInServer(new File("stubs/server/sample"), 80);
    server.start();
    // The finally block stops the server even when an activity or an assertion throws.
    try {
      Application application = RuntimeEnvironment.getApplication();

      System.out.println("== Opening the config link " + CONFIG_URL);
      follow(new Intent(Intent.ACTION_VIEW, Uri.parse(CONFIG_URL)));

      System.out.println("== Tapping the launcher icon");
      // Mirrors the intent a launcher sends on an icon tap. setPackage limits resolution to this
      // app's own activities.
      Intent launcher = new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(application.getPackageName())
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      follow(launcher);
    } finally {
      server.stop();
    }
  }

  /** Starts the activity the intent resolves to, then each activity it starts in turn. */
  private void follow(Intent intent) throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    // The walk ends when no further activity was started (intent becomes null) or after
    // MAX_SCREENS screens.
    for (int screen = 0; intent != null && screen < MAX_SCREENS; screen++) {
      Class<? extends Activity> activityClass = resolve(intent);
      // resolve returns null when neither package-manager query finds a match; nothing further is
      // followed in that case.
      if (activityClass == null) {
        System.out.println("No activity of the app handles " + intent);
        return;
      }
      // An implicit intent is copied with the resolved class set on it, so the built activity
      // receives an explicit intent and the caller's intent stays unchanged.
      if (intent.getComponent() == null) {
        intent = new Intent(intent).setClassName(application, activityClass.getName());
      }

      // Running only create() here lets an activity that finishes inside onCreate be told apart
      // before any further lifecycle steps run.
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
      Activity activity = controller.get();
      if (activity.isFinishing()) {
        // As on a device: finished in onCreate, it is destroyed without being started or resumed.
        controller.destroy();
      } else {
        // Runs the remaining lifecycle a device runs for a shown screen, in this order, ending
        // with the activity as the top resumed one.
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
      }
      // Responses arrive asynchronously, so the looper must run before the screen is printed.
      waitForNetwork(activity);
      print(activity);
      // Removes and returns the next activity the app started. null ends the loop.
      intent = shadowOf(application).getNextStartedActivity();
    }
  }

  /**
   * Resolves an intent to an activity class. An explicit component is loaded directly. Otherwise
   * the package manager is asked first with MATCH_DEFAULT_ONLY, and the first match in its list is
   * used.
   */
  @SuppressWarnings("unchecked")
  private Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
    if (intent.getComponent() != null) {
      return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
    PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    List<ResolveInfo> found = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (found.isEmpty()) {
      // Falls back to a query without that flag, so activities that lack the default category are
      // found too.
      found = packageManager.queryIntentActivities(intent, 0);
    }
    if (found.isEmpty()) {
      return null;
    }
    return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
  }

  /**
   * Runs the main looper until the screen has moved on (finished or started another activity) or
   * its web view was given something, then a little longer for answers still on their way.
   */
  private void waitForNetwork(Activity activity) throws InterruptedException {
    // The deadline starts at WAIT_MILLIS from now and can only move earlier.
    long deadline = System.currentTimeMillis() + WAIT_MILLIS;
    while (System.currentTimeMillis() < deadline) {
      // Each pass runs everything posted to the main looper so far. Network answers come from
      // other threads and are posted later, hence the 50 ms sleep between passes.
      shadowOf(Looper.getMainLooper()).idle();
      // Any of three signs counts: the activity is finishing, another activity is queued to start,
      // or the web view was loaded. Only a peek is made at the queue, so follow() still receives
      // the queued activity.
      if (activity.isFinishing()
          || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
          || shown(findWebView(activity.getWindow().getDecorView()))) {
        // Math.min means later signs never push the deadline forward; the first sign fixes it.
        deadline = Math.min(deadline, System.currentTimeMillis() + SETTLE_MILLIS);
      }
      Thread.sleep(50);
    }
    // One last pass runs whatever was posted during the final sleep.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * True once the web view has been given either a URL or data with a base URL. Returns false when
   * the screen has no web view.
   */
  private static boolean shown(WebView webView) {
    if (webView == null) {
      return false;
    }
    ShadowWebView shadow = shadowOf(webView);
    return shadow.getLastLoadDataWithBaseURL() != null || shadow.getLastLoadedUrl() != null;
  }

  private void print(Activity activity) {
    ActionBar actionBar = activity.getActionBar();
    System.out.println("-- Screen: " + activity.getClass().getName()
        + (activity.isFinishing() ? " (finished)" : ""));
    System.out.println("   Action bar title: "
        + (actionBar == null ? "(no action bar)" : actionBar.getTitle()));

    WebView webView = findWebView(activity.getWindow().getDecorView());
    if (webView == null) {
      System.out.println("   Web view: (none)");
    } else {
      ShadowWebView shadow = shadowOf(webView);
      ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
      System.out.println("   Web view last loadUrl: " + shadow.getLastLoadedUrl());
      if (data == null) {
        System.out.println("   Web view loadDataWithBaseURL: (nothing)");
      } else {
        // Runs of whitespace are collapsed so the page prints on one line. Text longer than 300
        // characters is cut, so a 1,000-character page prints its first 300 characters followed by
        // "...".
        String text = data.data == null ? "null" : data.data.replaceAll("\\s+", " ").trim();
        System.out.println("   Web view loadDataWithBaseURL: " + data.baseUrl + " (" + data.mimeType + ", "
            + data.encoding + ")");
        System.out.println("   Data: " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
      }
    }

    List<String> requests = server.requests();
    for (String request : requests.subList(requestsShown, requests.size())) {
      System.out.println("   Stand-in served: " + request);
    }
    // Recording the size here means the next screen skips these requests.
    requestsShown = requests.size();
  }

  /**
   * Depth-first search in child order. Returns the view itself if it is a WebView, otherwise the
   * first WebView found below it, or null if there is none.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = findWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
