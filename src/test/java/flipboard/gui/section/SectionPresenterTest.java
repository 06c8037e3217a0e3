/*
 * Tests how SectionPresenter turns a section's loaded items into pages (FeedGroup lists) for the
 * section screen's pager. The content file is rebuilt with a 40-item topic and an empty topic. The
 * presenter is then driven in two ways: through a real SectionActivity by flipping its ViewPager,
 * or through a second presenter on the same Section, whose change callback records every list of
 * groups it is handed. Assertions read the stub server's recorded requests and those recorded
 * lists. AppTestBase's await runs the main looper between steps.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import flipboard.activities.SectionActivity;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.testing.AppTestBase;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SectionPresenterTest extends AppTestBase {

    /** content.json plus "topic/long" (40 items, more than one page of the feed, on the home) and the empty "topic/empty". */
    @Override
    protected String contentFile() {
        try {
            // Parses the inherited content file and adds to it. Any failure while reading or
            // writing becomes an AssertionError at setup, so no test runs against partly written
            // content.
            JsonObject content = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(super.contentFile())), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray items = new JsonArray();
            for (int i = 1; i <= 40; i++) {
                JsonObject item = new JsonObject();
                item.addProperty("id", "long-" + i);
                item.addProperty("type", "post");
                item.addProperty("title", "Long item " + i);
                items.add(item);
            }
            JsonObject longSection = new JsonObject();
            longSection.add("meta", JsonParser.parseString("{\"remoteid\": \"topic/long\", \"title\": \"Long\", \"feedType\": \"topic\"}"));
            longSection.add("items", items);
            content.getAsJsonObject("sections").add("topic/long", longSection);
            // Listing the id among the user's sections is what puts "Long" on the home, where
            // fromHome finds it by title.
            content.getAsJsonObject("user").getAsJsonArray("sections").add("topic/long");
            // The empty topic has meta but no "items" key at all.
            content.getAsJsonObject("sections").add("topic/empty", JsonParser.parseString("{\"meta\": {\"title\": \"Nothing yet\"}}"));
            // The temporary file is removed when the JVM exits; its path is what AppTestBase
            // passes to StubServer.
            File file = File.createTempFile("content", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
            return file.getPath();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the section screen directly by id through the "sid" extra, skipping the home. Going
     * through build means the screen is closed when the test ends.
     */
    private SectionActivity open(String sid) {
        return build(SectionActivity.class, new android.content.Intent(RuntimeEnvironment.getApplication(), SectionActivity.class)
                .putExtra("sid", sid)).setup().get();
    }

    /**
     * Flattens the item ids of REGULAR groups only, in group order, so END and other group types
     * never affect the comparisons.
     */
    private static List<Object> regularItemIds(List<FeedGroup> groups) {
        return groups.stream().filter(g -> g.getGroupType() == FeedGroup.GroupType.REGULAR)
                .flatMap(g -> g.getItems().stream()).map(FeedItem::getId).collect(Collectors.toList());
    }

    @Test
    public void flippingNearTheLastPagesFetchesTheNextPageOfTheFeed() {
        // The feed is answered once the screen has its size, as on a real network.
        TestScheduler io = new TestScheduler();
        // Routes Schedulers.io() to the TestScheduler, so the feed request queues instead of
        // running. The hook is reset in finally so a failing fromHome cannot leak it into later
        // tests; work already queued stays on io until triggerActions.
        RxJavaHooks.setOnIOScheduler(s -> io);
        SectionActivity activity;
        try {
            activity = fromHome("Long");
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
        }
        // The queued feed answer is released only after the presenter knows its width, so items
        // arrive after the size is set.
        await(() -> activity.sectionFragment.presenter.getWidth() > 0);
        io.triggerActions();
        await(() -> activity.getFeedItems() != null && activity.getFeedItems().size() == 30);
        ViewPager pager = (ViewPager) activity.sectionFragment.getView();
        await(() -> pager.getAdapter().getCount() > 1);
        // the first page shows the topic's header above as many items as fit under it
        assertEquals("Long", ((android.widget.TextView) find(pager.getChildAt(0), v -> v instanceof android.widget.TextView)).getText().toString());
        assertEquals(Arrays.asList("Long item 1", "Long item 2"), titlesIn(pager.getChildAt(0)));
        // Only one feed request so far: the first 30 items came in a single answer.
        assertEquals(1, server.requests().stream().filter(r -> r.getPath().contains("sections/feed")).count());

        int pages = pager.getAdapter().getCount();
        // Jumping without animation to the last page is what triggers the next fetch.
        pager.setCurrentItem(pages - 1, false);
        await(() -> activity.getFeedItems().size() == 40);
        // The second feed request, skipping the first, carries pageKey "30", matching the 30 items
        // already held.
        assertEquals("30", server.requests().stream().filter(r -> r.getPath().contains("sections/feed")).skip(1)
                .findFirst().get().getRequestUrl().queryParameter("pageKey"));
        await(() -> pager.getAdapter().getCount() > pages);
        // Flipping on lays the new items out three to a page; the last page shows the last item, not the loading page.
        for (int flips = 0; flips < 20 && !titlesIn(pager).contains("Long item 40"); flips++) {
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            await(() -> true);
        }
        assertTrue(titlesIn(pager).contains("Long item 40"));
        // 40 items: two on the first page (room for the topic header), then three a page, the last two at the end
        assertEquals(14, pager.getAdapter().getCount());
    }

    /**
     * Depth-first: each SectionPostItemView contributes its title text and is not searched
     * further; other ViewGroups are searched child by child.
     */
    private static List<String> titlesIn(android.view.View view) {
        List<String> titles = new ArrayList<>();
        if (view instanceof flipboard.gui.section.item.SectionPostItemView) {
            titles.add(((android.widget.TextView) view.findViewById(flipboard.app.R.id.title)).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                titles.addAll(titlesIn(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }

    @Test
    public void anEmptyFeedEndsWithTheEndPage() {
        SectionActivity activity = open("topic/empty");
        // Waits until the activity's own presenter has asked for the feed, so the Section is
        // loading before a second presenter is attached.
        await(() -> server.requests().stream().anyMatch(r -> r.getPath().contains("sections/feed")));
        List<List<FeedGroup>> changes = new ArrayList<>();
        SectionPresenter presenter = new SectionPresenter(activity.sectionFragment.presenter.section,
                groups -> { changes.add(groups); return null; }, true, () -> activity);
        // The size is set before laying out; without it, nothing is placed (see the next test).
        presenter.setWidth(1080);
        presenter.setHeight(1920);
        // endOfFeed is set on the shared Section by the activity's load, not by this presenter.
        await(() -> activity.sectionFragment.presenter.section.endOfFeed);
        // restoreState(null) lays out from scratch; with no items, the last list is a single END
        // group.
        presenter.restoreState(null);
        List<FeedGroup> last = changes.get(changes.size() - 1);
        assertEquals(1, last.size());
        assertEquals(FeedGroup.GroupType.END, last.get(0).getGroupType());
    }

    @Test
    public void laysOutOnlyOnceSizedAndRestoresSavedPages() {
        SectionActivity activity = open("topic/long");
        await(() -> activity.getFeedItems() != null && activity.getFeedItems().size() == 30);
        Section section = activity.sectionFragment.presenter.section;
        List<List<FeedGroup>> changes = new ArrayList<>();
        SectionPresenter presenter = new SectionPresenter(section, groups -> { changes.add(groups); return null; }, true, () -> activity);

        // Without a size nothing is laid out.
        presenter.restoreState(null);
        await(() -> !changes.isEmpty());
        assertTrue(regularItemIds(changes.get(changes.size() - 1)).isEmpty());

        presenter.setWidth(1080);
        presenter.setHeight(1920);
        // Until the screen is entered only the first page is laid out; then pages up to three ahead.
        new PaginateAction(presenter).call();
        await(() -> regularItemIds(changes.get(changes.size() - 1)).size() == 3);
        presenter.setEntered(true);
        // Once entered, pages up to three ahead are laid out: 1 + 3 pages × 3 items = 12.
        new PaginateAction(presenter).call();
        await(() -> regularItemIds(changes.get(changes.size() - 1)).size() == 12);
        assertEquals("long-1", regularItemIds(changes.get(changes.size() - 1)).get(0));

        // Saved: the regular pages only; restored: the same pages, with duplicate ungrouped ids dropped, not thrown.
        section.inUse = true;
        Bundle state = presenter.saveState();
        assertFalse(section.inUse);
        List<FeedGroup> saved = state.getParcelableArrayList("grouped_items");
        // Four saved groups, matching the 12 regular items at three a page.
        assertEquals(4, saved.size());
        ArrayList<String> ungrouped = new ArrayList<>();
        // A duplicate "long-1" in the ungrouped ids checks that restore drops repeats rather than
        // failing.
        ungrouped.add("long-1");
        ungrouped.add("long-1");
        state.putStringArrayList("ungrouped_item_ids", ungrouped);
        List<List<FeedGroup>> restored = new ArrayList<>();
        SectionPresenter again = new SectionPresenter(section, groups -> { restored.add(groups); return null; }, true, () -> activity);
        again.restoreState(state);
        await(() -> !restored.isEmpty());
        // The restored presenter's regular ids equal the saved layout's, in the same order.
        assertEquals(regularItemIds(changes.get(changes.size() - 1)), regularItemIds(restored.get(restored.size() - 1)));
    }
}
