// Stand-in for Google Play services' ConnectionResult: an empty placeholder; the stand-in
// LocationClient never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
