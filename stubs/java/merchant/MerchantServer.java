/*
 * MerchantServer: a stand-in for the merchant server that can't be had. It is a small HTTPS
 * server built on the JDK alone (com.sun.net.httpserver) that answers the app's
 * /api/merchants/... calls, whatever host name they were sent to, from its own in-memory state,
 * and serves the pictures whose addresses it hands out under /pictures/. Every start begins from
 * stubs/seed.properties (one location account); nothing is canned, every answer is computed from
 * the state the earlier calls left behind. The protocol was read off the app's callers.
 */
package merchant;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MerchantServer {

    private static final String API = "/api/merchants/";
    private static final String PICTURES = "/pictures/";
    private static final int PAGE = 10;
    private static final Pattern ITEM_PICTURE = Pattern.compile("item-(\\d{1,18})\\.jpg");
    private static final String[] TEXTS = {"title_ar", "title_en", "description_ar", "description_en"};
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Set<String> CALLS = new HashSet<>(Arrays.asList(
            "users/sign-out", "index", "status/update", "status/logs", "items", "items/submit",
            "items/update", "items/details", "items/delete", "users/accounts/details",
            "users/accounts/passwords/update"));

    private static final class Log {
        final long id; final int state; final String time, date;
        Log(long id, int state, String time, String date) { this.id = id; this.state = state; this.time = time; this.date = date; }
    }

    private static final class Item {
        final long id; final byte[] picture; String titleAr, titleEn, descriptionAr, descriptionEn;
        Item(long id, byte[] picture) { this.id = id; this.picture = picture; }
    }

    private static final class Reply {
        final int status; final Map<String, Object> body;
        Reply(int status, Map<String, Object> body) { this.status = status; this.body = body; }
    }

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "merchant-stub");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final Properties account;          // the location account; status fields change
    private final byte[] locationPicture;
    private final Set<String> tokens = new HashSet<>();
    private final List<Log> logs = new ArrayList<>();
    private final TreeMap<Long, Item> items = new TreeMap<>();
    private long nextLogId = 1, nextItemId = 1;

    private MerchantServer(HttpsServer server, Properties account, byte[] locationPicture) {
        this.server = server;
        this.account = account;
        this.locationPicture = locationPicture;
    }

    /** Loads the seed, binds 127.0.0.1:443 with the key store named by javax.net.ssl.trustStore. */
    public static MerchantServer start() throws Exception {
        Path seed = Paths.get(System.getProperty("merchant.seed", "stubs/seed.properties"));
        Properties account = new Properties();
        try (Reader in = Files.newBufferedReader(seed, UTF_8)) {
            account.load(in);
        }
        byte[] picture = Files.readAllBytes(
                seed.toAbsolutePath().getParent().resolve(account.getProperty("picture")));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(
                InetAddress.getByName("127.0.0.1"), Integer.getInteger("merchant.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        MerchantServer merchant = new MerchantServer(https, account, picture);
        https.createContext("/", merchant::handle);
        https.setExecutor(merchant.executor);
        https.start();
        return merchant;
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("merchant stand-in listening on https://127.0.0.1:"
                + Integer.getInteger("merchant.port", 443));
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String call = path.startsWith(API) ? path.substring(API.length()).replaceAll("/+$", "") : "";
            if (path.startsWith(PICTURES)) {
                picture(ex, path.substring(PICTURES.length()));
            } else if (!call.equals("users/sign-in") && !CALLS.contains(call)) {
                send(ex, 404, null, null);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, null, null);
            } else {
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Map<String, String> form = new HashMap<>();
                byte[] picture = null;
                if (type.toLowerCase().startsWith("multipart/form-data")) {
                    for (Map.Entry<String, byte[]> part : multipart(body, boundary(type)).entrySet()) {
                        if (part.getKey().equals("picture")) picture = part.getValue();
                        else form.put(part.getKey(), new String(part.getValue(), UTF_8));
                    }
                } else {
                    form = urlEncoded(body);
                }
                Reply reply = api(call, form, picture);
                send(ex, reply.status, "application/json; charset=utf-8", json(reply.body).getBytes(UTF_8));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, null, null);
            } catch (IOException alreadySent) {
                // nothing more to say
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }

    private void picture(HttpExchange ex, String name) throws IOException {
        byte[] data = null;
        synchronized (this) {
            Matcher m = ITEM_PICTURE.matcher(name);
            if (name.equals(account.getProperty("picture"))) data = locationPicture;
            else if (m.matches() && item(m.group(1)) != null) data = item(m.group(1)).picture;
        }
        if (data == null) send(ex, 404, null, null);
        else if (!"GET".equals(ex.getRequestMethod())) send(ex, 405, null, null);
        else send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
    }

    // ---- the API, all state changes under this lock ----

    private synchronized Reply api(String call, Map<String, String> f, byte[] picture) {
        if (call.equals("users/sign-in")) return signIn(f);
        String token = f.get("token");
        if (token == null || !tokens.contains(token)) return new Reply(401, obj("code", "invalid-user"));
        boolean arabic = "ar".equals(f.get("lang_code"));
        Item item = item(f.get("item_id"));
        String noItem = anyBlank(f, "item_id") ? "missing" : "no_such";
        switch (call) {
            case "users/sign-out":
                tokens.remove(token);
                return ok();
            case "index":
                return ok("location_external_image", locationImage(),
                        "location_full_name", account.getProperty(arabic ? "name_ar" : "name_en"),
                        "location_is_open", account.getProperty("is_open"),
                        "location_is_available", account.getProperty("is_available"),
                        "location_last_time_available", account.getProperty("last_time_available"),
                        "location_last_date_available", account.getProperty("last_date_available"),
                        "location_last_time_open", account.getProperty("last_time_open"),
                        "location_last_date_open", account.getProperty("last_date_open"),
                        "location_has_gallery", account.getProperty("has_gallery"));
            case "status/update":
                return updateStatus(f.get("demand"), f.get("status"));
            case "status/logs":
                return logPage(f.get("demand"), f.get("last_id"));
            case "items":
                return itemPage(f.get("demand"), f.get("last_id"));
            case "items/submit":
                if (anyBlank(f, TEXTS) || picture == null || picture.length == 0) return fail("missing");
                item = new Item(nextItemId++, picture);
                setTexts(item, f);
                items.put(item.id, item);
                return ok("item_id", String.valueOf(item.id));
            case "items/update":
                if (anyBlank(f, TEXTS)) return fail("missing");
                if (item == null) return fail(noItem);
                setTexts(item, f);
                return ok();
            case "items/details":
                if (item == null) return fail(noItem);
                return ok("item_image", itemImage(item), "item_title_ar", item.titleAr,
                        "item_title_en", item.titleEn, "item_description_ar", item.descriptionAr,
                        "item_description_en", item.descriptionEn);
            case "items/delete":
                if (item == null) return fail(noItem);
                items.remove(item.id);
                return ok();
            case "users/accounts/details":
                return ok("location_jalmetor_id", account.getProperty("id"),
                        "location_external_image", locationImage(),
                        "location_internal_image", locationImage(),
                        "location_full_name", account.getProperty(arabic ? "name_ar" : "name_en"),
                        "location_phone_number", account.getProperty("phone"),
                        "location_email_address", account.getProperty("email"),
                        "location_created_at", account.getProperty("created_at"),
                        "location_expiration_date", account.getProperty("expiration_date"));
            case "users/accounts/passwords/update":
                if (!account.getProperty("password").equals(f.get("current_password"))) {
                    return new Reply(401, obj("code", "invalid-password"));
                }
                if (anyBlank(f, "new_password")) return fail("missing");
                account.setProperty("password", f.get("new_password"));
                return ok();
            default:
                throw new IllegalStateException(call);
        }
    }

    private Reply signIn(Map<String, String> f) {
        String who = f.getOrDefault("jalmetor_id", "").trim();
        if (who.isEmpty() || !(who.equals(account.getProperty("id"))
                || who.equalsIgnoreCase(account.getProperty("email")))) {
            return new Reply(401, obj("code", "invalid-user"));
        }
        if (!account.getProperty("password").equals(f.get("password"))) {
            return new Reply(401, obj("code", "invalid-password"));
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = String.format("%040x", new BigInteger(1, bytes));
        tokens.add(token);
        return ok("token", token);
    }

    private Reply updateStatus(String demand, String status) {
        if (!("1".equals(status) || "0".equals(status))) return fail("missing");
        boolean on = status.equals("1");
        int state;
        if ("open".equals(demand)) state = on ? 1 : 0;
        else if ("available".equals(demand)) state = on ? 3 : 2;
        else return fail("missing");
        LocalDateTime now = LocalDateTime.now();
        String time = now.format(DateTimeFormatter.ofPattern("HH:mm"));
        String date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        account.setProperty("is_" + demand, status);
        account.setProperty("last_time_" + demand, time);
        account.setProperty("last_date_" + demand, date);
        logs.add(new Log(nextLogId++, state, time, date));
        return ok("status_time", time, "status_date", date);
    }

    /** Newest first; demand 1 is the first page, demand 2 the page after last_id. */
    private Reply logPage(String demand, String lastId) {
        Long before = pageStart(demand, lastId);
        if (before == null) return fail("missing");
        boolean first = demand.equals("1");
        List<Object> rows = new ArrayList<>();
        for (int i = logs.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            Log log = logs.get(i);
            if (log.id >= before) continue;
            String id = String.valueOf(log.id), state = String.valueOf(log.state);
            rows.add(first ? obj("log_id", id, "log_status", state, "log_time", log.time, "log_date", log.date)
                    : obj("id", id, "state", state, "time", log.time, "date", log.date));
        }
        return ok(first ? "data" : "array", rows);
    }

    private Reply itemPage(String demand, String lastId) {
        Long before = pageStart(demand, lastId);
        if (before == null) return fail("missing");
        List<Object> rows = new ArrayList<>();
        for (Item item : items.headMap(before, false).descendingMap().values()) {
            if (rows.size() == PAGE) break;
            rows.add(obj("item_id", String.valueOf(item.id), "item_image", itemImage(item)));
        }
        return ok("data", rows);
    }

    /** The id a page must stay below, or null when the demand or last_id is unusable. */
    private static Long pageStart(String demand, String lastId) {
        if ("1".equals(demand)) return Long.MAX_VALUE;
        return "2".equals(demand) ? id(lastId) : null;
    }

    private Item item(String id) {
        return id(id) == null ? null : items.get(id(id));
    }

    private static Long id(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void setTexts(Item item, Map<String, String> f) {
        item.titleAr = f.get(TEXTS[0]);
        item.titleEn = f.get(TEXTS[1]);
        item.descriptionAr = f.get(TEXTS[2]);
        item.descriptionEn = f.get(TEXTS[3]);
    }

    private String locationImage() {
        return account.getProperty("picture_base") + account.getProperty("picture");
    }

    private String itemImage(Item item) {
        return account.getProperty("picture_base") + "item-" + item.id + ".jpg";
    }

    private static boolean anyBlank(Map<String, String> f, String... keys) {
        for (String key : keys) {
            if (f.get(key) == null || f.get(key).trim().isEmpty()) return true;
        }
        return false;
    }

    // ---- replies and JSON ----

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static Reply ok(Object... keyValues) {
        Map<String, Object> body = obj("success", "true");
        body.putAll(obj(keyValues));
        return new Reply(200, body);
    }

    private static Reply fail(String code) {
        return new Reply(200, obj("success", "false", "code", code));
    }

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            sb.append('[');
            for (Object element : (List<?>) value) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(element));
            }
            return sb.append(']').toString();
        }
        sb.append('"');
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---- request bodies ----

    private static Map<String, String> urlEncoded(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return form;
    }

    private static String boundary(String contentType) {
        int at = contentType.toLowerCase().indexOf("boundary=");
        if (at < 0) return "";
        String b = contentType.substring(at + 9).split(";")[0].trim();
        return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
    }

    /**
     * Splits a multipart body on "--boundary" lines, working on bytes. Empty parts are skipped.
     */
    private static Map<String, byte[]> multipart(byte[] b, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] crlf = {'\r', '\n'};
        int at = boundary.isEmpty() ? -1 : find(b, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing line
            int eol = find(b, crlf, start);
            if (eol < 0) break;
            start = eol + 2;
            int next = find(b, delimiter, start);
            while (next >= 0 && !(b[next - 2] == '\r' && b[next - 1] == '\n')) next = find(b, delimiter, next + 1);
            int end = next < 0 ? b.length : next - 2;
            if (end > start) {
                int headersEnd = find(b, new byte[] {'\r', '\n', '\r', '\n'}, start);
                if (headersEnd >= 0 && headersEnd + 4 <= end) {
                    Matcher m = PART_NAME.matcher(new String(b, start, headersEnd - start, UTF_8));
                    if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(b, headersEnd + 4, end));
                }
            }
            at = next;
        }
        return parts;
    }

    private static int find(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
