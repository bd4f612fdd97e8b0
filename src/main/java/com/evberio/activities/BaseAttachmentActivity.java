/*
 * Base for the attachment screens. It parses the intent data into an AttachmentUri for subclasses
 * and loads the attachment's metadata through the loader manager, counting each load as work in
 * progress. Every finished load goes to onAttachmentLoaded, which subclasses extend; here that
 * method opens the discussion when goToDiscuss asked for it. Storage permission is checked in
 * hasStoragePermission, and a grant comes back through onRequestPermissionsResult to
 * storagePermissionGranted, which subclasses override.
 */
package com.evberio.activities;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.evberio.R;
import com.evberio.loaders.AttachmentLoader;
import com.evberio.models.Attachment;
import com.evberio.uris.AttachmentUri;
import com.evberio.uris.BasecampUri;

/**
 * Base of the attachment screens. The attachment's URI is the intent data. Subclasses set their
 * own content view.
 */
public class BaseAttachmentActivity extends BaseActivity {
    /**
     * Matched in onRequestPermissionsResult so that only this request triggers
     * storagePermissionGranted.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;

    protected AttachmentUri attachmentUri;
    /**
     * Set by goToDiscuss and cleared by the next loaded result, so a reload on return from the
     * discussion does not open it again.
     */
    private boolean discussWhenLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the intent data to parse as an AttachmentUri; any other URI throws
        // here.
        attachmentUri = (AttachmentUri) BasecampUri.fromUri(getIntent().getData());
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false and asks for the permission when it is missing. storagePermissionGranted is
     * called once the user grants it.
     */
    protected boolean hasStoragePermission() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in onRequestPermissionsResult, so callers must not proceed on
        // false.
        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. An empty result
        // array, as when the request is interrupted, counts as not granted.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storagePermissionGranted();
        }
    }

    /**
     * Does nothing by default; subclasses override it to resume the action that needed storage.
     */
    public void storagePermissionGranted() {
    }

    /**
     * Opens the screen of what the attachment is attached to, once its metadata has loaded.
     */
    protected void goToDiscuss() {
        discussWhenLoaded = true;
        // Loading again guarantees that a result arrives after the flag is set, even when metadata
        // has already loaded once.
        loadAttachment();
    }

    protected void loadAttachment() {
        // restartLoader drops any earlier loader with this id and builds a new one through
        // onCreateLoader.
        getLoaderManager().restartLoader(R.id.loader_attachment, null, new AttachmentLoaderCallbacks());
    }

    /**
     * Called with the loaded metadata, or null when it could not be loaded.
     */
    protected void onAttachmentLoaded(Attachment attachment) {
        if (discussWhenLoaded) {
            discussWhenLoaded = false;
            if (attachment != null) {
                startActivity(BasecampUri.fromUri(attachment.attachableUrl()).getIntent(this));
            } else {
                Toast.makeText(this, R.string.attachment_load_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class AttachmentLoaderCallbacks implements LoaderManager.LoaderCallbacks<Attachment> {
        @Override
        public Loader<Attachment> onCreateLoader(int id, Bundle args) {
            Loader<Attachment> loader = null;
            if (id == R.id.loader_attachment) {
                loader = new AttachmentLoader(currentActivity, attachmentUri);
                // The loader itself is the work token, so onLoadFinished stops exactly this load.
                startWork(loader);
            }
            // Null for any other id.
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Attachment> loader, Attachment attachment) {
            stopWork(loader);
            onAttachmentLoaded(attachment);
        }

        @Override
        public void onLoaderReset(Loader<Attachment> loader) {
        }
    }
}
