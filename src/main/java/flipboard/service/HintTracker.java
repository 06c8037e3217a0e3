package flipboard.service;

/**
 * Remembers in the preferences which hints the user has seen.
 */
public class HintTracker {
    private static final HintTracker instance = new HintTracker();

    public static HintTracker getInstance() {
        return instance;
    }

    public void markHintSeen(String hintId) {
        FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("hint_seen_" + hintId, true).apply();
    }
}
