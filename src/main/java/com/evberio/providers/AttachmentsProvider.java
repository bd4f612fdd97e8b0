/*
 * Only openFile and getType do work: openFile maps the URI's last path segment to a file of that
 * name in the cache directory, and getType guesses a MIME type from the extension. query, insert,
 * update and delete do nothing and report no rows.
 */
package com.evberio.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from the cache directory, read-only, as content://com.evberio.attachments/<file
 * name>, so other apps can open shared attachments.
 */
public class AttachmentsProvider extends ContentProvider {
  @Override public boolean onCreate() {
    // There is nothing to set up; true tells the system the provider loaded.
    return true;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the name is kept (a decoded segment may hold '/'), so the file is always directly in
    // the cache dir. Every mode opens the file read-only.
    File file = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
    // A file that does not exist makes open throw FileNotFoundException to the caller.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    // For example "photo.JPG" gives "image/jpeg"; an unknown extension gives null.
    String name = uri.getLastPathSegment();
    // With no dot, lastIndexOf gives -1, so the whole name is looked up, e.g. "README" as
    // "readme".
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
}
