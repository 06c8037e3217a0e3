/*
 * Describes a page layout as a list of areas whose coordinates are fractions of the page, with
 * stacked-layout overrides at two levels. getAreas picks a whole alternate list, and each Area's
 * getters then fall back coordinate by coordinate, so a caller passes the same vertical flag to
 * both.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page layout: areas given as fractions (0..1) of the page, with an optional alternate set for
 * vertically stacked sub-views.
 */
public class SectionPageTemplate {
    public String name;
    public List<Area> areas = new ArrayList<>();
    public List<Area> verticalAreas;

    public SectionPageTemplate() {
    }

    public SectionPageTemplate(String name, List<Area> areas) {
        this.name = name;
        this.areas = areas;
    }

    /**
     * Counts the default areas, even when a vertical list of another size exists.
     */
    public int getNumberOfItems() {
        return areas.size();
    }

    /**
     * An empty vertical list counts as missing, so the default areas come back.
     */
    public List<Area> getAreas(boolean vertical) {
        return vertical && verticalAreas != null && !verticalAreas.isEmpty() ? verticalAreas : areas;
    }

    public static class Area {
        public float x;
        public float y;
        public float width;
        public float height;
        public Float verticalX;
        public Float verticalY;
        public Float verticalWidth;
        public Float verticalHeight;

        public Area() {
        }

        public Area(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Each override is nullable and used only in vertical mode; for x 0.5 with verticalX 0,
         * getX(true) gives 0 and getX(false) gives 0.5.
         */
        public float getX(boolean vertical) {
            return vertical && verticalX != null ? verticalX : x;
        }

        public float getY(boolean vertical) {
            return vertical && verticalY != null ? verticalY : y;
        }

        public float getWidth(boolean vertical) {
            return vertical && verticalWidth != null ? verticalWidth : width;
        }

        public float getHeight(boolean vertical) {
            return vertical && verticalHeight != null ? verticalHeight : height;
        }
    }
}
