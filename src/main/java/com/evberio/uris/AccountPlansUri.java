/*
 * Routes an account's plans list page to the plans screen.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.AccountPlansActivity;

public class AccountPlansUri extends AccountUri {
    public static boolean matches(Uri uri) {
        // Exact path only: "/12/account/plans" passes, while "/12/account/plans/3/edit" is left to
        // AccountPlanEditUri.
        return BasecampUri.isBasecampUri(uri) &&
                uri.getPath().matches("/[0-9]+/account/plans");
    }

    public AccountPlansUri(Uri uri) {
        super(uri);
    }

    @Override
    public Class getActivityClass() {
        return AccountPlansActivity.class;
    }
}
