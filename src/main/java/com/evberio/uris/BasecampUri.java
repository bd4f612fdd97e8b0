/*
 * Classifies any address the app meets into a typed wrapper and gives each wrapper defaults that
 * subclasses override. fromUri is the entry point: it checks mail links first, then Basecamp hosts
 * against subtype matchers from most to least specific, then Launchpad, Queenbee and the Google
 * button, and otherwise returns ExternalUri. Each instance holds its parsed Uri unchanged; type
 * checks use instanceof, and getIntent turns a wrapper into an activity intent from the subclass's
 * getActivityClass and shouldClearTop.
 */
package com.evberio.uris;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.evberio.Basecamp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasecampUri {
    /**
     * Accepts the Basecamp domain itself or any subdomain of it, except a host equal to the
     * Basecamp 3 domain; a Uri with no host is rejected.
     */
    public static boolean isBasecampUri (Uri uri) {
        String host = uri.getHost();
        return host != null &&
                (host.equals(Basecamp.getBasecampDomain())
                        || (host.endsWith("." + Basecamp.getBasecampDomain())
                                && !host.equals(Basecamp.getBasecamp3Domain())));
    }

    public static boolean isLaunchpadUri (Uri uri) {
        String host = uri.getHost();
        // Besides the configured Launchpad domain, the literal host "launchpad.dev" is also
        // accepted.
        return host != null && (Basecamp.getLaunchpadDomain().equals(host) || host.equals("launchpad.dev"));
    }

    public static boolean isLaunchpadUri (String otherUri) {
        return isLaunchpadUri(Uri.parse(otherUri));
    }

    public static boolean isQueenbeeUri (Uri uri) {
        String host = uri.getHost();
        return host != null && (Basecamp.getQueenbeeDomain().equals(host) || host.equals("queenbee.dev"));
    }

    public static boolean isExternalUri (Uri uri) {
        return !isBasecampUri(uri) && !isLaunchpadUri(uri);
    }

    public static BasecampUri fromUri(Uri uri) {
        Basecamp.logMessage(uri.toString(), "fromUri");

        // Mail links are tested before any host check because they carry no host.
        if (MailTo.isMailTo(uri.toString())) {
            return new EmailUri(uri);
        }

        if (isBasecampUri(uri)) {
            // Order matters: AccountUri.matches accepts any digit-first path, so each narrower
            // type must come before it; otherwise "/42/account/plans" would become a plain
            // AccountUri.
            if (AttachmentUri.matches(uri))              { return new AttachmentUri(uri); }
            if (DocumentRevisionUri.matches(uri))        { return new DocumentRevisionUri(uri); }
            if (ProjectItemUri.matches(uri))             { return new ProjectItemUri(uri); }
            if (ProjectUri.matches(uri))                 { return new ProjectUri(uri); }
            if (CalendarItemUri.matches(uri))            { return new CalendarItemUri(uri); }
            if (CalendarUri.matches(uri))                { return new CalendarUri(uri); }
            if (PersonUri.matches(uri))                  { return new PersonUri(uri); }
            if (PersonEventUri.matches(uri))             { return new PersonEventUri(uri); }
            if (GlobalCalendarUri.matches(uri))          { return new GlobalCalendarUri(uri); }
            if (NewProjectUri.matches(uri))              { return new NewProjectUri(uri); }
            if (AccountPlansUri.matches(uri))            { return new AccountPlansUri(uri); }
            if (AccountPlanEditUri.matches(uri))         { return new AccountPlanEditUri(uri); }
            if (AccountUri.matches(uri))                 { return new AccountUri(uri); }
            // Signup paths start with "signup", not a digit, so the AccountUri test above never
            // takes them.
            if (AccountSignupUri.matches(uri))           { return new AccountSignupUri(uri); }
            // A Basecamp host with an unrecognised path still gets its own type rather than
            // ExternalUri.
            return new UnhandledBasecampUri(uri);
        }

        if (isLaunchpadUri(uri))                         { return new LaunchpadUri(uri); }
        if (isQueenbeeUri(uri))                          { return new QueenbeeUri(uri); }
        if (GoogleButtonUri.matches(uri))                { return new GoogleButtonUri(uri); }

        return new ExternalUri(uri);
    }

    public static BasecampUri fromUri(String uri) {
        return fromUri(Uri.parse(uri));
    }

    protected final Uri uri;

    protected BasecampUri(Uri uri) {
        this.uri = uri;
    }

    public Uri toUri () {
        return this.uri;
    }

    @Override
    public String toString () {
        return uri.toString();
    }

    /**
     * Unlike the static check of the same name, this is true only for AccountUri and its
     * subclasses, so an AccountSignupUri on a Basecamp host gives false.
     */
    public boolean isBasecampUri () {
        return this instanceof AccountUri;
    }

    public boolean isBasecampClassicUri() { return false; }

    public boolean isLaunchpadUri () {
        return this instanceof LaunchpadUri;
    }

    public boolean isQueenbeeUri () {
        return this instanceof QueenbeeUri;
    }

    public boolean isSignupUri() { return this instanceof AccountSignupUri; }

    public boolean isCancelAccountUri() {
        return false;
    }

    public boolean isGoogleButtonUri() {
        return this instanceof GoogleButtonUri;
    }

    public boolean isCalendarUri () {
        return this instanceof CalendarUri;
    }

    public boolean isNewProjectUri () { return this instanceof NewProjectUri; }

    public boolean isCalendarItemUri () { return this instanceof CalendarItemUri; }

    public boolean isPersonUri () {
        return this instanceof PersonUri;
    }

    public boolean isAttachmentUri () {
        return this instanceof AttachmentUri;
    }

    public boolean isEmailUri () {
        return this instanceof EmailUri;
    }

    public boolean isExternalUri () {
        return this instanceof ExternalUri;
    }

    public boolean isAccountPlansUri() { return this instanceof AccountPlansUri; }

    public boolean isAccountPlanEditUri() { return this instanceof AccountPlanEditUri; }

    /**
     * Default for types that carry no account; AccountUri overrides it to compare account ids.
     */
    public boolean isWithinSameAccount (Uri other) {
        return false;
    }

    public boolean isWithinSameAccount (String otherUri) {
        return isWithinSameAccount(Uri.parse(otherUri));
    }

    public boolean isWithinSameProject(Uri other) {
        return false;
    }

    public boolean isWithinSameProject(String otherUri) {
        return isWithinSameProject(Uri.parse(otherUri));
    }

    public boolean isProjectItemUri() {
        return this instanceof ProjectItemUri;
    }

    public boolean isProjectUri() {
        return this instanceof ProjectUri;
    }

    public boolean isThanksUri() {
        // An address with no path segments has no last segment and gives false.
        String lastSegment = this.uri.getLastPathSegment();
        return lastSegment != null && lastSegment.equals("thanks");
    }

    public boolean isCancelThanksUri() {
        // True only for a Basecamp host whose path is exactly "/cancel".
        return isBasecampUri(uri) && uri.getPathSegments() != null && uri.getPathSegments().size() == 1  && uri.getLastPathSegment().equals("cancel");
    }

    public boolean isAccountRootUri() {
        return false;
    }

    public boolean isAccountProgressUri() {
        return false;
    }

    public boolean isProjectsIndexUri() {
        return false;
    }

    public boolean isTodo() {
        return false;
    }

    public boolean isTodolist() {
        return false;
    }

    public boolean isEditCreditCardUri() {
        return false;
    }

    public boolean isUpload() {
        return false;
    }

    public boolean isEquivalentTo(Uri otherUri) {
        Uri thisUri = normalizeUri(this.uri);
        otherUri = normalizeUri(otherUri);
        return thisUri.getHost().equals(otherUri.getHost()) &&
                thisUri.getPath().equals(otherUri.getPath());
    }

    public boolean isEquivalentTo(String otherUri) {
        return isEquivalentTo(Uri.parse(otherUri));
    }

    public boolean isParentOf(Uri otherUri) {
        // A plain string prefix test on the full addresses, scheme and host included, not a
        // comparison by segment.
        return otherUri.toString().startsWith(uri.toString());
    }

    public boolean isParentOf(String otherUri) {
        return isParentOf(Uri.parse(otherUri));
    }

    public boolean isChildOf(Uri otherUri) {
        return uri.toString().startsWith(otherUri.toString());
    }

    public boolean isChildOf(String otherUri) {
        return isChildOf(Uri.parse(otherUri));
    }

    public boolean isIndexAction() {
        return false;
    }

    public boolean isNewAction() {
        return uri.getLastPathSegment().equals("new");
    }

    public boolean isEditAction() {
        return uri.getLastPathSegment().equals("edit");
    }

    public boolean isViewAction() {
        // Any last segment starting with a digit counts as a view, e.g. "9" or "9-notes".
        return uri.getLastPathSegment().matches("[0-9]+.*");
    }

    public boolean isTrashAction() {
        return uri.getLastPathSegment().equals("trash");
    }

    public Intent getIntent(Context context) {
        // Null when the subclass names no activity, so callers must handle a null intent.
        Class activityClass = getActivityClass();
        if (activityClass != null) {
            Intent intent = new Intent(context, activityClass);
            intent.setData(uri);
            if (shouldClearTop()) {
                // Clear-top makes Android close activities stacked above an existing instance of
                // the target rather than start a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            return intent;
        }
        return null;
    }

    protected boolean shouldClearTop() {
        return false;
    }

    protected Class getActivityClass() {
        return null;
    }

    public String getPath() {
        return uri.getPath();
    }

    protected int extractId(String idPath) {
        // Takes the first digit run anywhere in the segment: "123-launch-plan" gives 123. With no
        // digits matcher.group throws IllegalStateException, and a run too large for int makes
        // parseInt throw NumberFormatException.
        final Matcher matcher = Pattern.compile("[0-9]+").matcher(idPath);
        matcher.find();
        return Integer.parseInt(matcher.group());
    }

    protected Uri normalizeUri(Uri uri) {
        String uriStr = uri.toString();
        // Removes at most one trailing slash; a path ending "//" keeps one.
        if (uriStr.endsWith("/")) {
            uri = Uri.parse(uriStr.substring(0, uriStr.length() - 1));
        }
        return uri;
    }
}
