// Stand-in for Facebook's ad SDK (com.facebook.ads.AdListener): the callbacks an ad load reports to.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
