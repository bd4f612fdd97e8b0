/*
 * Wraps one attachment's metadata JSON as immutable fields, plus formatting helpers for display.
 * fromAttachmentUri fetches that JSON over HTTP. It returns null when the request fails. A parse
 * failure surfaces as a RuntimeException from the constructor. A fixed extension table folds
 * related file types onto one icon name.
 */
package com.evberio.models;

import com.evberio.net.Http;
import com.evberio.uris.AttachmentUri;
import com.github.kevinsawicki.http.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends Base {
	/**
	 * Formats only month and day, for example "Mar 5", for details().
	 */
	private static final SimpleDateFormat CREATION_DATE_FORMAT = new SimpleDateFormat("MMM d");
	/**
	 * Maps an extension to the icon name used for it; extensions not listed are used as they are.
	 */
	private static Map<String, String> EXTENSION_MAPPING = new HashMap<String, String>();
	static {
		EXTENSION_MAPPING.put("asp", "web");
		EXTENSION_MAPPING.put("bz2", "zip");
		EXTENSION_MAPPING.put("cfm", "web");
		EXTENSION_MAPPING.put("cgi", "web");
		EXTENSION_MAPPING.put("jsp", "web");
		EXTENSION_MAPPING.put("link", "web");
		EXTENSION_MAPPING.put("php", "web");
		EXTENSION_MAPPING.put("pl", "web");
		EXTENSION_MAPPING.put("gz", "tgz");
		EXTENSION_MAPPING.put("ps", "eps");
		EXTENSION_MAPPING.put("xlsm", "xls");
	}

	public final int id;
	public final String name;
	public final String creatorName;
	public final Date createdAt;
	public final long byteSize;
	public final String attachableJSONUrl;

	/**
	 * Returns null when the response is not OK or the HTTP library throws; a body that does not
	 * parse still throws from the constructor.
	 */
	public static Attachment fromAttachmentUri(AttachmentUri attachmentUri) {
		HttpRequest req = Http.getJson(attachmentUri.attachmentMetadataJSONUri());
		try {
			if (req.ok()) {
				return new Attachment(req.body());
			}
		} catch (HttpRequest.HttpRequestException ignored) {
			// we swallow HTTP exceptions here and return null
		}
		return null;
	}

	public Attachment(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// Every key read here is required; a missing one raises JSONException, rethrown with
			// the raw JSON in the message.
			id = obj.getInt("id");
			name = obj.getString("name");
			creatorName = obj.getJSONObject("creator").getString("name");
			createdAt = parseTimestamp(obj.getString("created_at"));
			byteSize = obj.getLong("byte_size");
			attachableJSONUrl = obj.getJSONObject("attachable").getString("url");
		} catch (JSONException e) {
			throw new RuntimeException("failed to parse attachment json:" + json, e);
		}
	}

	public String details() {
		// For example, a date and creator give "Added on Mar 5 by Ann"; without a creation date it
		// is only "Added by Ann".
		return (createdAt != null) ? ("Added on " + CREATION_DATE_FORMAT.format(createdAt.getTime()) + " by " + creatorName) : ("Added by " + creatorName);
	}

	@Override
	public String toString() {
		return "Attachment:<id:" + id + " name:" + name + ">";
	}

	public String extensionForIcon() {
		String extension = "generic";
		// The name is lower-cased first, so both the table lookup and the result are lower case.
		String lower = name.toLowerCase();
		if (lower.lastIndexOf(".") != -1) {
			// Takes the text after the last dot: "Report.PDF" gives "pdf", and "backup.tar.gz"
			// gives "gz", which maps to "tgz".
			String ext = lower.substring(lower.lastIndexOf(".") + 1, lower.length());
			// only map letters and digits, e.g. not .com/.co.uk/.rb#12345
			if (ext.matches("[a-zA-Z0-9]+")) {
				// "readme" has no dot and "x.rb#12345" fails the pattern; both stay "generic".
				extension = EXTENSION_MAPPING.containsKey(ext) ? EXTENSION_MAPPING.get(ext) : ext;
			}
		}
		return extension;
	}

	public String attachableUrl() {
		// Drops the last five characters and the "/api/v1" segment:
		// "/api/v1/projects/3/messages/9.json" becomes "/projects/3/messages/9".
		return attachableJSONUrl.substring(0, attachableJSONUrl.length()-5).replace("/api/v1", "");
	}
}
