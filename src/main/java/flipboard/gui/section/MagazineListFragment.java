/*
 * Shows the magazines of one section as a tappable list. newInstance packs the section id and
 * navigation source into the fragment arguments, and onCreate resolves them to a Section from the
 * account store. onCreateView builds a RecyclerView whose adapter is filled from the section's
 * sidebar groups each time they are emitted. Tapping a row opens that magazine's section link,
 * tagged with the stored navigation source.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.gui.section.magazines.MagazineAdapter;
import flipboard.gui.section.magazines.MagazineListItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FeedIntents;

import java.util.List;

public final class MagazineListFragment extends FlipboardFragment {
    /**
     * Navigation source read from the arguments in onCreate and passed along with every magazine
     * link opened from this list.
     */
    String navFrom;

    private Section section;

    public static MagazineListFragment newInstance(String sectionId, String navFrom) {
        MagazineListFragment instance = new MagazineListFragment();
        final Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        instance.setArguments(args);
        return instance;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            navFrom = args.getString("argument_nav_from");
            String sectionIdentifier = args.getString("argument_section_id");
            // Stays null when the fragment has no arguments; onCreateView dereferences it without
            // a check, so instances should be built through newInstance.
            section = FlipboardManager.getInstance().getAccountStore().getSectionById(sectionIdentifier, null, null, null, null);
        }
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        final MagazineAdapter adapter = new MagazineAdapter(recyclerView, false, false, null);
        adapter.onItemClickListener = new MagazineAdapter.OnItemClickListener() {
            @Override public void onItemClick(MagazineListItem item) {
                // The cast holds because the sidebar callback below adds only MagazineItem entries
                // to the adapter.
                FeedSectionLink magazineLink = ((MagazineListItem.MagazineItem) item).link;
                FeedIntents.openSectionLink(getActivity(), magazineLink, navFrom);
            }
        };
        section.getSidebarGroups().subscribe(new rx.functions.Action1<List<SidebarGroup>>() {
            @Override
            public void call(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup group : sidebarGroups) {
                        // Only the first group that has items and the magazine usage type is
                        // shown, and the break below ends the scan. Each emission clears and
                        // rebuilds the list, so a later emission replaces the earlier rows instead
                        // of adding to them.
                        if (group.items != null && group.isMagazineUsageType()) {
                            List<Magazine> magazines = ConversionHelper.feedItemListToMagazineList(group.items);
                            adapter.showLoading = false;
                            adapter.items.clear();
                            if (magazines != null) {
                                for (Magazine magazine : magazines) {
                                    adapter.items.add(new MagazineListItem.MagazineItem(magazine));
                                }
                            }
                            adapter.recyclerAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        });
        return recyclerView;
    }
}
