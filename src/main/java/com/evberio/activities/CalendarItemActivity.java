/*
 * Opens a calendar event with all of BucketItemActivity's behaviour. start puts the event URI in
 * the intent data, which the base class parses as a BucketItemUri.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A calendar event, from a calendar or from a project.
 */
public class CalendarItemActivity extends BucketItemActivity {
  public static void start(Context context, Uri calendarItemUri) {
    Intent intent = new Intent(context, CalendarItemActivity.class);
    intent.setData(calendarItemUri);
    context.startActivity(intent);
  }
}
