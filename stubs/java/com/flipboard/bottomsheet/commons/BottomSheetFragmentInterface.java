// Stand-in for the bottomsheet library's fragment contract (com.flipboard.bottomsheet.commons.BottomSheetFragmentInterface),
// written from the app's calls only: a fragment shown as a sheet supplies the transformer for its sheet.
package com.flipboard.bottomsheet.commons;

import com.flipboard.bottomsheet.ViewTransformer;

public interface BottomSheetFragmentInterface {
    ViewTransformer getViewTransformer();
}
