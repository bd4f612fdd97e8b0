// Stand-in for Google Play services' GoogleSignInResult (the real one needs Play services on a
// device): the outcome of a sign-in; successful when it holds an account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
  private final GoogleSignInAccount account;

  GoogleSignInResult(GoogleSignInAccount account) {
    this.account = account;
  }

  /**
   * Any held account counts as success here; in Play services, success comes from the result's
   * Status.
   */
  public boolean isSuccess() {
    return account != null;
  }

  public GoogleSignInAccount getSignInAccount() {
    return account;
  }
}
