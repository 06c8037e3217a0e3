/*
 * Draws a remote icon. The constructor starts an image load through ImageLoader at 96 by 96
 * pixels; when the bitmap arrives it is stored and the drawable invalidates itself so its host
 * redraws. Until then, or if the URL is null or the load fails, draw paints nothing.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;
import rx.Subscriber;

/**
 * A service's icon, loaded from the icon URL of its configuration and drawn into the bounds.
 */
public class ServiceIconDrawable extends Drawable {

    /**
     * Used both as the fetch size and as the intrinsic width and height reported to layouts.
     */
    private static final int ICON_SIZE = 96;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;

    public ServiceIconDrawable(String iconUrl) {
        if (iconUrl == null) {
            return;
        }
        ImageLoader.with(FlipboardManager.getInstance().getAppContext()).load(iconUrl).asBitmap().fetch(ICON_SIZE, ICON_SIZE)
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onNext(Bitmap loaded) {
                        bitmap = loaded;
                        invalidateSelf();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rect draws the whole bitmap scaled to the current bounds, and the
            // filter flag smooths that scaling.
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return ICON_SIZE;
    }

    @Override
    public int getIntrinsicHeight() {
        return ICON_SIZE;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent since the area stays blank until the bitmap loads.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        invalidateSelf();
    }
}
