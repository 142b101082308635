// Stand-in for Google Play services (an outside service on the device): plain stand-in, no service behind it.
package com.google.android.gms.common;

public class ConnectionResult {
    /** The connection or check succeeded. */
    public static final int SUCCESS = 0;
}
