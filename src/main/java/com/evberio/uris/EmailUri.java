/*
 * getIntent reads the mailto link with MailTo and rebuilds it as a SENDTO intent: To and Cc become
 * address arrays through splitAddresses, and subject and body become text extras.
 */
package com.evberio.uris;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

/**
 * A mailto link. It opens a mail app's compose screen instead of an in-app activity.
 */
public class EmailUri extends BasecampUri {
    public EmailUri(Uri uri) {
        super(uri);
    }

    @Override
    public Intent getIntent(Context context) {
        MailTo mailTo = MailTo.parse(uri.toString());

        // The bare "mailto:" data limits the choice to mail apps; the fields travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (mailTo.getTo() != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, splitAddresses(mailTo.getTo()));
        }
        if (mailTo.getCc() != null) {
            intent.putExtra(Intent.EXTRA_CC, splitAddresses(mailTo.getCc()));
        }
        // Subject and body are put even when the link has none, as null extras.
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        return intent;
    }

    /**
     * Trimming first keeps outer spaces off the first and last address; an empty string gives one
     * empty element.
     */
    private static String[] splitAddresses(String addresses) {
        // "a@x.com, b@x.com" gives two addresses.
        return addresses.trim().split("\\s*,\\s*");
    }
}
