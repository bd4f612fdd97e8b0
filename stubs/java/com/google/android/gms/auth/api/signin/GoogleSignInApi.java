// Stand-in for Google Play services' GoogleSignInApi (the real one needs Play services on a
// device): the sign-in intent is a plain intent with ACTION_SIGN_IN, and whoever answers it
// returns the account in the result intent's EXTRA_EMAIL and EXTRA_ID_TOKEN extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_ID_TOKEN = "idToken";

  /**
   * The client is ignored here; Play services builds its sign-in intent from the client's options.
   */
  public Intent getSignInIntent(GoogleApiClient client) {
    return new Intent(ACTION_SIGN_IN);
  }

  // Without a result intent or an email in it, the sign-in failed and the result has no account.
  public GoogleSignInResult getSignInResultFromIntent(Intent data) {
    if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
      return new GoogleSignInResult(null);
    }
    return new GoogleSignInResult(
        new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)));
  }

  // The stand-in holds no account, so there is nothing to forget.
  public void signOut(GoogleApiClient client) {
  }
}
