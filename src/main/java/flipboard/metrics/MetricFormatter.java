package flipboard.metrics;

import flipboard.model.Metric;

/**
 * Display units of metrics.
 */
public class MetricFormatter {
    /** The unit word shown after a metric value, e.g. "readers"; singular when the value is 1. */
    public static String getUnitName(Metric metric) {
        String type = metric.getType();
        if (type == null) return "";
        boolean one = "1".equals(metric.getValue());
        switch (type) {
            case "readers":
                return one ? "reader" : "readers";
            case "followers":
                return one ? "follower" : "followers";
            case "articles":
                return one ? "article" : "articles";
            case "magazines":
                return one ? "magazine" : "magazines";
            case "likes":
                return one ? "like" : "likes";
            default:
                return type;
        }
    }
}
