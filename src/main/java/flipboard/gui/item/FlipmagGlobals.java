package flipboard.gui.item;

import flipboard.jsbridge.BaseGlobals;

/**
 * Values handed to the flipmag web page.
 */
public class FlipmagGlobals extends BaseGlobals {

    public int toolbarHeight;

    /**
     * FlipmagItemView passes the action bar height in dp, not pixels.
     */
    public FlipmagGlobals(int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
    }
}
