/*
 * Carries one service's settings from the services config. These are its display name and icon,
 * whether composing and read-later are offered, which Android apps can share to it, and the titles
 * for like and share alerts and buttons. Accessors return the parsed fields unchanged, apart from
 * getName.
 */
package flipboard.model;

import java.util.List;

/**
 * Configuration of one social service, from the remote services config.
 */
public class ConfigService {
    public String id;
    public String name;
    public String icon;
    public boolean canCompose;
    public boolean readLater;
    public List<String> androidShareAppPackageName;
    public String shareActionType;
    public boolean defaultShareTextEnabled;
    public String pastTenseLikeAlertTitle;
    public String pastTenseShareAlertTitle;
    public String primaryShareButtonTitle;
    public String secondaryShareButtonTitle;

    public String getName() {
        // Falls back to the service id when the config has no display name.
        return name != null ? name : id;
    }

    public String getIcon() {
        return icon;
    }

    public String pastTenseLikeAlertTitle() {
        return pastTenseLikeAlertTitle;
    }

    public String pastTenseShareAlertTitle() {
        return pastTenseShareAlertTitle;
    }

    public String primaryShareButtonTitle() {
        return primaryShareButtonTitle;
    }

    public String secondaryShareButtonTitle() {
        return secondaryShareButtonTitle;
    }
}
