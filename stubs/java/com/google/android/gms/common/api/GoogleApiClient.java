// Stand-in for Google Play services' GoogleApiClient (the real one needs Play services on a
// device): connect() succeeds at once and tells the connection callbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  private final List<ConnectionCallbacks> connectionCallbacks;
  private boolean connected;

  private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
    this.connectionCallbacks = connectionCallbacks;
  }

  /**
   * onConnected runs inside connect(), on the caller's thread, with a null hint; Play services
   * connects asynchronously and calls back later.
   */
  public void connect() {
    connected = true;
    for (ConnectionCallbacks callbacks : connectionCallbacks) {
      callbacks.onConnected(null);
    }
  }

  public boolean isConnected() {
    return connected;
  }

  public static class Builder {
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

    public Builder(Context context) {
    }

    // The stand-in's APIs need no setup, so their options are not kept.
    public <O> Builder addApi(Api<O> api, O options) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
      connectionCallbacks.add(callbacks);
      return this;
    }

    // Connecting never fails here, so the listener is never called.
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(connectionCallbacks);
    }
  }
}
