package flipboard.model;

/**
 * A category offered on first launch.
 */
public class FirstRunSection {
    public String remoteid;
    public String title;
    public String feedType;
    public String selectedImageName;
}
