/*
 * Lists the entries of one section belonging to a linked account and opens an entry's section when
 * tapped. onCreateView works out the section id from the arguments set by newInstance. It shows
 * the items the section already holds, then starts a load. A one-shot observer refreshes the list
 * when that load finishes. The items field and the adapter are filled together by show, so a row
 * index in the list is also an index into items.
 */
package flipboard.gui.personal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.FlipboardFragment;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.toolbox.SectionUpdateListener;
import flipboard.util.FeedIntents;

/**
 * A list page of a linked service account (e.g. its followers or lists): the items of the
 * section "auth/{accountId}/{pageKey}" (or of the section list item); tapping an entry opens its section.
 */
public class ServiceListFragment extends FlipboardFragment {

    private static final String ARG_ACCOUNT_ID = "key_account_id";
    private static final String ARG_PAGE_KEY = "key_pagekey";
    private static final String ARG_TITLE = "key_title";
    private static final String ARG_SECTION_LIST_ITEM = "key_section_list_item";

    private final List<FeedItem> items = new ArrayList<>();

    public static ServiceListFragment newInstance(String accountId, String pageKey, String title, String sectionListItem) {
        ServiceListFragment fragment = new ServiceListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_ID, accountId);
        args.putString(ARG_PAGE_KEY, pageKey);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SECTION_LIST_ITEM, sectionListItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments are treated as an empty bundle, which leaves sectionId null and the
        // list empty.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (args.getString(ARG_TITLE) != null) {
            getActivity().setTitle(args.getString(ARG_TITLE));
        }
        String pageKey = args.getString(ARG_PAGE_KEY);
        // A page of the account's service, e.g. "auth/microblog/findFriends".
        String sectionId = args.getString(ARG_SECTION_LIST_ITEM) != null ? args.getString(ARG_SECTION_LIST_ITEM)
                : pageKey != null ? "auth/" + args.getString(ARG_ACCOUNT_ID) + "/" + pageKey : null;
        // The ListView is built in code and uses the platform's one-line list row.
        final ListView list = new ListView(inflater.getContext());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        if (sectionId != null) {
            // The account id is passed as well, so the section is tied to that account.
            final Section section = FlipboardManager.getInstance().getAccountStore().getSectionById(sectionId, null, null, args.getString(ARG_ACCOUNT_ID), null);
            section.ensureItemsLoaded();
            // Shows the items already cached before the network load completes.
            show(section, adapter);
            // The observer is registered before load is called, so the end of that load can't be
            // missed.
            section.addObserver(new SectionUpdateListener() {
                @Override
                public void onSectionUpdate(Object source, Object key, Object extra) {
                    if (key == Section.UpdateState.END_UPDATE) {
                        // Removes itself on the first completed update, so only this load triggers
                        // a refresh.
                        section.removeObserver(this);
                        show(section, adapter);
                    }
                }
            });
            SectionLoader.load(section, 0);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works because show keeps items in the same order as the adapter rows.
                FeedItem item = items.get(position);
                // Entries without a section link do nothing when tapped. Only the first link is
                // opened.
                if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
                    FeedIntents.openSectionLink(getActivity(), item.getSectionLinks().get(0), "service_list");
                }
            }
        });
        return list;
    }

    private void show(Section section, ArrayAdapter<String> adapter) {
        // Both lists are rebuilt from scratch, which keeps row positions and items in step after
        // each refresh.
        items.clear();
        items.addAll(section.items);
        adapter.clear();
        for (FeedItem item : items) {
            // Label is the author name when present, otherwise the title.
            adapter.add(item.getAuthorDisplayName() != null ? item.getAuthorDisplayName() : item.getTitle());
        }
    }
}
