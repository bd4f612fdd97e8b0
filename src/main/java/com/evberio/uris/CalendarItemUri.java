/*
 * Represents an event inside a calendar bucket and picks the view, edit or trash screen from the
 * last path segment. It builds its action addresses by appending to itself and serves as its own
 * AccountUri for the BucketItemUri contract.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.CalendarItemActivity;
import com.evberio.activities.EditItemActivity;
import com.evberio.activities.TrashItemActivity;
import com.evberio.models.ItemType;

import java.util.List;

public class CalendarItemUri extends CalendarUri implements BucketItemUri {
    public static boolean matches(Uri uri) {
        final List<String> pathSegments = uri.getPathSegments();
        // On top of the calendar match it needs five to seven segments, with the event collection
        // name fourth.
        return CalendarUri.matches(uri) &&
                pathSegments.size() > 4 &&
                pathSegments.size() < 8 &&
                ItemType.EVENT.getCollection().equals(uri.getPathSegments().get(3));
    }

    private final int itemId;

    public CalendarItemUri(Uri uri) {
        super(uri);
        // The id comes from the fifth segment only for view, edit and trash addresses; others,
        // such as a "new" page, store -1.
        if (isViewAction() || isEditAction() || isTrashAction()) {
            itemId = this.extractId(uri.getPathSegments().get(4));
        } else {
            itemId = -1;
        }
    }

    @Override
    public String getItemTypeName() {
        return ItemType.EVENT.getName();
    }

    @Override
    public Uri getEditItemUri() {
        // Appends to this address as it stands, so it expects a view address:
        // "/1/calendars/2/<collection>/9" gives ".../9/edit".
        return uri.buildUpon().appendPath("edit").build();
    }

    @Override
    public Uri getTrashItemUri() {
        return uri.buildUpon().appendPath("trash").build();
    }

    @Override
    public Uri getRestoreItemUri() {
        return uri.buildUpon().appendPath("restore").build();
    }

    @Override
    public Class getActivityClass() {
        if (isViewAction()) {
            return CalendarItemActivity.class;
        } else if (isEditAction()) {
            return EditItemActivity.class;
        } else if (isTrashAction()) {
            return TrashItemActivity.class;
        } else {
            return null;
        }
    }

    @Override
    public AccountUri getAccountUri() {
        // The item is itself an AccountUri, so it serves as its own account address.
        return this;
    }
}
