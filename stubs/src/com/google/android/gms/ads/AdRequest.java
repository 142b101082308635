// Stand-in for Google Play services ads (an outside ad service): plain stand-in, serves no ad.
// The error codes handed to AdListener.onAdFailedToLoad (compile-time constants).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
}
