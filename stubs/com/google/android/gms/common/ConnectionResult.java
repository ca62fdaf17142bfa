// Stand-in for Google Play services: the reason a client failed to connect.
package com.google.android.gms.common;

/**
 * Empty here; the real result carries an error code and can offer a resolution.
 */
public class ConnectionResult {
}
