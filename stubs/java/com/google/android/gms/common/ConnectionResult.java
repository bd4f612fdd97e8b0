// Stand-in for Google Play services' ConnectionResult (the real one needs Play services on a
// device): why a GoogleApiClient could not connect. This stand-in never fails to connect.
package com.google.android.gms.common;

/**
 * Empty here, unlike the Play services class, which carries an error code.
 */
public final class ConnectionResult {
}
