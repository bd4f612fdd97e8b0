/*
 * Holds static WebView checks used around web pages: a version test for the system WebView
 * package, a dialog that links to its store page, and a text for each SslError primary code. None
 * of the methods keeps any state.
 */
package com.evberio.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewHelper {
    private static final String SYSTEM_WEBVIEW_PACKAGE = "com.google.android.webview";
    /**
     * The first major version taken as working; 45 itself is not broken.
     */
    private static final int MIN_WORKING_MAJOR_VERSION = 45;

    /**
     * The rule: the system WebView package "com.google.android.webview" installed with a major
     * version (the number before the first dot of its versionName) below 45 is broken. Without
     * that package, or with a versionName that does not start with a number, it is not.
     */
    public static boolean usingBrokenSystemWebView(Context context) {
        try {
            // Flags 0 asks for no extra package data; a package that is not installed throws
            // NameNotFoundException, caught below.
            PackageInfo info = context.getPackageManager().getPackageInfo(SYSTEM_WEBVIEW_PACKAGE, 0);
            // String.valueOf turns a null versionName into "null", which has no leading digits, so
            // find fails and the result is false.
            Matcher matcher = Pattern.compile("^[0-9]+").matcher(String.valueOf(info.versionName));
            // For example, a versionName starting "44." gives 44, which is below 45, so true; one
            // starting "45." gives false.
            return matcher.find() && Integer.parseInt(matcher.group()) < MIN_WORKING_MAJOR_VERSION;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Offers to open the store page of the system WebView.
     */
    public static void showUpdateSystemWebViewDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Update Android System WebView")
                .setMessage("The Android System WebView on this device is out of date, so Basecamp pages may not load. Please update it.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme with id= asks the store app for that package's
                        // listing.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SYSTEM_WEBVIEW_PACKAGE));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Not now", null)
                .create()
                .show();
    }

    /**
     * Maps the certificate's primary error to a sentence; any code not listed gives the generic
     * text.
     */
    public static String sslErrorText(SslError error) {
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                return "The certificate is not yet valid";
            case SslError.SSL_EXPIRED:
                return "The certificate has expired";
            case SslError.SSL_IDMISMATCH:
                return "The certificate hostname does not match";
            case SslError.SSL_UNTRUSTED:
                return "The certificate authority is not trusted";
            case SslError.SSL_DATE_INVALID:
                return "The certificate date is invalid";
            case SslError.SSL_INVALID:
                return "The certificate is invalid";
            default:
                return "Unknown SSL error";
        }
    }
}
