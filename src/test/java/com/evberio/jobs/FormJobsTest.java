package com.evberio.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.UserHandle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.evberio.JobTestCase;
import com.evberio.R;
import com.evberio.activities.*;
import com.evberio.models.ItemType;
import com.evberio.views.TimeAndDateJavascriptInterface;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 13 and 16: forms, attachments, and sharing into the app. */
@Config(shadows = FormJobsTest.HostPackageMonitor.class)
public class FormJobsTest extends JobTestCase {
  /** Host gap: Robolectric's package manager cannot register the monitor a share menu sets up. */
  @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
  public static class HostPackageMonitor {
    /**
     * The empty body turns registration into a no-op, so nothing is monitored on the host.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
  }

  private static final String P7 = ACCOUNT + "/projects/7";
  /**
   * Script the app sends when a picker sets a form field. The first %s is the field id, used as a
   * # selector; the second is the value, which may be empty.
   */
  private static final String SET = "javascript:bcx.android.setInputValue('#%s', '%s'); undefined";

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  private static String lastJs(Activity activity) {
    // String.valueOf turns a page that has had no URL loaded into "null", so startsWith checks on
    // the result do not throw.
    return String.valueOf(shadowOf(webView(activity)).getLastLoadedUrl());
  }

  private static MenuItem item(Activity activity, int id) {
    return shadowOf(activity).getOptionsMenu().findItem(id);
  }

  private static Object page(Activity activity, String name) {
    // name is the JavaScript interface name registered on the web view.
    return shadowOf(webView(activity)).getJavascriptInterface(name);
  }

  /** Opens the form at data, waits for its page and follows a link the page moves to. */
  private static void follow(Class<? extends Activity> form, String data, String shown, String link) {
    Activity activity = launch(form, data);
    waitForPage(webView(activity), shown);
    tap(webView(activity), link);
    assertTrue(activity.isFinishing());
  }

  private static void press(int button) {
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    idle();
  }

  @Test
  public void formsSubmitOpenWhatTheyMadeAndPickersFillThePage() {
    // Indexed by kind id minus 1, so kind 1 uses labels[0].
    String[] labels = app().getResources().getStringArray(R.array.new_bucket_item_icon_title);
    for (ItemType kind : ItemType.ALL) {
      String url = P7 + "/" + kind.getCollection() + "/new";
      NewItemActivity form = launch(NewItemActivity.class, url);
      waitForPage(webView(form), url);
      // The title is "New " plus the lower-cased kind name. Upload kinds get the upload icon and
      // the others the send icon.
      assertEquals("New " + kind.getName().toLowerCase(), form.getActionBar().getTitle().toString());
      MenuItem submit = item(form, R.id.action_submit);
      assertEquals(labels[kind.getId() - 1], submit.getTitle().toString());
      assertEquals(kind.isUpload() ? R.drawable.ic_action_upload : R.drawable.ic_action_send_now,
          shadowOf(submit.getIcon()).getCreatedFromResId());
    }

    NewItemActivity form = launch(NewItemActivity.class, P7 + "/messages/new");
    shadowOf(form).clickMenuItem(R.id.action_submit);
    // The submit item asks the page to submit its form through a script call.
    assertEquals("javascript:bcx.android.submitForm(); undefined", lastJs(form));
    ((BucketItemForm.BucketItemFormJavascriptInterface) page(form, "BucketItemFormJavascriptInterface")).setSubmitEnabled(false);
    // The idle runs the menu update that the bridge posts; after it, submit is disabled.
    idle();
    assertFalse(item(form, R.id.action_submit).isEnabled());

    // After posting, the page moves to the new item.
    assertTrue(tap(webView(form), P7 + "/messages/3"));
    Intent made = nextStarted();
    assertEquals(ProjectItemActivity.class.getName(), className(made));
    assertEquals(P7 + "/messages/3", made.getDataString());
    assertTrue(form.isFinishing());

    EditItemActivity edit = launch(EditItemActivity.class, P7 + "/messages/3/edit");
    assertEquals("Edit message", edit.getActionBar().getTitle().toString());
    assertEquals("Save changes", item(edit, R.id.action_submit).getTitle().toString());
    // Tapping the form's own URL is not intercepted: tap returns false.
    assertFalse(tap(webView(edit), P7 + "/messages/3/edit"));
    follow(EditItemActivity.class, P7 + "/messages/3/edit", P7 + "/messages/3/edit", P7 + "/messages/3");

    String event = ACCOUNT + "/calendars/77/calendar_events/new";
    // The event form opens the new calendar item and the project form opens the new project, each
    // finishing the form.
    follow(NewCalendarEventActivity.class, event, event, ACCOUNT + "/calendars/77/calendar_events/9");
    assertEquals(CalendarItemActivity.class.getName(), className(nextStarted()));
    follow(NewProjectActivity.class, ACCOUNT + "/projects/new", ACCOUNT + "/projects/new", ACCOUNT + "/projects/9");
    assertEquals(ProjectActivity.class.getName(), className(nextStarted()));
    // The access form opened at the project URL shows the accesses page and finishes when it
    // returns to the project.
    follow(NewProjectAccessActivity.class, P7, P7 + "/accesses/new", P7);
    follow(TrashItemActivity.class, P7 + "/messages/3/trash", P7 + "/messages/3/trash", P7);

    // The pickers belong to the edit form's bridge. Positive sets the value, neutral clears it to
    // empty, and negative sends nothing, so the last script stays the cleared date.
    TimeAndDateJavascriptInterface pickers = (TimeAndDateJavascriptInterface) page(edit, "TimeAndDateJavascriptInterface");
    pickers.pickDate("due_on", "2014-03-05");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(String.format(SET, "due_on", "2014-03-05"), lastJs(edit));
    pickers.pickDate("due_on", "");
    press(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(String.format(SET, "due_on", ""), lastJs(edit));
    pickers.pickTime("at", "09:30");
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(String.format(SET, "due_on", ""), lastJs(edit));
    pickers.pickTime("at", "09:30");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(String.format(SET, "at", "09:30"), lastJs(edit));
  }

  /** A form made anew while a picker shows closes the picker, which has lost its page. */
  @Test
  public void pickersCloseWhenTheFormIsMadeAnew() {
    for (String kind : new String[] {"date", "time"}) {
      // setup() runs the full lifecycle to a resumed activity, so a picker can be opened before
      // recreate().
      ActivityController<EditItemActivity> controller =
          Robolectric.buildActivity(EditItemActivity.class, intent(EditItemActivity.class, P7 + "/messages/3/edit")).setup();
      TimeAndDateJavascriptInterface pickers = (TimeAndDateJavascriptInterface) page(controller.get(), "TimeAndDateJavascriptInterface");
      if (kind.equals("date")) {
        pickers.pickDate("due_on", "2014-03-05");
      } else {
        pickers.pickTime("at", "09:30");
      }
      idle();
      controller.recreate();
      idle();
      // For both kinds, the check looks up the fragment tag datePicker.
      assertNull(controller.get().getFragmentManager().findFragmentByTag("datePicker"));
    }
  }

  @Test
  public void imageAttachmentShowsSharesDownloadsAndDiscusses() throws Exception {
    // A short byte array; the shared content must later match it byte for byte.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
    // The stored name contains a space, which the URL encodes as %20. The page refers to the image
    // as my_pic.png.
    File served = new File(site, "127.0.0.1/42/projects/7/attachments/5/my pic.png");
    served.getParentFile().mkdirs();
    Files.write(served.toPath(), png);
    ImageAttachmentActivity image = launch(ImageAttachmentActivity.class, P7 + "/attachments/5/my%20pic.png");
    // waitForPage returns the data the web view got; its base URL is the activity's cache
    // directory.
    String shown = waitForPage(webView(image), "file:///" + image.getCacheDir() + "/");
    assertTrue(shown.contains("<img src=\"my_pic.png\"/>"));

    DownloadManager downloads = app().getSystemService(DownloadManager.class);
    // With the permission denied, the download only requests it: the request-permissions activity
    // starts and no toast appears. Once granted, a toast appears and one download request is made.
    shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(image).clickMenuItem(R.id.download_attachment);
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        shadowOf(image).getLastRequestedPermission().requestedPermissions);
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
    assertNull(ShadowToast.getTextOfLatestToast());
    shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(image).clickMenuItem(R.id.download_attachment);
    assertEquals(app().getString(R.string.starting_download), ShadowToast.getTextOfLatestToast());
    waitFor(() -> shadowOf(downloads).getRequestCount() == 1);

    shadowOf(image).clickMenuItem(R.id.discuss_attachment);
    // A one-element array lets the lambda store the intent it takes, because captured locals must
    // be effectively final.
    Intent[] discussion = new Intent[1];
    waitFor(() -> (discussion[0] = nextStarted()) != null);
    assertEquals(ProjectItemActivity.class.getName(), className(discussion[0]));
    assertEquals(P7 + "/messages/3", discussion[0].getDataString());

    AttachmentActivity file = launch(AttachmentActivity.class, P7 + "/attachments/5/notes.pdf");
    assertEquals("notes.pdf", ((TextView) file.findViewById(R.id.attachment_name)).getText().toString());
    TextView details = file.findViewById(R.id.attachment_details);
    // The details are filled in asynchronously, hence the wait.
    waitFor(() -> details.getText().toString().equals("Added on Mar 5 by Ann"));
    // A name that decodes to a path is downloaded under its last part, into the downloads folder.
    shadowOf(launch(AttachmentActivity.class, P7 + "/attachments/8/..%2F..%2Fnotes.pdf")).clickMenuItem(R.id.download_attachment);
    waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
    // Index 1 is the second request, the one made by this download.
    File saved = new File(shadowOf(shadowOf(downloads).getRequest(1)).getDestination().getPath());
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.pdf"), saved);

    Menu menu = shadowOf(image).getOptionsMenu();
    // Share is expected to be the last item of the image menu.
    MenuItem share = menu.getItem(menu.size() - 1);
    assertEquals("Share", share.getTitle());
    assertTrue(share.getActionProvider() instanceof ShareActionProvider);
    // The chooser model under the default history file holds the intent the share provider offers.
    // Its stream is a content URI under the attachments authority with the sanitised file name.
    Uri shared = ActivityChooserModel.get(image, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
        .getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.evberio.attachments/my_pic.png", shared.toString());
    // Reading through the content resolver must give back the bytes that were served.
    try (InputStream in = app().getContentResolver().openInputStream(shared)) {
      assertArrayEquals(png, in.readAllBytes());
    }
  }

  /** A menu built while the download runs gets Share once, when the file is written. */
  @Test
  public void imageMenuBuiltDuringTheDownloadGetsOneShare() throws Exception {
    File served = new File(site, "127.0.0.1/42/projects/7/attachments/5/kettle.png");
    served.getParentFile().mkdirs();
    // 180,000 zero bytes are served as the image.
    Files.write(served.toPath(), new byte[180_000]);
    // Downloads run one at a time: this one holds the image's back until released.
    CountDownLatch release = new CountDownLatch(1), downloaded = new CountDownLatch(1);
    AsyncTask.execute(() -> {
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    ImageAttachmentActivity image = launch(ImageAttachmentActivity.class, P7 + "/attachments/5/kettle.png");
    // The menu is built again after the file is written but before onPostExecute runs.
    image.invalidateOptionsMenu();
    // Releasing lets the download run. The task queued next runs only after the download's
    // background work, so the latch shows that the file has been written.
    release.countDown();
    AsyncTask.execute(downloaded::countDown);
    assertTrue(downloaded.await(10, TimeUnit.SECONDS));
    waitForPage(webView(image), "file:///" + image.getCacheDir() + "/");
    // Exactly one Share item, not two, after the menu was built both before and after the file was
    // written.
    assertEquals(1, shares(shadowOf(image).getOptionsMenu()));
  }

  /**
   * Counts the menu items titled Share.
   */
  private static int shares(Menu menu) {
    int shares = 0;
    for (int i = 0; i < menu.size(); i++) {
      shares += "Share".contentEquals(menu.getItem(i).getTitle()) ? 1 : 0;
    }
    return shares;
  }

  /** Past 21 MB the percentage overflowed and the bar ended clamped at 0. */
  @Test
  public void largeImageDownloadEndsAtAHundredPercent() throws Exception {
    File big = new File(site, "127.0.0.1/42/projects/7/attachments/6/big.png");
    big.getParentFile().mkdirs();
    try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
      // setLength makes a file of 30,000,000 bytes without writing them one by one. With int
      // arithmetic, bytes times 100 passes 2,147,483,647 once bytes exceed about 21,474,836, which
      // is where 21 MB comes from.
      out.setLength(30_000_000);
    }
    ImageAttachmentActivity image = launch(ImageAttachmentActivity.class, P7 + "/attachments/6/big.png");
    waitForPage(webView(image), "file:///" + image.getCacheDir() + "/");
    // Removes the large file from the served site once the page is shown.
    big.delete();
    assertEquals(100, ((ProgressBar) image.findViewById(R.id.progress_bar)).getProgress());
  }

  private static long stagePosts() {
    // Counts the recorded request lines that equal the staging POST.
    return server.requests().stream().filter("POST /42/attachments/stage"::equals).count();
  }

  private static Uri sharedFile() throws Exception {
    // Writes the file into the app's cache directory and returns a file URI for it.
    File file = new File(app().getCacheDir(), "note.txt");
    Files.write(file.toPath(), "hello".getBytes());
    return Uri.fromFile(file);
  }

  /** Shares into the target and taps the first project listed (7). */
  private static Intent pick(Class<? extends Activity> target, Intent share) {
    // The share intent is copied and pointed at the target class.
    Activity list = launch(target, new Intent(share).setClass(app(), target));
    ListView projects = list.findViewById(R.id.projects_list);
    // The project list fills asynchronously; two projects are expected.
    waitFor(() -> projects.getAdapter().getCount() == 2);
    // Clicks row 0, the first project, without a view.
    projects.performItemClick(null, 0, 0);
    assertTrue(list.isFinishing());
    return nextStarted();
  }

  @Test
  public void sharedTextAndFilesBecomeNewItemsInThePickedProject() throws Exception {
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi\nthere");
    // All three share targets accept a plain-text send.
    List<String> targets = app().getPackageManager().queryIntentActivities(send, 0).stream()
        .map(found -> found.activityInfo.name).collect(Collectors.toList());
    assertTrue(targets.containsAll(List.of(IncomingMessageActivity.class.getName(),
        IncomingDocumentActivity.class.getName(), IncomingAttachmentActivity.class.getName())));

    // Without a signed-in account, the target finishes and sends the user to sign-in.
    assertTrue(launch(IncomingMessageActivity.class, new Intent(send).setClass(app(), IncomingMessageActivity.class)).isFinishing());
    assertEquals(LaunchpadActivity.class.getName(), className(nextStarted()));

    signIn();
    Intent message = pick(IncomingMessageActivity.class, send);
    assertEquals(P7 + "/messages/new", message.getDataString());
    // sharedText is reached by reflection on the bridge's own class, with access forced.
    Object bridge = page(launch(NewItemActivity.class, message), "NewItemActivityJavascriptInterface");
    Method sharedText = bridge.getClass().getDeclaredMethod("sharedText");
    sharedText.setAccessible(true);
    // The message form gets line breaks as \r\n, while the document intent carries the text
    // unchanged in its extra.
    assertEquals("Hi\r\nthere", sharedText.invoke(bridge));
    Intent document = pick(IncomingDocumentActivity.class, send);
    assertEquals(P7 + "/documents/new", document.getDataString());
    assertEquals("Hi\nthere", document.getStringExtra(NewItemActivity.EXTRA_SHARED_TEXT));

    Uri file = sharedFile();
    Intent upload = pick(IncomingAttachmentActivity.class,
        new Intent(Intent.ACTION_SEND).setType("text/x-note").putExtra(Intent.EXTRA_STREAM, file));
    assertEquals(P7 + "/uploads/new", upload.getDataString());
    // The contentUri extra holds the shared file's URI as a string.
    assertEquals(file.toString(), upload.getStringExtra("contentUri"));
    NewItemActivity form = launch(NewItemActivity.class, upload);
    waitForPage(webView(form), P7 + "/uploads/new");
    long posts = stagePosts();
    // Finishing the page load triggers staging; the script then reports the staged attachment and
    // exactly one more POST is counted.
    finishLoading(webView(form));
    waitFor(() -> lastJs(form).startsWith("javascript:bcx.android.attachmentStaged("));
    assertEquals(posts + 1, stagePosts());
  }

  /** The uploader attaches only what the chooser returned: a cancelled pick uploads nothing. */
  @Test
  public void cancelledFileChooserUploadsNothing() throws Exception {
    NewItemActivity form = launch(NewItemActivity.class, P7 + "/uploads/new");
    ((AttachmentUploader.AttachmentUploaderJavascriptInterface) page(form, "AttachmentUploaderJavascriptInterface")).chooseFile();
    // chooseFile starts the chooser for a result, which the test answers below.
    Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
    Intent picked = new Intent().setData(sharedFile());
    long posts = stagePosts();
    // The cancelled result carries a file too. The count rising by only one shows that it posted
    // nothing and only the OK result was staged.
    shadowOf(form).receiveResult(chooser, Activity.RESULT_CANCELED, picked);
    shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, picked);
    waitFor(() -> lastJs(form).startsWith("javascript:bcx.android.attachmentStaged("));
    assertEquals(posts + 1, stagePosts());
  }
}
