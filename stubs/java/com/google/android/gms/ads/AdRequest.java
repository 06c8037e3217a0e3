// Stand-in for Google's ad SDK (com.google.android.gms.ads.AdRequest): the error codes an ad load can fail with.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
