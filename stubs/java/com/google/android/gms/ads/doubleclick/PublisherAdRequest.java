// Stand-in for Google's ad SDK (com.google.android.gms.ads.doubleclick.PublisherAdRequest): an ad request
// with no targeting.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
