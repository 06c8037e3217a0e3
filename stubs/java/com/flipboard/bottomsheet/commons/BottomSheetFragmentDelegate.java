// Stand-in for the bottomsheet library's fragment helper (com.flipboard.bottomsheet.commons.BottomSheetFragmentDelegate),
// written from the app's calls only: the bookkeeping a fragment shown as a sheet keeps (its fields are
// read and set by the fragment's own lifecycle methods). When the sheet is dismissed by the user, the
// fragment is removed as a dialog fragment would be.
package com.flipboard.bottomsheet.commons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

public final class BottomSheetFragmentDelegate implements OnSheetDismissedListener {
    /** The id of the BottomSheetLayout to show in; -1 when unset. */
    public int bottomSheetLayoutId = -1;
    public BottomSheetLayout bottomSheetLayout;
    public boolean dismissed;
    public boolean shownByMe;
    public boolean viewDestroyed;
    public boolean showsBottomSheet = true;
    public int backStackId = -1;
    public final BottomSheetFragmentInterface fragmentInterface;
    public final Fragment fragment;

    public BottomSheetFragmentDelegate(BottomSheetFragmentInterface sheetFragment) {
        fragmentInterface = sheetFragment;
        fragment = (Fragment) sheetFragment;
    }

    @Override
    public void onDismissed(BottomSheetLayout layout) {
        layout.removeOnSheetDismissedListener(this);
        if (!viewDestroyed) {
            dismissInternal();
        }
    }

    private void dismissInternal() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        shownByMe = false;
        bottomSheetLayout = null;
        viewDestroyed = true;
        FragmentManager fm = fragment.getFragmentManager();
        if (fm == null) {
            return;
        }
        if (backStackId >= 0) {
            fm.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            backStackId = -1;
        } else {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
