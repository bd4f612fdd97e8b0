package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.CalendarActivity;

public class CalendarUri extends BucketUri {
    /**
     * Matches one calendar (its id segment required) and what lies below it, or a project's
     * calendar_events page; "(.*)?" allows a slug after the project id.
     */
    public static boolean matches(Uri uri) {
        return BasecampUri.isBasecampUri(uri) &&
            (uri.getPath().matches("/[0-9]+/calendars/[0-9]+[^/]*(/.*)?") ||
            uri.getPath().matches("/[0-9]+/projects/[0-9]+(.*)?/calendar_events"));
    }

    protected CalendarUri(Uri uri) {
        super(uri);
    }

    @Override
    public Class getActivityClass() {
        return CalendarActivity.class;
    }
}
