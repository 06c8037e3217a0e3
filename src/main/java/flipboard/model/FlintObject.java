package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the ad server.
 */
public class FlintObject {
    public boolean success;
    public List<Ad> ads = new ArrayList<>();
}
