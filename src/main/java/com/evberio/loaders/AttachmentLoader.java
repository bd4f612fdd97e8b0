/*
 * Fetches one attachment's metadata on a background thread whenever loading starts. No cached
 * value is delivered first. The result is null when the HTTP request fails or does not return OK.
 */
package com.evberio.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evberio.models.Attachment;
import com.evberio.uris.AttachmentUri;

public class AttachmentLoader extends AsyncTaskLoader<Attachment> {
	private AttachmentUri attachmentUri;

	public AttachmentLoader(Context context, AttachmentUri attachmentUri) {
		super(context);
		this.attachmentUri = attachmentUri;
	}

	@Override
	protected void onStartLoading() {
		// No earlier result is kept, so each start triggers a new request.
		forceLoad();
	}

	@Override
	public Attachment loadInBackground() {
		return Attachment.fromAttachmentUri(attachmentUri);
	}

}
