package flipboard.model.flapresponse;

/**
 * Common part of content API responses.
 */
public class FlipboardBaseResponse {
    public boolean success;
    public String errormessage;
    public int errorcode;
}
