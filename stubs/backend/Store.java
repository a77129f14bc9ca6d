// Part of the stand-in for the app's REST backend: the in-memory store (companies, sessions) and the
// small helpers the handlers share.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {
    static final Map<String, Company> companies = new LinkedHashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static double latestAppVersion;
    private static long lastTime;

    // Form fields that hold JSON, and fields that are numbers; every other field stays text.
    private static final Set<String> JSON_FIELDS = new HashSet<>(Arrays.asList("returns", "giftCards", "items",
            "voidItems", "refunds", "payments", "receiptPrints", "refundInfo", "prints", "kotBotPrints", "statuses"));
    private static final Set<String> NUMBER_FIELDS = new HashSet<>(Arrays.asList("openedTimestamp", "createdTimestamp",
            "closedTimestamp", "tableNumber", "discount", "promotionalDiscount", "serviceCharge", "tip", "roomNumber",
            "roomBooking", "tax1", "tax2", "creditCardExcess", "creditCardExcessDef", "voidTimestamp", "loyaltyPointsEarned",
            "loyaltyDiscount", "clientCreatedTime", "quantity", "price", "voidTime", "time", "count", "value", "sortOrder"));

    static final class Session {
        String clientId;
        String user;
        String deviceId;
    }

    static final class Company {
        final Map<String, Object> info = new LinkedHashMap<>();
        Map<String, Object> plan;
        final Map<String, List<Object>> extra = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> receipts = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> returns = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> rooms = new TreeMap<>();
        final Map<String, Map<String, Object>> stock = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> giftCards = new LinkedHashMap<>();
        final Map<String, Long> devices = new LinkedHashMap<>();
        final List<Map<String, Object>> settlements = new ArrayList<>();
        final List<Map<String, Object>> roomReceipts = new ArrayList<>();
        final List<Map<String, Object>> movements = new ArrayList<>();
        final List<Map<String, Object>> records = new ArrayList<>();
        final Set<String> appliedReceipts = new HashSet<>();
        final Set<String> appliedStockTakes = new HashSet<>();
        final Map<String, Object> uber = new LinkedHashMap<>();
        long sequence;
        double minimumAppVersion;
        boolean reviewPrompted;

        List<Object> list(String name) {
            return extra.computeIfAbsent(name, k -> new ArrayList<>());
        }

        boolean hasFeature(String feature) {
            return bool(plan, feature);
        }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final String error;

        ApiError(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    static ApiError err(int status, String error, String description) {
        return new ApiError(status, error, description);
    }

    // Strictly increasing, so "updated after" queries never miss a change made in the same millisecond.
    static synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return o == null ? null : o.toString();
    }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o == null || o.toString().isEmpty()) return 0;
        return Double.parseDouble(o.toString());
    }

    static double num(Map<String, Object> m, String key) {
        return m == null ? 0 : num(m.get(key));
    }

    static long lng(Map<String, Object> m, String key) {
        return Math.round(num(m, key));
    }

    static boolean bool(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return o != null && Boolean.parseBoolean(o.toString());
    }

    static boolean same(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    // Form values made into JSON values: JSON fields parsed, number fields as numbers, true/false as booleans.
    static Map<String, Object> typed(Map<String, String> params) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            Object o = v;
            try {
                if (JSON_FIELDS.contains(k)) o = Json.parse(v);
                else if (NUMBER_FIELDS.contains(k)) o = Json.number(v);
                else if ("true".equals(v) || "false".equals(v)) o = Boolean.valueOf(v);
            } catch (RuntimeException ex) {
                throw err(400, "invalid_request", "Invalid value for " + k + ": " + v);
            }
            m.put(k, o);
        }
        return m;
    }

    // Same escaping as the app's PosHelper.toSafeKey: the company key is made from the owner's email.
    static String toSafeKey(String key) {
        StringBuilder b = new StringBuilder();
        for (char c : key.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) b.append(c);
            else b.append('_').append((int) c).append('_');
        }
        return b.toString().toLowerCase();
    }
}
