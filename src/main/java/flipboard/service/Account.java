package flipboard.service;

import flipboard.model.UserInfo;

/**
 * One service account linked to the user (the app's own "flipboard" account, a read-later service, ...).
 */
public class Account {
    public String service;
    public boolean readLater;
    public UserInfo userInfo = new UserInfo();

    public String getName() {
        return userInfo.getName();
    }

    public String getService() {
        return service;
    }
}
