/*
 * Drives the detail screen for items in the photography topic feed: an image item with an album
 * title and a click-out button, the same item carrying an ad, and a web-edition item. A detail
 * screen is reached by tapping the item in the feed and building the activity from the intent the
 * feed started. Ad reporting is checked through the adMetric and adClick calls the mock server
 * records as the activities move through their lifecycle.
 */
package flipboard.gui.item;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import flipboard.activities.DetailActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.service.AdManager;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageItemViewTest extends AppTestBase {


    /**
     * Opens the feed, taps the item's view, then builds and sets up the detail activity from the
     * feed's next started intent. It returns the controller so that tests can drive the activity's
     * lifecycle.
     */
    private ActivityController<DetailActivity> detail(String itemId) {
        SectionActivity feed = openFeed("topic/photography");
        feedView(feed, itemId).performClick();
        return build(DetailActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
    }

    @Test
    public void showsTheImageWithItsClickOutButton() {
        DetailActivity activity = detail("photo-1").get();
        // The item's view is the first child of the fragment container.
        ImageItemView view = (ImageItemView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertEquals("Birds of the marsh", view.albumTitleView.getText().toString());
        assertEquals("See the gallery", view.albumButton.getText().toString());
        // Waits until the image path has been requested from the mock server before the button is
        // tapped.
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().equals("/images/heron.png")));
        view.albumButton.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://photos.example.org/heron", opened.getDataString());
    }

    @Test
    public void anAdImageReportsDisplayClickAndViewedTime() {
        loadSection("topic/photography");
        // loadSection fills the section in the account store, so findItemById below can find
        // photo-1 and attach the ad to it.
        ActivityController<SectionActivity> feedScreen = build(SectionActivity.class, new Intent().putExtra("sid", "topic/photography")).setup();
        SectionActivity feed = feedScreen.get();
        Ad ad = new Ad();
        ad.click_value = "click-7";
        ad.metric_values = new AdMetricValues();
        ad.metric_values.display = "display-7";
        ad.metric_values.viewed = "viewed-7";
        ad.click_tracking_urls = Collections.singletonList(server.url() + "track/heron");
        // The ad is hung on photo-1 in the account store's section, which is the item the detail
        // screen later opens.
        manager.getAccountStore().getSection("topic/photography").findItemById("photo-1").setAdHolder(new AdManager.AdHolder(ad));
        await(() -> feed.getFeedItems() != null);
        feedView(feed, "photo-1").performClick();
        ActivityController<DetailActivity> controller = build(DetailActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
        // Pausing and stopping the feed screen leaves the detail screen in front. Exactly one
        // display metric is expected at this point.
        feedScreen.pause().stop();
        await(() -> server.recorded("adMetric").size() == 1);
        assertEquals("display-7", server.recorded("adMetric").get(0).get("metric").getAsString());

        ImageItemView view = (ImageItemView) ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildAt(0);
        view.albumButton.performClick();
        // The click counts only once the adClick call carrying the click value and a request to
        // the tracking path have both been recorded.
        await(() -> server.recorded("adClick").size() == 1 && server.requests().stream().anyMatch(r -> r.getPath().equals("/track/heron")));
        assertEquals("click-7", server.recorded("adClick").get(0).get("value").getAsString());

        // The app going to the background reports the viewed time; coming back reports the display again.
        controller.pause().stop();
        await(() -> server.recorded("adMetric").size() == 2);
        assertEquals("viewed-7", server.recorded("adMetric").get(1).get("metric").getAsString());
        controller.start();
        await(() -> server.recorded("adMetric").size() == 3);
        assertEquals("display-7", server.recorded("adMetric").get(2).get("metric").getAsString());
    }

    @Test
    public void aMagazineWebEditionLoadsWithTheMagazineUrlsParameters() {
        // Points the web-edition base URL in shared preferences at the mock server. The loaded URL
        // is expected to add edition and page query parameters to it.
        manager.getSharedPreferences().edit().putString("flipmag2_url", server.url() + "flipmag2").commit();
        DetailActivity activity = detail("web-1").get();
        FlipmagItemView view = (FlipmagItemView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        WebView webView = view.flipmagWebView;
        assertEquals(server.url() + "flipmag2?edition=3&page=2", shadowOf(webView).getLastLoadedUrl());
        // An identity check: the activity's toolbar must be the view's own toolbar object.
        assertTrue(activity.getToolbar() == view.toolbar);
    }
}
