package flipboard.service;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Crash-report listener for saved exceptions; subclasses add a description.
 */
public class CrashReportListener extends CrashManagerListener {
}
