/*
 * Routes an account-wide calendar address, such as "/42/calendar_events" or anything below it, to
 * the global calendar screen.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.GlobalCalendarActivity;

public class GlobalCalendarUri extends AccountUri {
    public static boolean matches(Uri uri) {
        return AccountUri.matches(uri) &&
            uri.getPath().matches("/[0-9]+/calendar_events(/.*)?");
    }

    protected GlobalCalendarUri(Uri uri) {
        super(uri);
    }

    @Override
    public Class getActivityClass() {
        return GlobalCalendarActivity.class;
    }

    @Override
    protected boolean shouldClearTop() {
        // Clear-top, so reopening the calendar returns to an existing instance.
        return true;
    }
}
