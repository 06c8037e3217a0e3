/*
 * Builds item and flip usage events, filling the common data keys from a section and an item;
 * nothing is sent until the caller submits the event.
 */
package flipboard.usage;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Builds usage events for items and flips.
 */
public class UsageHelper {

    /** An event about an item in a section, carrying the section, item ids, url, type and service. */
    public static UsageEvent createItemEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section, FeedItem item, String service) {
        UsageEvent event = UsageEvent.create(action, category);
        // Without a section or its metadata, no section_id is set.
        if (section != null && section.meta != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.meta.getRemoteid());
        }
        // Each set with a null value removes the key, so missing item fields are simply absent
        // from the JSON.
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.getId());
            event.set(UsageEvent.CommonEventData.item_type, item.getType());
            event.set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID());
            event.set(UsageEvent.CommonEventData.url, item.getSourceURL());
        }
        // A null service likewise leaves the service key out.
        event.set(UsageEvent.CommonEventData.service, service);
        return event;
    }

    public static UsageEvent createFlipEvent(String navFrom) {
        // A null navFrom leaves nav_from out.
        return UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.nav_from, navFrom);
    }
}
