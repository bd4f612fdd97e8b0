/*
 * Base for Robolectric job tests. A @Before method starts StandInServer once per JVM on a
 * temporary copy of the site trees. It then re-applies the config link, so the app's Basecamp and
 * launchpad URLs point at that server. Tests then usually call signIn and launch an activity. They
 * pump the main looper with idle or waitFor, read or drive the web view through its shadow, and
 * check what was started with opened or what reached the server with count.
 */
package com.evberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StandInServer;

/**
 * Runs the app's jobs on its host against the server stand-in, which serves stubs/server/sample
 * with src/test/resources/site laid over it (a copy, so uploads land outside the tree). The
 * sign-in site is localhost and the account site 127.0.0.1, both on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {
  /**
   * Applied before every test, so the three keys it names start each test with these values.
   */
  protected static final String CONFIG_URL =
      "https://bcx.android/config?launchpadDomain=localhost&basecampDomain=127.0.0.1&uriScheme=http";
  protected static final String ACCOUNT = "http://127.0.0.1/42";

  /**
   * Static, so the site copy and the running server are shared by every test in the JVM; nothing
   * here stops them.
   */
  protected static File site;
  protected static StandInServer server;

  @Before
  public void pointTheAppAtTheStandIn() throws IOException {
    if (server == null) {
      site = Files.createTempDirectory("site").toFile();
      // The sample tree goes first and the test site second, with REPLACE_EXISTING, so a test file
      // wins where both trees have the same path.
      copy(new File("stubs/server/sample").toPath(), site.toPath());
      copy(new File("src/test/resources/site").toPath(), site.toPath());
      server = new StandInServer(site, 80);
      server.start();
    }
    Basecamp.getConfig().updateWithUri(Uri.parse(CONFIG_URL));
  }

  private static void copy(Path from, Path to) throws IOException {
    if (!Files.exists(from)) {
      // A missing tree is skipped, so either source may be absent.
      return;
    }
    // Files.walk visits a directory before its contents, starting with the root itself, whose
    // relative path is empty and so resolves to the target. Directories therefore exist before
    // files are copied into them.
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        } else {
          Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Stores the sample account as the signed-in one, as choosing it on the sign-in page does. */
  protected static void signIn() {
    // Sets the same two values that RootActivityActions clears on sign-out.
    new AccountPreferences().setAccountUri(Uri.parse(ACCOUNT));
    Basecamp.getInstance().setAccountUrl(ACCOUNT);
  }

  protected static Intent intent(Class<? extends Activity> activityClass, String data) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
    if (data != null) {
      intent.setData(Uri.parse(data));
    }
    return intent;
  }

  /**
   * Creates, starts and resumes the activity the intent names, then lets its requests come back. As
   * on a device, one that finishes in onCreate is destroyed without being resumed.
   */
  protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
    // For example, ProjectsListActivity finishes in onCreate when no account is stored.
    if (controller.get().isFinishing()) {
      controller.destroy();
    } else {
      controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }
    // idle runs only tasks already queued on the main looper; answers still on a request thread
    // need waitFor.
    idle();
    return controller.get();
  }

  protected static <T extends Activity> T launch(Class<T> activityClass, String data) {
    return launch(activityClass, intent(activityClass, data));
  }

  /** Runs the main looper until the condition holds (at most ten seconds). */
  protected static void waitFor(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      // The condition is checked before the clock, so one that already holds returns at once; the
      // 20 ms sleeps allow about 500 checks at most.
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      // Runs tasks that request threads posted during the sleep, such as BasecampWebView's
      // mainHandler posts, before the next check.
      idle();
    }
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits until the web view shows a page whose base URL is the given one, and returns that page. */
  protected static String waitForPage(WebView webView, String url) {
    waitFor(() -> url.equals(shownUrl(webView)));
    return shadowOf(webView).getLastLoadDataWithBaseURL().data;
  }

  protected static String shownUrl(WebView webView) {
    ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
    // Null until the web view has been given a page by loadDataWithBaseURL.
    return page == null ? null : page.baseUrl;
  }

  /** Taps a link in the page: the web view asks its client whether the app takes it. */
  protected static boolean tap(WebView webView, String url) {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // True means the app took the link instead of the web view.
    return client.shouldOverrideUrlLoading(webView, url);
  }

  /** Plays the web view's part when the page it was given has loaded: it tells its client. */
  protected static void finishLoading(WebView webView) {
    shadowOf(webView).getWebViewClient().onPageFinished(webView, shownUrl(webView));
  }

  protected static Intent nextStarted() {
    // Each call takes the next started activity off Robolectric's queue, so consecutive calls see
    // successive starts.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** Checks that the next started activity is this screen with this data, and returns its intent. */
  protected static Intent opened(Class<?> activityClass, String data) {
    Intent intent = nextStarted();
    assertEquals(activityClass.getName(), className(intent));
    assertEquals(data, intent.getDataString());
    return intent;
  }

  /** How often the stand-in has seen this request ("METHOD path"). */
  protected static int count(String request) {
    // Counts exact matches only, so "GET /42" and "GET /42/" are counted apart.
    return Collections.frequency(server.requests(), request);
  }

  protected static String className(Intent intent) {
    return intent.getComponent().getClassName();
  }

  protected static WebView webView(Activity activity) {
    return findWebView(activity.getWindow().getDecorView());
  }

  /**
   * Searches depth-first over the children in order; the first WebView found wins, and null means
   * there is none.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = findWebView(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
