package flipboard.service;

import flipboard.model.FeedItem;

public class CoverValidator {

    /** A section cover needs a cover image. */
    public static boolean isValid(FeedItem cover) {
        return cover != null && cover.getCoverImage() != null;
    }
}
