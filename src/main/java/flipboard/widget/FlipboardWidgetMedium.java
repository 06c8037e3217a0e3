package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * The medium home-screen widget.
 */
public class FlipboardWidgetMedium extends FlipboardWidget {

    public FlipboardWidgetMedium() {
    }

    @Override
    RemoteViews createBaseViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_medium);
    }

    @Override
    RemoteViews createItemViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_medium);
    }

    @Override
    RemoteViews createLogoViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_medium);
    }

    @Override
    boolean isSupported() {
        return true;
    }
}
