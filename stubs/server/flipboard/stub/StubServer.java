// Stand-in for the app's servers, run on the loopback address and a free port: the content API (the
// paths of flipboard.service.FlapNetwork, kept in memory and loaded from a content JSON file), the
// config files (served from a directory), the ad server (answers the ads the content file holds for a section, records impressions, clicks
// and metrics), brand-safety keys, usage events and HockeyApp's crash uploads. Tests read back what it recorded.
package flipboard.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public final class StubServer {
    private static final Gson GSON = new Gson();

    private final File configDir;
    private final MockWebServer server;
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<RecordedRequest>());

    // Content state, loaded from the content file.
    private final JsonObject user;
    private final Map<String, JsonObject> sections = new LinkedHashMap<>();
    private final Map<String, JsonArray> comments = new HashMap<>();
    private final Map<String, JsonObject> boards = new HashMap<>();
    private final JsonArray topics;
    private final JsonObject suggestions;
    private final JsonObject contributors;
    private final JsonObject sidebars;
    private final JsonObject profileMetrics;
    private final JsonObject brandSafety;
    private final JsonObject ads;

    // State the app changes.
    private final Map<String, Boolean> likes = new LinkedHashMap<>();
    private final Map<String, String> votes = new LinkedHashMap<>();
    private final Set<String> blocks = new LinkedHashSet<>();
    private final Map<String, List<JsonObject>> recorded = new HashMap<>();
    private final Map<String, Map.Entry<String, byte[]>> avatars = new HashMap<>();
    private int nextId = 1;
    private volatile boolean unreachable;

    /**
     * Serves through the given server, started or not (the tests keep one for their whole run).
     *
     * @param contentFile the starting content (see stubs/server/sample-content.json for its shape)
     * @param configDir   the directory whose files are served as config files, by file name
     */
    public StubServer(File contentFile, File configDir, MockWebServer server) throws IOException {
        this.server = server;
        this.configDir = configDir;
        JsonObject content;
        try (Reader reader = new InputStreamReader(Files.newInputStream(contentFile.toPath()), StandardCharsets.UTF_8)) {
            content = JsonParser.parseReader(reader).getAsJsonObject();
        }
        user = object(content, "user");
        if (!user.has("state")) {
            user.add("state", new JsonObject());
        }
        for (Map.Entry<String, JsonElement> e : object(content, "sections").entrySet()) {
            JsonObject section = e.getValue().getAsJsonObject();
            if (!section.has("items")) {
                section.add("items", new JsonArray());
            }
            sections.put(e.getKey(), section);
        }
        for (Map.Entry<String, JsonElement> e : object(content, "comments").entrySet()) {
            comments.put(e.getKey(), e.getValue().getAsJsonArray());
        }
        for (Map.Entry<String, JsonElement> e : object(content, "boards").entrySet()) {
            boards.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        topics = content.has("topics") ? content.getAsJsonArray("topics") : new JsonArray();
        suggestions = object(content, "suggestions");
        contributors = object(content, "contributors");
        sidebars = object(content, "sidebar");
        profileMetrics = object(content, "profileMetrics");
        brandSafety = object(content, "brandSafety");
        ads = object(content, "ads");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                return unreachable ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : handle(request);
            }
        });
    }

    /** The base URL, ending in "/"; set it as the content, config and ad server base URL. */
    public String url() {
        return server.url("/").toString();
    }

    /** From now on every connection is dropped at once, as by a host that is down. */
    public void goUnreachable() {
        unreachable = true;
    }

    // ---- what tests read back ----

    public List<RecordedRequest> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized JsonObject section(String id) {
        JsonObject section = sections.get(id);
        return section == null ? null : section.deepCopy();
    }

    public synchronized JsonArray comments(String itemId) {
        JsonArray list = comments.get(itemId);
        return list == null ? new JsonArray() : list.deepCopy();
    }

    public synchronized JsonObject board(String boardId) {
        JsonObject board = boards.get(boardId);
        return board == null ? null : board.deepCopy();
    }

    public synchronized JsonObject user() {
        return user.deepCopy();
    }

    public synchronized Map<String, Boolean> likes() {
        return new LinkedHashMap<>(likes);
    }

    public synchronized Map<String, String> votes() {
        return new LinkedHashMap<>(votes);
    }

    public synchronized Set<String> blocks() {
        return new LinkedHashSet<>(blocks);
    }

    /**
     * What was sent of one kind, in order: "flag", "share", "readLater", "compose", "invite", "logout",
     * "usage", "adQuery", "adImpression", "adClick", "adMetric", "crash". Each entry holds the request's parameters.
     */
    public synchronized List<JsonObject> recorded(String kind) {
        List<JsonObject> list = recorded.get(kind);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    // ---- dispatch ----

    private synchronized MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().substring(1);
        String method = request.getMethod();
        try {
            if (path.startsWith("v1/")) {
                MockResponse response = content(method, path.substring(3), url, request);
                if (response != null) {
                    return response;
                }
            }
            if (path.startsWith("avatars/") && avatars.containsKey(path.substring("avatars/".length()))) {
                Map.Entry<String, byte[]> image = avatars.get(path.substring("avatars/".length()));
                return new MockResponse().setHeader("Content-Type", String.valueOf(image.getKey())).setBody(new okio.Buffer().write(image.getValue()));
            }
            if (path.startsWith("api/2/apps/") && path.endsWith("/crashes/")) {
                add("crash", params(form(request)));
                return new MockResponse().setResponseCode(201);
            }
            if (path.startsWith("brandsafety/")) {
                JsonElement keys = brandSafety.get(path.substring("brandsafety/".length()));
                return keys == null ? notFound() : json(keys).setHeader("Cache-Control", "max-age=3600");
            }
            MockResponse ad = ad(path, url);
            if (ad != null) {
                return ad;
            }
            if ("GET".equals(method) && path.startsWith("images/") && path.endsWith(".png")) {
                return png(path, 64, 48);
            }
            if ("GET".equals(method)) {
                MockResponse config = config(path, request);
                if (config != null) {
                    return config;
                }
            }
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
        return notFound();
    }

    private MockResponse content(String method, String path, HttpUrl url, RecordedRequest request) throws RuntimeException {
        boolean post = "POST".equals(method);
        switch (path) {
            case "sections/feed":
                return sectionFeed(url.queryParameter("section"), intParam(url, "limit", 20), url.queryParameter("pageKey"));
            case "sections/sidebar": {
                JsonElement groups = sidebars.get(url.queryParameter("section"));
                return json(groups != null ? groups : new JsonArray());
            }
            case "boards": {
                JsonObject board = boards.get(url.queryParameter("boardId"));
                return board == null ? notFound() : json(boardsResponse(board));
            }
            case "boards/customize":
                return json(boardsResponse(customize(url.queryParameter("topic"))));
            case "boards/update":
                return post ? updateBoard(url) : null;
            case "magazines/contributors": {
                JsonObject result = success(true);
                JsonElement list = contributors.get(url.queryParameter("section"));
                result.add("contributors", list != null ? list : new JsonArray());
                return json(result);
            }
            case "magazines/invite":
                return invite(url);
            case "social/comments":
                return post ? addComment(url, request) : listComments(url.queryParameter("oid"));
            case "social/comments/vote":
                return post ? vote(url) : null;
            case "social/comments/flag":
                return post ? record("flag", url, "comment") : null;
            case "social/activity":
                return json(activity(url.queryParameterValues("oid")));
            case "social/like":
                return post ? like(url) : null;
            case "social/share":
                return post ? record("share", url, null) : null;
            case "social/readlater":
                return post ? record("readLater", url, null) : null;
            case "social/block":
            case "social/unblock":
                return post ? block(url, path.endsWith("/block")) : null;
            case "social/flag/magazine":
                return post ? record("flag", url, "magazine") : null;
            case "social/flag/item":
                return post ? record("flag", url, "item") : null;
            case "social/flag/user":
                if (post && url.queryParameter("userid") == null) {
                    return json(success(false));
                }
                return post ? record("flag", url, "user") : null;
            case "users/privacy":
                return post ? privacy(url) : null;
            case "users/profile":
                return post ? profile(url) : null;
            case "users/avatar":
                return post ? avatar(request) : null;
            case "users/me":
                return json(currentUser());
            case "users/login":
                return post ? login(form(request)) : null;
            case "users/create":
                return post ? create(form(request)) : null;
            case "users/state":
                return post ? state(request) : null;
            case "users/services/logout":
                return post ? logout(url) : null;
            case "search":
                return json(search(url.queryParameter("q")));
            case "social/compose":
                return post ? record("compose", url, null) : null;
            case "magazines/flip":
                return post ? flip(url) : null;
            case "magazines/cover":
                return post ? cover(url) : null;
            case "magazines/remove":
                return post ? removeFromMagazine(url) : null;
            case "usage":
                return post ? usage(request) : null;
            default:
                return null;
        }
    }

    // ---- content API ----

    private MockResponse sectionFeed(String sectionId, int limit, String pageKey) {
        JsonObject section = sections.get(sectionId);
        if (section == null) {
            return notFound();
        }
        if (sectionId.startsWith("auth/") && flipboardUserInfo() == null) {
            // Signed-in sections need the account that logoutService removed.
            JsonObject relogin = success(false);
            relogin.addProperty("action", "relogin");
            return json(relogin);
        }
        JsonArray items = section.getAsJsonArray("items");
        int from = pageKey == null ? 0 : Integer.parseInt(pageKey);
        int to = Math.min(items.size(), from + Math.max(limit, 1));
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) {
            page.add(items.get(i).deepCopy());
        }
        JsonObject result = success(true);
        result.add("meta", section.has("meta") ? section.get("meta").deepCopy() : new JsonObject());
        result.add("items", page);
        boolean end = to >= items.size();
        if (!end) {
            result.addProperty("pageKey", String.valueOf(to));
        }
        result.addProperty("endOfFeed", end);
        return json(result);
    }

    private JsonObject boardsResponse(JsonObject group) {
        JsonObject response = new JsonObject();
        JsonArray results = new JsonArray();
        results.add(group.deepCopy());
        response.add("results", results);
        return response;
    }

    /** Suggested topics for a root topic (with the server's preselection); all topics when none is given. */
    private JsonObject customize(String rootTopicId) {
        JsonObject group = new JsonObject();
        JsonElement suggested = rootTopicId == null ? null : suggestions.get(rootTopicId);
        group.add("subsections", suggested != null ? suggested.deepCopy() : topics.deepCopy());
        JsonObject root = findTopic(rootTopicId);
        if (root != null) {
            group.add("rootTopic", root);
        }
        return group;
    }

    private MockResponse updateBoard(HttpUrl url) {
        JsonObject board = boards.get(url.queryParameter("boardId"));
        if (board == null) {
            return notFound();
        }
        int version = board.has("version") ? board.get("version").getAsInt() : 0;
        if (intParam(url, "version", -1) != version) {
            return new MockResponse().setResponseCode(409).setBody("board version changed");
        }
        JsonArray subsections = board.has("subsections") ? board.getAsJsonArray("subsections") : new JsonArray();
        for (String removed : url.queryParameterValues("remove")) {
            for (int i = subsections.size() - 1; i >= 0; i--) {
                if (removed.equals(string(subsections.get(i).getAsJsonObject(), "remoteid"))) {
                    subsections.remove(i);
                }
            }
        }
        for (String added : url.queryParameterValues("add")) {
            JsonObject topic = findTopic(added);
            if (topic == null) {
                topic = new JsonObject();
                topic.addProperty("remoteid", added);
            }
            topic.remove("preselect");
            subsections.add(topic);
        }
        board.add("subsections", subsections);
        board.addProperty("version", version + 1);
        return json(boardsResponse(board));
    }

    private JsonObject findTopic(String remoteid) {
        if (remoteid == null) {
            return null;
        }
        for (JsonElement topic : topics) {
            if (remoteid.equals(string(topic.getAsJsonObject(), "remoteid"))) {
                return topic.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    private MockResponse invite(HttpUrl url) {
        String sectionId = url.queryParameter("section");
        if (!sections.containsKey(sectionId)) {
            return notFound();
        }
        String link = url() + "invite/" + Integer.toHexString((sectionId + nextId++).hashCode());
        JsonObject result = success(true);
        result.addProperty("link", link);
        result.addProperty("subject", url.queryParameter("title"));
        result.addProperty("body", url.queryParameter("title") + " " + link);
        JsonObject entry = params(url);
        entry.addProperty("link", link);
        add("invite", entry);
        return json(result);
    }

    private MockResponse listComments(String oid) {
        JsonObject result = success(true);
        JsonArray list = comments.get(oid);
        result.add("comments", list != null ? list.deepCopy() : new JsonArray());
        return json(result);
    }

    private MockResponse addComment(HttpUrl url, RecordedRequest request) {
        String oid = url.queryParameter("oid");
        String text = url.queryParameter("text");
        if (oid == null || text == null || text.trim().isEmpty()) {
            return json(success(false));
        }
        JsonObject info = flipboardUserInfo();
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "c" + nextId++);
        comment.addProperty("service", "flipboard");
        comment.addProperty("userid", info != null ? string(info, "userid") : string(user, "userId"));
        comment.addProperty("authorUsername", info != null ? string(info, "screenname") : null);
        comment.addProperty("authorDisplayName", info != null ? string(info, "name") : null);
        comment.addProperty("parentCommentId", url.queryParameter("parent"));
        comment.addProperty("text", text);
        comment.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        String body = request.getBody().readUtf8();
        if (!body.isEmpty()) {
            comment.add("mentions", JsonParser.parseString(body));
        }
        JsonArray list = comments.get(oid);
        if (list == null) {
            list = new JsonArray();
            comments.put(oid, list);
        }
        list.add(comment);
        for (JsonObject item : itemsWithId(oid)) {
            commentary(item).addProperty("commentCount", list.size());
        }
        JsonObject result = success(true);
        result.add("result", comment.deepCopy());
        return json(result);
    }

    private MockResponse vote(HttpUrl url) {
        String commentId = url.queryParameter("commentid");
        for (JsonArray list : comments.values()) {
            for (JsonElement comment : list) {
                if (commentId != null && commentId.equals(string(comment.getAsJsonObject(), "id"))) {
                    votes.put(commentId, url.queryParameter("vote"));
                    return json(success(true));
                }
            }
        }
        return json(success(false));
    }

    private JsonObject activity(List<String> oids) {
        JsonObject result = new JsonObject();
        JsonArray metrics = new JsonArray();
        JsonArray commentary = new JsonArray();
        int likeCount = 0;
        int shareCount = 0;
        for (String oid : oids) {
            JsonElement m = profileMetrics.get(oid);
            if (m != null) {
                metrics.addAll(m.getAsJsonArray().deepCopy());
            }
            JsonArray list = comments.get(oid);
            if (list != null) {
                commentary.addAll(list.deepCopy());
            }
            if (Boolean.TRUE.equals(likes.get(oid))) {
                likeCount++;
            }
            for (JsonObject share : recorded("share")) {
                if (oid.equals(string(share, "oid"))) {
                    shareCount++;
                }
            }
        }
        result.add("profileMetrics", metrics);
        result.add("comments", commentary);
        result.addProperty("commentCount", commentary.size());
        result.addProperty("likeCount", likeCount);
        result.addProperty("shareCount", shareCount);
        return result;
    }

    private MockResponse like(HttpUrl url) {
        String oid = url.queryParameter("oid");
        boolean liked = Boolean.parseBoolean(url.queryParameter("liked"));
        List<JsonObject> items = itemsWithId(oid);
        if (oid == null || items.isEmpty()) {
            return json(success(false));
        }
        boolean before = Boolean.TRUE.equals(likes.get(oid));
        likes.put(oid, liked);
        for (JsonObject item : items) {
            item.addProperty("liked", liked);
            JsonObject commentary = commentary(item);
            int count = commentary.has("likeCount") ? commentary.get("likeCount").getAsInt() : 0;
            commentary.addProperty("likeCount", count + (liked == before ? 0 : liked ? 1 : -1));
        }
        JsonObject result = success(true);
        result.addProperty("liked", liked);
        result.addProperty("implicitShare", url.queryParameter("implicitShare"));
        return json(result);
    }

    private MockResponse block(HttpUrl url, boolean block) {
        List<String> ids = url.queryParameterValues("userid");
        if (ids.isEmpty()) {
            return json(success(false));
        }
        if (block) {
            blocks.addAll(ids);
        } else {
            blocks.removeAll(ids);
        }
        return json(success(true));
    }

    private MockResponse privacy(HttpUrl url) {
        boolean isPrivate = Boolean.parseBoolean(url.queryParameter("private"));
        user.addProperty("privateProfile", isPrivate);
        JsonObject result = success(true);
        result.addProperty("privateProfile", isPrivate);
        return json(result);
    }

    private MockResponse profile(HttpUrl url) {
        JsonObject info = flipboardUserInfo();
        String name = url.queryParameter("name");
        String screenname = url.queryParameter("screenname");
        JsonObject result;
        if (info == null) {
            result = failure("No account to update");
        } else if (name == null || name.trim().isEmpty()) {
            result = failure("Name must not be empty");
        } else if (screenname != null && screennameTaken(screenname, info)) {
            result = failure("Username is already taken");
        } else {
            info.addProperty("name", name);
            if (screenname != null) {
                info.addProperty("screenname", screenname);
            }
            if (url.queryParameter("description") != null) {
                info.addProperty("description", url.queryParameter("description"));
            }
            if (url.queryParameter("imageUrl") != null) {
                info.addProperty("profileImageUrl", url.queryParameter("imageUrl"));
            }
            result = success(true);
            result.add("result", info.deepCopy());
        }
        return json(result);
    }

    /** Keeps an uploaded avatar image and answers the URL it is served under. */
    private MockResponse avatar(RecordedRequest request) {
        if (request.getBodySize() <= 0) {
            return json(failure("No image"));
        }
        String name = "avatar" + nextId++;
        avatars.put(name, new AbstractMap.SimpleEntry<>(request.getHeader("Content-Type"), request.getBody().readByteArray()));
        JsonObject detail = new JsonObject();
        detail.addProperty("url", url() + "avatars/" + name);
        JsonObject result = success(true);
        result.add("result", detail);
        return json(result);
    }

    private boolean screennameTaken(String screenname, JsonObject own) {
        for (JsonElement taken : user.has("takenScreennames") ? user.getAsJsonArray("takenScreennames") : new JsonArray()) {
            if (taken.getAsString().equalsIgnoreCase(screenname) && !screenname.equalsIgnoreCase(string(own, "screenname"))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject currentUser() {
        JsonObject result = success(true);
        result.add("userId", user.get("userId"));
        result.addProperty("privateProfile", user.has("privateProfile") && user.get("privateProfile").getAsBoolean());
        result.add("accounts", user.has("accounts") ? user.get("accounts").deepCopy() : new JsonArray());
        result.add("sections", metas("sections"));
        result.add("magazines", metas("magazines"));
        result.add("state", user.get("state").deepCopy());
        return result;
    }

    /** The metas of the sections the user lists under key ("sections" followed, "magazines" own). */
    private JsonArray metas(String key) {
        JsonArray metas = new JsonArray();
        for (JsonElement id : user.has(key) ? user.getAsJsonArray(key) : new JsonArray()) {
            JsonObject section = sections.get(id.getAsString());
            JsonObject meta = section != null && section.has("meta") ? section.getAsJsonObject("meta").deepCopy() : new JsonObject();
            meta.addProperty("remoteid", id.getAsString());
            metas.add(meta);
        }
        return metas;
    }

    /** Signs in when the password matches the user's "credentials" (service -> username -> password); links that service's account. */
    private MockResponse login(HttpUrl form) {
        String service = form.queryParameter("service");
        String username = form.queryParameter("username");
        JsonElement password = credentials(service).get(username);
        if (password == null || !password.getAsString().equals(form.queryParameter("password"))) {
            return json(failure("Wrong username or password"));
        }
        link(service, username);
        return json(currentUser());
    }

    /** Creates the app account unless the username is taken. */
    private MockResponse create(HttpUrl form) {
        String username = form.queryParameter("username");
        JsonObject known = credentials("flipboard");
        if (known.has(username) || screennameTaken(username, new JsonObject())) {
            return json(failure("Username is already taken"));
        }
        known.addProperty(username, form.queryParameter("password"));
        link("flipboard", username);
        return json(currentUser());
    }

    private JsonObject credentials(String service) {
        if (!user.has("credentials")) {
            user.add("credentials", new JsonObject());
        }
        JsonObject all = user.getAsJsonObject("credentials");
        if (!all.has(service)) {
            all.add(service, new JsonObject());
        }
        return all.getAsJsonObject(service);
    }

    /** Makes the username's account the user's account of the service (the user gets an id if it had none), read-later as the services config says. */
    private void link(String service, String username) {
        if (!user.has("userId")) {
            user.addProperty("userId", "u" + nextId++);
        }
        if (!user.has("accounts")) {
            user.add("accounts", new JsonArray());
        }
        JsonArray accounts = user.getAsJsonArray("accounts");
        for (int i = accounts.size() - 1; i >= 0; i--) {
            JsonObject a = accounts.get(i).getAsJsonObject();
            if (service.equals(string(a, "service"))) {
                if (username.equals(string(object(a, "userInfo"), "screenname"))) {
                    return;
                }
                accounts.remove(i);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("userid", "flipboard".equals(service) ? string(user, "userId") : service + "-" + username);
        info.addProperty("screenname", username);
        info.addProperty("name", username);
        JsonObject account = new JsonObject();
        account.addProperty("service", service);
        account.add("userInfo", info);
        try {
            for (JsonElement s : JsonParser.parseString(new String(Files.readAllBytes(new File(configDir, "services.json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonArray()) {
                if (service.equals(string(s.getAsJsonObject(), "id")) && s.getAsJsonObject().has("readLater")) {
                    account.add("readLater", s.getAsJsonObject().get("readLater"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        accounts.add(account);
    }

    private MockResponse state(RecordedRequest request) {
        JsonObject sent = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        JsonObject state = user.getAsJsonObject("state");
        for (String key : new String[]{"mutedAuthors", "mutedDomains", "hiddenUrls"}) {
            if (sent.has(key) && !sent.get(key).isJsonNull()) {
                state.add(key, sent.get(key));
            }
        }
        return json(state);
    }

    private MockResponse logout(HttpUrl url) {
        String service = url.queryParameter("service");
        JsonArray accounts = user.has("accounts") ? user.getAsJsonArray("accounts") : new JsonArray();
        boolean removed = false;
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (service != null && service.equals(string(accounts.get(i).getAsJsonObject(), "service"))) {
                accounts.remove(i);
                removed = true;
            }
        }
        add("logout", params(url));
        return json(success(removed));
    }

    private JsonArray search(String query) {
        JsonArray categories = new JsonArray();
        if (query == null || query.trim().isEmpty()) {
            return categories;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        JsonArray topicHits = new JsonArray();
        for (JsonElement topic : topics) {
            JsonObject t = topic.getAsJsonObject();
            if (contains(string(t, "title"), q)) {
                topicHits.add(searchItem(string(t, "remoteid"), string(t, "title"), "topic"));
            }
        }
        JsonArray sectionHits = new JsonArray();
        for (Map.Entry<String, JsonObject> e : sections.entrySet()) {
            JsonObject meta = e.getValue().has("meta") ? e.getValue().getAsJsonObject("meta") : new JsonObject();
            if (contains(string(meta, "title"), q)) {
                sectionHits.add(searchItem(e.getKey(), string(meta, "title"), string(meta, "feedType")));
            }
        }
        if (topicHits.size() > 0) {
            categories.add(category("topic", "Topics", topicHits));
        }
        if (sectionHits.size() > 0) {
            categories.add(category("section", "Sections", sectionHits));
        }
        return categories;
    }

    private static JsonObject searchItem(String remoteid, String title, String feedType) {
        JsonObject item = new JsonObject();
        item.addProperty("remoteid", remoteid);
        item.addProperty("title", title);
        item.addProperty("feedType", feedType);
        return item;
    }

    private static JsonObject category(String category, String title, JsonArray items) {
        JsonObject result = new JsonObject();
        result.addProperty("category", category);
        result.addProperty("categoryTitle", title);
        result.add("searchResultItems", items);
        return result;
    }

    private MockResponse flip(HttpUrl url) {
        JsonObject magazine = sections.get(url.queryParameter("magazine"));
        String sourceUrl = url.queryParameter("url");
        if (magazine == null || sourceUrl == null) {
            return json(success(false));
        }
        String oid = url.queryParameter("oid");
        List<JsonObject> found = oid != null ? itemsWithId(oid) : new ArrayList<JsonObject>();
        JsonObject item = found.isEmpty() ? new JsonObject() : found.get(0).deepCopy();
        String id = "flip" + nextId++;
        item.addProperty("id", id);
        item.addProperty("socialId", id);
        if (!item.has("type")) {
            item.addProperty("type", "post");
        }
        item.addProperty("sourceURL", sourceUrl);
        if (url.queryParameter("caption") != null) {
            item.addProperty("caption", url.queryParameter("caption"));
        }
        magazine.getAsJsonArray("items").add(item);
        JsonObject result = success(true);
        result.add("result", item.deepCopy());
        return json(result);
    }

    private MockResponse cover(HttpUrl url) {
        JsonObject magazine = sections.get(url.queryParameter("section"));
        JsonObject item = magazine == null ? null : itemIn(magazine, url.queryParameter("oid"));
        if (item == null) {
            return json(success(false));
        }
        magazine.getAsJsonObject("meta").addProperty("coverItemId", string(item, "id"));
        return json(success(true));
    }

    private MockResponse removeFromMagazine(HttpUrl url) {
        JsonObject magazine = sections.get(url.queryParameter("section"));
        JsonObject item = magazine == null ? null : itemIn(magazine, url.queryParameter("oid"));
        if (item == null) {
            return json(success(false));
        }
        magazine.getAsJsonArray("items").remove(item);
        return json(success(true));
    }

    private MockResponse usage(RecordedRequest request) {
        String body;
        try {
            body = "gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))
                    ? new String(readAll(new GZIPInputStream(request.getBody().inputStream())), StandardCharsets.UTF_8)
                    : request.getBody().readUtf8();
        } catch (IOException e) {
            return new MockResponse().setResponseCode(400);
        }
        JsonElement events = JsonParser.parseString(body);
        for (JsonElement event : events.isJsonArray() ? events.getAsJsonArray() : single(events)) {
            add("usage", event.getAsJsonObject());
        }
        return json(success(true));
    }

    // ---- ad server and config files ----

    /** The ad server (paths of flipboard.service.FlintNetwork): a query answers the section's ads of the content file (none if it has none); impressions, clicks and metrics are recorded. */
    private MockResponse ad(String path, HttpUrl url) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        String kind;
        switch (last) {
            case "query":
                kind = "adQuery";
                break;
            case "impression":
                kind = "adImpression";
                break;
            case "click":
                kind = "adClick";
                break;
            case "metric":
                kind = "adMetric";
                break;
            default:
                return null;
        }
        add(kind, params(url));
        JsonObject result = success(true);
        if ("adQuery".equals(kind)) {
            // The ads the content file holds for the queried section, else none.
            JsonElement sectionAds = ads.get(String.valueOf(url.queryParameter("section_id")));
            result.add("ads", sectionAds != null ? sectionAds.deepCopy() : new JsonArray());
        }
        return json(result);
    }

    /**
     * A file of the config directory, named by the last path segment, with "${baseUrl}" replaced by this
     * server's URL; 304 when the client has it already.
     */
    private MockResponse config(String path, RecordedRequest request) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(configDir, name);
        if (name.isEmpty() || !file.isFile()) {
            return null;
        }
        try {
            byte[] bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("${baseUrl}", url()).getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + hex(MessageDigest.getInstance("SHA-1").digest(bytes)) + "\"";
            // Only an If-None-Match value equal to this one quoted tag gets the 304 here; under
            // the HTTP rule a list of tags that includes it, its weak W/ form or * would also
            // count as a match, but this server sends the whole file again for any of those.
            if (etag.equals(request.getHeader("If-None-Match"))) {
                return new MockResponse().setResponseCode(304).setHeader("ETag", etag);
            }
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setHeader("ETag", etag)
                    .setBody(new okio.Buffer().write(bytes));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    // ---- helpers ----

    private MockResponse record(String kind, HttpUrl url, String type) {
        JsonObject entry = params(url);
        if (type != null) {
            entry.addProperty("type", type);
        }
        add(kind, entry);
        return json(success(true));
    }

    private void add(String kind, JsonObject entry) {
        List<JsonObject> list = recorded.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            recorded.put(kind, list);
        }
        list.add(entry);
    }

    /** A form-encoded body, read as the query of a URL. */
    private static HttpUrl form(RecordedRequest request) {
        return HttpUrl.get("http://form/?" + request.getBody().readUtf8());
    }

    private static JsonObject params(HttpUrl url) {
        JsonObject entry = new JsonObject();
        for (String name : url.queryParameterNames()) {
            List<String> values = url.queryParameterValues(name);
            if (values.size() == 1) {
                entry.addProperty(name, values.get(0));
            } else {
                entry.add(name, GSON.toJsonTree(values));
            }
        }
        return entry;
    }

    /** Every stored item (also inside groups) whose id, socialId or flipboardSocialId is {@code oid}. */
    private List<JsonObject> itemsWithId(String oid) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject section : sections.values()) {
            collect(section.getAsJsonArray("items"), oid, found);
        }
        return found;
    }

    private static void collect(JsonArray items, String oid, List<JsonObject> found) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            if (matches(item, oid)) {
                found.add(item);
            }
            if (item.has("items")) {
                collect(item.getAsJsonArray("items"), oid, found);
            }
        }
    }

    private static JsonObject itemIn(JsonObject section, String oid) {
        for (JsonElement element : section.getAsJsonArray("items")) {
            if (matches(element.getAsJsonObject(), oid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean matches(JsonObject item, String oid) {
        return oid != null && (oid.equals(string(item, "id")) || oid.equals(string(item, "socialId"))
                || oid.equals(string(item, "flipboardSocialId")));
    }

    private static JsonObject commentary(JsonObject item) {
        if (!item.has("commentary") || !item.get("commentary").isJsonObject()) {
            item.add("commentary", new JsonObject());
        }
        return item.getAsJsonObject("commentary");
    }

    private JsonObject flipboardUserInfo() {
        for (JsonElement account : user.has("accounts") ? user.getAsJsonArray("accounts") : new JsonArray()) {
            JsonObject a = account.getAsJsonObject();
            if ("flipboard".equals(string(a, "service")) && a.has("userInfo")) {
                return a.getAsJsonObject("userInfo");
            }
        }
        return null;
    }

    private static JsonObject success(boolean success) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        return result;
    }

    private static JsonObject failure(String message) {
        JsonObject result = success(false);
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        result.add("result", detail);
        result.addProperty("errormessage", message);
        return result;
    }

    /** The body as JSON, with "${baseUrl}" in the content replaced by this server's URL. */
    private MockResponse json(JsonElement body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body).replace("${baseUrl}", url()));
    }

    /** A solid-colour PNG image (width x height), its colour taken from the image name. */
    private static MockResponse png(String name, int width, int height) {
        int rgb = name.hashCode() & 0xffffff;
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream deflate = new java.util.zip.DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        okio.Buffer png = new okio.Buffer().write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", header.array());
        pngChunk(png, "IDAT", raw.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(png);
    }

    private static void pngChunk(okio.Buffer out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length).write(typeBytes).write(data).writeInt((int) crc.getValue());
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404);
    }

    private static JsonObject object(JsonObject parent, String key) {
        return parent.has(key) ? parent.getAsJsonObject(key) : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        String value = url.queryParameter(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static boolean contains(String text, String lowerQuery) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
