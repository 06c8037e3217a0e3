package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user-state document synced with the server (muted authors, muted domains).
 */
public class UserState {
    public List<MutedAuthor> mutedAuthors = new ArrayList<>();
    public List<String> mutedSourceDomains = new ArrayList<>();
    public int revision;

    public static class MutedAuthor {
        public String authorUsername;
        public String authorDisplayName;
        public String authorID;
        public String serviceName;
    }
}
