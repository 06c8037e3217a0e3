// Stand-in for Google's ad SDK (com.google.android.gms.ads.AdListener): the callbacks an ad load reports to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
