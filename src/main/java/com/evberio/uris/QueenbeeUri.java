/*
 * Recognizes account cancellation by the last path segment and credit card editing by the whole
 * path.
 */
package com.evberio.uris;

import android.net.Uri;

public class QueenbeeUri extends BasecampUri {
	protected QueenbeeUri(Uri uri) {
		super(uri);
	}

	@Override
	public boolean isCancelAccountUri() {
		String lastPathSegment = uri.getLastPathSegment();
		// getLastPathSegment gives null for an empty path, hence the null check.
		return lastPathSegment != null && lastPathSegment.equals("cancel");
	}

	@Override
	public boolean isEditCreditCardUri() {
		return uri.getPath().matches("/accounts/[0-9]+/credit_card/edit");
	}
}
