/*
 * Measures how long ago a date was, against the system clock at construction, and turns that into
 * a short label. The constructor fills every unit field once from a single millisecond difference,
 * so the values never advance afterwards.
 */
package com.evberio.models;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeDifference {
  public long seconds;
  public long minutes;
  public long hours;
  public long days;
  public long weeks;
  public long months;
  public long years;

  private Date date;

  public TimeDifference(Date date) {
    this.date = date;
    calculateTimeDifference();
  }

  /**
   * Each unit is truncated integer division of the unit below it, with a month as 30 days and a
   * year as 365. For example, 45 days gives weeks 6, months 1 and years 0. A future date makes the
   * values zero or negative, so the label falls through to "Just now".
   */
  private void calculateTimeDifference() {
    long timeDifference = Calendar.getInstance().getTimeInMillis() - date.getTime();
    seconds = TimeUnit.MILLISECONDS.toSeconds(timeDifference);
    minutes = seconds / 60;
    hours = minutes / 60;
    days = hours / 24;
    weeks = days / 7;
    months = days / 30;
    years = days / 365;
  }

  @Override
  public String toString() {
    return "TimeDifference:<" +
        "seconds:" + seconds +
        " minutes:" + minutes +
        " hours:" + hours +
        " days:" + days +
        " weeks: " + weeks +
        " months:" + months +
        " years:" + years + ">";
  }

  /**
   * Checks units from largest down. Exactly one day reads "Yesterday". Anything under three
   * minutes reads "Just now": 2 minutes 59 seconds says "Just now", while 3 minutes gives "3
   * minutes ago".
   */
  public String timeAgoLabel() {
    if (years > 0) {
      return formatTimeAgoLabel(years, "year");
    } else if (months > 0) {
      return formatTimeAgoLabel(months, "month");
    } else if (weeks > 0) {
      return formatTimeAgoLabel(weeks, "week");
    } else if (days > 0) {
      if (days == 1)
        return "Yesterday";
      else
        return formatTimeAgoLabel(days, "day");
    } else if (hours > 0) {
      return formatTimeAgoLabel(hours, "hour");
    } else if (minutes > 2) {
      return formatTimeAgoLabel(minutes, "minute");
    } else {
      return "Just now";
    }
  }

  private String formatTimeAgoLabel(long time, String noun) {
    return formatTimeAgoLabel(time, noun, noun + "s");
  }

  /**
   * Only a count of exactly 1 uses the singular. For example, (1, "week") gives "1 week ago" and
   * (5, "hour") gives "5 hours ago".
   */
  private String formatTimeAgoLabel(long time, String singular, String plural) {
    String noun = time == 1 ? singular : plural;
    return String.format("%d %s ago", time, noun);
  }
}
