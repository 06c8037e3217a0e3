/*
 * Creates a usage event for a section action, adding the section's remote id when it is known.
 */
package flipboard.usage;

import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Builds usage events about a section.
 */
public class UsageEventFactory {
    public static UsageEvent create(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section) {
        UsageEvent event = UsageEvent.create(action, category);
        // A missing section or metadata, or a null remote id, leaves section_id out of the data.
        if (section != null && section.meta != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.meta.getRemoteid());
        }
        return event;
    }
}
