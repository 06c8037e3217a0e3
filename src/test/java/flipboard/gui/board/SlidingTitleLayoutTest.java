package flipboard.gui.board;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import flipboard.app.R;
import flipboard.gui.notifications.NotificationsFragmentTest;
import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;

public class SlidingTitleLayoutTest extends AppTestBase {

    static final String[] TITLES = {"News", "Sports", "Music"};

    static class Tabs implements TabProvider {
        @Override public int getCount() { return TITLES.length; }
        @Override public boolean isFullWidth(int position) { return false; }
        @Override public boolean isDisabled(int position) { return position == 2; }
        @Override public CharSequence getTitle(int position) { return TITLES[position]; }
        @Override public int getOffset(int position) { return 0; }
    }

    private static int color(SlidingTitleLayout strip, int tab) {
        ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
        return ((TextView) tabs.getChildAt(tab).findViewById(R.id.sliding_title_text_view)).getCurrentTextColor();
    }

    @Test
    public void tabsFollowThePagerAndATapSelectsItsPage() {
        NotificationsFragmentTest.Host host = build(NotificationsFragmentTest.Host.class).setup().get();
        ViewPager pager = new ViewPager(host);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return TITLES.length; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        SlidingTitleLayout strip = new SlidingTitleLayout(host);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(strip, new LinearLayout.LayoutParams(-1, -2));
        root.addView(pager, new LinearLayout.LayoutParams(-1, 800));
        host.setContentView(root);
        strip.setPager(pager);
        strip.setElements(new Tabs());
        int selected = ContextCompat.getColor(host, R.color.black);
        int unselected = ContextCompat.getColor(host, R.color.gray_light);
        assertEquals("Sports", ((TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(1).findViewById(R.id.sliding_title_text_view)).getText().toString());
        assertEquals(selected, color(strip, 0));
        assertEquals(unselected, color(strip, 1));

        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        await(() -> true);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(unselected, color(strip, 0));
        assertEquals(selected, color(strip, 1));

        // the disabled tab keeps the unselected colour when its page is current
        pager.setCurrentItem(2, false);
        await(() -> true);
        assertEquals(unselected, color(strip, 2));
        assertEquals(unselected, color(strip, 1));
        // a scroll callback for a page without a tab changes nothing
        strip.pageChangeListener.onPageScrolled(5, 0.5f, 10);
        assertEquals(unselected, color(strip, 1));
    }
}
