/*
 * Holds a selectable topic; equality and hashing go by remoteid, so two instances with the same id
 * match in sets and maps.
 */
package flipboard.model;

/**
 * A topic that can be added to a board.
 */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String feedType;
    public boolean preselect;
    /**
     * Transient, so Gson leaves these flags out, and equals ignores them.
     */
    public transient boolean isSelected;
    public transient boolean isQuasiTopic;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TopicInfo)) return false;
        TopicInfo other = (TopicInfo) o;
        // Without a remoteid, a topic equals only itself.
        return remoteid != null ? remoteid.equals(other.remoteid) : other.remoteid == null && super.equals(o);
    }

    @Override
    public int hashCode() {
        return remoteid != null ? remoteid.hashCode() : System.identityHashCode(this);
    }
}
