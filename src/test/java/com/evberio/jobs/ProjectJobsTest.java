package com.evberio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.evberio.AccountPreferences;
import com.evberio.JobTestCase;
import com.evberio.R;
import com.evberio.activities.CalendarActivity;
import com.evberio.activities.CalendarItemActivity;
import com.evberio.activities.DocumentRevisionActivity;
import com.evberio.activities.EditItemActivity;
import com.evberio.activities.GlobalCalendarActivity;
import com.evberio.activities.NewCalendarEventActivity;
import com.evberio.activities.NewItemActivity;
import com.evberio.activities.NewProjectAccessActivity;
import com.evberio.activities.PersonalProjectActivity;
import com.evberio.activities.ProjectActivity;
import com.evberio.activities.ProjectItemActivity;
import com.evberio.activities.SearchActivity;
import com.evberio.activities.TodoActivity;
import com.evberio.activities.TodolistActivity;
import com.evberio.activities.TrashItemActivity;
import com.evberio.fragments.ProjectContainerFragment;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8, 9, 10 and 12: search, the project screen, item screens and calendars. */
public class ProjectJobsTest extends JobTestCase {
  /**
   * Project 7 of the signed-in account. Screens opened with the -sample-project slug and with the
   * bare form both belong to it.
   */
  private static final String PROJECT = ACCOUNT + "/projects/7";

  /** The options menu item with this title, also in submenus; null when absent. */
  private static MenuItem item(Menu menu, String title) {
    // The menu != null test ends the recursion for items without a submenu. The search is
    // depth-first, so a match inside an earlier item's submenu wins over a later top-level item.
    for (int i = 0; menu != null && i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      MenuItem found = title.contentEquals(item.getTitle()) ? item : item(item.getSubMenu(), title);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Resolves the string resource, so lookups follow the app's own menu text.
   */
  private static MenuItem item(Activity activity, int titleId) {
    return item(shadowOf(activity).getOptionsMenu(), activity.getString(titleId));
  }

  /** Calls the page bridge as the page's JavaScript does. */
  private static void pageAddsPermaActions(Activity activity) throws Exception {
    Object bridge = shadowOf(webView(activity)).getJavascriptInterface("BucketItemJavascriptInterface");
    // getMethod finds only public methods, and no annotation check is made. Unlike a web view, the
    // call runs on the test thread.
    Method method = bridge.getClass().getMethod("addPermaActions");
    // The bridge class need not be public, so access is turned on before invoking.
    method.setAccessible(true);
    method.invoke(bridge);
    // Runs what the bridge posted to the main looper, so the new menu items exist before any
    // lookup.
    idle();
  }

  private static Spinner spinner(View view) {
    // Depth-first: the first Spinner in child order is returned. A view that is not a ViewGroup
    // stops the loop at once and gives null.
    if (view instanceof Spinner) {
      return (Spinner) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      Spinner found = spinner(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void searchAccountWideAndWithinAProjectAndResultLinksOpenNatively() {
    signIn();
    // One search intent is reused. It is copied into an explicit intent for the account-wide
    // search, and later sent from the project screen.
    Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "plan");
    SearchActivity results = launch(SearchActivity.class, new Intent(search).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class));
    waitForPage(webView(results), ACCOUNT + "/search?q=plan");
    assertTrue(tap(webView(results), PROJECT + "/messages/5"));
    opened(ProjectItemActivity.class, PROJECT + "/messages/5");
    // A same-account link with no screen of its own goes out like any other.
    assertTrue(tap(webView(results), ACCOUNT + "/search?q=plan&page=2"));
    Intent out = nextStarted();
    // Action and data are joined into one string, so a mismatch shows both in the failure message.
    assertEquals(Intent.ACTION_VIEW + " " + ACCOUNT + "/search?q=plan&page=2", out.getAction() + " " + out.getDataString());

    ProjectActivity project = launch(ProjectActivity.class, PROJECT + "-sample-project");
    // Sent from the project screen, the search intent picks up PROJECT_ID 7 from the slugged URL,
    // and the search page then adds project_id=7 to its query.
    project.startActivity(new Intent(search).setClass(project, SearchActivity.class));
    Intent scoped = nextStarted();
    assertEquals(7, scoped.getIntExtra(SearchActivity.PROJECT_ID, 0));
    waitForPage(webView(launch(SearchActivity.class, scoped)), ACCOUNT + "/search?q=plan&project_id=7");
  }

  @Test
  public void projectScreenShowsSectionsRefreshesAndOpensLinksAndActions() {
    signIn();
    ProjectActivity project = launch(ProjectActivity.class, PROJECT + "-sample-project");
    assertTrue(project.getSupportFragmentManager().findFragmentById(R.id.project_container) instanceof ProjectContainerFragment);
    waitForPage(webView(project), PROJECT + "/summary");
    // The section picker is found by walking the window's whole view tree.
    Spinner sections = spinner(project.getWindow().getDecorView());
    // Entry 2 reads To-dos (3) only after the project's counts arrive. Waiting for it also ensures
    // the adapter is filled before setSelection.
    waitFor(() -> "To-dos (3)".equals(sections.getAdapter().getItem(2)));
    assertEquals("Sample project", project.getActionBar().getTitle().toString());

    sections.setSelection(2);
    waitFor(() -> (PROJECT + "/todolists").equals(shownUrl(webView(project))));
    // Counts taken before the refresh let the wait require that both the section page and the
    // project JSON are asked for again.
    long pages = count("GET /42/projects/7/todolists"), projects = count("GET /42/api/v1/projects/7.json");
    shadowOf(project).clickMenuItem(R.id.action_refresh_activity);
    waitFor(() -> count("GET /42/projects/7/todolists") > pages && count("GET /42/api/v1/projects/7.json") > projects);

    WebView section = webView(project);
    assertTrue(tap(section, PROJECT + "/todolists/9"));
    opened(TodolistActivity.class, PROJECT + "/todolists/9");
    // A link back to the bare project, with no item segment, opens the project.
    assertTrue(tap(section, PROJECT + "-sample-project"));
    opened(ProjectActivity.class, PROJECT + "-sample-project");

    shadowOf(project).clickMenuItem(R.id.action_invite_people);
    Intent invite = opened(NewProjectAccessActivity.class, PROJECT);
    waitForPage(webView(launch(NewProjectAccessActivity.class, invite)), PROJECT + "/accesses/new");
  }

  @Test
  public void personalAccountGetsThePersonalProjectScreenWithAccountActions() {
    signIn();
    // Marking the account personal makes the plain project screen finish at once and hand over to
    // PersonalProjectActivity with the same URL.
    new AccountPreferences().setPersonalAccountFlag((AccountUri) BasecampUri.fromUri(ACCOUNT), true);
    assertTrue(launch(ProjectActivity.class, PROJECT + "-sample-project").isFinishing());
    PersonalProjectActivity personal = launch(PersonalProjectActivity.class,
        opened(PersonalProjectActivity.class, PROJECT + "-sample-project"));
    // Manage account turns visible only once the current person is known, so this wait covers that
    // load. The other account actions are checked after it.
    waitFor(() -> shadowOf(personal).getOptionsMenu().findItem(R.id.action_manage_account).isVisible());
    Menu menu = shadowOf(personal).getOptionsMenu();
    for (int id : new int[] {R.id.action_switch_accounts, R.id.action_signout, R.id.action_need_help}) {
      assertTrue(menu.findItem(id).isVisible());
    }

    // Account 43 has no me.json: with no current person the screen stays, without owner actions.
    PersonalProjectActivity unknown = launch(PersonalProjectActivity.class, "http://127.0.0.1/43/projects/7");
    // Waits until me.json has been asked for and no AsyncTask worker is active, so the failed load
    // has ended before the menu is read.
    waitFor(() -> count("GET /43/api/v1/people/me.json") > 0
        && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    idle();
    assertFalse(unknown.isFinishing());
    assertFalse(shadowOf(unknown).getOptionsMenu().findItem(R.id.action_manage_account).isVisible());
    assertTrue(shadowOf(unknown).getOptionsMenu().findItem(R.id.action_need_help).isVisible());
  }

  @Test
  public void itemScreensShowTheItemWithItsActionsAndGoUp() throws Exception {
    signIn();
    // Each row pairs an item path with the title its screen shows. The loop leaves item on the
    // last row, the forward, whose actions are checked below.
    String[][] kinds = {{"messages/5", "Message"}, {"documents/6", "Document"}, {"uploads/8", "File"}, {"forwards/9", "Forward"}};
    ProjectItemActivity item = null;
    for (String[] kind : kinds) {
      item = launch(ProjectItemActivity.class, PROJECT + "/" + kind[0]);
      waitForPage(webView(item), PROJECT + "/" + kind[0]);
      assertEquals(kind[1], item.getActionBar().getTitle().toString());
    }
    // Before the bridge call the edit action is absent, so the item actions come from the page,
    // not from the screen's start.
    assertNull(item(item, R.string.action_edit));
    pageAddsPermaActions(item);
    item.onOptionsItemSelected(item(item, R.string.action_edit));
    opened(EditItemActivity.class, PROJECT + "/forwards/9/edit");
    item.onOptionsItemSelected(item(item, R.string.action_trash));
    opened(TrashItemActivity.class, PROJECT + "/forwards/9/trash");

    shadowOf(launch(TodoActivity.class, PROJECT + "/todos/11")).clickMenuItem(android.R.id.home);
    // The server sends the parent redirect on to the real list, which the list screen adopts.
    java.io.File redirect = new java.io.File(site, "127.0.0.1/42/projects/7/todos/11/redirect_to_parent.redirect");
    redirect.getParentFile().mkdirs();
    java.nio.file.Files.write(redirect.toPath(), (PROJECT + "/todolists/9").getBytes());
    // The list screen is launched with the redirect URL but must end up showing the list's own
    // URL.
    TodolistActivity list = launch(TodolistActivity.class, opened(TodolistActivity.class, PROJECT + "/todos/11/redirect_to_parent"));
    waitForPage(webView(list), PROJECT + "/todolists/9");
    pageAddsPermaActions(list);
    list.onOptionsItemSelected(item(list, R.string.action_new_todo));
    opened(NewItemActivity.class, PROJECT + "/todos/new?todolist_id=9");
    // Up from the list opens the bare project URL, without the slug.
    shadowOf(list).clickMenuItem(android.R.id.home);
    opened(ProjectActivity.class, PROJECT);

    // Calendar events live under the account rather than a project, yet get the same bridge-added
    // trash action.
    CalendarItemActivity event = launch(CalendarItemActivity.class, ACCOUNT + "/calendars/77/calendar_events/12");
    waitForPage(webView(event), ACCOUNT + "/calendars/77/calendar_events/12");
    assertEquals("Event", event.getActionBar().getTitle().toString());
    pageAddsPermaActions(event);
    event.onOptionsItemSelected(item(event, R.string.action_trash));
    opened(TrashItemActivity.class, ACCOUNT + "/calendars/77/calendar_events/12/trash");

    DocumentRevisionActivity revision = launch(DocumentRevisionActivity.class, PROJECT + "/documents/6/versions/3");
    waitForPage(webView(revision), PROJECT + "/documents/6/versions/3");
    // Up from a revision opens the document itself, dropping the versions segment.
    shadowOf(revision).clickMenuItem(android.R.id.home);
    opened(ProjectItemActivity.class, PROJECT + "/documents/6");
  }

  @Test
  public void calendarsListBucketsAndOfferANewEvent() {
    signIn();
    // With a null URL the global calendar uses the signed-in account and loads its events page.
    GlobalCalendarActivity global = launch(GlobalCalendarActivity.class, (String) null);
    waitForPage(webView(global), ACCOUNT + "/calendar_events");
    // Calendars and projects come from separate loads, so a calendar and the second project must
    // both be present before the menu is checked.
    waitFor(() -> item(shadowOf(global).getOptionsMenu(), "Team calendar") != null
        && item(shadowOf(global).getOptionsMenu(), "Second project") != null);
    assertNotNull(item(shadowOf(global).getOptionsMenu(), "Sample project"));
    // A menu built again holds the lists at once: they are added on the main thread.
    Menu rebuilt = new PopupMenu(global, null).getMenu();
    global.onCreateOptionsMenu(rebuilt);
    assertNotNull(item(rebuilt, "Team calendar"));
    global.onOptionsItemSelected(item(shadowOf(global).getOptionsMenu(), "Team calendar"));

    CalendarActivity calendar = launch(CalendarActivity.class, opened(CalendarActivity.class, ACCOUNT + "/calendars/77"));
    // The title comes from the calendar's data. After this wait, idle lets the menu rebuild so the
    // new-event item can be found.
    waitFor(() -> "Team calendar".equals(calendar.getActionBar().getTitle().toString()));
    idle();
    assertNotNull(shadowOf(calendar).getOptionsMenu().findItem(R.id.action_new_calendar_event));
    shadowOf(calendar).clickMenuItem(R.id.action_new_calendar_event);
    opened(NewCalendarEventActivity.class, ACCOUNT + "/calendars/77/calendar_events/new");
  }
}
