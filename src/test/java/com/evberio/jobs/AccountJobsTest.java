package com.evberio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.evberio.AccountPreferences;
import com.evberio.Basecamp;
import com.evberio.JobTestCase;
import com.evberio.R;
import com.evberio.activities.*;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Jobs 3 to 7: Google sign-in, the account home, its drawer and menu, debug mode. */
public class AccountJobsTest extends JobTestCase {
  private static final String PROGRESS = "GET /42/progress";
  private static final String ME = "GET /42/api/v1/people/me.json";

  /** The signed-in home once its page and the reload on resume have reached the server. */
  private static AccountActivity home() {
    // Counted before signing in, so the wait below only sees requests this call causes.
    int before = count(PROGRESS);
    signIn();
    AccountActivity home = launch(AccountActivity.class, (String) null);
    waitForPage(webView(home), ACCOUNT + "/progress");
    // Two more requests are needed. For example, with 3 progress requests before the call, the
    // wait lasts until 5 have been served.
    waitFor(() -> count(PROGRESS) >= before + 2);
    return home;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** Opens the drawer, taps a row and lets the drawer close; returns what was started then. */
  private static Intent choose(AccountActivity home, int position) {
    DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
    ListView list = home.findViewById(R.id.accounts_project_list);
    drawer.openDrawer(list, false);
    // The position doubles as the row id passed to the click.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    idle();
    // The drawer is still open at this point and nothing has been started yet; the started
    // activity is only read after the drawer closes.
    assertNull(nextStarted());
    drawer.closeDrawer(list, false);
    idle();
    // null when the row only changed what the current web view shows.
    return nextStarted();
  }

  @Test
  public void googleSignInHandsTheTokenToThePageOrShowsTheError() {
    LaunchpadActivity launchpad = launch(LaunchpadActivity.class, (String) null);
    WebView page = webView(launchpad);
    waitForPage(page, "http://localhost");
    // tap returns true when the app handled the link itself rather than letting the page load it.
    assertTrue(tap(page, "basecamp://google-login"));
    // The sign-in link starts an activity for a result, which the test answers below with
    // receiveResult.
    Intent signIn = shadowOf(launchpad).getNextStartedActivityForResult().intent;
    assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());

    Intent noToken = new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "p@example.com");
    // A result carrying both an email and a token passes the token to the page through a script
    // call, with null as the second argument, and shows no dialog.
    shadowOf(launchpad).receiveResult(signIn, Activity.RESULT_OK,
        new Intent(noToken).putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "tok"));
    assertEquals("javascript: window.authenticateWithGoogle('tok', null)", shadowOf(page).getLastLoadedUrl());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // A result without a token shows the error dialog. A second failure shows a new dialog rather
    // than the first one again, and that dialog is showing.
    shadowOf(launchpad).receiveResult(signIn, Activity.RESULT_OK, noToken);
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(launchpad.getString(R.string.google_login_error), shadowOf(first).getMessage().toString());
    shadowOf(launchpad).receiveResult(signIn, Activity.RESULT_OK, new Intent());
    assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    // A screen made anew while Google's was open, which has no client, still takes the token.
    LaunchpadActivity remade = launch(LaunchpadActivity.class, (String) null);
    // onActivityResult is called directly with request code 101, standing for a result that
    // arrives at a screen recreated in the meantime.
    remade.onActivityResult(101, Activity.RESULT_OK, new Intent(noToken).putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "tok2"));
    assertEquals("javascript: window.authenticateWithGoogle('tok2', null)", shadowOf(webView(remade)).getLastLoadedUrl());
  }

  @Test
  public void accountHomeShowsProgressRoutesLinksRefreshesAndSaysWhatsNewOnce() {
    AccountActivity home = home();
    // The what's-new dialog is expected after the first launch of the home screen.
    AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(whatsNew).getTitle().toString().startsWith("What"));

    WebView page = webView(home);
    // A link to a project inside the account opens ProjectActivity. A link outside the account
    // becomes an ACTION_VIEW intent carrying the same URL.
    assertTrue(tap(page, ACCOUNT + "/projects/7-sample-project"));
    assertEquals(ProjectActivity.class.getName(), className(nextStarted()));
    assertTrue(tap(page, "https://example.com/x"));
    Intent out = nextStarted();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://example.com/x", out.getDataString());

    PullToRefreshLayout ptr = home.findViewById(R.id.ptr_layout);
    int reloads = count(PROGRESS);
    // The pull ends 30 px below the touch slop. If the slop were 8, the finger would move from 10
    // to 38, that is 28 px, 20 past the slop.
    float y = 30 + ViewConfiguration.get(home).getScaledTouchSlop();
    ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    ptr.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y, 0));
    ptr.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y, 0));
    // Refreshing starts as soon as the finger lifts. The wait then needs the refresh to stop and
    // at least one more progress request.
    assertTrue(ptr.isRefreshing());
    waitFor(() -> !ptr.isRefreshing() && count(PROGRESS) > reloads);

    launch(AccountActivity.class, (String) null);
    // A second launch leaves the same dialog as the latest one, so what's new is shown only once.
    assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void drawerListsLiveLinksAndProjectsAndOpensThem() {
    AccountActivity home = home();
    ListView list = home.findViewById(R.id.accounts_project_list);
    // Five rows once both the person and the projects have loaded: three links first, then two
    // projects, as the titles check below shows.
    waitFor(() -> list.getAdapter().getCount() == 5);
    String titles = "";
    for (int i = 0; i < 5; i++) {
      titles += text(list.getAdapter().getView(i, null, list), R.id.row_title) + ";";
    }
    assertEquals("Progress;Calendar;Me;Sample project;Second project;", titles);
    assertEquals("1 events today", text(list.getAdapter().getView(1, null, list), R.id.row_subtext));
    assertEquals("3 to-dos", text(list.getAdapter().getView(2, null, list), R.id.row_subtext));

    // Row 3 is the first project; its intent carries the project's URL.
    Intent project = choose(home, 3);
    assertEquals(ProjectActivity.class.getName(), className(project));
    assertEquals(ACCOUNT + "/projects/7-sample-project", project.getDataString());
    assertEquals(GlobalCalendarActivity.class.getName(), className(choose(home, 1)));
    // The Me and Progress rows start no activity; they load their page into the current web view
    // instead.
    assertNull(choose(home, 2));
    waitForPage(webView(home), ACCOUNT + "/people/me");
    assertNull(choose(home, 0));
    waitForPage(webView(home), ACCOUNT + "/progress");
  }

  @Test
  public void beforeThePersonLoadsTheFirstRowIsTheStarredProject() {
    // Moving the person's JSON out of the served site leaves the drawer with only the project
    // rows. The rename in finally puts the file back for the other tests.
    File me = new File(site, "127.0.0.1/42/api/v1/people/me.json");
    File aside = new File(site, "me.json.aside");
    assertTrue(me.renameTo(aside));
    try {
      AccountActivity home = home();
      ListView list = home.findViewById(R.id.accounts_project_list);
      // Two rows, with the starred project first.
      waitFor(() -> list.getAdapter().getCount() == 2);
      assertEquals("Sample project", text(list.getAdapter().getView(0, null, list), R.id.row_title));
      assertEquals(ACCOUNT + "/projects/7-sample-project", choose(home, 0).getDataString());
    } finally {
      assertTrue(aside.renameTo(me));
    }
  }

  @Test
  public void accountMenuOffersItsActions() {
    AccountActivity home = home();
    // Waits until the manage item is visible before the rest of the menu is checked.
    waitFor(() -> shadowOf(home).getOptionsMenu().findItem(R.id.action_manage_account).isVisible());
    Menu menu = shadowOf(home).getOptionsMenu();
    assertTrue(menu.findItem(R.id.search).getActionView() instanceof SearchView);
    // The switch item is hidden here. The staging item is absent outside debug mode; the
    // debug-mode test shows it once debug mode is on.
    assertFalse(menu.findItem(R.id.action_switch_accounts).isVisible());
    assertNull(menu.findItem(R.id.action_env_staging));

    // Parallel arrays: item i must open screens[i] with the account URL plus paths[i].
    int[] items = {R.id.action_manage_account, R.id.action_need_help, R.id.action_start_new_project};
    Class<?>[] screens = {ManageAccountActivity.class, HelpActivity.class, NewProjectActivity.class};
    String[] paths = {"/account/edit", "/help", "/projects/new"};
    for (int i = 0; i < items.length; i++) {
      assertTrue(shadowOf(home).clickMenuItem(items[i]));
      Intent next = nextStarted();
      assertEquals(screens[i].getName(), className(next));
      assertEquals(ACCOUNT + paths[i], next.getDataString());
    }

    int progress = count(PROGRESS), person = count(ME);
    // Refresh reloads both the progress page and the person; the wait needs both counts to rise.
    shadowOf(home).clickMenuItem(R.id.action_refresh_activity);
    waitFor(() -> count(PROGRESS) > progress && count(ME) > person);

    shadowOf(home).clickMenuItem(R.id.action_signout);
    Intent signIn = nextStarted();
    assertEquals(LaunchpadActivity.class.getName(), className(signIn));
    // Clearing the task takes a new task with it.
    int reset = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Both flags are masked and both must be set; other flags may be set too.
    assertEquals(reset, signIn.getFlags() & reset);
    // Sign-out clears the stored account and finishes the home screen.
    assertNull(new AccountPreferences().getAccountUri());
    assertTrue(home.isFinishing());
  }

  @Test
  public void debugModeSwitchesServersAndTheConfigLinkSetsThem() {
    signIn();
    // A search with this query turns on debug mode, shows a toast and starts the account screen
    // again.
    launch(SearchActivity.class, intent(SearchActivity.class, null)
        .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "373737"));
    assertTrue(Basecamp.getConfig().getDebugModeEnabled());
    assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast());
    assertEquals(AccountActivity.class.getName(), className(nextStarted()));
    // Debug mode starts on production; point the app back at the stand-in.
    Basecamp.getConfig().updateWithUri(Uri.parse(CONFIG_URL));

    AccountActivity home = home();
    // In debug mode the server items appear in the menu. Choosing staging changes the domain and
    // restarts the account screen.
    assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.action_env_staging).isVisible());
    shadowOf(home).clickMenuItem(R.id.action_env_staging);
    assertEquals("staging", Basecamp.getConfig().getDebugEnvironmentName());
    assertEquals("bcx-staging.com", Basecamp.getConfig().getBasecampDomain());
    assertEquals(AccountActivity.class.getName(), className(nextStarted()));

    // The custom-domain dialog turns the entered address into a config link built from it, shows a
    // toast, and starts a view intent that resolves to ConfigActivity.
    shadowOf(home).clickMenuItem(R.id.action_env_xip_io);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.editText_customDomain)).setText("10.0.0.5");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent link = nextStarted();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("https://bcx.android/config?basecampDomain=bcx.10.0.0.5.xip.io"
        + "&launchpadDomain=launchpad.10.0.0.5.xip.io&uriScheme=http", link.getDataString());
    assertEquals(home.getString(R.string.toast_xip_io_sign_in), ShadowToast.getTextOfLatestToast());
    assertEquals(ConfigActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(link, 0).activityInfo.name);

    // Opening the link in ConfigActivity applies its domains and returns to sign-in. A link with
    // no parameters sets the domain to the value asserted below.
    launch(ConfigActivity.class, link.getDataString());
    assertEquals("launchpad.10.0.0.5.xip.io", Basecamp.getConfig().getLaunchpadDomain());
    assertEquals(LaunchpadActivity.class.getName(), className(nextStarted()));
    launch(ConfigActivity.class, "https://bcx.android/config");
    assertEquals("evberio.com", Basecamp.getConfig().getBasecampDomain());
    assertEquals(LaunchpadActivity.class.getName(), className(nextStarted()));
  }

  @Test
  public void anEmptyXipIoDomainChangesNothing() {
    // Confirming the dialog with the field left empty starts nothing.
    AccountActivity home = home();
    shadowOf(home).clickMenuItem(R.id.action_env_xip_io);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertNull(nextStarted());
  }
}
