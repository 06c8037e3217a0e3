package flipboard.model;

/**
 * Presentation hints of an item (gallery title, click-out button).
 */
public class CustomizationsRenderHints {
    public String galleryTitle;
    public String clickOutButtonText;
    public String clickOutButtonURL;

    public String getGalleryTitle() {
        return galleryTitle;
    }

    public String getClickOutButtonText() {
        return clickOutButtonText;
    }

    public String getClickOutButtonURL() {
        return clickOutButtonURL;
    }
}
