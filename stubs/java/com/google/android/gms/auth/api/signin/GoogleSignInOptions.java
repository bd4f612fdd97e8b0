// Stand-in for Google Play services' GoogleSignInOptions (the real one needs Play services on a
// device): what a sign-in asks for. The stand-in signs nobody in itself, so nothing reads these.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

  private final boolean requestEmail;
  private final String serverClientId;

  private GoogleSignInOptions(boolean requestEmail, String serverClientId) {
    this.requestEmail = requestEmail;
    this.serverClientId = serverClientId;
  }

  public static class Builder {
    private boolean requestEmail;
    private String serverClientId;

    public Builder(GoogleSignInOptions options) {
      requestEmail = options.requestEmail;
      serverClientId = options.serverClientId;
    }

    public Builder requestEmail() {
      requestEmail = true;
      return this;
    }

    // The ID token is requested for the server with this web client id.
    public Builder requestIdToken(String serverClientId) {
      this.serverClientId = serverClientId;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(requestEmail, serverClientId);
    }
  }
}
