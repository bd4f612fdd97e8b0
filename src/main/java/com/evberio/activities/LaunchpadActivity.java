/*
 * Shows the launchpad page in a web view and routes its links. Account and project links hand off
 * to other screens and close this one, signup links open a new screen, and launchpad and other
 * recognised links stay in the web view. A Google button link starts native Google sign-in as a
 * chain: showGoogleSignIn builds and connects a GoogleApiClient, onConnected launches the sign-in
 * intent under REQUEST_CODE_GOOGLE, and onActivityResult passes the returned account to
 * submitGoogleSignInCredentials, which hands the ID token to a page script. googleApiClient is the
 * state shared across these steps and stays null until the Google button is tapped.
 */
package com.evberio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evberio.AccountPreferences;
import com.evberio.Basecamp;
import com.evberio.R;
import com.evberio.clients.BasecampWebViewClient;
import com.evberio.uris.AccountUri;
import com.evberio.uris.BasecampUri;
import com.evberio.uris.LaunchpadUri;
import com.evberio.views.BasecampWebView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class LaunchpadActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener,
    GoogleApiClient.ConnectionCallbacks {
  /**
   * Clearing the task makes the launchpad the only screen in a fresh task, so whatever back stack
   * existed before is dropped.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, LaunchpadActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  /**
   * Matched in onActivityResult to pick out the result of the sign-in intent started in
   * onConnected.
   */
  private int REQUEST_CODE_GOOGLE = 101;
  private String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";

  private BasecampWebView launchpadWebView;
  private GoogleApiClient googleApiClient;
  private ProgressBar webViewProgressBar;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_webview);
    launchpadWebView = findViewById(R.id.webview);
    webViewProgressBar = findViewById(R.id.webview_progress_bar);
    webViewProgressBar.setVisibility(View.VISIBLE);

    launchpadWebView.setInterceptingLaunchpadUris(false);
    launchpadWebView.setWebViewClient(new BasecampWebViewClient() {
      // The order of checks matters: the account root is tested before project and progress links,
      // and the generic launchpad or Basecamp test comes before the Google button and classic
      // checks, so a URL matching both stays in the web view. Returning false lets the web view
      // load the URL, while true means it was handled here.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BasecampUri basecampUri = BasecampUri.fromUri(url);

        if (basecampUri.isAccountRootUri()) {
          return false;
        } else if (basecampUri.isProjectUri()) {
          // Stores this account's root as the current account and flags it personal here (true)
          // and non-personal for the progress link below.
          updateAccountPreferences(basecampUri, true);
          PersonalProjectActivity.start(currentActivity, basecampUri.toUri());
          // Finishing removes the launchpad from the stack, so back from the opened screen does
          // not return here.
          LaunchpadActivity.this.finish();
          return true;
        } else if (basecampUri.isAccountProgressUri()) {
          updateAccountPreferences(basecampUri, false);
          AccountActivity.start(currentActivity, basecampUri.toUri());
          LaunchpadActivity.this.finish();
          return true;
        } else if (basecampUri.isSignupUri()) {
          AccountSignupActivity.start(currentActivity, basecampUri.toUri());
          return true;
        } else if (basecampUri.isLaunchpadUri() || BasecampUri.isBasecampUri(basecampUri.toUri())) {
          return false;
        } else if (basecampUri.isGoogleButtonUri()) {
          showGoogleSignIn();
          return true;
        } else if (basecampUri.isBasecampClassicUri()) {
          BasecampWebView basecampWebView = (BasecampWebView) view;
          // A classic link is replaced by a bundled page, with the original url passed along.
          basecampWebView.loadLocalAsset("basecamp://html/no_basecamp_account.html", url);
          return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webViewProgressBar.setVisibility(View.GONE);
        // Runs after every finished load, including back navigation, and marks the page's root
        // html element with the supports_native_google_login class.
        view.loadUrl("javascript: document.querySelector('html').classList.add('supports_native_google_login')");
      }
    });
    launchpadWebView.loadUrl(LaunchpadUri.getLaunchpadRoot().toString());
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // When pressing the back button in the app we should go back in the WebView instead
    // of going back to the root activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && launchpadWebView.canGoBack()) {
      launchpadWebView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results and results for other requests are ignored with no error dialog.
    if (requestCode == REQUEST_CODE_GOOGLE && resultCode == Activity.RESULT_OK) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result != null && result.isSuccess()) {
        // The signed-in account and token are already held in result, so the client can be signed
        // out before they are sent.
        // A screen recreated while sign-in was open has no client.
        if (googleApiClient != null && googleApiClient.isConnected()) {
          Auth.GoogleSignInApi.signOut(googleApiClient);
        }
        submitGoogleSignInCredentials(result.getSignInAccount());
      } else {
        showGoogleSignInError();
      }
    }
  }

  @Override public void onConnected(Bundle bundle) {
    // The sign-in screen is launched only from here, so a connection that fails just logs in
    // onConnectionFailed and nothing is shown.
    startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), REQUEST_CODE_GOOGLE);
  }

  @Override public void onConnectionSuspended(int i) {
    Basecamp.logMessage("Launchpad", "Google onConnectionSuspended()");
  }

  @Override public void onConnectionFailed(ConnectionResult connectionResult) {
    Basecamp.logMessage("Launchpad", "Google onConnectionFailed()");
  }


  /**
   * Creates a fresh AccountPreferences on each call. Both casts throw ClassCastException if a URI
   * that is not an AccountUri reaches here.
   */
  private void updateAccountPreferences(BasecampUri basecampUri, boolean personalAccount) {
    AccountPreferences accountPreferences = new AccountPreferences();
    accountPreferences.setAccountUri(((AccountUri) basecampUri).getAccountRootUri());
    accountPreferences.setPersonalAccountFlag((AccountUri) basecampUri, personalAccount);
  }

  private void showGoogleSignIn() {
    // Requests the email and an ID token; submitGoogleSignInCredentials needs both. Each tap
    // builds a new client that replaces the previous field value, and connect() returns at once,
    // with the flow continuing in onConnected or onConnectionFailed.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestIdToken(GOOGLE_WEB_CLIENT_ID)
        .build();
    googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
    googleApiClient.connect();
  }

  private void showGoogleSignInError() {
    new AlertDialog.Builder(this).setTitle(getString(R.string.google_login_error_title))
        .setMessage(getString(R.string.google_login_error))
        .setPositiveButton("OK", null)
        .create()
        .show();
  }

  /**
   * A missing account, email or token all end in the same error dialog. Only the token goes to the
   * page's authenticateWithGoogle with null as the second argument; the email is checked but never
   * sent.
   */
  private void submitGoogleSignInCredentials(GoogleSignInAccount account) {
    if (account == null) {
      showGoogleSignInError();
    } else {
      String email = account.getEmail();
      String token = account.getIdToken();

      if (email != null && token != null) {
        launchpadWebView.loadUrl("javascript: window.authenticateWithGoogle('" + token + "', null)");
      } else {
        showGoogleSignInError();
      }
    }
  }
}
