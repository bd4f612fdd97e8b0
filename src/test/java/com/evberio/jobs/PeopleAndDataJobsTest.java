/*
 * Drives the people, account-management, outside-link, page-bridge and data screens under
 * Robolectric. Pages and API answers come from files that write puts under site before each load.
 * Each test signs in or builds an Account, launches screens through the base case's helpers, and
 * waits for the web view to show the expected URL. It then taps links and checks which activity
 * intent was started next. call reaches the JavaScript bridges on a separate thread. settle waits
 * for request threads to end before draining the main looper, so the assertions after it see
 * finished answers.
 */
package com.evberio.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evberio.AccountPreferences;
import com.evberio.JobTestCase;
import com.evberio.R;
import com.evberio.activities.*;
import com.evberio.models.Account;
import com.evberio.net.Http;
import com.evberio.net.HttpRequestThread;
import com.evberio.uris.AccountUri;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 14, 15, 17, 18 and 19: people, account management, outside links, page bridges, data. */
public class PeopleAndDataJobsTest extends JobTestCase {
  /**
   * Billing pages live on an outside host. The manage-account screen must still route its cancel
   * and credit-card links to native screens, as the table in the account test checks.
   */
  private static final String BILLING = "https://billing.37signals.com/accounts/42/";

  private static void write(String path, String text) throws Exception {
    File file = new File(site, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  /** Calls a page bridge as the web view does: from a thread of its own. */
  private static Object call(WebView page, String bridge, String method, Object... args) throws Exception {
    // This is the object the activity registered under the bridge name. Only public methods
    // carrying @JavascriptInterface match, just as a page can only reach those. The first match by
    // name is taken, so overloads are not told apart by their arguments.
    Object object = shadowOf(page).getJavascriptInterface(bridge);
    for (Method m : object.getClass().getMethods()) {
      if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
        // The bridge class need not be public, so reflection must have access turned on even for
        // its public methods.
        m.setAccessible(true);
        // A fresh thread stands in for the web view's bridge thread, so any work the bridge must
        // post to the main thread is exercised. get blocks until the call returns and rethrows its
        // failure wrapped in ExecutionException.
        FutureTask<Object> call = new FutureTask<>(() -> m.invoke(object, args));
        new Thread(call).start();
        Object result = call.get();
        // idle runs whatever the bridge posted to the main looper, such as a toast, before the
        // result is handed back.
        idle();
        return result;
      }
    }
    // Reached only when no annotated public method has this name.
    throw new NoSuchMethodException(method);
  }

  /**
   * Expects an action bar with a title; without one this throws.
   */
  private static String title(Activity activity) {
    return activity.getActionBar().getTitle().toString();
  }

  /** Lets the web views' requests finish and their answers reach the main thread. */
  private static void settle() {
    // Polls the JVM's live threads until no HttpRequestThread is left, and only then idles. Idling
    // first could miss answers that are still on their way to the looper.
    waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HttpRequestThread));
    idle();
  }

  @Test
  public void personPageIsMeForOneselfAndOpensTheirEventFileAndTodoPages() {
    signIn();
    // Loading the current person makes person 101 the signed-in one, so that page is titled Me,
    // while person 5 gets the Person title.
    new Account(42).reloadCurrentPerson();
    PersonActivity me = launch(PersonActivity.class, ACCOUNT + "/people/101");
    assertEquals("Me", title(me));
    WebView page = webView(me);
    waitForPage(page, ACCOUNT + "/people/101");
    // The person's own page, even with a trailing slash, is expected to stay in the web view
    // (false), while the events link opens a native screen (true).
    assertFalse(tap(page, ACCOUNT + "/people/101/"));
    assertTrue(tap(page, ACCOUNT + "/people/101/events"));
    opened(PersonEventActivity.class, ACCOUNT + "/people/101/events");

    assertEquals("Person", title(launch(PersonActivity.class, ACCOUNT + "/people/5")));
    // The three sub-pages share PersonEventActivity, and pages and titles are paired by index, so
    // events expects activity_across_projects.
    String[] pages = {"events", "attachments", "completed_todos"};
    int[] titles = {R.string.activity_across_projects, R.string.files_across_projects, R.string.completed_todos_across_projects};
    for (int i = 0; i < pages.length; i++) {
      PersonEventActivity events = launch(PersonEventActivity.class, ACCOUNT + "/people/5/" + pages[i]);
      waitForPage(webView(events), ACCOUNT + "/people/5/" + pages[i]);
      assertEquals(events.getString(titles[i]), title(events));
    }
  }

  @Test
  public void manageAccountPlansPlanEditCancelAndHelp() {
    signIn();
    WebView manage = webView(launch(ManageAccountActivity.class, ACCOUNT + "/account/edit"));
    waitForPage(manage, ACCOUNT + "/account/edit");
    // Each row pairs a link on the manage page with the screen it must open. Two of the rows point
    // at the billing host, not the account host.
    Object[][] links = {{ACCOUNT + "/account/plans", AccountPlansActivity.class},
        {BILLING + "cancel", CancelAccountActivity.class}, {BILLING + "credit_card/edit", EditCreditCardActivity.class}};
    for (Object[] link : links) {
      assertTrue(tap(manage, (String) link[0]));
      opened((Class<?>) link[1], (String) link[0]);
    }

    // The plans screen is built through a controller so it can later be handed the notice intent
    // through newIntent, as a live screen would be.
    ActivityController<AccountPlansActivity> plans = Robolectric.buildActivity(AccountPlansActivity.class,
        intent(AccountPlansActivity.class, ACCOUNT + "/account/plans")).setup();
    WebView list = webView(plans.get());
    waitForPage(list, ACCOUNT + "/account/plans");
    String edit = ACCOUNT + "/account/plans/3/edit";
    assertTrue(tap(list, edit));
    opened(AccountPlanEditActivity.class, edit);
    // Starting the edit screen from the plans screen produces the intent that launch then uses, so
    // the form opens the way the app opens it.
    AccountPlanEditActivity.start(plans.get(), Uri.parse(edit));
    WebView form = webView(launch(AccountPlanEditActivity.class, opened(AccountPlanEditActivity.class, edit)));
    waitForPage(form, edit);
    // After the form is sent, the link back to the plans list with a notice parameter reopens the
    // plans screen. Given that intent, the screen toasts the notice text, here Upgraded.
    assertTrue(tap(form, ACCOUNT + "/account/plans?notice=Upgraded"));
    plans.newIntent(opened(AccountPlansActivity.class, ACCOUNT + "/account/plans"));
    assertEquals("Upgraded", ShadowToast.getTextOfLatestToast());

    CancelAccountActivity cancel = launch(CancelAccountActivity.class, ACCOUNT + "/account/cancel");
    WebView bye = webView(cancel);
    waitForPage(bye, ACCOUNT + "/account/cancel");
    // The confirm step stays in the page. Only the thanks page ends the account: it opens the
    // launchpad, finishes the screen and clears the stored account URI.
    assertFalse(tap(bye, BILLING + "cancel/confirm"));
    assertFalse(cancel.isFinishing());
    assertTrue(tap(bye, BILLING + "cancel/thanks"));
    assertEquals(LaunchpadActivity.class.getName(), className(nextStarted()));
    assertTrue(cancel.isFinishing());
    assertNull(new AccountPreferences().getAccountUri());

    waitForPage(webView(launch(HelpActivity.class, ACCOUNT + "/help")), ACCOUNT + "/help");
  }

  @Test
  public void outsideLinksOpenInAccountScreensNativelyAndOthersInTheBrowser() {
    // The manifest must let a browser hand such links to UrlLauncherActivity.
    // queryIntentActivities checks the intent filters without launching anything.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://evberio.com/42/projects/7"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0).stream()
        .anyMatch(found -> found.activityInfo.name.equals(UrlLauncherActivity.class.getName())));

    signIn();
    Object[][] links = {{"/projects/7", ProjectActivity.class},
        {"/projects/7/messages/5", ProjectItemActivity.class}, {"/people/101", PersonActivity.class}};
    // Each account link is launched as a VIEW intent and must reopen its native screen.
    // FLAG_ACTIVITY_CLEAR_TOP is checked by masking the flags, so other flags may be set too.
    for (Object[] in : links) {
      String url = ACCOUNT + in[0];
      launch(UrlLauncherActivity.class, intent(UrlLauncherActivity.class, url).setAction(Intent.ACTION_VIEW));
      assertTrue((opened((Class<?>) in[1], url).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
    // A different account number on the same host and a different host both go to the browser. The
    // started intent must be implicit (no component), VIEW, BROWSABLE and carry the same URL.
    for (String url : new String[] {"http://127.0.0.1/43/projects/7", "https://example.com/42/projects/7"}) {
      launch(UrlLauncherActivity.class, intent(UrlLauncherActivity.class, url).setAction(Intent.ACTION_VIEW));
      Intent browser = nextStarted();
      assertNull(browser.getComponent());
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
      assertEquals(url, browser.getDataString());
    }
  }

  @Test
  public void pageBridgesFileChooserLastEventTimeAndEmojiTitles() throws Exception {
    signIn();
    PersonEventActivity screen = launch(PersonEventActivity.class, ACCOUNT + "/people/101/events");
    WebView page = webView(screen);
    // Bridge names are the strings the page's JavaScript uses. appVersion must answer the string
    // 1.0, and show must raise a toast with its argument.
    assertEquals("1.0", call(page, "AndroidJavascriptInterface", "appVersion"));
    call(page, "ToastJavascriptInterface", "show", "Hi");
    assertEquals("Hi", ShadowToast.getTextOfLatestToast());

    // The chooser runs twice, once with a chosen file and once cancelled with no data. Each run
    // must answer the page's callback exactly once, so two answers are collected.
    List<Uri[]> answers = new ArrayList<>();
    Uri file = Uri.parse("file:///sdcard/notes.txt");
    for (Intent result : new Intent[] {new Intent().setData(file), null}) {
      // A true return tells the web view that the app has taken the request and will answer the
      // callback itself.
      assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, answers::add, null));
      Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
      // The started intent is a chooser that wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT.
      assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
      shadowOf(screen).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
    assertEquals(2, answers.size());
    assertArrayEquals(new Uri[] {file}, answers.get(0));
    // A cancelled choice answers null, not an empty array.
    assertNull(answers.get(1));

    ActivityController<AccountActivity> home =
        Robolectric.buildActivity(AccountActivity.class, intent(AccountActivity.class, null)).setup();
    WebView progress = webView(home.get());
    String bridge = "AndroidAccountActivityJavascriptInterface";
    // Before any progress data is stored the bridge answers 0. Its result is a boxed Long, so it
    // is compared with 0L, because 0 would box to an Integer and fail.
    assertEquals(0L, call(progress, bridge, "lastEventTimestamp"));
    // The account screen stores the newest event time from its own load in the background. Pausing
    // and resuming the screen then lets the bridge report that stored value.
    waitFor(() -> new AccountPreferences().getLastEventTimestamp(new AccountUri(Uri.parse(ACCOUNT))) > 0);
    home.pause().resume();
    // The expected value is that event time as epoch milliseconds, so its zone offset is folded
    // into the instant.
    assertEquals(OffsetDateTime.parse("2024-05-02T10:15:00.000-05:00").toInstant().toEpochMilli(),
        call(progress, bridge, "lastEventTimestamp"));

    // The project name holds an emoji short code. The title's text still reads as the code, but it
    // must carry exactly one ImageSpan for it.
    write("127.0.0.1/42/api/v1/projects/19.json", "{\"id\": 19, \"name\": \"Ship it :+1:\", \"url\": \"x/19.json\","
        + " \"starred\": false, \"archived\": false, \"draft\": false, \"last_event_at\": \"2024-05-02T10:15:00.000-05:00\"}");
    ProjectActivity project = launch(ProjectActivity.class, ACCOUNT + "/projects/19");
    waitFor(() -> title(project).equals("Ship it :+1:"));
    Spanned title = (Spanned) project.getActionBar().getTitle();
    assertEquals(1, title.getSpans(0, title.length(), ImageSpan.class).length);
  }

  @Test
  public void dataAndPagesLoadThroughTheHttpCacheAndStalePagesReload() throws Exception {
    // Each reload asks the API and stores the answer. A new Account for the same number then reads
    // the stored data back without asking again.
    Account account = new Account(42);
    assertEquals("Sample project", account.reloadProjects()[0].getName());
    assertEquals("Team calendar", account.reloadCalendars()[0].getName());
    assertEquals(101, account.reloadCurrentPerson().id);
    assertEquals("Sample project", account.loadProject(7).getName());
    // The request count is kept so the check below looks only at later requests, and none of those
    // may touch /42/api/.
    int asked = server.requests().size();
    Account cached = new Account(42);
    assertEquals(2, cached.getProjects().length);
    assertEquals(77, cached.getCalendars()[0].getId());
    assertEquals(101, cached.findCurrentPerson().id);
    assertTrue(server.requests().subList(asked, server.requests().size()).stream().noneMatch(r -> r.contains("/42/api/")));

    String url = ACCOUNT + "/tdata-page";
    write("127.0.0.1/42/tdata-page.html", "one");
    write("127.0.0.1/42/tdata-page.html.cookie", "session=abc; Path=/");
    HelpActivity screen = launch(HelpActivity.class, url);
    WebView page = webView(screen);
    assertEquals("one", waitForPage(page, url));
    // The page's cookie is kept and goes with the app's next requests.
    assertTrue(Http.get(ACCOUNT + "/progress").getConnection().getRequestProperty("Cookie").contains("session=abc"));
    // Refreshing after the file changes must show the new body in the same web view.
    write("127.0.0.1/42/tdata-page.html", "two");
    screen.onRefreshStarted(page);
    waitFor(() -> "two".equals(shadowOf(page).getLastLoadDataWithBaseURL().data));
    ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
    // A refresh with no change still asks the server once more, but the web view is not loaded
    // again. The same LoadDataWithBaseURL record stays last, which is checked by identity.
    int pageRequests = count("GET /42/tdata-page");
    screen.onRefreshStarted(page);
    settle();
    assertEquals(pageRequests + 1, count("GET /42/tdata-page"));
    assertSame(shown, shadowOf(page).getLastLoadDataWithBaseURL());

    // A second screen shows the cached page before the server answers, then the newer one.
    write("127.0.0.1/42/tdata-page.html", "three");
    // Only create runs on the second screen, so the cached body is already loaded before any
    // network answer arrives.
    WebView again = webView(Robolectric.buildActivity(HelpActivity.class, intent(HelpActivity.class, url)).create().get());
    assertEquals("two", shadowOf(again).getLastLoadDataWithBaseURL().data);
    waitFor(() -> "three".equals(shadowOf(again).getLastLoadDataWithBaseURL().data));
  }

  @Test
  public void badJsonNothingCachedFailedRequestsAndSignInRedirects() throws Exception {
    // Malformed JSON gives an empty project array rather than an exception.
    write("127.0.0.1/43/api/v1/projects/current.json", "{not json");
    assertEquals(0, new Account(43).reloadProjects().length);
    // Account 44 has nothing cached, so it finds no current person and answers null.
    assertNull(new Account(44).findCurrentPerson());

    // Offline: the page shown stays and a toast tells the user.
    write("127.0.0.1/42/tdata-moved.html", "here");
    ManageAccountActivity moved = launch(ManageAccountActivity.class, ACCOUNT + "/tdata-moved");
    assertEquals("here", waitForPage(webView(moved), ACCOUNT + "/tdata-moved"));
    // The .redirect file sends the refresh to an address the test treats as offline. The failure
    // toasts, and the body already shown is kept.
    write("127.0.0.1/42/tdata-moved.redirect", "http://127.0.0.9/42/tdata-moved");
    moved.onRefreshStarted(null);
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Could not load the page. Please check your connection.", ShadowToast.getTextOfLatestToast());
    assertEquals("here", shadowOf(webView(moved)).getLastLoadDataWithBaseURL().data);

    signIn();
    // A redirect to the sign-in site means the session is gone. The screen finishes, the launchpad
    // opens and the stored account is cleared.
    write("127.0.0.1/42/tdata-gone.redirect", "http://localhost/");
    HelpActivity gone = launch(HelpActivity.class, ACCOUNT + "/tdata-gone");
    waitFor(gone::isFinishing);
    assertEquals(LaunchpadActivity.class.getName(), className(nextStarted()));
    assertNull(new AccountPreferences().getAccountUri());
  }
}
