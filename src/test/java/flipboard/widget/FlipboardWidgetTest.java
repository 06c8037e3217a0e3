package flipboard.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import flipboard.activities.DetailActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.json.JsonParser;
import flipboard.model.FeedItem;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlipboardWidgetTest extends AppTestBase {

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the update service the provider started last (the host's update callback) and returns it. */
    private ServiceController<FlipboardWidget.UpdateService> runStartedUpdate() {
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("no update service started", started);
        assertEquals(FlipboardWidget.UpdateService.class.getName(), started.getComponent().getClassName());
        ServiceController<FlipboardWidget.UpdateService> service =
                Robolectric.buildService(FlipboardWidget.UpdateService.class, started).create().startCommand(0, 1);
        // The views are pushed from the image thread; the service stops once the update is done.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void send(String action, int widgetId) {
        new FlipboardWidgetMedium().onReceive(app(), new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
    }

    @Test
    public void widgetShowsTheSectionItemsFlipsAndOpensTheItem() {
        await(() -> !manager.getAccountStore().getMagazines().isEmpty());
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app()));
        int id = host.createWidget(FlipboardWidgetMedium.class, R.layout.appwidget_medium);

        // First update: the widget section is fetched; meanwhile the sample views are shown.
        Intent first = shadowOf(app()).peekNextStartedService();
        assertEquals(id, first.getIntExtra("id", -1));
        assertEquals(0, first.getIntExtra("item_selection", -1));
        runStartedUpdate();
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.tagline).getVisibility());
        // The launcher reports a medium size (the sizes section has its own test below).
        sized(AppWidgetManager.getInstance(app()), id, 250, 180);
        assertEquals(0, shadowOf(app()).getNextStartedService().getIntExtra("item_selection", -1));
        FlipboardWidgetManager wm = FlipboardWidgetManager.getInstance();
        await(() -> wm.hasItems() && wm.items.get(wm.items.size() - 1).imageUrl != null);
        // Only items with an image are shown: the third item has none.
        assertEquals(3, wm.items.size());

        // The loaded section updates the widget: it shows the current item, without the sample's tagline.
        runStartedUpdate();
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        assertEquals("Rain gardens for small yards", text(id, R.id.title));
        assertEquals("Lee Moreau, news.example.com", text(id, R.id.author));
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.tagline).getVisibility());

        // Next chevron: the shared post, with its sharer on the referrer line; the refresh pref is set.
        send("action_next_item", id);
        Intent next = shadowOf(app()).peekNextStartedService();
        assertEquals(2, next.getIntExtra("item_selection", -1));
        runStartedUpdate();
        assertEquals("Winter pruning, step by step", text(id, R.id.title));
        assertEquals(1, wm.positions.get(id));
        assertEquals("Worth a read.", text(id, R.id.author));
        assertTrue(text(id, R.id.referrer).startsWith("Kim Olsen, "));
        assertEquals("0", manager.getSharedPreferences().getString("widget_updates", null));
        assertTrue(server.requests().stream().anyMatch(r -> r.getPath().contains("images/pruning.png")));
        // The pref saved by paging keeps the periodic refresh on.
        new FlipboardWidgetMedium().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(2, shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // An item without author that is not shared: no sharer left on the referrer line.
        send("action_next_item", id);
        runStartedUpdate();
        assertEquals("Frost dates", text(id, R.id.title));
        assertFalse(text(id, R.id.referrer).startsWith("Kim Olsen"));

        // Next again wraps around to the first item; previous wraps back to the last.
        send("action_next_item", id);
        runStartedUpdate();
        assertEquals("Rain gardens for small yards", text(id, R.id.title));
        assertEquals(0, wm.positions.get(id));
        send("action_previous_item", id);
        runStartedUpdate();
        assertEquals("Frost dates", text(id, R.id.title));

        // A tap on the widget opens the item; the magazine flip button is shown for a user with magazines.
        View widget = host.getViewFor(id);
        widget.findViewById(R.id.widget).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("cs-4", opened.getStringExtra("extra_current_item"));
        assertEquals("coverstories", opened.getStringExtra("sid"));
        assertEquals("main", opened.getStringExtra(flipboard.activities.ArticleHost.EXTRA_WIDGET_TAP_TARGET));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.flipit).getVisibility());

        // An image that doesn't load (as one past the fetch's time limit): the item is drawn on the gray fill.
        wm.items.set(1, new FlipboardWidgetManager.WidgetItem(JsonParser.parse("{\"id\": \"cs-9\", \"title\": \"Mulch\", \"image\": {\"original_url\": \""
                + server.url() + "images/gone.jpg\", \"original_width\": 640, \"original_height\": 480}}", FeedItem.class)));
        send("action_previous_item", id);
        runStartedUpdate();
        assertEquals("Mulch", text(id, R.id.title));
    }

    @Test
    public void signedOutOrBadStartsShowTheSampleAndStop() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app()));
        manager.getAccountStore().account = null;
        int id = host.createWidget(FlipboardWidgetMedium.class, R.layout.appwidget_medium);
        runStartedUpdate();
        View sample = host.getViewFor(id);
        assertEquals(View.VISIBLE, sample.findViewById(R.id.tagline).getVisibility());
        sample.findViewById(R.id.widget).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("widget", opened.getStringExtra("launch_from"));
        assertEquals("sample", opened.getStringExtra(flipboard.activities.ArticleHost.EXTRA_WIDGET_TAP_TARGET));

        // A start naming no widget class fails inside the service, which still stops itself.
        ServiceController<FlipboardWidget.UpdateService> bad = Robolectric.buildService(FlipboardWidget.UpdateService.class,
                new Intent().putExtra("id", id).putExtra("widget", "flipboard.widget.NoSuchWidget")).create().startCommand(0, 1);
        await(() -> shadowOf(bad.get()).isStoppedBySelf());

        // Launcher sizes: tall and wide is LARGE, short is SMALL, otherwise MEDIUM.
        AppWidgetManager awm = AppWidgetManager.getInstance(app());
        assertEquals(FlipboardWidget.WidgetSize.LARGE, sized(awm, id, 400, 500));
        assertEquals(FlipboardWidget.WidgetSize.WIDE, sized(awm, id, 320, 250));
        assertEquals(FlipboardWidget.WidgetSize.SMALL, sized(awm, id, 200, 100));
        assertEquals(FlipboardWidget.WidgetSize.MEDIUM, sized(awm, id, 200, 180));
        assertFalse(FlipboardWidget.WidgetSize.MEDIUM == sized(awm, id, 381, 421));
    }

    private static int sized(AppWidgetManager awm, int id, int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        awm.updateAppWidgetOptions(id, options);
        return FlipboardWidget.getWidgetSize(awm, id);
    }
}
