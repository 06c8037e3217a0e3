// Stand-in for Facebook's ad SDK (com.facebook.ads.NativeAd): no ad service is reached, so every load
// answers "no fill" through the AdListener on the main thread, and no ad content is ever set.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Ignores context and placement id; loadAd always posts NO_FILL to the listener on the main
 * thread, unlike Facebook's SDK, which requests an ad over the network.
 */
public class NativeAd implements Ad {
    private AdListener adListener;
    private String id;
    private Image adCoverImage;
    private String adTitle;
    private String adBody;
    private String adSocialContext;
    private String adCallToAction;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getId() {
        return id;
    }

    public Image getAdCoverImage() {
        return adCoverImage;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public String getAdSocialContext() {
        return adSocialContext;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
