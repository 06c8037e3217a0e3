package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A content API response carrying one free-form result object.
 */
public class FlapObjectResult extends FlipboardBaseResponse {
    public Object result;
}
