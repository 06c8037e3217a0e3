package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * The small home-screen widget.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {

    public FlipboardWidgetSmall() {
    }

    @Override
    RemoteViews createBaseViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_small);
    }

    @Override
    RemoteViews createItemViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_small);
    }

    @Override
    RemoteViews createLogoViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_small);
    }

    @Override
    boolean isSupported() {
        return true;
    }
}
