/*
 * Parses the account id once and derives the account's other pages from it. Every builder below
 * starts from getAccountRootUri, which swaps the path for just that id. Subclasses add narrower
 * matches and choose their activity.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.Basecamp;

/**
 * Uri for an account; the first path segment is the account id.
 */
public class AccountUri extends BasecampUri {
    private final int accountId;

    public static AccountUri forAccount(int accountId) {
        return new AccountUri(Uri.parse(Basecamp.getUriScheme() + "://" + Basecamp.getBasecampDomain() + "/" + String.valueOf(accountId)));
    }

    public static boolean matches(Uri uri) {
        // Loosest Basecamp match: any path starting with a digit, so fromUri must test the
        // narrower types first.
        return BasecampUri.isBasecampUri(uri) && uri.getPath().matches("/[0-9]+.*");
    }

    public AccountUri(Uri uri) {
        super(uri);
        // extractId takes the first digit run, so a segment like "42-acme" also yields 42.
        this.accountId = extractId(uri.getPathSegments().get(0));
    }

    public int getAccountId() {
        return accountId;
    }

    public Uri getAccountRootUri() {
        // Replaces the whole path but keeps scheme, host, query and fragment; "/42/projects/7"
        // becomes "/42".
        return uri.buildUpon().path(String.valueOf(getAccountId())).build();
    }

    @Override
    public boolean isWithinSameAccount(Uri otherUri) {
        // The other address is classified afresh, so it counts only if it is itself an AccountUri
        // or subclass with the same id.
        BasecampUri basecampUri = BasecampUri.fromUri(otherUri);
        return basecampUri instanceof AccountUri &&
                ((AccountUri) basecampUri).getAccountId() == accountId;
    }

    @Override
    public boolean isAccountRootUri() {
        // isEquivalentTo drops one trailing slash, so "/42/" also counts as the root.
        return isEquivalentTo(getAccountRootUri());
    }

    @Override
    public boolean isProjectsIndexUri() {
        // Any address whose last segment is "projects" counts, e.g. "/42/projects".
        return uri.getLastPathSegment().equals("projects");
    }

    @Override
    public boolean isAccountProgressUri() {
        return uri.getLastPathSegment().equals("progress");
    }

    public Uri getAccountProgressUri() {
        return getAccountRootUri().buildUpon().appendPath("progress").build();
    }

    public Uri getGlobalCalendarUri () {
        return getAccountRootUri().buildUpon().appendPath("calendar_events").build();
    }

    public Uri newProjectUri () {
        return getAccountRootUri().buildUpon().appendPath("projects").appendPath("new").build();
    }

    public Uri manageAccountUri () {
        return getAccountRootUri().buildUpon().appendPath("account").appendPath("edit").build();
    }

    public Uri getAttachmentStagingUri() {
        return getAccountRootUri().buildUpon().appendPath("attachments").appendPath("stage").fragment("").build();
    }

    public Uri getHelpUri() {
        return getAccountRootUri().buildUpon().appendPath("help").build();
    }

    public Uri getAccountPlansUri() {
        return getAccountRootUri().buildUpon().appendPath("account").appendPath("plans").build();
    }
}
