package flipboard.app.pager;

import android.graphics.Canvas;
import android.view.View;

/**
 * A view a pager can show page by page.
 */
public interface PagedItem {

    int getPageCount();

    int getCurrentPage();

    void setCurrentPage(int page);

    void setNextViewIndex(int index);

    void drawPage(Canvas canvas, int index);

    View getView();
}
