/*
 * Holds one analytics event: a fixed action, category and creation time, plus a mutable ordered
 * map of data keyed by enum names. set and get share that map, toJson wraps it with the action,
 * category and time, and submit posts that JSON asynchronously with the app's OkHttp client.
 */
package flipboard.toolbox.usage;

import java.util.LinkedHashMap;
import java.util.Map;

import flipboard.json.JsonParser;
import flipboard.service.FlipboardManager;
import flipboard.util.Log;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One usage event: an action in a category plus data, sent as JSON to the content API
 * ("v1/usage" under the pref "flap_base_url").
 */
public class UsageEvent {
    private static final Log log = Log.getLog("usage");
    /**
     * Content type of the request body built in submit.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public enum EventCategory {
        item, section, general, firstlaunch, magazine, widget
    }

    public enum EventAction {
        comment, social_card_view, like, unlike, tap_share, share, read_later, tap_invite_contributor, enter, exit, edit, unwanted, flip
    }

    public enum CommonEventData {
        nav_from, tap_count, type, success, method, target_id, section_id, view_count, magazine_id, url, partner_id,
        item_id, item_partner_id, item_type, service, detail, time_spent
    }

    public enum MethodEventData {
        new_user, existing_user
    }

    public enum EventDataType {
        change_cover, personalize
    }

    public enum InviteTarget {
        email
    }

    public final EventAction action;
    public final EventCategory category;
    /**
     * Captured when the event is built, not when it is submitted; milliseconds since the epoch.
     */
    public final long time = System.currentTimeMillis();
    /**
     * Insertion order is kept, so data keys appear in the JSON in the order they were first set.
     */
    public final Map<String, Object> data = new LinkedHashMap<>();

    public UsageEvent(EventAction action, EventCategory category) {
        this.action = action;
        this.category = category;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action, category);
    }

    public UsageEvent set(CommonEventData key, Object value) {
        if (value == null) {
            data.remove(key.name());
        } else {
            // Enum values are stored by name, so InviteTarget.email is sent as "email"; a null
            // value removes the key instead of storing null, so the JSON never carries null data
            // entries from set.
            data.put(key.name(), value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        return this;
    }

    public Object get(CommonEventData key) {
        return data.get(key.name());
    }

    public String toJson() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("event_action", action.name());
        body.put("event_category", category.name());
        body.put("time", time);
        body.put("data", data);
        return JsonParser.toJson(body);
    }

    /** Sends the event in the background; failures are only logged. */
    public void submit() {
        FlipboardManager manager = FlipboardManager.getInstance();
        // The path is appended directly to this base, so the base URL must end with a slash.
        String base = manager.getFlapClient().getBaseUrl();
        OkHttpClient client = manager.getNetworkManager().getOkHttpClient();
        Request request = new Request.Builder()
                .url(base + "v1/usage")
                .post(RequestBody.create(JSON, toJson()))
                .build();
        // enqueue returns at once and OkHttp runs the call on its own threads, so the callbacks
        // never run on the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                log.warning("usage event not sent: %s", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is only closed to free the connection; error statuses are treated
                // the same as success and are not logged.
                response.close();
            }
        });
    }
}
