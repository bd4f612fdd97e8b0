// Stand-in for Google Play services' Api (the real one needs Play services on a device): names an
// API a GoogleApiClient can be built with; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
