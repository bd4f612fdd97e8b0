/*
 * Declares what an item address inside a bucket must supply: its edit, restore and trash
 * addresses, type name and owning account.
 */
package com.evberio.uris;

import android.net.Uri;

public interface BucketItemUri {
    Uri toUri();
    Uri getEditItemUri();
    Uri getRestoreItemUri();
    Uri getTrashItemUri();
    String getItemTypeName();
    AccountUri getAccountUri();
}
