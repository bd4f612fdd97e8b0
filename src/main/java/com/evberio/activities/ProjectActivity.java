/*
 * Shows one project. Its sections appear in the action bar's drop-down, and each section is a
 * ProjectContainerFragment named by a SECTION_NAMES entry. onCreate, and onNewIntent for a reused
 * instance, read the project from the intent data, pick the section from the URI path, show it,
 * and start a ProjectLoader whose result refreshes the title and the section counts. Registered
 * listeners hear of each user refresh and each stopWork. Personal accounts are sent to their own
 * screen before any view is built, and searches started here carry the project id.
 */
package com.evberio.activities;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.SearchView;

import com.evberio.AccountPreferences;
import com.evberio.R;
import com.evberio.fragments.ProjectContainerFragment;
import com.evberio.loaders.ProjectLoader;
import com.evberio.models.Project;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.ProjectUri;
import com.evberio.util.Emoji;

import java.util.ArrayList;
import java.util.List;

/**
 * Project screen. Each section of the project is a container page in its own fragment, and the
 * action bar list switches between them.
 */
public class ProjectActivity extends BaseActivity implements ActionBar.OnNavigationListener {
  /**
   * The project's URI becomes the intent data that setProject parses.
   */
  public static void start(Context context, Project project) {
    Intent intent = new Intent(context, ProjectActivity.class);
    intent.setData(project.getUri());
    context.startActivity(intent);
  }

  /**
   * Told when the project is refreshed and whenever work in progress stops.
   */
  public interface Listener {
    void onRefresh();
    void onStopWork();
  }

  /**
   * Container names in the order of the R.array.project_sections titles.
   */
  private static final String[] SECTION_NAMES = {
      "summary", "topics", "todolists", "documents", "attachments", "forwards", "calendar_events"
  };

  protected ProjectUri projectUri;
  protected Project project;

  private final List<Listener> listeners = new ArrayList<>();
  private String[] sectionTitles;
  private ArrayAdapter<String> navigationAdapter;
  /**
   * -1 matches no position, so the first selection always builds a fragment.
   */
  private int selectedSection = -1;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before anything else, because subclasses and the section fragments read them.
    setProject(getIntent());

    checkForPersonalAccount();
    // When the screen has been replaced, returning here skips the layout, the fragment and the
    // loader.
    if (isFinishing()) {
      return;
    }

    setContentView(R.layout.activity_project);
    // This array must have at least as many entries as SECTION_NAMES, since updateProjectViews
    // indexes it by the same positions.
    sectionTitles = getResources().getStringArray(R.array.project_sections);

    actionBar.setDisplayHomeAsUpEnabled(true);
    // Starts empty; updateProjectViews fills it.
    navigationAdapter = new ArrayAdapter<>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, new ArrayList<String>());
    navigationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    actionBar.setListNavigationCallbacks(navigationAdapter, this);

    showProject();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    processNewIntent(intent);
  }

  /**
   * Shows the project and section named by the new intent's data.
   */
  protected void processNewIntent(Intent intent) {
    // setIntent makes later getIntent calls see the new URI. The personal-account check does not
    // run again for a new intent.
    setIntent(intent);
    setProject(intent);
    showProject();
  }

  /**
   * Personal accounts have their own project screen, which replaces this one.
   */
  protected void checkForPersonalAccount() {
    if (new AccountPreferences().getPersonalAccountFlag(projectUri)) {
      PersonalProjectActivity.start(this, getIntent().getData());
      finish();
    }
  }

  public ProjectUri getProjectUri() {
    return projectUri;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Listeners are told of every stopWork, including the project loads' own, but never of
   * startWork.
   */
  @Override public void stopWork(Object sender) {
    super.stopWork(sender);

    for (Listener listener : listeners) {
      listener.onStopWork();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.project, menu);

    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
    // Submitted queries leave through startActivity below as ACTION_SEARCH intents.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_invite_people:
        NewProjectAccessActivity.start(this, projectUri);
        return true;
      case R.id.action_refresh_activity:
        refresh();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Searches started from this screen, through the search view, are scoped to the project.
   */
  @Override public void startActivity(Intent intent, Bundle options) {
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      // For example, a query typed while viewing project 7 is sent with PROJECT_ID set to project
      // 7's id.
      intent.putExtra(SearchActivity.PROJECT_ID, projectUri.getProjectId());
    }
    super.startActivity(intent, options);
  }

  @Override public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // Selecting the section already shown, as setSelectedNavigationItem does, keeps its fragment.
    if (itemPosition != selectedSection) {
      showSection(itemPosition);
    }
    return true;
  }

  private void setProject(Intent intent) {
    // Both are parsed from the same data, and project holds what can be read from the URI until
    // the loader replaces it.
    projectUri = (ProjectUri) BasecampUri.fromUri(intent.getData());
    project = Project.fromUri(intent.getData());
  }

  private void showProject() {
    updateProjectViews();

    // Forces the fragment to be rebuilt even when the section stays the same, since the project
    // may have changed.
    selectedSection = -1;
    int section = sectionFor(projectUri);
    showSection(section);
    // This triggers onNavigationItemSelected with the same position, which that method then
    // ignores, so the fragment is not replaced twice.
    actionBar.setSelectedNavigationItem(section);

    loadProject();
  }

  private void refresh() {
    // Listeners are told before the reload starts, and the reload stops work later, which notifies
    // them again.
    for (Listener listener : listeners) {
      listener.onRefresh();
    }
    loadProject();
  }

  private void loadProject() {
    getLoaderManager().restartLoader(R.id.loader_project, null, new ProjectLoaderCallbacks());
  }

  /**
   * The section named by path segment 3, e.g. "todolists" in /42/projects/7/todolists/9, or the
   * summary.
   */
  private int sectionFor(ProjectUri uri) {
    List<String> pathSegments = uri.toUri().getPathSegments();
    if (pathSegments.size() > 3) {
      for (int i = 0; i < SECTION_NAMES.length; i++) {
        if (SECTION_NAMES[i].equals(pathSegments.get(3))) {
          return i;
        }
      }
    }
    return 0;
  }

  private void showSection(int section) {
    selectedSection = section;
    // replace drops the previous section's fragment, and commit applies the change asynchronously.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.project_container, ProjectContainerFragment.create(SECTION_NAMES[section]))
        .commit();
  }

  /**
   * Sets the title and the section labels, with counts such as "To-dos (3)" once they are known.
   */
  private void updateProjectViews() {
    actionBar.setTitle(Emoji.emojify(project.getName(), getApplicationContext()));

    List<String> labels = new ArrayList<>();
    for (int i = 0; i < SECTION_NAMES.length; i++) {
      // A negative count means unknown, so the bare title is shown, while 0 still shows as " (0)".
      int count = project.getCountFor(SECTION_NAMES[i]);
      labels.add(count >= 0 ? sectionTitles[i] + " (" + count + ")" : sectionTitles[i]);
    }
    // Clearing and refilling keeps the adapter at one label per section, so positions still match
    // SECTION_NAMES.
    navigationAdapter.clear();
    navigationAdapter.addAll(labels);
  }

  private class ProjectLoaderCallbacks implements LoaderManager.LoaderCallbacks<Project> {
    @Override public Loader<Project> onCreateLoader(int id, Bundle args) {
      if (id == R.id.loader_project) {
        // The account comes from the current project, and the id comes from the URI.
        Loader<Project> loader = new ProjectLoader(currentActivity, project.getAccount(), projectUri.getProjectId());
        startWork(loader);
        return loader;
      }
      return null;
    }

    @Override public void onLoadFinished(Loader<Project> loader, Project result) {
      stopWork(loader);
      // The loaded project replaces the one parsed from the URI, so its name and counts feed
      // updateProjectViews.
      project = result;
      updateProjectViews();
    }

    @Override public void onLoaderReset(Loader<Project> loader) {}
  }
}
