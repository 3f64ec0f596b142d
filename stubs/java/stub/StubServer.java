/*
 * Stand-in for the school's backend server, which cannot be had here. It answers every call the
 * app makes (../shared/API.md) over HTTPS on 127.0.0.1:443 whatever the host name, from the seed
 * data in stubs/seed.json, kept in memory and changed by the calls.
 * Run on its own: see README.md. The tests start a fresh instance for each test.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** One API call: its method, query, form fields and JSON body. */
    public static class Call {
        final String method;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        JSONObject json = new JSONObject();

        Call(HttpExchange exchange) throws Exception {
            method = exchange.getRequestMethod();
            parse(exchange.getRequestURI().getRawQuery(), query);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("json") && !body.isEmpty()) {
                json = new JSONObject(body);
            } else {
                parse(body, form);
            }
        }

        /** A parameter from the JSON body, the form fields or the query, in that order. */
        String get(String name) {
            if (json.has(name)) return json.optString(name);
            return form.containsKey(name) ? form.get(name) : query.getOrDefault(name, "");
        }

        int getInt(String name) {
            String value = get(name);
            return value.isEmpty() ? 0 : (int) Double.parseDouble(value);
        }

        private static void parse(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** A reply with a status other than 200, or a body that is not JSON. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public interface Route {
        Object handle(Call call) throws Exception;
    }

    public static final String SEED = "stubs/seed.json";
    private static StubServer running;

    public final JSONObject data;
    public final Map<String, Route> routes = new HashMap<>();
    private final HttpsServer server;

    public StubServer(String seedFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        resolveDates(data);
        routes.put("LoginAPI.php", this::login);
        routes.put("changePasswordAPI.php", this::changePassword);
        routes.put("getCoinHistoryData.php", this::coinHistory);
        new Inbox(this);
        new Learning(this);
        new Quizzes(this);
        new Rewards(this);
        new Games(this);
        new Scoreboard(this);
        new Attendance(this);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
    }

    /** Stops the instance started before, if any, and starts a fresh one from the seed data. */
    public static synchronized StubServer restart() throws Exception {
        if (running != null) running.server.stop(0);
        running = new StubServer(SEED);
        running.server.start();
        return running;
    }

    public static void main(String[] args) throws Exception {
        restart();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keystore.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf("/app-api/");
            Route route = api < 0 ? null : routes.get(path.substring(api + 9));
            if (path.startsWith("/images/") && !path.contains("..")
                    && Files.exists(Paths.get("stubs", path))) {
                // Placeholder pictures of rewards and announcements.
                reply = new Reply(200, "image/png", Files.readAllBytes(Paths.get("stubs", path)));
            } else if (route == null) {
                // The login screen's reachability check, and anything unknown.
                reply = new Reply(path.equals("/") ? 200 : 404, "text/plain", new byte[0]);
            } else {
                Object result;
                Call call = new Call(exchange);
                synchronized (data) {
                    result = route.handle(call);
                }
                reply = result instanceof Reply ? (Reply) result : json(200, result);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        boolean empty = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- Data helpers -------------------------------------------------------------------------

    JSONObject student(String uid) throws Exception {
        return find(data.getJSONArray("students"), "uid", uid);
    }

    String subjectName(JSONObject enrolment) throws Exception {
        return find(data.getJSONArray("subjects_catalog"), "subject_id", enrolment.getString("subject_id"))
                .getString("subject_name");
    }

    public static JSONObject find(JSONArray list, String key, Object value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (String.valueOf(value).equals(item.optString(key))) return item;
        }
        return null;
    }

    /** Every item of the list whose key holds the value, in list order. */
    static JSONArray filter(JSONArray list, String key, Object value) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(value).equals(list.getJSONObject(i).optString(key))) found.put(list.get(i));
        }
        return found;
    }

    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    static String now() {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date());
    }

    /**
     * Seed dates may be written relative to the day the stand-in starts: "today-3 09:00:00" is
     * three days ago at nine, "today+5" five days on (date only).
     */
    private static Object resolveDates(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, resolveDates(object.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) array.put(i, resolveDates(array.get(i)));
        } else if (value instanceof String && ((String) value).startsWith("today")) {
            Matcher m = Pattern.compile("today([+-]\\d+)?( .*)?").matcher((String) value);
            if (m.matches()) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
                return m.group(2) == null ? date : date + m.group(2);
            }
        }
        return value;
    }

    int nextId(String counter) throws Exception {
        int id = data.optInt(counter, 1000) + 1;
        data.put(counter, id);
        return id;
    }

    // ---- Coin ledger --------------------------------------------------------------------------

    /** The student's coin balance: the sum of the ledger's entries. */
    int balance(String uid) throws Exception {
        JSONArray entries = filter(data.getJSONArray("coin_transactions"), "uid", uid);
        int total = 0;
        for (int i = 0; i < entries.length(); i++) total += entries.getJSONObject(i).getInt("coins");
        return total;
    }

    void addCoins(String uid, String type, int coins, String description) throws Exception {
        data.getJSONArray("coin_transactions").put(new JSONObject()
                .put("transaction_id", nextId("last_transaction_id")).put("uid", uid)
                .put("transaction_type", type).put("coins", coins)
                .put("description", description).put("transaction_date", now()));
    }

    private Object coinHistory(Call call) throws Exception {
        String uid = call.get("uid");
        if (student(uid) == null) return result(false, "Unknown student");
        JSONArray entries = filter(data.getJSONArray("coin_transactions"), "uid", uid);
        JSONArray transactions = new JSONArray();
        // Newest first.
        for (int i = entries.length() - 1; i >= 0; i--) {
            JSONObject entry = entries.getJSONObject(i);
            transactions.put(new JSONObject().put("transaction_id", entry.getInt("transaction_id"))
                    .put("UID", uid).put("transaction_type", entry.getString("transaction_type"))
                    .put("coins", entry.getInt("coins")).put("description", entry.optString("description"))
                    .put("transaction_date", entry.getString("transaction_date")));
        }
        return new JSONObject().put("success", true).put("total_coins", balance(uid))
                .put("transactions", transactions);
    }

    static JSONObject result(boolean success, String message) throws Exception {
        return new JSONObject().put("success", success).put("message", message);
    }

    // ---- Sign-in ------------------------------------------------------------------------------

    private Object login(Call call) throws Exception {
        String username = call.get("username").replace("@campus-portal.example", "");
        JSONObject student = find(data.getJSONArray("students"), "username", username);
        if (student == null || !student.getString("password").equals(call.get("password"))) {
            return new JSONObject().put("error", "Invalid username or password");
        }
        student.put("online", true);
        return new JSONObject()
                .put("action", student.optBoolean("must_change_password") ? "redirect_change_password" : "dashboard")
                .put("role", student.getString("role"))
                .put("uid", student.getString("uid"))
                .put("username", student.getString("name"));
    }

    private Object changePassword(Call call) throws Exception {
        JSONObject student = student(call.get("uid"));
        String password = call.get("new_password");
        if (student == null) return new JSONObject().put("error", "Unknown student");
        if (password.length() < 8) return new JSONObject().put("error", "Password is too short");
        student.put("password", password).put("must_change_password", false);
        return result(true, "Password changed");
    }
}
