/*
 * Supplies the per-position tab data that SlidingTitleLayout reads.
 */
package flipboard.gui.board;

public interface TabProvider {
    int getCount();

    boolean isFullWidth(int position);

    boolean isDisabled(int position);

    CharSequence getTitle(int position);

    int getOffset(int position);
}
