package flipboard.jsbridge;

import flipboard.json.JsonParser;

/**
 * Values handed to a web page through the JavaScript bridge; subclasses add public fields.
 */
public class BaseGlobals {
    public String toJson() {
        return JsonParser.toJson(this);
    }
}
