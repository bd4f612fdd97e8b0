/*
 * Checks how BasecampUri.fromUri sorts a URL into a typed subclass and what each subclass offers:
 * ids parsed from path segments, the activity its intent opens, and builders for related account
 * and project URLs. Paths on the app's own host map to account, project, item, calendar and person
 * types. Other hosts and schemes map to launchpad, billing, mail, external and similar kinds.
 * getIntent needs a Context, here Robolectric's application, and may return null for pages with no
 * screen. The last test changes the global domain configuration and clears it again.
 */
package com.evberio.uris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.evberio.R;
import com.evberio.activities.AccountPlanEditActivity;
import com.evberio.activities.AccountPlansActivity;
import com.evberio.activities.AttachmentActivity;
import com.evberio.activities.CalendarActivity;
import com.evberio.activities.CalendarItemActivity;
import com.evberio.activities.DocumentRevisionActivity;
import com.evberio.activities.EditItemActivity;
import com.evberio.activities.GlobalCalendarActivity;
import com.evberio.activities.ImageAttachmentActivity;
import com.evberio.activities.NewItemActivity;
import com.evberio.activities.NewProjectActivity;
import com.evberio.activities.PersonActivity;
import com.evberio.activities.PersonEventActivity;
import com.evberio.activities.ProjectActivity;
import com.evberio.activities.ProjectItemActivity;
import com.evberio.activities.TodoActivity;
import com.evberio.activities.TodolistActivity;
import com.evberio.activities.TrashItemActivity;
import com.evberio.models.ItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasecampUriTest {
  /**
   * The app's own host; every path given to parse is appended to it.
   */
  private static final String HOST = "https://evberio.com";

  private static BasecampUri parse(String path) {
    return BasecampUri.fromUri(HOST + path);
  }

  /**
   * Returns null when the URI has no intent, so a page with no screen reads as a null class.
   */
  private static Class<?> activityOf(String path) {
    Intent intent = parse(path).getIntent(RuntimeEnvironment.getApplication());
    return intent == null ? null : classOf(intent);
  }

  /**
   * Loads the target activity class named by the intent's component; a missing class becomes a
   * test failure rather than a checked exception.
   */
  private static Class<?> classOf(Intent intent) {
    try {
      return Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void accountScopedPathsMapToTheirTypeAndScreen() {
    // A bare account id yields exactly AccountUri, not a subclass.
    assertEquals(AccountUri.class, parse("/42").getClass());
    assertTrue(parse("/42").isAccountRootUri());
    assertTrue(parse("/42/progress").isAccountProgressUri());
    // The progress page is recognised but opens no activity.
    assertNull(activityOf("/42/progress"));

    ProjectUri project = (ProjectUri) parse("/42/projects/7-launch");
    assertEquals(ProjectUri.class, project.getClass());
    // Ids come from the leading digits of a segment, so 7-launch gives 7 and 42 gives the account.
    assertEquals(42, project.getAccountId());
    assertEquals(7, project.getProjectId());
    assertEquals(ProjectActivity.class, activityOf("/42/projects/7-launch"));
    // Exactly FLAG_ACTIVITY_CLEAR_TOP is set, with no other flags.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP,
        project.getIntent(RuntimeEnvironment.getApplication()).getFlags());

    // new in the id position selects the creation screen rather than a project.
    assertEquals(NewProjectActivity.class, activityOf("/42/projects/new"));
    assertEquals(PersonActivity.class, activityOf("/42/people/5-ann"));
    assertEquals(5, ((PersonUri) parse("/42/people/5-ann")).getPersonId());
    assertEquals(PersonEventActivity.class, activityOf("/42/people/5/events"));
    // completed_todos is a PersonEventUri whose title is a string resource, not text.
    assertEquals(R.string.completed_todos_across_projects,
        ((PersonEventUri) parse("/42/people/5/completed_todos")).getActivityTitle());
    assertEquals(AccountPlansActivity.class, activityOf("/42/account/plans"));
    // A plan id followed by edit goes to the edit screen.
    assertEquals(AccountPlanEditActivity.class, activityOf("/42/account/plans/3/edit"));
  }

  @Test
  public void projectItemsMapByCollectionAndAction() {
    // The segment after projects/7 names the collection, which sets the ItemType; 99-hello yields
    // item 99.
    ProjectItemUri message = (ProjectItemUri) parse("/42/projects/7/messages/99-hello");
    assertEquals(ItemType.MESSAGE, message.getItemType());
    assertEquals(99, message.getItemId());
    assertEquals(7, message.getProjectId());
    assertEquals(ProjectItemActivity.class, activityOf("/42/projects/7/messages/99-hello"));
    assertEquals(TodoActivity.class, activityOf("/42/projects/7/todos/3"));
    assertEquals(TodolistActivity.class, activityOf("/42/projects/7/todolists/4"));
    assertEquals(NewItemActivity.class, activityOf("/42/projects/7/uploads/new"));
    // A new-item URI has no item, which is reported as -1.
    assertEquals(-1, ((ProjectItemUri) parse("/42/projects/7/uploads/new")).getItemId());
    // A trailing edit or trash segment picks the screen, whatever the collection.
    assertEquals(EditItemActivity.class, activityOf("/42/projects/7/documents/3/edit"));
    assertEquals(TrashItemActivity.class, activityOf("/42/projects/7/documents/3/trash"));

    DocumentRevisionUri revision = (DocumentRevisionUri) parse("/42/projects/7/documents/3/versions/2");
    assertEquals(DocumentRevisionActivity.class, activityOf("/42/projects/7/documents/3/versions/2"));
    // The parent is the same path with versions/2 removed.
    assertEquals(HOST + "/42/projects/7/documents/3", revision.parentDocumentUri().toString());

    // The file name's extension decides the screen and is matched without regard to case.
    assertEquals(ImageAttachmentActivity.class, activityOf("/42/projects/7/attachments/5/photo.JPG"));
    assertEquals(AttachmentActivity.class, activityOf("/42/projects/7/attachments/6/report.pdf"));
    // A tag listing is a project page, not an attachment.
    assertEquals(ProjectUri.class, parse("/42/projects/7/attachments/tagged/x").getClass());
  }

  @Test
  public void calendarsNeedTheirIdSegment() {
    // 77-team yields bucket 77, and the bucket type is the literal Calendar.
    CalendarUri calendar = (CalendarUri) parse("/42/calendars/77-team");
    assertEquals(77, calendar.getBucketId());
    assertEquals("Calendar", calendar.getBucketType());
    assertEquals(CalendarActivity.class, activityOf("/42/calendars/77-team"));
    // Events under a calendar get their own screen, and edit is handled as for project items.
    assertEquals(CalendarItemActivity.class, activityOf("/42/calendars/77/calendar_events/5"));
    assertEquals(EditItemActivity.class, activityOf("/42/calendars/77/calendar_events/5/edit"));

    // The calendars list has no id: it falls through to AccountUri instead of throwing.
    assertEquals(AccountUri.class, parse("/42/calendars").getClass());
    // A trailing slash or the new segment also lacks a numeric id and falls through the same way.
    assertEquals(AccountUri.class, parse("/42/calendars/").getClass());
    assertEquals(AccountUri.class, parse("/42/calendars/new").getClass());

    // A project's calendar is a ProjectUri and so a bucket of type Project.
    ProjectUri projectCalendar = (ProjectUri) parse("/42/projects/7/calendar_events");
    assertEquals("Project", projectCalendar.getBucketType());

    // The account-wide calendar has no id segment yet still opens a screen, also with only
    // CLEAR_TOP set.
    Intent global = parse("/42/calendar_events").getIntent(RuntimeEnvironment.getApplication());
    assertEquals(GlobalCalendarActivity.class, classOf(global));
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, global.getFlags());
  }

  @Test
  public void otherHostsAndSchemes() {
    // The signup page is on the app's host but is not counted as an app URI.
    assertTrue(parse("/signup/new").isSignupUri());
    assertFalse(parse("/signup/new").isBasecampUri());
    // A path that no pattern matches becomes UnhandledBasecampUri, whose intent is null.
    BasecampUri unhandled = parse("/about");
    assertEquals(UnhandledBasecampUri.class, unhandled.getClass());
    assertNull(unhandled.getIntent(RuntimeEnvironment.getApplication()));
    assertTrue(parse("/cancel").isCancelThanksUri());

    // Launchpad, billing, the basecamp scheme and basecamphq hosts each get their own check.
    assertTrue(BasecampUri.fromUri("https://launchpad.37signals.com/signin").isLaunchpadUri());
    assertTrue(BasecampUri.fromUri("https://billing.37signals.com/accounts/42/credit_card/edit").isEditCreditCardUri());
    assertTrue(BasecampUri.fromUri("https://billing.37signals.com/accounts/42/cancel").isCancelAccountUri());
    assertTrue(BasecampUri.fromUri("https://billing.37signals.com/accounts/42/cancel/thanks").isThanksUri());
    assertTrue(BasecampUri.fromUri("basecamp://google-login").isGoogleButtonUri());
    assertTrue(BasecampUri.fromUri("https://acme.basecamphq.com/").isBasecampClassicUri());
    // The newer product's host is not this app's.
    assertTrue(BasecampUri.fromUri("https://3.evberio.com/42/projects/7").isExternalUri());

    // Any other host is external; its intent is a plain VIEW of the same URL text, left unchanged.
    BasecampUri external = BasecampUri.fromUri("https://example.org/page");
    assertTrue(external.isExternalUri());
    Intent view = external.getIntent(RuntimeEnvironment.getApplication());
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/page", view.getDataString());
  }

  @Test
  public void mailtoLinksBecomeMailIntents() {
    // Comma-separated recipients become an EXTRA_EMAIL array in order. subject, body and cc become
    // EXTRA_SUBJECT, EXTRA_TEXT and an EXTRA_CC array.
    BasecampUri email = BasecampUri.fromUri("mailto:ann@example.org,bob@example.org?subject=Hi&body=Hello&cc=cat@example.org");
    assertTrue(email.isEmailUri());
    Intent intent = email.getIntent(RuntimeEnvironment.getApplication());
    assertEquals(Intent.ACTION_SENDTO, intent.getAction());
    // The intent's data keeps the mailto scheme.
    assertEquals("mailto", intent.getData().getScheme());
    assertEquals("bob@example.org", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
    assertEquals("cat@example.org", intent.getStringArrayExtra(Intent.EXTRA_CC)[0]);
    assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void projectSectionsAndSameProjectChecks() {
    ProjectUri project = (ProjectUri) parse("/42/projects/7-launch");
    // A plain project root is neither its summary nor an attachment tag listing; those need their
    // own trailing segments.
    assertFalse(project.isProjectSummaryUri());
    assertFalse(project.isAttachmentTagUri());
    // tagged alone is enough to count as a tag listing.
    assertTrue(((ProjectUri) parse("/42/projects/7/attachments/tagged")).isAttachmentTagUri());
    assertTrue(((ProjectUri) parse("/42/projects/7/summary")).isProjectSummaryUri());
    assertTrue(((ProjectUri) parse("/42/projects/7/attachments")).isProjectAttachmentsUri());
    assertTrue(((ProjectUri) parse("/42/projects/7/topics")).isProjectTopicsUri());
    // Project ids are compared as whole numbers, so 70 does not match 7.
    assertTrue(project.isWithinSameProject(HOST + "/42/projects/7/todos/3"));
    assertFalse(project.isWithinSameProject(HOST + "/42/projects/70/todos/3"));
    assertTrue(project.isWithinSameAccount(HOST + "/42/people/5"));
    // Account 43 differs from 42, so the same-account check fails.
    assertFalse(project.isWithinSameAccount(HOST + "/43/people/5"));
  }

  @Test
  public void buildersKeepTheAccountAndProjectRoots() {
    ProjectItemUri item = (ProjectItemUri) parse("/42/projects/7-launch/messages/9");
    // Account-level builders all start from HOST/42, whatever item the URI points at.
    assertEquals(HOST + "/42", item.getAccountRootUri().toString());
    assertEquals(HOST + "/42/progress", item.getAccountProgressUri().toString());
    assertEquals(HOST + "/42/projects/new", item.newProjectUri().toString());
    assertEquals(HOST + "/42/account/edit", item.manageAccountUri().toString());
    // Only the path is compared, so any host or query the staging URI carries is left unchecked.
    assertEquals("/42/attachments/stage", item.getAttachmentStagingUri().getPath());
    assertEquals(HOST + "/42/help", item.getHelpUri().toString());
    assertEquals(HOST + "/42/account/plans", item.getAccountPlansUri().toString());
    assertEquals(HOST + "/42/calendar_events", item.getGlobalCalendarUri().toString());
    assertEquals(HOST + "/42", AccountUri.forAccount(42).toString());

    // The project root drops the slug, so 7-launch becomes 7, and the container and new-item URLs
    // build on that root.
    assertEquals(HOST + "/42/projects/7", item.getProjectRootUri().toString());
    assertEquals(HOST + "/42/projects/7/todolists", item.getProjectContainerUri("todolists").toString());
    assertEquals(HOST + "/42/projects/7/accesses/new", item.getNewProjectAccessUri().toString());
    assertEquals(HOST + "/42/projects/7/messages/new", item.getNewMessageUri().toString());
    assertEquals(HOST + "/42/projects/7/documents/new", item.getNewDocumentUri().toString());
    assertEquals(HOST + "/42/projects/7/uploads/new", item.getNewUploadUri().toString());
    // Edit, trash and parent redirection append to the item's own path, so they keep the 7-launch
    // slug.
    assertEquals(HOST + "/42/projects/7-launch/messages/9/edit", item.getEditItemUri().toString());
    assertEquals(HOST + "/42/projects/7-launch/messages/9/trash", item.getTrashItemUri().toString());
    assertEquals(HOST + "/42/projects/7-launch/messages/9/redirect_to_parent", item.getParentRedirectionUri().toString());

    // The %20 escapes are decoded before the name is made safe.
    AttachmentUri attachment = (AttachmentUri) parse("/42/projects/7/attachments/5/my%20file%20(1).pdf");
    // The metadata URL adds /api/v1, drops the file name and ends the attachment id with .json.
    assertEquals(HOST + "/42/api/v1/projects/7/attachments/5.json", attachment.attachmentMetadataJSONUri().toString());
    // Spaces and parentheses each become an underscore, so my file (1).pdf gives my_file__1_.pdf.
    assertEquals("my_file__1_.pdf", attachment.getSafeFileName());
    assertEquals("pdf", attachment.fileExtension);
    // pdf is not an image extension.
    assertFalse(attachment.isImageAttachment());
  }

  @Test
  public void configuredDomainsDecideWhatIsTheAppsHost() {
    // The configured domain is global state: once it is set, only it counts as the app's host, and
    // HOST does not.
    com.evberio.Basecamp.getConfig().setBasecampDomain("127.0.0.1");
    assertTrue(BasecampUri.isBasecampUri(Uri.parse("http://127.0.0.1/42/progress")));
    assertFalse(BasecampUri.isBasecampUri(Uri.parse(HOST + "/42/progress")));
    // clear() drops the override so that HOST counts again; later tests rely on this call having
    // run.
    com.evberio.Basecamp.getConfig().clear();
    assertTrue(BasecampUri.isBasecampUri(Uri.parse(HOST + "/42/progress")));
  }
}
