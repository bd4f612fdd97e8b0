// Stand-in for Google Play services' GoogleSignInOptions (the real one needs Play services on a
// device): what a sign-in asks for. The stand-in signs nobody in itself, so it keeps none of it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

  public static class Builder {
    public Builder(GoogleSignInOptions options) {
    }

    public Builder requestEmail() {
      return this;
    }

    /**
     * Ignores serverClientId; the real Play services options would request an ID token.
     */
    public Builder requestIdToken(String serverClientId) {
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions();
    }
  }
}
