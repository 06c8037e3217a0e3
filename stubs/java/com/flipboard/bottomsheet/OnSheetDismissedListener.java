// Stand-in for the bottomsheet library's dismissal listener (com.flipboard.bottomsheet.OnSheetDismissedListener),
// written from the app's calls only.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout layout);
}
