/*
 * Covers the app's start and the sign-in site. It checks what the launcher icon opens with and
 * without a stored account, that crashes are handed on, and how links on the launchpad page are
 * routed. tapLauncherIcon asks the package manager for this package's MAIN/LAUNCHER activity, so
 * the test follows the manifest instead of naming a class. The link tests tap URLs on the
 * launchpad web view, then read the next started intent and the stored account preferences.
 */
package com.evberio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.evberio.AccountPreferences;
import com.evberio.JobTestCase;
import com.evberio.activities.AccountActivity;
import com.evberio.activities.AccountSignupActivity;
import com.evberio.activities.LaunchpadActivity;
import com.evberio.activities.PersonalProjectActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the start, and signing in on the sign-in site. */
public class SignInJobsTest extends JobTestCase {

  /** Taps the launcher icon: the activity the manifest names MAIN/LAUNCHER. */
  @SuppressWarnings("unchecked")
  private static Activity tapLauncherIcon() throws ClassNotFoundException {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // get(0) takes the first match and throws if the manifest declares no launcher activity.
    ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
    // Loading the class by the resolved name needs an unchecked cast, hence the suppression on the
    // method.
    Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(found.activityInfo.name);
    return launch(activityClass, launcher.setClassName(RuntimeEnvironment.getApplication(), found.activityInfo.name));
  }

  @Test
  public void startOpensSignInWithoutAnAccountAndTheStoredAccountsHome() throws Exception {
    Activity first = tapLauncherIcon();
    // With no account stored, the first screen finishes at once and opens the launchpad.
    assertTrue(first.isFinishing());
    assertEquals(LaunchpadActivity.class.getName(), className(nextStarted()));

    signIn();
    Activity home = tapLauncherIcon();
    assertTrue(home instanceof AccountActivity);
    assertFalse(home.isFinishing());
    // After signIn the same icon opens the account screen, which stays and loads the account's
    // progress page.
    assertTrue(waitForPage(webView(home), ACCOUNT + "/progress").contains("Sample account"));
  }

  /** The app's crash handler hands a crash on to the handler it took over from. */
  @Test
  public void crashesReachTheHandlerTheAppTookOver() throws Exception {
    // The default handler is saved and restored in finally, so this test's recorder does not leak
    // into later tests.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Throwable[] reported = new Throwable[1];
    Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> reported[0] = exception);
    try {
      // onCreate runs again after the recorder is installed, so the app's handler takes the
      // recorder as the handler it passes crashes on to.
      RuntimeEnvironment.getApplication().onCreate();
      RuntimeException crash = new RuntimeException("crash");
      Thread worker = new Thread(() -> {
        // The exception escapes run and reaches the default handler. join ensures it has been
        // handled before the check.
        throw crash;
      });
      worker.start();
      worker.join();
      assertSame(crash, reported[0]);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test
  public void signInPageOpensTheChosenAccountAndRemembersIt() {
    LaunchpadActivity launchpad = launch(LaunchpadActivity.class, (String) null);
    WebView page = webView(launchpad);
    assertTrue(waitForPage(page, "http://localhost").contains("Choose an account"));
    // Every page offers the native Google sign-in once it has loaded.
    finishLoading(page);
    assertTrue(shadowOf(page).getLastLoadedUrl().contains("supports_native_google_login"));

    // Tapping an account's progress link leaves the web view, opens that account, stores its base
    // URL and closes the launchpad.
    assertTrue(tap(page, ACCOUNT + "/progress"));
    Intent home = nextStarted();
    assertEquals(AccountActivity.class.getName(), className(home));
    assertEquals(ACCOUNT + "/progress", home.getDataString());
    assertEquals(ACCOUNT, new AccountPreferences().getAccountUri().toString());
    assertTrue(launchpad.isFinishing());
  }

  @Test
  public void personalAccountSignUpClassicLinksAndBack() {
    LaunchpadActivity launchpad = launch(LaunchpadActivity.class, (String) null);
    WebView page = webView(launchpad);
    waitForPage(page, "http://localhost");

    // A project link on the sign-in page opens the personal project screen and flags that account
    // as personal.
    assertTrue(tap(page, ACCOUNT + "/projects/7-sample-project"));
    Intent project = nextStarted();
    assertEquals(PersonalProjectActivity.class.getName(), className(project));
    assertTrue(new AccountPreferences().getPersonalAccountFlag(
        (com.evberio.uris.AccountUri) com.evberio.uris.BasecampUri.fromUri(project.getData())));

    assertTrue(tap(page, "http://127.0.0.1/signup/new"));
    Intent signup = nextStarted();
    assertEquals(AccountSignupActivity.class.getName(), className(signup));
    // Sign-up ends on the new account, which is remembered and opened.
    AccountSignupActivity signupScreen = launch(AccountSignupActivity.class, signup);
    waitForPage(webView(signupScreen), "http://127.0.0.1/signup/new");
    // Sign-up ends on account 43's progress page.
    assertTrue(tap(webView(signupScreen), "http://127.0.0.1/43/progress"));
    assertEquals(AccountActivity.class.getName(), className(nextStarted()));
    assertEquals("http://127.0.0.1/43", new AccountPreferences().getAccountUri().toString());
    assertTrue(signupScreen.isFinishing());

    // A link to that outside host is not followed. The web view shows a local page mentioning
    // Classic, with the link as its shown URL.
    assertTrue(tap(page, "https://acme.basecamphq.com/"));
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Classic"));
    assertEquals("https://acme.basecamphq.com/", shownUrl(page));

    // Pages of the sign-in site stay in the web view, and Back walks their history.
    assertFalse(tap(page, "http://localhost/help"));
    // The two entries give the web view a page to go back to, so Back is consumed by one goBack
    // call instead of closing the screen.
    shadowOf(page).pushEntryToHistory("http://localhost");
    shadowOf(page).pushEntryToHistory("http://localhost/help");
    assertTrue(launchpad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadowOf(page).getGoBackInvocations());
  }
}
