/*
 * Lays category tiles out in a fixed grid whose rows and columns are picked once from the screen
 * in the constructor. onMeasure gives each child the same exact size, which is the available space
 * minus the gaps, divided evenly. It also records the gap that onLayout then uses to centre the
 * block and place children row by row. The static bindTile styles one tile for its selected or
 * unselected state, sharing the grayscale filter the constructor builds.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.resources.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

public class SelectCategoriesGrid extends ViewGroup {

    private int tileMargin;
    private int rows;
    private int columns;
    public boolean compact;
    /**
     * Static, so it is shared by all grids and by bindTile, and each constructor call rebuilds it.
     */
    private static ColorMatrixColorFilter grayscaleFilter;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Saturation 0 removes colour, then the scale keeps RGB and multiplies alpha by 0.4, so
        // unselected images draw gray at 40% opacity.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrix rgba = new ColorMatrix();
        rgba.setScale(1f, 1f, 1f, 0.4f);
        cm.postConcat(rgba);

        grayscaleFilter = new ColorMatrixColorFilter(cm);

        compact = false;
        // Phones below 600dp smallest width get 6 rows of 3 and compact mode; tablets get 3 rows
        // of 6 in landscape and 5 rows of 4 otherwise.
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            rows = 6;
            columns = 3;
            compact = true;
        } else {
            // Tablet
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rows = 3;
                columns = 6;
            } else {
                rows = 5;
                columns = 4;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Read here rather than in the constructor; onLayout relies on this value, so it holds
        // only after a measure pass.
        tileMargin = getResources().getDimensionPixelSize(R.dimen.category_chooser_tile_margin);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int childCount = getChildCount();

        // Integer division drops the remainder. Example: width 1080, 3 columns and margin 16 give
        // (1080 - 32) / 3 = 349.
        int childWidth = (width - (tileMargin * (columns - 1))) / columns;
        int childHeight = (height - (tileMargin * (rows - 1))) / rows;

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int totalWidth = r - l;
        int totalHeight = b - t;

        // Uses the first child's size for all of them, which holds because onMeasure gave every
        // child the same spec; with the example above the block is 1079 wide and leftMargin is
        // (1080 - 1079) / 2 = 0.
        int childTotalWidth = columns * getChildAt(0).getMeasuredWidth() + (columns - 1) * tileMargin;
        int childTotalHeight = rows * getChildAt(0).getMeasuredHeight() + (rows - 1) * tileMargin;
        int leftMargin = (totalWidth - childTotalWidth) / 2;
        int topMargin = (totalHeight - childTotalHeight) / 2;

        for (int i = 0; i < childCount; i++) {
            // Row-major order: with 3 columns, child 4 sits at column 1 of row 1.
            int col = i % columns;
            int row = i / columns;

            int childL = col * (getChildAt(i).getMeasuredWidth() + tileMargin) + leftMargin;
            int childT = row * (getChildAt(i).getMeasuredHeight() + tileMargin) + topMargin;
            int childR = childL + getChildAt(i).getMeasuredWidth();
            int childB = childT + getChildAt(i).getMeasuredHeight();

            getChildAt(i).layout(childL, childT, childR , childB);
        }
    }

    public static void bindTile(Context context, View card, FLStaticTextView titleTextView, FirstRunSection item, boolean isSelected) {
        ImageView overlayImageView = (ImageView) card.findViewById(R.id.first_run_tile_overlay);
        // Selected tiles show the checkmark and white title text; unselected ones clear the
        // overlay and use black text.
        if (isSelected) {
            overlayImageView.setImageResource(R.drawable.cat_checkmark);
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        } else {
            overlayImageView.setImageDrawable(null);
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        ImageView imageView = (ImageView) card.findViewById(R.id.first_run_tile_image);
        // Dashes become underscores and the last four characters are dropped, e.g.
        // "arts-culture.png" gives "arts_culture", which is looked up as a drawable name. With no
        // selected image name, the image, filter and gradient are left untouched.
        String imageName = item.selectedImageName != null
                ? item.selectedImageName.replaceAll("-", "_").substring(0, item.selectedImageName.length() - 4) : null;
        if (imageName != null) {
            View gradient = card.findViewById(R.id.tile_gradient);
            if (isSelected) {
                imageView.setColorFilter(null);
                gradient.setBackgroundResource(R.drawable.gradient_top_half);
            } else {
                imageView.setColorFilter(grayscaleFilter);
                gradient.setBackgroundResource(R.drawable.gradient_top_half_white);
            }
            // getIdentifier resolves the name against this package's drawables at run time.
            imageView.setImageResource(context.getResources().getIdentifier(imageName, "drawable", context.getPackageName()));
        }
    }
}
