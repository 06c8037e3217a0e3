// Stand-in for the bottomsheet library's base transformer (com.flipboard.bottomsheet.BaseViewTransformer),
// written from the app's calls only: dims the content in proportion to how far the sheet is open.
package com.flipboard.bottomsheet;

public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekTranslation, BottomSheetLayout layout) {
        return maxTranslation > 0 ? MAX_DIM_ALPHA * translation / maxTranslation : 0;
    }
}
