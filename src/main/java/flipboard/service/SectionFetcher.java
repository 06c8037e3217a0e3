package flipboard.service;

/**
 * Loads the next page of a section (see SectionLoader for the events).
 */
public class SectionFetcher {

    public static void fetchMore(Section section) {
        SectionLoader.fetch(section, true, SectionLoader.DEFAULT_LIMIT);
    }
}
