// Stands in for the HabitBull backend (forum, motivational images, account mail, category list, data sync),
// state in memory, on 127.0.0.1. ConnectionUtils sends there when the system property habitbull.server is set.
package habitbull.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HabitBullServer {

    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR = "ERROR";
    private static final int ROOT_POST_ID = 1;

    // HabitCategoryListId, Level1Name, Level2Name, Verb, Noun, StreakOperatorId, HabitCount (as seeded by DBHelper)
    private static final String[][] CATEGORIES = {
            {"1", "Health & Fitness", "Exercise", "exercise", "minutes", "3", "120"},
            {"2", "Health & Fitness", "Running", "run", "km", "3", "95"},
            {"3", "Health & Fitness", "Walking", "walk", "steps", "3", "90"},
            {"10", "Food & Drink", "Drink Water", "drink", "glasses of water", "3", "100"},
            {"12", "Food & Drink", "No Sugar", "eat", "sweets", "1", "55"},
            {"15", "Quit Bad Habits", "Quit Smoking", "smoke", "cigarettes", "1", "75"},
            {"21", "Mind & Wellbeing", "Meditate", "meditate for", "minutes", "3", "80"},
            {"26", "Learning & Skills", "Read", "read", "pages", "3", "85"},
            {"29", "Learning & Skills", "Study", "study", "hours", "3", "60"},
            {"31", "Work & Productivity", "Wake Up Early", "wake up at", "o'clock", "1", "65"},
            {"36", "Family & Friends", "Call Family", "call", "family members", "3", "20"},
            {"42", "Home & Money", "Save Money", "save", "dollars", "3", "30"},
            {"45", "Other", "Other Habit", "do", "times", "3", "5"},
    };

    private static final String[] IMAGES = {
            "https://img.imagehost.example/motivation/1.jpg",
            "https://img.imagehost.example/motivation/2.jpg",
            "https://img.imagehost.example/motivation/3.jpg",
            "https://img.imagehost.example/motivation/4.jpg",
    };

    private static class Post {
        int id;
        int parentId;
        int categoryId;
        String guid;
        String text;
        long created;
        final Map<String, Integer> votes = new HashMap<>(); // guid -> +1 / -1
    }

    private static class SyncRow {
        ObjectNode data;
        String dateModified;
        String received;
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;
    private ExecutorService executor;

    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private int nextPostId = ROOT_POST_ID + 1;
    private final Map<String, Set<Integer>> favourites = new HashMap<>();
    private final Map<String, String> userNames = new HashMap<>();
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final int[][] imageVotes = new int[IMAGES.length][2];
    private final List<String> welcomeMails = new ArrayList<>();
    private final Set<String> unsubscribed = new HashSet<>();
    // guid -> table -> row id -> row
    private final Map<String, Map<String, Map<String, SyncRow>>> syncData = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println(new HabitBullServer().start());
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<String> getWelcomeMailsSent() {
        return new ArrayList<>(welcomeMails);
    }


    public synchronized String getFcmToken(String guid) {
        return fcmTokens.get(guid);
    }

    /** The text of a forum post, null if there is none. */
    public synchronized String getPostText(int postId) {
        Post post = posts.get(postId);
        return post == null ? null : post.text;
    }

    /** The ids of the children of a post (of 1: the discussions), oldest first. */
    public synchronized List<Integer> getChildPostIds(int parentId) {
        List<Integer> ids = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.parentId == parentId) {
                ids.add(post.id);
            }
        }
        return ids;
    }

    /** Up votes minus down votes of a post. */
    public synchronized int getPostScore(int postId) {
        return posts.containsKey(postId) ? score(posts.get(postId)) : 0;
    }

    public synchronized boolean isFavourite(String guid, int postId) {
        return favourites.getOrDefault(guid, Collections.emptySet()).contains(postId);
    }

    public synchronized String getUserName(String guid) {
        return userNames.get(guid);
    }

    /** {likes, dislikes} of an image (ids from 1). */
    public synchronized int[] getImageVotes(int imageId) {
        return imageVotes[imageId - 1].clone();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> params = readParams(exchange);
            String path = exchange.getRequestURI().getPath();
            answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
            if (answer == null) {
                status = 404;
                answer = "Not found";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = ERROR;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String answer(String endpoint, Map<String, String> p) throws IOException {
        String guid = p.getOrDefault("guid", "");
        switch (endpoint) {
            case "forumPostGet":
                return listPosts(p, guid, false);
            case "forumPostGetFavourites":
                return listPosts(p, guid, true);
            case "forumPostGetPost": {
                ArrayNode result = mapper.createArrayNode();
                Post post = posts.get(intParam(p, "postId", 0));
                if (post != null) {
                    result.add(postJson(post, guid));
                }
                return result.toString();
            }
            case "forumPostAdd": {
                int parentId = intParam(p, "parentId", 0);
                String text = p.getOrDefault("postText", "");
                if (guid.isEmpty() || text.trim().isEmpty() || (parentId != ROOT_POST_ID && !posts.containsKey(parentId))) {
                    return ERROR;
                }
                Post post = new Post();
                post.id = nextPostId++;
                post.parentId = parentId;
                post.categoryId = parentId == ROOT_POST_ID ? intParam(p, "categoryId", 0) : posts.get(parentId).categoryId;
                post.guid = guid;
                post.text = text;
                post.created = System.currentTimeMillis();
                posts.put(post.id, post);
                ArrayNode result = mapper.createArrayNode();
                result.addObject().put("ForumPostId", post.id);
                return result.toString();
            }
            case "forumPostUpdate": {
                Post post = posts.get(intParam(p, "postId", 0));
                String text = p.getOrDefault("postText", "");
                if (post == null || !post.guid.equals(guid) || text.trim().isEmpty()) {
                    return ERROR;
                }
                post.text = text;
                return SUCCESS;
            }
            case "forumPostDelete": {
                Post post = posts.get(intParam(p, "postId", 0));
                if (post == null || !post.guid.equals(guid)) {
                    return ERROR;
                }
                deleteSubtree(post.id);
                return SUCCESS;
            }
            case "forumPostUpVote":
            case "forumPostDownVote": {
                Post post = posts.get(intParam(p, "postId", 0));
                if (post == null || guid.isEmpty()) {
                    return ERROR;
                }
                post.votes.put(guid, endpoint.equals("forumPostUpVote") ? 1 : -1);
                return SUCCESS;
            }
            case "forumPostAddFavourite":
            case "forumPostDeleteFavourite": {
                int postId = intParam(p, "postId", 0);
                if (!posts.containsKey(postId) || guid.isEmpty()) {
                    return ERROR;
                }
                Set<Integer> set = favourites.computeIfAbsent(guid, k -> new HashSet<>());
                if (endpoint.equals("forumPostAddFavourite")) {
                    set.add(postId);
                } else {
                    set.remove(postId);
                }
                return SUCCESS;
            }
            case "userNameGet": {
                String name = userNames.get(guid);
                if (name == null) {
                    return "not exists";
                }
                ArrayNode result = mapper.createArrayNode();
                result.addObject().put("UserName", name).put("CurrentRating", karma(guid));
                return result.toString();
            }
            case "userNameCheckExists":
                return ownerOfUserName(p.getOrDefault("userName", "")) != null ? "exists" : "not exists";
            case "userNameUpdate": {
                String name = p.getOrDefault("newUserName", "").trim();
                String owner = ownerOfUserName(name);
                if (guid.isEmpty() || name.length() < 3 || name.length() > 50 || (owner != null && !owner.equals(guid))) {
                    return ERROR;
                }
                userNames.put(guid, name);
                return SUCCESS;
            }
            case "firebaseTokenUpdate": {
                if (guid.isEmpty()) {
                    return ERROR;
                }
                String token = p.getOrDefault("firebasetoken", "");
                if (token.isEmpty()) {
                    fcmTokens.remove(guid);
                } else {
                    fcmTokens.put(guid, token);
                }
                return SUCCESS;
            }
            case "imageGet": {
                // the image after the one shown last, never the same one again
                int previous = intParam(p, "previousId", 0);
                int index = previous >= 1 && previous <= IMAGES.length ? previous % IMAGES.length : 0;
                ArrayNode result = mapper.createArrayNode();
                result.addObject().put("ImageURL", IMAGES[index]).put("ImageId", index + 1);
                return result.toString();
            }
            case "imageVote": {
                int imageId = intParam(p, "imgId", 0);
                if (imageId < 1 || imageId > IMAGES.length) {
                    return ERROR;
                }
                imageVotes[imageId - 1][intParam(p, "isDownVote", 0) == 1 ? 1 : 0]++;
                return SUCCESS;
            }
            case "welcomeEmailSend": {
                String email = p.getOrDefault("email", "");
                if (email.isEmpty()) {
                    return ERROR;
                }
                if (!unsubscribed.contains(email)) {
                    welcomeMails.add(email);
                }
                return SUCCESS;
            }
            case "unsubscribePost": {
                String email = p.getOrDefault("email", "");
                if (email.isEmpty()) {
                    return ERROR;
                }
                unsubscribed.add(email);
                return SUCCESS;
            }
            case "categoryListGet": {
                ArrayNode result = mapper.createArrayNode();
                for (String[] c : CATEGORIES) {
                    result.addObject().put("HabitCategoryListId", c[0]).put("Level1Name", c[1]).put("Level2Name", c[2])
                            .put("Verb", c[3]).put("Noun", c[4]).put("StreakOperatorId", c[5]).put("HabitCount", c[6]);
                }
                return result.toString();
            }
            case "syncInsert.php":
                return syncInsert(guid, p.get("data"));
            case "syncSelect.php":
                return syncSelect(guid, p.getOrDefault("syncDate", ""));
            default:
                return null;
        }
    }

    private String listPosts(Map<String, String> p, String guid, boolean onlyFavourites) {
        int parentId = intParam(p, "parentId", ROOT_POST_ID);
        int categoryId = intParam(p, "categoryId", 0);
        Set<Integer> favs = favourites.getOrDefault(guid, Collections.emptySet());
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.parentId == parentId && (parentId != ROOT_POST_ID || post.categoryId == categoryId)
                    && (!onlyFavourites || favs.contains(post.id))) {
                list.add(post);
            }
        }
        String orderType = p.getOrDefault("orderType", "date");
        Comparator<Post> order = Comparator.comparingLong(post -> post.created);
        if (orderType.equals("vote")) {
            order = Comparator.<Post>comparingInt(this::score).thenComparing(order);
        } else if (orderType.equals("hot")) {
            order = Comparator.<Post>comparingDouble(this::hotness).thenComparing(order);
        }
        order = order.thenComparingInt(post -> post.id);
        list.sort("asc".equals(p.get("ordering")) ? order : order.reversed());

        int offset = Math.max(0, intParam(p, "offset", 0));
        int limit = Math.max(0, intParam(p, "limit", Integer.MAX_VALUE));
        ArrayNode result = mapper.createArrayNode();
        for (int i = offset; i < list.size() && i - offset < limit; i++) {
            result.add(postJson(list.get(i), guid));
        }
        return result.toString();
    }

    private ObjectNode postJson(Post post, String guid) {
        int up = 0;
        int down = 0;
        for (int vote : post.votes.values()) {
            if (vote > 0) {
                up++;
            } else {
                down++;
            }
        }
        boolean hasChildren = false;
        for (Post other : posts.values()) {
            hasChildren |= other.parentId == post.id;
        }
        Integer ownVote = post.votes.get(guid);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ObjectNode json = mapper.createObjectNode();
        json.put("ForumPostId", post.id);
        json.put("PostText", post.text);
        json.put("tstamp", format.format(new Date(post.created)));
        json.put("UpVotes", up);
        json.put("DownVotes", down);
        json.put("HasUpVoted", ownVote != null && ownVote > 0 ? 1 : 0);
        json.put("HasDownVoted", ownVote != null && ownVote < 0 ? 1 : 0);
        json.put("OwnPost", post.guid.equals(guid) ? 1 : 0);
        json.put("IsFavourite", favourites.getOrDefault(guid, Collections.emptySet()).contains(post.id) ? 1 : 0);
        json.put("HasChildren", hasChildren ? 1 : 0);
        json.put("UserName", userNames.getOrDefault(post.guid, ""));
        json.put("CurrentRating", karma(post.guid));
        return json;
    }

    private int score(Post post) {
        int score = 0;
        for (int vote : post.votes.values()) {
            score += vote;
        }
        return score;
    }

    // score on a log scale, newer posts weigh more (one order of magnitude per 12.5 hours)
    private double hotness(Post post) {
        int score = score(post);
        return Math.signum(score) * Math.log10(Math.max(Math.abs(score), 1)) + post.created / 45000000.0;
    }

    private int karma(String guid) {
        int karma = 0;
        for (Post post : posts.values()) {
            if (post.guid.equals(guid)) {
                karma += score(post);
            }
        }
        return karma;
    }

    private String ownerOfUserName(String name) {
        for (Map.Entry<String, String> entry : userNames.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name.trim())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void deleteSubtree(int postId) {
        List<Integer> children = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.parentId == postId) {
                children.add(post.id);
            }
        }
        for (int child : children) {
            deleteSubtree(child);
        }
        posts.remove(postId);
        for (Set<Integer> set : favourites.values()) {
            set.remove(postId);
        }
    }

    // Keeps the newest version of each row, by guid, table and <Table>Id
    private String syncInsert(String guid, String data) throws IOException {
        if (guid.isEmpty() || data == null) {
            return ERROR;
        }
        JsonNode tables = mapper.readTree(data);
        if (tables == null || !tables.isObject()) {
            return ERROR;
        }
        String received = now();
        Map<String, Map<String, SyncRow>> store = syncData.computeIfAbsent(guid, k -> new LinkedHashMap<>());
        Iterator<Map.Entry<String, JsonNode>> fields = tables.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> table = fields.next();
            Map<String, SyncRow> rows = store.computeIfAbsent(table.getKey(), k -> new TreeMap<>(HabitBullServer::compareIds));
            for (JsonNode row : table.getValue()) {
                JsonNode id = row.get(table.getKey() + "Id");
                if (id == null || id.isNull() || !row.isObject()) {
                    return ERROR;
                }
                String dateModified = row.path("DateModified").asText("");
                SyncRow existing = rows.get(id.asText());
                if (existing == null || existing.dateModified.compareTo(dateModified) <= 0) {
                    SyncRow syncRow = new SyncRow();
                    syncRow.data = (ObjectNode) row;
                    syncRow.dateModified = dateModified;
                    syncRow.received = received;
                    rows.put(id.asText(), syncRow);
                }
            }
        }
        return SUCCESS;
    }

    // Rows changed (or received here) since syncDate, as {"<Table>": [rows...]}. The client writes syncDate
    // with "ss.sss" (seconds again where milliseconds were meant), so only its whole seconds are compared.
    private String syncSelect(String guid, String syncDate) {
        String since = syncDate.length() > 19 ? syncDate.substring(0, 19) : syncDate;
        ObjectNode result = mapper.createObjectNode();
        for (Map.Entry<String, Map<String, SyncRow>> table : syncData.getOrDefault(guid, Collections.emptyMap()).entrySet()) {
            ArrayNode rows = null;
            for (SyncRow row : table.getValue().values()) {
                if (row.dateModified.compareTo(since) >= 0 || row.received.compareTo(since) >= 0) {
                    if (rows == null) {
                        rows = result.putArray(table.getKey());
                    }
                    rows.add(row.data);
                }
            }
        }
        return result.toString();
    }

    private static int compareIds(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static int intParam(Map<String, String> p, String name, int defaultValue) {
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    // Query string plus a form-urlencoded or multipart/form-data body
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            parseMultipart(body.toByteArray(), boundary, params);
        } else {
            parseUrlEncoded(body.toString("UTF-8"), params);
        }
        return params;
    }

    private static void parseUrlEncoded(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break; // closing delimiter
            }
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            String part = new String(body, partStart, next - partStart, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0) {
                String headers = part.substring(0, headersEnd);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    int valueEnd = part.endsWith("\r\n") ? part.length() - 2 : part.length();
                    byte[] value = part.substring(headersEnd + 4, valueEnd).getBytes(StandardCharsets.ISO_8859_1);
                    params.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
