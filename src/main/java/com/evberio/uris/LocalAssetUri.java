/*
 * Serves files bundled in the app's assets to a web view for in-app addresses. The host names the
 * asset folder and the last path segment the file; together they choose the content type and
 * encoding and form the asset path opened for the response.
 */
package com.evberio.uris;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.evberio.Basecamp;
import com.evberio.util.IO;

import java.io.IOException;
import java.io.InputStream;

/**
 * URLs for local assets look like:
 *   basecamp://images/something.png
 */
public class LocalAssetUri {
    public static final String UTF8 = "UTF-8";
    public static final String IMAGES_CONTENT_TYPE = "image/*";
    public static final String JAVASCRIPT_CONTENT_TYPE = "text/javascript";
    public static final String HTML_CONTENT_TYPE = "text/html";
    public static final String BASE64 = "base64";

    protected final Uri uri;
    protected final String type;
    protected final String fileName;

    public LocalAssetUri(String url) {
        Basecamp.logMessage(url, "url");
        this.uri = Uri.parse(url);
        this.type = uri.getHost();
        this.fileName = uri.getLastPathSegment();
        Basecamp.logMessage(type, "LocalAssetUri type");
        Basecamp.logMessage(fileName, "LocalAssetUri fileName");
    }

    public Uri getUri() {
        return uri;
    }

    public String getContentType() {
        // Folders other than "images" and "javascripts" are served as HTML.
        return type.equals("images")        ? IMAGES_CONTENT_TYPE
                : type.equals("javascripts")  ? JAVASCRIPT_CONTENT_TYPE
                : HTML_CONTENT_TYPE;
    }

    public String getContentEncoding() {
        // Images are declared base64; every other type is UTF-8.
        return type.equals("images") ? BASE64 : UTF8;
    }

    public InputStream getInputStream() {
        try {
            return getAssets().open(type + "/" + fileName);
        } catch (IOException e) {
            // A missing asset gives null rather than an exception, and getContent and
            // toWebResourceResponse receive that null.
            return null;
        }
    }

    public String getContent() {
        try {
            return IO.copyToString(getInputStream());
        } catch (IOException e) {
            // A failure while reading also gives null.
            return null;
        }
    }

    public WebResourceResponse toWebResourceResponse() {
        Basecamp.logMessage(type + "/" + fileName, "Serving local asset:");
        return new WebResourceResponse(getContentType(), getContentEncoding(), getInputStream());
    }

    private AssetManager getAssets() {
        return Basecamp.getInstance().getAssets();
    }
}
