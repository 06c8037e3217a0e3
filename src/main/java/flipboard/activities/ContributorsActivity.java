/*
 * Lists a section's contributors by name and opens a contributor's section link when tapped. The
 * contributors list and the adapter's name list are filled in the same loop, so a row position
 * indexes both.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;
import flipboard.util.FeedIntents;

/**
 * Lists the contributors of a magazine. Extras: "sid", "flipboard_nav_from".
 */
public class ContributorsActivity extends ArticleHost {

    /**
     * Kept as a field so the click listener can map a row position back to the contributor.
     */
    final List<Object> contributors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.contributors_header), true);
        String sectionId = getIntent().getStringExtra("sid");
        // A missing id or an unknown section leaves the list empty.
        Section section = sectionId != null ? user.getSection(sectionId) : null;
        List<String> names = new ArrayList<>();
        if (section != null && section.contributors != null) {
            for (Object contributor : section.contributors) {
                contributors.add(contributor);
                // Section links show their title; any other contributor shows its toString text.
                names.add(contributor instanceof FeedSectionLink ? ((FeedSectionLink) contributor).title : String.valueOf(contributor));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object contributor = contributors.get(position);
                // Tapping a contributor that is not a section link does nothing.
                if (contributor instanceof FeedSectionLink) {
                    FeedIntents.openSectionLink(ContributorsActivity.this, (FeedSectionLink) contributor, "contributors");
                }
            }
        });
        // Height 0 with weight 1 lets the list fill the space left under the toolbar.
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public String getPageName() {
        return "contributors";
    }
}
