/*
 * Picks the viewer activity from a Basecamp attachment's file extension and can hand the file to
 * the system download manager. The constructor derives the file name and lowercase extension from
 * the last path segment; these drive the activity choice, the download title and destination, and
 * the media tests.
 */
package com.evberio.uris;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.evberio.Basecamp;
import com.evberio.R;
import com.evberio.activities.AttachmentActivity;
import com.evberio.activities.ImageAttachmentActivity;

import java.io.File;

public class AttachmentUri extends ProjectUri {
    public static boolean matches(Uri uri) {
        // Needs five or six segments with "attachments" fourth, e.g.
        // "/1/projects/2-site/attachments/3/plan.pdf"; a fifth segment of "tagged" is excluded.
        return BasecampUri.isBasecampUri(uri) &&
                uri.getPath().matches("/[0-9]+/(projects|calendars)/[0-9]+[^/]*/.*") &&
                uri.getPathSegments().size() > 4 &&
                uri.getPathSegments().size() < 7 &&
                uri.getPathSegments().get(3).equals("attachments") &&
                !uri.getPathSegments().get(4).equals("tagged");
    }

    public String fileName;
    public String fileExtension;

    public AttachmentUri(Uri uri) {
        super(uri);
        this.fileName = uri.getLastPathSegment();
        // Text after the last dot, lowercased: "Photo.JPG" gives "jpg". With no dot lastIndexOf is
        // -1, so the whole name is used.
        this.fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        Basecamp.logMessage(fileName, "AttachmentUri File name:");
        Basecamp.logMessage(fileExtension, "AttachmentUri File extn:");
    }

    @Override
    public Intent getIntent(Context context) {
        // Image extensions open the image viewer, all others the generic attachment screen; no
        // clear-top flag is set here.
        final Intent intent = new Intent(context,
                isImageAttachment() ? ImageAttachmentActivity.class : AttachmentActivity.class);
        intent.setData(uri);
        return intent;
    }

    @Override
    protected boolean shouldClearTop() {
        return false;
    }

    public void enqueueDownloadRequest(final Context context) {
        final DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        downloadRequest.setDescription("Basecamp attachment");
        downloadRequest.setTitle(fileName);
        downloadRequest.allowScanningByMediaScanner();
        downloadRequest.setNotificationVisibility(DownloadManager.Request.
                VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Only the name's last part is kept, so the file stays in the downloads folder.
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                new File(fileName).getName());

        // The user agent and the web view's cookies for this address go on the request, so the
        // download manager sends the same cookies.
        downloadRequest.addRequestHeader("User-Agent", Basecamp.getUserAgent());
        downloadRequest.addRequestHeader(
                "Cookie",
                CookieManager.getInstance().getCookie(uri.toString()));

        // get download service and enqueue file
        final DownloadManager manager = (DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE);

        // enqueue runs on its own thread; the toast below shows at once and does not wait for the
        // result.
        new Thread("Attachment download") {
            @Override
            public void run() {
                manager.enqueue(downloadRequest);
            }
        }.start();

        Toast.makeText(context, R.string.starting_download, Toast.LENGTH_SHORT).show();
    }

    public boolean isPlayableAttachment() {
        return fileExtension.matches("mp4|mkv|mov|avi|mpeg|m4a");
    }

    public boolean isImageAttachment() {
        return fileExtension.matches("jpg|jpeg|png|gif");
    }

    public Uri attachmentMetadataJSONUri() {
        // For "/1/projects/2-site/attachments/3/plan.pdf" this builds
        // "/1/api/v1/projects/2-site/attachments/3.json".
        return getAccountRootUri().buildUpon().appendPath("api").appendPath("v1").
                appendPath(uri.getPathSegments().get(1)).appendPath(uri.getPathSegments().get(2)).
                appendPath("attachments").appendPath(getAttachmentIdentifier() + ".json").build();
    }

    protected String getAttachmentIdentifier() {
        return uri.getPathSegments().get(4);
    }

    public String getSafeFileName() {
        // Each character other than a letter, digit, underscore or dot becomes "_": "my file
        // (1).pdf" gives "my_file__1_.pdf".
        return fileName.replaceAll("[^\\w.]", "_");
    }
}
