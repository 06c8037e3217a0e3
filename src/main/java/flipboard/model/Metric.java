package flipboard.model;

/**
 * A named count shown for a profile or magazine, e.g. type "readers".
 */
public class Metric {
    public String type;
    public String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
