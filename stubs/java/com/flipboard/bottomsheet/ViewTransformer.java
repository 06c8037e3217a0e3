// Stand-in for the bottomsheet library's view transformer (com.flipboard.bottomsheet.ViewTransformer),
// written from the app's calls only: changes the content view as the sheet moves, and says how much
// to dim the content.
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    /**
     * @param translation     how far the sheet is shown above the bottom edge, in pixels
     * @param peekTranslation the sheet's peek height
     * @param contentView     the layout's content view
     */
    void transformView(float translation, float peekTranslation, BottomSheetLayout layout, View contentView);

    /** The dim alpha (0..1) laid over the content at this translation. */
    float getDimAlpha(float translation, float maxTranslation, float peekTranslation, BottomSheetLayout layout);
}
