/*
 * Common contract for the project and calendar containers that BucketLoader returns.
 */
package com.evberio.models;

import android.net.Uri;

public interface Bucket {
	public String getName();
	public int getId();
	public String getBucketType();
	public Uri getCalendarUri();
	public Uri getNewCalendarEventUri();
	public boolean isActive();
}
