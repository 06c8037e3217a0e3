/*
 * Small home-screen widget whose base, item and logo views all inflate one layout chosen by the
 * constructor; subclasses pass their own layout and reuse everything else.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * The small home-screen widget; the larger ones differ only in their layout.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {

    private final int layout;

    public FlipboardWidgetSmall() {
        this(R.layout.appwidget_small);
    }

    /**
     * Lets subclasses such as FlipboardWidgetMedium supply another layout.
     */
    FlipboardWidgetSmall(int layout) {
        this.layout = layout;
    }

    @Override
    RemoteViews createBaseViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), layout);
    }

    @Override
    RemoteViews createItemViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // Item views hide the tagline and the tap arrow, while base and logo views leave them as
        // the layout has them.
        views.setViewVisibility(R.id.tagline, View.GONE);
        views.setViewVisibility(R.id.tap_arrow, View.GONE);
        return views;
    }

    @Override
    RemoteViews createLogoViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), layout);
    }

    @Override
    boolean isSupported() {
        return true;
    }
}
