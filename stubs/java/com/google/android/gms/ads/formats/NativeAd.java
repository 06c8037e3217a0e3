// Stand-in for Google's ad SDK (com.google.android.gms.ads.formats.NativeAd): holds the image type that
// native ad assets are given as.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
