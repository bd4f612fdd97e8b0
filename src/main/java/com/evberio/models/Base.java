/*
 * Gives models a shared parseTimestamp that turns API time strings into Date objects.
 */
package com.evberio.models;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class Base {

  /**
   * Reads the API's ISO-8601 times with an offset, with or without fractional seconds, e.g.
   * "2014-03-05T10:20:30.000-05:00" or "2014-03-05T10:20:30Z". Returns null for null or anything
   * else it cannot read.
   */
  protected static Date parseTimestamp(String timestamp) {
    if (timestamp == null) {
      return null;
    }

    try {
      // OffsetDateTime.parse requires an offset or Z, so a time without one throws and gives null.
      return Date.from(OffsetDateTime.parse(timestamp).toInstant());
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
