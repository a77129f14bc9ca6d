// Stands in for the app's REST backend (a server that can't be had): an HTTP server on 127.0.0.1:18080
// that answers the endpoints BackendApi and api.ApiClient call under /api/, and /_ah/health, from an
// in-memory store. Run alone with main(); tests and the start call start() in-process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static backend.Store.*;

public final class BackendServer {
    private static final Logger log = LoggerFactory.getLogger(BackendServer.class);

    public static final int PORT = 18080;
    /** Reads a stock take document (clientId, document id) from where the app saved it; null when unset. */
    public static BiFunction<String, String, Object> stockTakeSource;
    /** Writes a terminal's device document (path, fields) where the app checks it (Firestore pos_devices); null when unset. */
    public static BiConsumer<String, Map<String, Object>> deviceSink;
    /** Reads a terminal's open shift (clientId, device sequence number) from where the app saved it (Firestore shifts); null when none. */
    public static BiFunction<String, String, Object> shiftSource;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final Map<String, Handler> routes = new HashMap<>();
    static final Set<String> open = new HashSet<>(List.of("terminal/token", "client/add", "sendpasswordrecoverymail"));
    private static HttpServer server;

    static {
        Accounts.addRoutes(routes);
        Sales.addRoutes(routes);
    }

    static final class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, List<String>> headers;
        int bodyLength;
        Company c;
        Session s;

        Req(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        String p(String key) {
            String v = p.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        String need(String key) {
            String v = p(key);
            if (v == null) throw err(400, "invalid_request", "Missing parameter: " + key);
            return v;
        }

        String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }
    }

    private BackendServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", BackendServer::exchange);
        server.start();
        log.info("Backend stand-in listening on http://127.0.0.1:{}/api/", PORT);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        start();
    }

    /** Test hook: gives a company a paid plan, e.g. {"name":"pro","displayName":"Pro","inventory":true}. */
    public static void setPlan(String clientId, Object plan) {
        synchronized (companies) {
            company(clientId).plan = obj(Json.parse(plan.toString()));
        }
    }

    /** Test hook: an unpaid bill of amount, overdue since its period ended (client/getown "overdue", "lastBill"). */
    public static void setOverdue(String clientId, double amount, long billPeriodEnd) {
        synchronized (companies) {
            company(clientId).info.putAll(map("overdue", amount, "lastBill", map("billPeriodEnd", billPeriodEnd)));
        }
    }

    /** Test hook: the lowest app version the company's terminals may run (user/currenttime "stewardAppVersion", 0.0 until set). */
    public static void setMinimumAppVersion(String clientId, double version) {
        synchronized (companies) {
            company(clientId).minimumAppVersion = version;
        }
    }

    /** Test hook: sets a field of the company as the back office would (e.g. urbanPiperBizId). */
    public static void setInfo(String clientId, String key, Object value) {
        synchronized (companies) {
            company(clientId).info.put(key, value);
        }
    }

    /** Test hook: what the company's terminals reported of a type (status, log, firestore_fetch, audit). */
    public static List<Map<String, Object>> records(String clientId, String type) {
        synchronized (companies) {
            List<Map<String, Object>> out = new java.util.ArrayList<>();
            for (Map<String, Object> m : company(clientId).records) if (type.equals(m.get("type"))) out.add(new LinkedHashMap<>(m));
            return out;
        }
    }

    /** Test hook: adds an entry to a company list (users, branches, printers, settings, menus, billCategories). */
    public static void addEntry(String clientId, String list, Object entry) {
        synchronized (companies) {
            Map<String, Object> m = obj(Json.parse(entry.toString()));
            if (m.containsKey("password")) m.put("hashedPassword", Accounts.hash(str(m, "password")));
            m.remove("password");
            company(clientId).list(list).add(m);
        }
    }

    private static Company company(String clientId) {
        Company c = companies.get(clientId);
        if (c == null) throw new IllegalArgumentException("No company " + clientId);
        return c;
    }

    private static void exchange(HttpExchange x) throws IOException {
        int status = 200;
        Object body;
        try {
            Req r = new Req(x.getRequestHeaders());
            parse(x.getRequestURI().getRawQuery(), r.p);
            byte[] in = x.getRequestBody().readAllBytes();
            r.bodyLength = in.length;
            List<String> types = x.getRequestHeaders().get("Content-Type");
            if (types == null || types.stream().noneMatch(t -> t.startsWith("multipart/"))) {
                parse(new String(in, StandardCharsets.UTF_8), r.p);
            }
            synchronized (companies) {
                body = dispatch(x.getRequestURI().getPath(), r);
            }
        } catch (ApiError e) {
            status = e.status;
            body = map("error", e.error, "error_description", e.getMessage());
        } catch (Exception e) {
            log.warn("Request failed: {}", x.getRequestURI(), e);
            status = 500;
            body = map("error", "server_error", "error_description", String.valueOf(e.getMessage()));
        }
        byte[] out = Json.write(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static Object dispatch(String path, Req r) throws Exception {
        if (path.equals("/_ah/health")) return map("status", "ok", "time", System.currentTimeMillis());
        String name = path.startsWith("/api/") ? path.substring(5) : path;
        Handler h = routes.get(name);
        if (h == null) throw err(404, "not_found", "Unknown endpoint: " + path);
        noteAppVersion(r.header("appinfo"));
        if (!open.contains(name)) {
            String auth = r.header("Authorization");
            r.s = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
            r.c = r.s == null ? null : companies.get(r.s.clientId);
            if (r.c == null) throw err(401, "invalid_token", "Invalid or expired access token");
        }
        return h.handle(r);
    }

    private static void noteAppVersion(String appInfo) {
        if (appInfo != null && appInfo.startsWith("android_")) {
            try {
                latestAppVersion = Math.max(latestAppVersion, Double.parseDouble(appInfo.substring(8)));
            } catch (NumberFormatException ignored) {
                // A version name that is not a number takes no part in the latest version.
            }
        }
    }
}
