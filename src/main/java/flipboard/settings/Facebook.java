package flipboard.settings;

/**
 * Settings of the Facebook link; mirrors the keys of Settings.getPrefsFor(Facebook.class).
 */
public class Facebook {
    public static boolean implicit_share_facebook = Settings.getPrefsFor(Facebook.class).getBoolean("implicit_share_facebook", false);
}
