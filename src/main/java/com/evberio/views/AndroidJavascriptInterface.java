/*
 * Exposes the app's version name to script in a WebView, through an object the page reaches under
 * the name AndroidJavascriptInterface.
 */
package com.evberio.views;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evberio.Basecamp;

public class AndroidJavascriptInterface {

//  region: Public Interface

    public static void installInto(WebView webView) {
        webView.addJavascriptInterface(new AndroidJavascriptInterface(), "AndroidJavascriptInterface");
    }

//  region: JavascriptInterface methods

    @JavascriptInterface
    public String appVersion() {
        return Basecamp.getInstance().getVersionName();
    }
}
