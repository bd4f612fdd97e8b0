package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.EditItemActivity;
import com.evberio.activities.NewItemActivity;
import com.evberio.activities.ProjectItemActivity;
import com.evberio.activities.TodoActivity;
import com.evberio.activities.TodolistActivity;
import com.evberio.activities.TrashItemActivity;
import com.evberio.models.ItemType;

import java.util.List;

public class ProjectItemUri extends ProjectUri implements BucketItemUri {
	private final ItemType itemType;
	private final int itemId;

	public ProjectItemUri(Uri uri) {
		super(uri);
		// Segment 3 is the collection name, and matches() only accepts URIs for which this lookup
		// is non-null.
		itemType = ItemType.findByCollection(uri.getPathSegments().get(3));
		// Only actions that address an existing item carry its id in segment 4; every other action
		// stores -1.
		if (isViewAction() || isEditAction() || isTrashAction()) itemId = extractId(uri.getPathSegments().get(4));
		else itemId = -1;
	}

	public static boolean matches(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		return isBasecampUri(uri) && uri.getPath().matches("/[0-9]+/projects/[0-9]+[^/]*/.*") &&
				pathSegments.size() > 4 && pathSegments.size() < 8 && ItemType.findByCollection(pathSegments.get(3)) != null;
	}

	public int getItemId() {
		return itemId;
	}

	public String getItemCollection() {
		return itemType.getCollection();
	}

	public ItemType getItemType() {
		return itemType;
	}

	@Override
	public String getItemTypeName() {
		return itemType.getName();
	}

	@Override
	public Uri getEditItemUri() {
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

	public Uri getParentRedirectionUri() {
		return uri.buildUpon().appendPath("redirect_to_parent").build();
	}

	@Override
	public boolean isIndexAction() {
		return uri.getPathSegments().size() == 4;
	}

	public boolean isRedirectionUri() {
		// startsWith also accepts a last segment that only begins with redirect_to_parent.
		return uri.getLastPathSegment().startsWith("redirect_to_parent");
	}

	@Override
	public boolean isTodo() {
		return itemType.isTodo();
	}

	@Override
	public boolean isTodolist() {
		return itemType.isTodolist();
	}

	@Override
	public boolean isUpload() {
		return itemType.isUpload();
	}

	@Override
	protected Class getActivityClass() {
		if (isViewAction()) {
			if (isTodo()) {
				return TodoActivity.class;
			} else if (isTodolist()) {
				return TodolistActivity.class;
			} else {
				return ProjectItemActivity.class;
			}
		} else if (isNewAction()) return NewItemActivity.class;
		else if (isEditAction()) return EditItemActivity.class;
		else if (isTrashAction()) return TrashItemActivity.class;
		else return null;
	}

	@Override
	public AccountUri getAccountUri() {
		// Returning this compiles because the hierarchy reaches AccountUri, so the item URI acts
		// as its own account URI.
		return this;
	}
}
