/*
 * Fetches images over HTTP on the io scheduler, decodes them with a power-of-two sample size
 * matched to the target, caches the bitmaps in memory, and sets them on views on the main thread.
 * A Builder gathers the source (a URL or an Image) and display options; into and intoMediaView
 * measure the view, cancel any earlier load tagged on it and subscribe to fetch, which calls
 * loadBitmap. Each view carries its current load subscription under a tag, so only the latest
 * request for a view delivers.
 */
package flipboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.Callable;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Image;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads images over HTTP, decodes them at about the size they are shown at, and puts them into
 * views. Decoded bitmaps are kept in a memory cache.
 */
public final class ImageLoader {

    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Capacity is one eighth of the maximum heap in bytes, because sizeOf counts each bitmap's
     * byte size; the min keeps the int cast in range.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private String url;
        private Image image;
        private boolean circle;
        private boolean fitCenter;
        /**
         * 0 means no placeholder; into checks for 0 before setting one.
         */
        private int placeholder;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * load(String) and loadUrl set the same field, and once a URL is set it wins over any
         * Image in resolveUrl.
         */
        public Builder load(String url) {
            this.url = url;
            return this;
        }

        public Builder load(Image image) {
            this.image = image;
            return this;
        }

        public Builder loadUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder circle() {
            circle = true;
            return this;
        }

        public Builder placeholder(int drawableRes) {
            placeholder = drawableRes;
            return this;
        }

        public Builder fitCenter() {
            fitCenter = true;
            return this;
        }

        public Builder asBitmap() {
            return this;
        }

        /**
         * Emits the bitmap decoded for a width x height target (null when there is nothing to load).
         */
        public Observable<Bitmap> fetch(final int width, final int height) {
            // Download and decode run on the io scheduler when subscribed; a missing URL makes it
            // emit null rather than fail, while download or decode failures arrive as onError.
            return Observable.fromCallable(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return loadBitmap(resolveUrl(width, height), width, height);
                }
            }).subscribeOn(Schedulers.io());
        }

        public void into(final ImageView view) {
            // Shown straight away and left in place if the load yields null or fails, since
            // neither path touches the view.
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            if (fitCenter) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            subscribe(view, new Action1<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    if (circle) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
                        drawable.setCircular(true);
                        view.setImageDrawable(drawable);
                    } else {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        }

        public void intoMediaView(final FLMediaView view) {
            subscribe(view, new Action1<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    view.setBitmap(bitmap);
                }
            });
        }

        private void subscribe(android.view.View view, final Action1<Bitmap> onBitmap) {
            Object previous = view.getTag(R.id.image_load_subscriber_tag);
            // Cancels the load started earlier for this view, so a reused view does not receive an
            // older image after a newer one.
            if (previous instanceof Subscription) {
                ((Subscription) previous).unsubscribe();
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Before layout the view measures 0, so the screen size is used as the decode target.
            int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
            int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
            Subscription subscription = fetch(width, height)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            // A null bitmap means there was nothing to load; the view keeps
                            // whatever it already showed.
                            if (bitmap != null) {
                                onBitmap.call(bitmap);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // the placeholder stays
                        }
                    });
            // Stored after subscribing so that the next load for this view can cancel this one.
            view.setTag(R.id.image_load_subscriber_tag, subscription);
        }

        private String resolveUrl(int width, int height) {
            if (url != null) {
                return url;
            }
            // The Image picks its best-fit URL for the target size; with neither source set the
            // result is null.
            return image != null ? image.getBestFitUrl(width, height) : null;
        }
    }

    static Bitmap loadBitmap(String url, int width, int height) throws IOException {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // The target size is part of the key, so one URL loaded at two sizes, such as 480x360 and
        // 96x96, is cached as two entries.
        String key = url + '@' + width + 'x' + height;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        byte[] bytes;
        // try-with-resources closes the response whether the body is read or an exception is
        // thrown.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            bytes = response.body().bytes();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sample = 1;
        // Doubles the sample while halving again still leaves both sides at least the target: a
        // 2000x1500 image for 480x360 goes from 1 to 2 to 4 and stops at 4 because 2000/8 = 250 is
        // below 480, so it decodes at 500x375. A zero width or height keeps sample 1.
        while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // decodeByteArray returns null for data it cannot decode; that becomes an IOException, so
        // subscribers see an error.
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        cache.put(key, bitmap);
        return bitmap;
    }
}
