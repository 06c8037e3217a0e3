package flipboard.model;

/**
 * A companion ad shown next to a promoted item.
 */
public class CompanionAds {
    public static final int INDEX_BEFORE_PROMOTED_ITEM = 0;

    public Ad companion_ad;
    public boolean isOutsideCarousel;
    public int index;
}
