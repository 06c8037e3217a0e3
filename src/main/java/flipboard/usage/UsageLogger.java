/*
 * Sends a general-category event carrying one detail value; submission is asynchronous, so log
 * returns at once.
 */
package flipboard.usage;

import flipboard.toolbox.usage.UsageEvent;

/**
 * Sends one-off diagnostic usage events.
 */
public class UsageLogger {
    public static void log(UsageEvent.EventAction action, String detail) {
        UsageEvent.create(action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.detail, detail)
                .submit();
    }
}
