package flipboard.gui.section.cover;

import flipboard.model.Image;

/** Someone credited on a section cover. */
public class CoverContributor {

    public final String name;
    public final Image image;

    public CoverContributor(String name, Image image) {
        this.name = name;
        this.image = image;
    }
}
