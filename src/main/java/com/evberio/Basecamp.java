/*
 * Application subclass that sets up process-wide services at startup and then serves as a static
 * hub for a singleton instance, the server configuration, the user-agent string, version and
 * account-URL values in its own preferences file, logging helpers, sign-out, and debug switches
 * between server environments. onCreate enables web-view debugging for debuggable builds, turns on
 * cookies, installs a 25 MB HTTP cache and chains a crash handler before publishing the singleton.
 * The static domain getters all read through getConfig, so setConfig or a stored override changes
 * every URL built afterwards. switchServers rewrites the configuration and relaunches the account
 * screen so the new domains take effect.
 */
package com.evberio;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.evberio.activities.AccountActivity;
import com.evberio.models.Account;
import com.evberio.net.Http;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;

import io.sentry.Sentry;

public class Basecamp extends Application {
    public static final String ENV_PRODUCTION = "production";
    public static final String ENV_STAGING = "staging";
    public static final String ENV_BETA_1 = "beta1";
    public static final String ENV_BETA_2 = "beta2";
    public static final String ENV_BETA_3 = "beta3";
    public static final String ENV_BETA_4 = "beta4";
    public static final String ENV_XIP_IO = "xip.io";
    public static final String ENV_ROLLOUT = "rollout";

    public static final String VERSION_NUMBER_KEY = "lastSavedVersion";

    /**
     * Decimal megabyte, so the cache installed in onCreate is 25,000,000 bytes.
     */
    private static final int MEGABYTE = 1000000;

    public static final String PREFS_NAME = "BasecampPreferences";

    /**
     * Stays null until setConfig is called; until then getConfig builds a fallback on each call.
     */
    private static BasecampConfiguration config;
    private String userAgent; // cache this lazily

    private static Basecamp singleton;

    public static void logMessage(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        configureWebViewDebugging();

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        Http.installCache(getCacheDir(), 25 * MEGABYTE);

        // Read before the replacement is installed; reading it afterwards would return the new
        // handler, which would then call itself.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                exception.printStackTrace();
                // The handler before this one still reports the crash and ends the process.
                if (defaultHandler != null) defaultHandler.uncaughtException(thread, exception);
            }
        });

        // Assigned last, so getInstance returns null to anything that runs before onCreate
        // finishes, including the AccountPreferences constructor and the default path of
        // getConfig.
        singleton = this;
    }

    public static Basecamp getInstance() {
        return singleton;
    }

    public static String getQueenbeeDomain() {
        return getConfig().getQueenbeeDomain();
    }

    public static String getLaunchpadDomain() {
        return getConfig().getLaunchpadDomain();
    }

    public static String getBasecampDomain() {
        return getConfig().getBasecampDomain();
    }

    public static String getBasecampClassicDomain() {
        return getConfig().getBasecampClassicDomain();
    }

    public static String getBasecamp3Domain() {
        return getConfig().getBasecamp3Domain();
    }

    public static String getUriScheme() {
        return getConfig().getUriScheme();
    }

    public static String getUserAgent() {
        return getInstance().getUserAgentString();
    }

    public String getUserAgentString() {
        // Built once per process from the version name, device model and OS release, so later
        // changes to those values are not reflected.
        if (userAgent == null) {
            userAgent = String.format("Basecamp Android/%s (%s; SDK %s)", getVersionName(), Build.MODEL, Build.VERSION.RELEASE);
        }
        return userAgent;
    }

    public String getAccountUrl() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("account_url", null);
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty version name leaves the version slot of the user-agent string blank.
            return "";
        }
    }

    public int getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed lookup yields 0, the same value getLastSavedVersion returns when nothing
            // was saved.
            return 0;
        }
    }

    public int getLastSavedVersion() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(VERSION_NUMBER_KEY, 0);
    }

    public void setLastSavedVersion(int saveVersion) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VERSION_NUMBER_KEY, saveVersion);
        editor.commit();
    }

    public void setAccountUrl(String accountUrl) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account_url", accountUrl);
        editor.commit();
    }

    public Account getCurrentAccount() {
        String accountUrl = getAccountUrl();
        if (accountUrl != null) {
            // The stored URL must parse to an AccountUri; any other BasecampUri subtype makes this
            // cast throw ClassCastException.
            AccountUri accountUri = (AccountUri) BasecampUri.fromUri(Uri.parse(accountUrl));
            return new Account(accountUri.getAccountRootUri());
        }
        return null;
    }

    /**
     * Clears all web-view cookies, forces the cookie store to persist the removal and drops the
     * HTTP cache; the stored account URL is left in place.
     */
    public void signOut() {
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        Http.resetCache(getCacheDir());
    }

    public void reset() {
        signOut();
        // Clearing erases every configuration key, so all domains, the scheme and the debug
        // settings fall back to their built-in defaults.
        getConfig().clear();
    }

    /**
     * @return a basecamp configuration object representing the current environment
     */
    public static BasecampConfiguration getConfig() {
        // Without setConfig, each call wraps the same stored preferences in a fresh object, so
        // values agree between calls but the object differs.
        return config == null ? new BasecampConfiguration(getInstance()) : config;
    }

    public static void setConfig(BasecampConfiguration config) {
        Basecamp.config = config;
    }

    private void configureWebViewDebugging() {
        // Debug builds let desktop tools inspect the web views.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static void logException(String str, Throwable exception) {
        // Logs at Android's highest level and also sends the throwable to Sentry.
        Log.wtf(str, exception);
        Sentry.captureException(exception);
    }

    public static void logMethod() {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Reads a fixed depth of the current stack and logs that frame's class, method, file and
        // line; calling this through another helper shifts which frame is reported.
        final StackTraceElement cs = ste[3];
        logMessage(cs.getClassName(), cs.getMethodName() + "(" + cs.getFileName() + ":" + cs.getLineNumber() + ")");
    }

    public void switchServers(String environment) {
        BasecampConfiguration config = Basecamp.getConfig();
        config.setDebugEnvironmentName(environment);
        // Only the staging name selects the staging domains; every other name, including the beta
        // and rollout names, selects the production pair and differs only in the stored
        // environment name.
        if (Basecamp.ENV_STAGING.equals(environment)) {
            config.setLaunchpadDomain("launchpad-staging.37signals.com");
            config.setBasecampDomain("bcx-staging.com");
        } else {
            config.setLaunchpadDomain("launchpad.37signals.com");
            config.setBasecampDomain("evberio.com");
        }

        // set the staging server cookie in the web browsers
        String cookie = "stage=" + environment;
        // The cookie goes to the scheme and Basecamp domain chosen above, e.g. stage=staging on
        // the staging host, so web views carry the environment name.
        String domain = config.getUriScheme() + "://" + config.getBasecampDomain();
        CookieManager.getInstance().setCookie(domain, cookie);

        // restart the app
        Intent i = new Intent(this, AccountActivity.class);
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // drops the existing back stack so every screen is recreated against the new domains.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    public void switchToXipIo(String ipAddress) {
        Intent launchConfigIntent = new Intent(Intent.ACTION_VIEW);
        launchConfigIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The query parameter names match the KEYS that BasecampConfiguration.updateWithUri
        // applies; for an ipAddress A the domains become bcx.A.xip.io and launchpad.A.xip.io, and
        // the scheme becomes plain http.
        launchConfigIntent.setData(Uri.parse("https://bcx.android/config?basecampDomain=bcx." + ipAddress + ".xip.io&launchpadDomain=launchpad." + ipAddress + ".xip.io&uriScheme=http"));
        startActivity(launchConfigIntent);
    }

    public void killXipIoConfig() {
        Intent launchConfigIntent = new Intent(Intent.ACTION_VIEW);
        launchConfigIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same target without query parameters, so updateWithUri given this URI would change
        // nothing.
        launchConfigIntent.setData(Uri.parse("https://bcx.android/config"));
        startActivity(launchConfigIntent);
    }
}
