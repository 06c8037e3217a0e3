package flipboard.model;

/**
 * Metric tokens of an ad, handed back to the ad server when the matching event happens.
 */
public class AdMetricValues {
    public String like;
    public String share;
    public String comment;
    public String viewed;
    public String display;
    public String ad_unsafe_position;
}
