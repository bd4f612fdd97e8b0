/*
 * Routes an account's plan edit page to the plan edit screen.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.AccountPlanEditActivity;

public class AccountPlanEditUri extends AccountUri {
    public static boolean matches(Uri uri) {
        // The whole path must match, e.g. "/12/account/plans/3/edit"; the part between "plans/"
        // and "/edit" may be anything, even empty.
        return BasecampUri.isBasecampUri(uri) &&
                uri.getPath().matches("/[0-9]+/account/plans/(.*)?/edit");
    }

    public AccountPlanEditUri(Uri uri) {
        super(uri);
    }

    @Override
    public Class getActivityClass() {
        return AccountPlanEditActivity.class;
    }
}
