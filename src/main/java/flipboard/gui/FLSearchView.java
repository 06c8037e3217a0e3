/*
 * Stacks a single-line SectionSearchBar over a list and registers itself as the bar's result
 * observer. Each batch of results is flattened into two parallel lists: the result items and their
 * display titles. A tapped row's position therefore indexes straight into the items, and that
 * section is opened. Back handling, saved state and focus all act on the bar's query text.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.util.FeedIntents;

/**
 * A search field with the list of matching sections under it; tapping a result opens that section.
 */
public class FLSearchView extends LinearLayout implements SectionSearchBar.SearchResultObserver {

    /**
     * Bundle key for the query text, shared by saveState and restoreState.
     */
    private static final String STATE_QUERY = "flsearchview_query";

    private final SectionSearchBar searchBar;
    private final ListView resultList;
    private final ArrayAdapter<String> resultAdapter;
    /**
     * Kept in the same order and length as the adapter's titles, which onItemClick relies on.
     */
    private final List<SearchResultItem> results = new ArrayList<>();

    public FLSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        searchBar = new SectionSearchBar(context);
        searchBar.setSingleLine(true);
        addView(searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        resultList = new ListView(context);
        resultAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultList.setAdapter(resultAdapter);
        addView(resultList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        searchBar.setSearchResultObserver(this);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResultItem item = results.get(position);
                // Results without a remote id ignore the tap.
                if (item.remoteid != null) {
                    getContext().startActivity(FeedIntents.createSectionIntent(getContext(), String.valueOf(item.remoteid), "search"));
                }
            }
        });
    }

    @Override
    public void onSearchResults(List<SearchResultCategory> categories, String query) {
        // Both lists are cleared together so their indexes stay aligned. A null category list, or
        // a category without items, adds nothing.
        results.clear();
        resultAdapter.clear();
        if (categories != null) {
            for (SearchResultCategory category : categories) {
                if (category.searchResultItems == null) {
                    continue;
                }
                for (SearchResultItem item : category.searchResultItems) {
                    results.add(item);
                    // Results without a title are listed by their remote id.
                    resultAdapter.add(item.title != null ? item.title : String.valueOf(item.remoteid));
                }
            }
        }
        resultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchError(Throwable throwable) {
        // String.valueOf turns a null message into the text "null" rather than passing null on.
        Toaster.showError(getContext(), String.valueOf(throwable.getMessage()));
    }

    @Override
    public void onSearchCleared() {
        results.clear();
        resultAdapter.clear();
        resultAdapter.notifyDataSetChanged();
    }

    /** Back first clears a typed query; returns false when there was nothing to clear. */
    public boolean handleBackPressed() {
        Editable text = searchBar.getText();
        if (text != null && text.length() > 0) {
            searchBar.setText("");
            return true;
        }
        return false;
    }

    public void saveState(Bundle bundle) {
        Editable text = searchBar.getText();
        // A null text stores a null query, which restoreState treats the same as an empty one.
        bundle.putString(STATE_QUERY, text == null ? null : text.toString());
    }

    public void restoreState(Bundle bundle) {
        String query = bundle.getString(STATE_QUERY);
        // An empty or missing query leaves the bar as it is.
        if (!TextUtils.isEmpty(query)) {
            setSearchQuery(query);
        }
    }

    public void setSearchQuery(String query) {
        searchBar.setText(query);
        // Puts the cursor after the restored text.
        searchBar.setSelection(searchBar.length());
    }

    public void requestSearchFocus() {
        searchBar.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard as a soft request, not a forced one.
            imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void release() {
        searchBar.release();
    }
}
