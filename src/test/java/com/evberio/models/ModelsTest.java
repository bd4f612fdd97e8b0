/*
 * Checks that the models build themselves from the server's JSON: projects with their counts, web
 * URIs and event times, calendars, people and attachments. It also covers the timestamp parser,
 * relative-time labels, item-type lookup and emoji spans. Robolectric supplies the Android
 * classes, such as Spannable and the application context, on the JVM. Malformed or incomplete JSON
 * is expected to surface as a RuntimeException, while unparsable dates are expected to become null
 * or be left out of labels.
 */
package com.evberio.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.Spannable;
import android.text.style.ImageSpan;

import com.evberio.util.Emoji;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
  /**
   * Account 42's web root. The JSON built below points at ROOT/api/v1/..., and the assertions
   * expect the models to report the plain web form, e.g. ROOT/api/v1/projects/7-p.json giving
   * ROOT/projects/7-p.
   */
  private static final String ROOT = "https://evberio.com/42";
  private final Account account = new Account(42);

  /**
   * Builds one project object as JSON text. draft fills both archived and draft. lastEventAt is
   * spliced in raw, so callers pass a quoted string or null. counts is appended raw, so it must be
   * empty or start with a comma.
   */
  private static String project(int id, String starred, String draft, String lastEventAt, String counts) {
    return "{\"id\":" + id + ",\"name\":\"P" + id + "\",\"url\":\"" + ROOT + "/api/v1/projects/" + id + "-p.json\","
        + "\"starred\":" + starred + ",\"archived\":" + draft + ",\"draft\":" + draft
        + ",\"last_event_at\":" + lastEventAt + counts + "}";
  }

  @Test
  public void projectsParseWithTheirCountsAndUris() {
    String counts = ",\"topics\":{\"count\":4},\"todolists\":{\"completed_count\":1,\"remaining_count\":2},"
        + "\"documents\":{\"count\":3},\"attachments\":{\"count\":5},\"forwards\":{\"count\":0},\"calendar_events\":{\"count\":6}";
    Project[] projects = Project.fromJSON(account, "[" + project(7, "true", "false", "\"2014-03-05T10:20:30.000-05:00\"", counts)
        + "," + project(8, "false", "true", "null", "") + "]");

    Project full = projects[0];
    assertEquals(ROOT + "/projects/7-p", full.getUri().toString());
    assertEquals(ROOT + "/projects/7-p/calendar_events/new", full.getNewCalendarEventUri().toString());
    // 1394032830000 ms is 15:20:30 UTC, which is 10:20:30 at the -05:00 offset given in the JSON.
    assertEquals(1394032830000L, full.lastEventAt.getTime());
    assertTrue(full.isStarred() && full.isActive());
    // The JSON has no summary entry, yet 1 is expected for it.
    assertEquals(1, full.getCountFor("summary"));
    assertEquals(4, full.getCountFor("topics"));
    assertEquals(2, full.getCountFor("todolists"));
    // A count of 0 is reported as 0, distinct from the -1 given for an unknown key.
    assertEquals(0, full.getCountFor("forwards"));
    assertEquals(6, full.getCountFor("calendar_events"));
    assertEquals(-1, full.getCountFor("unknown"));

    Project draft = projects[1];
    // Without any count objects, every key falls back to -1.
    assertEquals(-1, draft.getCountFor("topics"));
    assertFalse(draft.isActive());
    // draft true makes the project inactive and replaces its time label.
    assertEquals("Unpublished", draft.lastEventTimeLabel());
    // A JSON null event time counts as now.
    assertTrue(System.currentTimeMillis() - draft.lastEventAt.getTime() < 60000);

    // Malformed input must fail with an unchecked exception; fail() runs only if none is thrown.
    try {
      Project.fromJSON(account, "{not json");
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void latestEventDateSkipsMissingDates() {
    // Projects 1 and 4 carry an unparsable time, so the latest date must be found past nulls at
    // both ends. 10:20:30-05:00 is 15:20:30 UTC and beats 09:20:30Z, so project 3 wins.
    Project[] projects = Project.fromJSON(account, "[" + project(1, "false", "false", "\"garbage\"", "")
        + "," + project(2, "false", "false", "\"2014-03-05T09:20:30Z\"", "")
        + "," + project(3, "false", "false", "\"2014-03-05T10:20:30.000-05:00\"", "")
        + "," + project(4, "false", "false", "\"garbage\"", "") + "]");
    assertNull(projects[0].lastEventAt);
    assertEquals(1394032830000L, Project.getLatestEventDate(projects).getTime());
    // Both an empty array and a null array yield null rather than throwing.
    assertNull(Project.getLatestEventDate(new Project[]{}));
    assertNull(Project.getLatestEventDate(null));
  }

  @Test
  public void timestampsWithOffsetAndWithoutMilliseconds() {
    // The same instant written three ways: with milliseconds and -05:00, in UTC with Z and no
    // milliseconds, and at +01:00.
    assertEquals(1394032830000L, Base.parseTimestamp("2014-03-05T10:20:30.000-05:00").getTime());
    assertEquals(1394032830000L, Base.parseTimestamp("2014-03-05T15:20:30Z").getTime());
    assertEquals(1394032830000L, Base.parseTimestamp("2014-03-05T16:20:30+01:00").getTime());
    // A date without a time and a null input both give null.
    assertNull(Base.parseTimestamp("2014-03-05"));
    assertNull(Base.parseTimestamp(null));
  }

  @Test
  public void calendarsAndPeopleParse() {
    // The calendar's web URI drops the /api/v1 prefix and the .json suffix from its url.
    Calendar calendar = Calendar.fromJSON(account, "[{\"id\":77,\"name\":\"Team\",\"url\":\"" + ROOT + "/api/v1/calendars/77.json\"}]")[0];
    assertEquals("Team", calendar.getName());
    assertEquals(ROOT + "/calendars/77", calendar.getCalendarUri().toString());
    assertEquals(ROOT + "/calendars/77/calendar_events/new", calendar.getNewCalendarEventUri().toString());
    assertTrue(calendar.isActive());

    // outstanding_todos.count and calendar_events.today_count fill the two counters.
    Person person = new Person(account, "{\"id\":5,\"name\":\"Ann\",\"outstanding_todos\":{\"count\":3},"
        + "\"calendar_events\":{\"today_count\":2},\"account_owner\":true}");
    assertEquals(3, person.outstandingTodosCount);
    assertEquals(2, person.todaysEventCount);
    assertTrue(person.isAccountOwner());
    // hasBasecampSiblings stays false when the JSON has no field for it.
    assertFalse(person.hasBasecampSiblings);
    try {
      // Without the nested count objects, construction throws.
      new Person(account, "{\"id\":5,\"name\":\"Ann\"}");
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void attachmentsParseWithIconAndDetails() {
    // The name's extension is lowercased for the icon, and the attachable's API url becomes a web
    // path.
    Attachment attachment = new Attachment("{\"id\":5,\"name\":\"Report.PDF\",\"creator\":{\"name\":\"Ann\"},"
        + "\"created_at\":\"2014-03-05T12:00:00Z\",\"byte_size\":1024,"
        + "\"attachable\":{\"url\":\"" + ROOT + "/api/v1/projects/7/messages/9.json\"}}");
    assertEquals("pdf", attachment.extensionForIcon());
    assertEquals(ROOT + "/projects/7/messages/9", attachment.attachableUrl());
    assertEquals("Added on Mar 5 by Ann", attachment.details());

    // A two-part extension maps to one icon name, and an unparsable created_at drops the date part
    // of the details.
    Attachment undated = new Attachment("{\"id\":6,\"name\":\"a.tar.gz\",\"creator\":{\"name\":\"Bo\"},"
        + "\"created_at\":\"yesterday\",\"byte_size\":1,\"attachable\":{\"url\":\"x.json\"}}");
    assertEquals("tgz", undated.extensionForIcon());
    assertEquals("Added by Bo", undated.details());
    try {
      // Missing creator, name and other fields make construction throw.
      new Attachment("{\"id\":6}");
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void iconExtensionsAreMappedOrGeneric() {
    // A name with no dot, or whose part after the dot is not a known extension, gets the generic
    // icon. php maps to the web icon, and case is ignored.
    assertEquals("generic", named("notes").extensionForIcon());
    assertEquals("generic", named("x.rb#12").extensionForIcon());
    assertEquals("web", named("index.php").extensionForIcon());
    assertEquals("png", named("Photo.PNG").extensionForIcon());
  }

  private static Attachment named(String name) {
    return new Attachment("{\"id\":1,\"name\":\"" + name + "\",\"creator\":{\"name\":\"A\"},"
        + "\"created_at\":\"\",\"byte_size\":1,\"attachable\":{\"url\":\"x.json\"}}");
  }

  @Test
  public void timeAgoLabels() {
    // Most samples sit 5 seconds past a boundary, so the label cannot change while the test runs.
    // 8 days already reads as 1 week, 45 days as 1 month and 800 days as 2 years.
    assertEquals("Just now", ago(30));
    assertEquals("5 minutes ago", ago(5 * 60 + 5));
    assertEquals("1 hour ago", ago(3600 + 5));
    assertEquals("Yesterday", ago(86400 + 5));
    assertEquals("3 days ago", ago(3 * 86400 + 5));
    assertEquals("1 week ago", ago(8 * 86400));
    assertEquals("1 month ago", ago(45 * 86400L));
    assertEquals("2 years ago", ago(800 * 86400L));
  }

  /**
   * seconds is a long because 800 days in milliseconds, 69,120,000,000, overflows an int.
   */
  private static String ago(long seconds) {
    return new TimeDifference(new Date(System.currentTimeMillis() - seconds * 1000)).timeAgoLabel();
  }

  @Test
  public void itemTypesAreFoundByCollection() {
    // Collections with no item type, and null, give null.
    assertSame(ItemType.TODO, ItemType.findByCollection("todos"));
    assertSame(ItemType.EVENT, ItemType.findByCollection("calendar_events"));
    assertNull(ItemType.findByCollection("attachments"));
    assertNull(ItemType.findByCollection(null));
  }

  @Test
  public void emojiCodesBecomeImagesAndUnknownOnesStay() {
    // Two of the three codes are known and become ImageSpans; :nope: stays plain, and the text
    // itself is never changed.
    Spannable text = Emoji.emojify(":+1: ok :nope: :e-mail:", RuntimeEnvironment.getApplication());
    ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
    assertEquals(2, spans.length);
    // getSpans promises no order, so the minimum start is checked: one span must begin at offset
    // 0.
    assertEquals(0, Math.min(text.getSpanStart(spans[0]), text.getSpanStart(spans[1])));
    assertEquals(":+1: ok :nope: :e-mail:", text.toString());
  }
}
