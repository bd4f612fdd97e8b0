/*
 * Displays a non-image attachment. The title and the name view are filled from the parsed URI at
 * once, and then the base class starts the metadata load. When the load finishes,
 * onAttachmentLoaded lets the base class handle any pending discuss request and then fills the
 * details line. A download first checks storage permission; if the permission is missing, the
 * download resumes through storagePermissionGranted once the user grants it.
 */
package com.evberio.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.evberio.R;
import com.evberio.models.Attachment;

/**
 * Screen for attachments that are not images: the file's name and, once its metadata has loaded,
 * who added it and when. The file can be downloaded or discussed.
 */
public class AttachmentActivity extends BaseAttachmentActivity {
    /**
     * Written only from onAttachmentLoaded, so it stays empty until metadata arrives.
     */
    private TextView detailsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attachment);

        // attachmentUri is set by the base onCreate, which is why super.onCreate has to run first.
        actionBar.setTitle(attachmentUri.fileName);
        ((TextView) findViewById(R.id.attachment_name)).setText(attachmentUri.fileName);
        detailsView = findViewById(R.id.attachment_details);

        // Runs after setContentView, so detailsView exists before any result can reach
        // onAttachmentLoaded.
        loadAttachment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attachment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.download_attachment:
                // Without permission the download starts from storagePermissionGranted instead.
                if (hasStoragePermission()) {
                    attachmentUri.enqueueDownloadRequest(this);
                }
                // Returns true even when the download waits for permission, so the tap is consumed
                // either way.
                return true;
            case R.id.discuss_attachment:
                goToDiscuss();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void storagePermissionGranted() {
        attachmentUri.enqueueDownloadRequest(this);
    }

    @Override
    protected void onAttachmentLoaded(Attachment attachment) {
        // The base call runs first, so a pending discuss request is answered even when attachment
        // is null.
        super.onAttachmentLoaded(attachment);
        // Details stay empty when the metadata could not be loaded.
        if (attachment != null) {
            detailsView.setText(attachment.details());
        }
    }
}
