// Stands in for the app's servers, which can't be reached here: the account and sync service
// (api.vocab-service.example / api.vocab-app.example: sign-up, log-in, log-in by auth key, sync up,
// sync down), the pricing service (api.learning-app.example), the word pronunciation audio
// (audio.vocab-service.example/pron/...) and the promotion banner image. Accounts and their synced
// data live in memory; the app reaches this server because its URLs get their scheme and host
// swapped for getBaseUrl().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer implements HttpHandler {
    /** my_word's columns (OpenDbContract) in schema order, without _id. */
    static final String[] WORD_COLUMNS = {"word", "phonetic", "pronunciation", "translation",
            "language_code", "flag", "added_time", "first_practiced_time", "practiced_count",
            "practiced_pass_count", "practiced_easy_count", "tested_count", "tested_pass_count",
            "last_practiced_score", "last_second_practiced_score", "last_third_practiced_score",
            "last_tested_score", "last_second_tested_score", "last_third_tested_score",
            "last_practiced_time", "last_second_practiced_time", "last_third_practiced_time",
            "last_tested_time", "last_second_tested_time", "last_third_tested_time"};
    /** The word's unique key, which the change key carries. */
    static final Set<String> KEY_COLUMNS = set("word", "phonetic", "translation", "language_code");
    /** INTEGER NOT NULL DEFAULT 0 columns. */
    static final Set<String> INT_COLUMNS = set("flag", "practiced_count", "practiced_pass_count",
            "practiced_easy_count", "tested_count", "tested_pass_count", "last_practiced_score",
            "last_second_practiced_score", "last_third_practiced_score", "last_tested_score",
            "last_second_tested_score", "last_third_tested_score");
    /** Columns whose change values are increments (the app's "count = count + 1"). */
    static final Set<String> COUNT_COLUMNS = set("practiced_count", "practiced_pass_count",
            "practiced_easy_count", "tested_count", "tested_pass_count");
    static final Set<String> SETTINGS = set("native_language_code", "daily_num_words", "human_voice");
    /** Pricing table: plan key, selling price, discount ("" = no discount shown). */
    static final String[][] PRICES = {{"pro", "US$29.99", "-50%"}, {"yearly", "US$14.99", "-40%"},
            {"halfYearly", "US$8.99", "-25%"}, {"quarterly", "US$5.49", ""}, {"monthly", "US$1.99", ""}};
    static final byte[] BANNER_PNG = png(480, 160, 0xE53935);
    static final byte[] PRON_WAV = wav(440, 300, 8000);

    /** What sync keeps per account: plan, settings and my words keyed "word\nphonetic\ntranslation\nlanguage_code". */
    static class Data {
        Integer plan;
        String billingPayload, upgradedTime;
        Map<String, Object> settings = new HashMap<>();
        LinkedHashMap<String, Map<String, Object>> words = new LinkedHashMap<>();

        Data copy() {
            Data d = new Data();
            d.plan = plan;
            d.billingPayload = billingPayload;
            d.upgradedTime = upgradedTime;
            d.settings.putAll(settings);
            for (Map.Entry<String, Map<String, Object>> e : words.entrySet())
                d.words.put(e.getKey(), new HashMap<>(e.getValue()));
            return d;
        }
    }

    static class Account {
        String email, password, authKey;
        Data data = new Data();
    }

    private final Object lock = new Object();
    private final Map<String, Account> byEmail = new HashMap<>(), byAuthKey = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static StubServer start() {
        StubServer s = new StubServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s);
        s.server.start();
        s.baseUrl = "http://127.0.0.1:" + s.server.getAddress().getPort();
        return s;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            synchronized (lock) {
                if (path.equals("/banner.png")) {
                    type = "image/png";
                    out = BANNER_PNG;
                } else if (path.startsWith("/pron/")) {
                    type = "audio/wav";
                    out = PRON_WAV;
                } else {
                    JSONObject res = api(path, new String(body, StandardCharsets.UTF_8));
                    if (res == null) {
                        status = 404;
                        res = answer("not_found", "No such path: " + path, new JSONObject());
                    }
                    out = res.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
                ex.sendResponseHeaders(status, -1);
            } else {
                ex.sendResponseHeaders(status, out.length);
                ex.getResponseBody().write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The JSON endpoints; null for an unknown path. */
    private JSONObject api(String path, String body) throws JSONException {
        boolean known = path.startsWith("/api/user/") || path.startsWith("/api/sync/");
        JSONObject req;
        try {
            req = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            req = null;
        }
        if (known && req == null)
            return answer("bad_request", "The request body is not JSON", path.startsWith("/api/user/") ? user(null) : new JSONObject());
        switch (path) {
            case "/api/user/sign-up/": return signUp(req.optString("email").trim(), req.optString("password"));
            case "/api/user/log-in/": return logIn(req.optString("username").trim(), req.optString("password"));
            case "/api/user/log-in-by-auth-key/":
                Account a = byAuthKey.get(req.optString("auth_key"));
                return a == null ? answer("invalid_auth_key", "Your session has expired, please log in again", user(null))
                        : answer("", "", user(a));
            case "/api/sync/up/": return syncUp(byAuthKey.get(req.optString("auth_key")), req.opt("changes"));
            case "/api/sync/down/": return syncDown(byAuthKey.get(req.optString("auth_key")));
            case "/api/pricing/vocabulary-app/": return pricing();
            default: return null;
        }
    }

    private JSONObject signUp(String email, String password) throws JSONException {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return answer("invalid_email", "Please enter a valid email address", user(null));
        if (password.isEmpty())
            return answer("invalid_password", "Please enter a password", user(null));
        if (byEmail.containsKey(email.toLowerCase()))
            return answer("email_taken", "This email is already registered", user(null));
        Account a = new Account();
        a.email = email;
        a.password = password;
        byte[] key = new byte[16];
        random.nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) sb.append(String.format("%02x", b));
        a.authKey = sb.toString();
        byEmail.put(email.toLowerCase(), a);
        byAuthKey.put(a.authKey, a);
        return answer("", "", user(a));
    }

    private JSONObject logIn(String email, String password) throws JSONException {
        Account a = byEmail.get(email.toLowerCase());
        if (a == null || !a.password.equals(password))
            return answer("wrong_credentials", "Wrong email or password", user(null));
        return answer("", "", user(a));
    }

    /** The data of login-type answers; empty values when there is no account. */
    private static JSONObject user(Account a) throws JSONException {
        return new JSONObject().put("auth_key", a == null ? "" : a.authKey)
                .put("username", a == null ? "" : a.email).put("email", a == null ? "" : a.email)
                .put("first_name", "").put("last_name", "").put("status", a == null ? 0 : 1);
    }

    /** Applies every change in time order, all or nothing (a failed sync is sent again whole). */
    private JSONObject syncUp(Account a, Object changesValue) throws JSONException {
        if (a == null) return answer("invalid_auth_key", "Unknown auth key", new JSONObject());
        Data d = a.data.copy();
        try {
            JSONObject changes = changesValue instanceof String ? new JSONObject((String) changesValue) : (JSONObject) changesValue;
            if (changes == null) throw new JSONException("no changes");
            for (String time : new TreeSet<>(keys(changes))) {
                JSONObject change = changes.getJSONObject(time);
                if (change.has("setting")) {
                    JSONObject s = change.getJSONObject("setting");
                    for (String k : keys(s)) {
                        if (!SETTINGS.contains(k)) continue;
                        Object v = s.isNull(k) ? null : s.get(k);
                        d.settings.put(k, v == null ? null : k.equals("daily_num_words") ? (Object) toInt(v) : v.toString());
                    }
                }
                if (change.has("upgraded")) {
                    JSONObject u = change.getJSONObject("upgraded");
                    d.plan = u.isNull("plan") ? null : toInt(u.get("plan"));
                    d.billingPayload = u.isNull("billing_payload") ? null : u.get("billing_payload").toString();
                    d.upgradedTime = u.isNull("upgraded_time") ? null : u.get("upgraded_time").toString();
                }
                if (change.has("word")) {
                    JSONObject w = change.getJSONObject("word");
                    for (String key : keys(w)) applyWord(d, key, w.getJSONObject(key));
                }
            }
        } catch (JSONException | RuntimeException e) {
            return answer("bad_changes", "Invalid changes: " + e.getMessage(), new JSONObject());
        }
        a.data = d;
        return answer("", "", new JSONObject());
    }

    /** Applies one word's change as the app's INSERT (SaveMyWordsTask) and UPDATEs (Practice, Test, MyWords) do. */
    private static void applyWord(Data d, String key, JSONObject values) throws JSONException {
        String[] k = key.split("\n", -1);
        if (k.length != 4) throw new JSONException("bad word key " + JSONObject.quote(key));
        Map<String, Object> row = d.words.get(key);
        if (row == null) {
            // Only an added word (pronunciation and added_time, both NOT NULL) makes a row; a result
            // for a word never added changes nothing, like the app's UPDATE that matches no row.
            if (values.isNull("pronunciation") || values.isNull("added_time")) return;
            row = new HashMap<>();
            for (String col : WORD_COLUMNS) row.put(col, INT_COLUMNS.contains(col) ? (Object) 0 : null);
            row.put("word", k[0]);
            row.put("phonetic", k[1]);
            row.put("translation", k[2]);
            row.put("language_code", k[3]);
            d.words.put(key, row);
        }
        for (String col : keys(values)) {
            if (!row.containsKey(col) || KEY_COLUMNS.contains(col)) continue;
            Object v = values.isNull(col) ? null : values.get(col);
            if (INT_COLUMNS.contains(col)) v = v == null ? 0 : toInt(v);
            else if (v != null) v = v.toString();
            else if (col.equals("pronunciation") || col.equals("added_time")) continue;
            if (COUNT_COLUMNS.contains(col)) {
                row.put(col, (Integer) row.get(col) + (Integer) v);
            } else if (col.equals("first_practiced_time")) {
                if (row.get(col) == null) row.put(col, v);
            } else if (col.matches("last_(practiced|tested)_(score|time)")) {
                String what = col.substring("last_".length());
                row.put("last_third_" + what, row.get("last_second_" + what));
                row.put("last_second_" + what, row.get(col));
                row.put(col, v);
            } else {
                row.put(col, v);
            }
        }
    }

    private JSONObject syncDown(Account a) throws JSONException {
        if (a == null) return answer("invalid_auth_key", "Unknown auth key", new JSONObject());
        Data d = a.data;
        JSONObject user = new JSONObject().put("plan", nvl(d.plan)).put("billing_payload", nvl(d.billingPayload))
                .put("upgraded_time", nvl(d.upgradedTime));
        for (String s : SETTINGS) user.put(s, nvl(d.settings.get(s)));
        JSONArray rows = new JSONArray();
        for (Map<String, Object> row : d.words.values()) {
            JSONArray r = new JSONArray();
            for (String col : WORD_COLUMNS) r.put(nvl(row.get(col)));
            rows.put(r);
        }
        JSONObject word = new JSONObject().put("fields", new JSONArray(Arrays.asList(WORD_COLUMNS))).put("rows", rows);
        return answer("", "", new JSONObject().put("user", user).put("word", word));
    }

    private JSONObject pricing() throws JSONException {
        JSONObject pricing = new JSONObject();
        for (String[] p : PRICES) pricing.put(p[0], new JSONObject().put("selling", p[1]).put("discount", p[2]));
        JSONObject promotion = new JSONObject().put("titleHtml", "<b>Spring sale</b>")
                .put("descriptionHtml", "Up to <b>50%</b> off every plan this week.")
                .put("bannerImageSrc", baseUrl + "/banner.png");
        return answer("", "", new JSONObject().put("pap", new JSONObject().put("pricing", pricing).put("promotion", promotion)));
    }

    private static JSONObject answer(String errCode, String errMsg, JSONObject data) throws JSONException {
        return new JSONObject().put("err_code", errCode).put("err_msg", errMsg).put("data", data);
    }

    private static Object nvl(Object v) {
        return v == null ? JSONObject.NULL : v;
    }

    private static int toInt(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    private static Set<String> keys(JSONObject o) {
        Set<String> r = new HashSet<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) r.add(it.next());
        return r;
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A w x h PNG of one RGB colour: 8-bit truecolour, each scanline with filter 0. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] line = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    line[1 + 3 * x] = (byte) (rgb >> 16);
                    line[2 + 3 * x] = (byte) (rgb >> 8);
                    line[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(line);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A sine tone as a WAV file: 16-bit mono PCM. */
    static byte[] wav(int hz, int ms, int rate) {
        int n = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000));
        return b.array();
    }
}
