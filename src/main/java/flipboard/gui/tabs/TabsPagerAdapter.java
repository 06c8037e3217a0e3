package flipboard.gui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Fragment pager adapter that remembers the fragment of the page currently shown.
 */
public abstract class TabsPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    public T currentFragment;

    public TabsPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /** Kind of tab at {@code position}; adapters with several tab styles override this. */
    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (T) object;
    }
}
