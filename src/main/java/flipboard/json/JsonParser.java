/*
 * Holds one Gson instance with default settings and wraps it to turn objects into JSON and to
 * parse strings or UTF-8 streams into a given class. RetrofitConverterFactory reuses the same
 * instance, so network and local JSON map fields the same way.
 */
package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * JSON reading and writing; model fields map to JSON keys by their names.
 */
public class JsonParser {
    private static final Gson gson = new GsonBuilder().create();

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object o) {
        try {
            return gson.toJson(o);
        } catch (StackOverflowError e) {
            return String.valueOf(o);
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        // A null string gives null instead of an exception.
        return json == null ? null : gson.fromJson(json, type);
    }

    public static <T> T parse(InputStream in, Class<T> type) {
        // A null stream gives null. The reader is not closed here, so the caller still owns the
        // stream.
        if (in == null) return null;
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }
}
