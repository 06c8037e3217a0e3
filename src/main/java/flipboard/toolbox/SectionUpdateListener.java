package flipboard.toolbox;

/**
 * Receives updates from an observed object (a section or the manager).
 */
public interface SectionUpdateListener {
    void onSectionUpdate(Object source, Object key, Object extra);
}
