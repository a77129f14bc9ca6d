// Part of the stand-in for the app's REST backend: companies, users, tokens, categories, logs and the
// Uber store status.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mindrot.jbcrypt.BCrypt;

import backend.BackendServer.Handler;
import backend.BackendServer.Req;

import static backend.Store.*;

final class Accounts {
    private static final List<String> ALL_PRIVILEGES = Arrays.asList(("View Dashboard,Print Pre Receipt,Re Print KOT/BOT,"
            + "Re Print Receipt,Open Cash Drawer,Change Visible Item Group,Print Day Summary,Add Payin/Payout,"
            + "Delete Payin/Payout,Modify Shifts,Void Order Before Receipt Print,Change Price At Sale,Split Orders,Discount,"
            + "Waive Off Service Charge,Charge,Refund,Backoffice Login,View Total Daily Sale,View Sales Margin,View Customers,"
            + "Create Customers,Delete Customers,Edit Customers,Exceed Credit Limit,Close Room Bill,Reopen Room Bill,"
            + "View Inventory,Manage Inventory,Delete Inventory,Manage Settings,Manage Roles,Manage Users,"
            + "Manage Notifications,Manage Company Profile,Manage Territories,Manage Customer Deposits,View Audit Trail,"
            + "Manage Items,Manage Branches,Manage Categories,Manage Bill Categories,Manage Gift Cards,Manage Discounts,"
            + "Manage Goods Returns,Manage Receipts,Delete Receipts").split(","));
    private static final List<String> RESTAURANT_TYPES = Arrays.asList("RESTAURANT", "FAST_FOOD", "BAR", "COFFEE_SHOP");

    private Accounts() {
    }

    static void addRoutes(Map<String, Handler> routes) {
        routes.put("client/add", Accounts::addClient);
        routes.put("terminal/token", Accounts::token);
        routes.put("client/getown", r -> companyJson(r.c, r.p("deviceId") != null ? r.p("deviceId") : r.s.deviceId));
        routes.put("user/authorize", r -> authorize(r.c, r.need("username"), r.need("password"), r.p("privilege")));
        routes.put("user/changepw", Accounts::changePassword);
        routes.put("user/currenttime", r -> map("currentTime", System.currentTimeMillis(),
                "stewardAppVersion", r.c.minimumAppVersion, "stewardAppLatestVersion", latestAppVersion));
        routes.put("user/deletetoken", Accounts::deleteToken);
        routes.put("user/sendstatus", r -> record(r, "status", "error", "context"));
        routes.put("user/uploadlog", r -> record(r, "log"));
        routes.put("user/logfirestorefetch", r -> record(r, "firestore_fetch", "collection", "count", "app", "device", "loginTime"));
        routes.put("audit-trail/add", r -> record(r, "audit", "time", "branch", "app", "device", "action", "details"));
        routes.put("sendpasswordrecoverymail", Accounts::recoveryMail);
        routes.put("category/add", r -> category(r, "add"));
        routes.put("category/update", r -> category(r, "update"));
        routes.put("category/delete", r -> category(r, "delete"));
        routes.put("uber/storestatus", r -> uber(r.c));
        routes.put("uber/setstorestatus", Accounts::setUberStatus);
    }

    static String hash(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt(10));
    }

    private static Object addClient(Req r) {
        String clientId = r.need("clientId");
        if (companies.containsKey(clientId)) {
            throw err(400, "client_exists", "An account already exists for this email address");
        }
        String password = r.need("defaultUserPassword");
        Company c = new Company();
        String businessType = r.p("businessType");
        c.info.putAll(map("clientId", clientId, "companyName", r.need("companyName"), "businessType", businessType,
                "countryCode", r.p("countryCode"), "isRestaurant", RESTAURANT_TYPES.contains(businessType),
                "dialogSmsUser", r.p("dialogSmsUser"))); // the back office's SMS account, when it has one
        c.plan = map("name", "unpaid", "displayName", "Unpaid");
        for (String list : new String[]{"settings", "categories", "users", "billCategories", "printers", "branches", "menus"}) {
            c.list(list);
        }
        c.list("branches").add(map("name", "Main", "receiptCompanyName", r.need("companyName")));
        c.list("users").add(map("username", "Owner", "branch", "Main", "hashedPassword", hash(password),
                "privileges", new ArrayList<>(ALL_PRIVILEGES)));
        companies.put(clientId, c);
        if (!"true".equals(r.p("logIn"))) return map("clientId", clientId);
        return tokenReply(c, "Owner", r.p("deviceId"));
    }

    private static Object token(Req r) {
        Company c = companies.get(r.need("clientId"));
        if (c == null) throw err(400, "invalid_client", "Company not found");
        String username = r.p("username") == null ? "Owner" : r.p("username");
        checkPassword(c, username, r.need("password"));
        return tokenReply(c, username, r.p("deviceId"));
    }

    private static Map<String, Object> tokenReply(Company c, String username, String deviceId) {
        Session s = new Session();
        s.clientId = str(c.info, "clientId");
        s.user = username;
        s.deviceId = deviceId;
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        return map("token", token, "firebaseToken", s.clientId + "/" + (deviceId == null ? username : deviceId),
                "info", companyJson(c, deviceId));
    }

    static Map<String, Object> user(Company c, String username) {
        for (Object u : c.list("users")) {
            if (same(username, obj(u).get("username"))) return obj(u);
        }
        return null;
    }

    private static Map<String, Object> checkPassword(Company c, String username, String password) {
        Map<String, Object> u = user(c, username);
        if (u == null || str(u, "hashedPassword") == null || !BCrypt.checkpw(password, str(u, "hashedPassword"))) {
            throw err(400, "invalid_grant", "Invalid username or password");
        }
        return u;
    }

    static Map<String, Object> authorize(Company c, String username, String password, String privilege) {
        return permit(checkPassword(c, username, password), username, privilege);
    }

    private static Map<String, Object> permit(Map<String, Object> u, String username, String privilege) {
        if (privilege != null && !list(u.get("privileges")).contains(privilege)) {
            throw err(403, "access_denied", "User " + username + " does not have the privilege: " + privilege);
        }
        return map("username", username, "privilege", privilege);
    }

    private static Object changePassword(Req r) {
        Map<String, Object> u = checkPassword(r.c, r.need("username"), r.need("password"));
        u.put("hashedPassword", hash(r.need("newPassword")));
        return map("username", u.get("username"));
    }

    // The company as the app's Company.fromJson and AppDataCache read it. Billing: the stored plan, no free
    // trial and no overdue bill unless a test sets one.
    static Map<String, Object> companyJson(Company c, String deviceId) {
        Map<String, Object> m = new LinkedHashMap<>(c.info);
        m.put("featureSubscription", new LinkedHashMap<>(c.plan));
        if (deviceId != null) {
            String device = String.valueOf(c.devices.computeIfAbsent(deviceId, k -> (long) c.devices.size() + 1));
            m.put("deviceSequenceNumber", Long.parseLong(device));
            m.put("orderSequenceNumber", nextSequence(c.receipts.keySet(), device));
            m.put("returnSequenceNumber", nextSequence(c.returns.keySet(), device));
            if (BackendServer.deviceSink != null) {
                BackendServer.deviceSink.accept("clients/" + str(c.info, "clientId") + "/pos_devices/" + deviceId,
                        map("deviceSequenceNumber", Long.parseLong(device)));
            }
            Object shift = BackendServer.shiftSource == null ? null : BackendServer.shiftSource.apply(str(c.info, "clientId"), device);
            if (shift != null) m.put("shift", shift);
        }
        Map<String, Object> extra = new LinkedHashMap<>();
        c.extra.forEach((k, v) -> extra.put(k, new ArrayList<>(v)));
        List<Object> branches = new ArrayList<>();
        for (Object b : c.list("branches")) {
            Map<String, Object> branch = new LinkedHashMap<>(obj(b));
            branch.put("servingTables", Sales.tablesServed(c, str(branch, "name")));
            branches.add(branch);
        }
        extra.put("branches", branches);
        m.put("extraInfo", extra);
        return m;
    }

    // Client refs are "<device sequence>-<n>"; the next n for the device is one above the highest stored.
    private static long nextSequence(Iterable<String> clientRefs, String device) {
        long max = 0;
        for (String ref : clientRefs) {
            if (ref.startsWith(device + "-")) {
                try {
                    max = Math.max(max, Long.parseLong(ref.substring(device.length() + 1)));
                } catch (NumberFormatException ignored) {
                    // Not a sequence-numbered ref.
                }
            }
        }
        return max + 1;
    }

    private static Object deleteToken(Req r) {
        Session s = sessions.get(r.need("token"));
        if (s == null || !s.clientId.equals(r.s.clientId)) throw err(400, "invalid_request", "Token not found");
        sessions.remove(r.p("token"));
        return map("deleted", true);
    }

    private static Map<String, Object> record(Req r, String type, String... fields) {
        Map<String, Object> m = map("type", type, "user", r.s.user, "deviceId", r.s.deviceId, "receivedTime", now());
        for (String f : fields) m.put(f, r.p(f));
        if (type.equals("log")) m.put("size", r.bodyLength);
        r.c.records.add(m);
        return m;
    }

    private static Object recoveryMail(Req r) {
        String email = r.need("emailAddress");
        Company c = companies.get(toSafeKey(email));
        if (c == null) throw err(400, "not_found", "No account found for " + email);
        c.records.add(map("type", "mail", "to", email, "subject", "Password recovery", "receivedTime", now()));
        return map("sent", true);
    }

    private static Object category(Req r, String action) {
        // An elevated authorizer vouches for the privilege; without one (the app sends none then), the logged-in user holds it.
        if (r.p("authorizer") != null) authorize(r.c, r.p("authorizer"), r.need("authorizerPassword"), "Manage Categories");
        else permit(user(r.c, r.s.user), r.s.user, "Manage Categories");
        String name = r.need("name");
        String menu = r.p("menu");
        Map<String, Object> found = null;
        for (Iterator<Object> it = r.c.list("categories").iterator(); it.hasNext(); ) {
            Map<String, Object> cat = obj(it.next());
            if (same(name, cat.get("name")) && same(menu, cat.get("menu"))) {
                found = cat;
                if (action.equals("delete")) it.remove();
            }
        }
        if (action.equals("add")) {
            if (found != null) throw err(400, "category_exists", "Category " + name + " already exists");
            Map<String, Object> cat = map("name", name, "menu", menu, "color", r.need("color"));
            if (r.p("sortOrder") != null) cat.put("sortOrder", num(r.p("sortOrder")));
            r.c.list("categories").add(cat);
            return cat;
        }
        if (found == null) throw err(404, "not_found", "Category " + name + " not found");
        if (action.equals("update")) {
            String newName = r.p("newName") == null ? name : r.p("newName");
            for (Object o : r.c.list("categories")) {
                if (o != found && same(newName, obj(o).get("name")) && same(menu, obj(o).get("menu"))) {
                    throw err(400, "category_exists", "Category " + newName + " already exists");
                }
            }
            found.put("name", newName);
            if (r.p("color") != null) found.put("color", r.p("color"));
            if (r.p("sortOrder") != null) found.put("sortOrder", num(r.p("sortOrder")));
        }
        return found;
    }

    private static Map<String, Object> uber(Company c) {
        long pausedUntil = lng(c.uber, "pausedUntil");
        // A pause with an end time lifts itself once that time has passed.
        if ("Paused".equals(c.uber.get("status")) && pausedUntil > 0 && pausedUntil <= System.currentTimeMillis()) {
            c.uber.clear();
        }
        c.uber.putIfAbsent("status", "Online");
        return new LinkedHashMap<>(c.uber);
    }

    private static Object setUberStatus(Req r) {
        boolean wasOnline = "Online".equals(uber(r.c).get("status"));
        if (r.p("isOnline") != null && Boolean.parseBoolean(r.p("isOnline")) != wasOnline) {
            throw err(409, "conflict", "The store status has changed. Refresh and try again.");
        }
        r.c.uber.clear();
        if (wasOnline) {
            r.c.uber.putAll(map("status", "Paused", "pausedUntil", Math.round(num(r.p("pausedUntil"))),
                    "reason", r.p("reason"), "pausedBy", r.s.user));
        } else {
            r.c.uber.put("status", "Online");
        }
        return uber(r.c);
    }
}
