/*
 * Carries a user's profile fields plus the success and error fields inherited from the base
 * response, so one object is both the payload and its status.
 */
package flipboard.model;

import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A user's profile on a service, as the content API returns it.
 */
public class UserInfo extends FlipboardBaseResponse {
    public String userid;
    public String screenname;
    public String name;
    public String description;
    public String profileImageUrl;
    /**
     * Returned by getCookies as this same map, not a copy.
     */
    public Map<String, String> cookies;
    public boolean privateProfile;

    /**
     * The user id has a getter but no setter, unlike the name and description fields.
     */
    public String getUserid() { return userid; }
    public String getScreenname() { return screenname; }
    public void setScreenname(String screenname) { this.screenname = screenname; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public void setProfileImageUrl(String url) { profileImageUrl = url; }
    public Map<String, String> getCookies() { return cookies; }
}
