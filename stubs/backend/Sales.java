// Part of the stand-in for the app's REST backend: receipts, voids, refunds, prints, customer credit and
// loyalty, rooms, returns, gift cards, stock, serving tables and the day summary.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import backend.BackendServer.Handler;
import backend.BackendServer.Req;

import static backend.Store.*;

final class Sales {
    private Sales() {
    }

    static void addRoutes(Map<String, Handler> routes) {
        routes.put("receipt/add", Sales::addReceipt);
        routes.put("receipt/fetch", Sales::fetch);
        routes.put("receipt/fetchnew", r -> receipts(r.c, r.p("branch"),
                rc -> lng(rc, "lastSeenTimestamp") > num(r.need("updatedAfter"))));
        routes.put("receipt/getbyclientref", r -> receipt(r.c, r.need("clientRef")));
        routes.put("receipt/getbyaggregatorid", r -> find(r.c, "aggregatorId", r.need("aggregatorId")));
        routes.put("receipt/voidreceiptbyclientref", Sales::voidReceipt);
        routes.put("receipt/refund", Sales::refund);
        routes.put("receipt/addprints", Sales::addPrints);
        routes.put("receipt/setprepared", Sales::setPrepared);
        routes.put("receipt/emailreceipt", r -> send(r, "email", "emailAddress"));
        routes.put("receipt/smsreceipt", r -> send(r, "sms", "phoneNumber"));
        routes.put("receipt/customerloyaltypoints", r -> map("points", points(r.c, r.need("customer"))));
        routes.put("receipt/totalcustomercredit", r -> map("totalCredit", totalCredit(r.c, r.need("customerName"))));
        routes.put("receipt/customercreditreceipts", r -> customerReceipts(r, true));
        routes.put("receipt/recentcustomerreceipts", r -> customerReceipts(r, false));
        routes.put("receipt/settlecreditreceiptnew", Sales::settleCredit);
        routes.put("receipt/closeroomnew", Sales::closeRoom);
        routes.put("receipt/reopenroom", Sales::reopenRoom);
        routes.put("receipt/getroomreceipts", Sales::rooms);
        routes.put("receipt/getsingleroomreceipts", r -> room(r.c, Math.round(num(r.need("roomNumber")))));
        routes.put("return/add", Sales::addReturn);
        routes.put("return/fetch", Sales::fetchReturns);
        routes.put("return/validate", Sales::validateReturn);
        routes.put("return/void", Sales::voidReturn);
        routes.put("gift-card/validatesale", Sales::validateGiftCardSale);
        routes.put("gift-card/validateredeem", Sales::validateGiftCardRedeem);
        routes.put("stock-movement/add", Sales::addMovement);
        routes.put("stock-movement/stocktake", Sales::stockTake);
        routes.put("stock-snapshot/get", r -> snapshot(r.c, r.need("branch"), r.need("item"), false));
        routes.put("stock-snapshot/fetch", Sales::snapshots);
        routes.put("stock-snapshot/checknegative", r -> map("count", r.c.stock.values().stream()
                .filter(s -> (r.p("branch") == null || same(r.p("branch"), s.get("branch"))) && num(s, "quantity") < 0).count()));
        routes.put("branch/getservingtables", Sales::servingTables);
        routes.put("dashboard/summary", Sales::summary);
        routes.put("dashboard/shouldpromptreview", Sales::promptReview);
        routes.put("urbanpiper/setorderstatus", Sales::setOrderStatus);
    }

    private static boolean isVoid(Map<String, Object> rc) {
        return rc.get("voidReason") != null;
    }

    private static boolean isSale(Map<String, Object> rc) {
        return "COMPLETED".equals(rc.get("status")) && !isVoid(rc);
    }

    private static Map<String, Object> receipt(Company c, String clientRef) {
        Map<String, Object> rc = c.receipts.get(clientRef);
        if (rc == null) throw err(404, "not_found", "Receipt " + clientRef + " not found");
        return rc;
    }

    private static Map<String, Object> find(Company c, String field, String value) {
        for (Map<String, Object> rc : c.receipts.values()) {
            if (same(value, rc.get(field))) return rc;
        }
        throw err(404, "not_found", "Receipt " + value + " not found");
    }

    private static List<Map<String, Object>> receipts(Company c, String branch, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rc : c.receipts.values()) {
            if ((branch == null || same(branch, rc.get("branch"))) && test.test(rc)) out.add(rc);
        }
        return out;
    }

    private static double paid(Map<String, Object> rc, String type) {
        double sum = 0;
        for (Map<String, Object> p : list(rc.get("payments"))) {
            if (type == null || type.equals(p.get("type"))) sum += num(p, "amount");
        }
        return sum;
    }

    private static String userBranch(Req r) {
        return str(Accounts.user(r.c, r.s.user), "branch");
    }

    private static void touch(Map<String, Object> doc) {
        doc.put("lastSeenTimestamp", now());
    }

    private static Object addReceipt(Req r) {
        Company c = r.c;
        String ref = r.need("clientRef");
        r.need("status");
        Map<String, Object> in = typed(r.p);
        Map<String, Object> rc = c.receipts.get(ref);
        if (rc == null) {
            rc = new LinkedHashMap<>();
            rc.put("refNumber", ++c.sequence);
            rc.put("displayRefNumber", c.sequence);
            c.receipts.put(ref, rc);
        }
        // Refunds are made here only; payments after a credit settlement, a void and prints are kept as stored.
        in.remove("refunds");
        if (rc.containsKey("originalPayments")) in.remove("payments");
        if (isVoid(rc)) in.keySet().removeAll(List.of("voidReason", "voidBy", "voidTimestamp"));
        List<Map<String, Object>> prints = list(in.remove("receiptPrints"));
        rc.putAll(in);
        // The app sends no branch with a receipt: it belongs to the branch of the user's terminal.
        if (rc.get("branch") == null) rc.put("branch", userBranch(r));
        addPrints(rc, "receiptPrints", prints);
        long room = lng(rc, "roomNumber");
        if (room > 0 && !rc.containsKey("roomBooking")) {
            Object branch = rc.get("branch");
            Map<String, Object> rm = c.rooms.computeIfAbsent(room, k -> map("roomNumber", k, "branch", branch,
                    "currentBooking", 0L, "previousBooking", 0L));
            if (lng(rm, "currentBooking") == 0) rm.put("currentBooking", now());
            rc.put("roomBooking", rm.get("currentBooking"));
            rc.put("roomBranch", rm.get("branch"));
        }
        touch(rc);
        if (isSale(rc) && c.appliedReceipts.add(ref)) applySale(c, rc);
        if (rc.get("customerName") != null) rc.put("loyaltyPointBalance", points(c, str(rc, "customerName")));
        return rc;
    }

    // A completed sale sells gift cards, spends gift card balances, redeems returns and takes items out of stock.
    private static void applySale(Company c, Map<String, Object> rc) {
        for (Map<String, Object> item : list(rc.get("items"))) {
            String code = str(item, "giftCardCode");
            if (code != null) {
                c.giftCards.put(code, map("code", code, "value", num(item, "itemPrice"), "balance", num(item, "itemPrice"),
                        "soldIn", rc.get("clientRef")));
            }
        }
        for (Map<String, Object> g : list(rc.get("giftCards"))) {
            Map<String, Object> card = c.giftCards.get(str(g, "code"));
            if (card != null) card.put("balance", num(card, "balance") - num(g, "amount"));
        }
        for (Map<String, Object> ret : list(rc.get("returns"))) {
            Map<String, Object> rt = c.returns.get(str(ret, "clientRef"));
            if (rt != null) {
                rt.put("receiptClientRef", rc.get("clientRef"));
                rt.put("updatedTimestamp", now());
            }
        }
        moveItems(c, str(rc, "branch"), list(rc.get("items")), -1, "SALE", str(rc, "clientRef"));
    }

    private static void moveItems(Company c, String branch, List<Map<String, Object>> items, int sign, String cause, String ref) {
        if (!c.hasFeature("inventory")) return;
        for (Map<String, Object> item : items) {
            if (!"RETURN".equals(cause) || bool(item, "creditInventory")) {
                move(c, branch, str(item, "itemName"), str(item, "itemDisplayName"), sign * num(item, "quantity"), null, false, cause, ref);
            }
        }
    }

    private static Object fetch(Req r) {
        Object given = typed(r.p).get("statuses");
        List<?> statuses = given instanceof List ? (List<?>) given : null;
        double after = num(r.p("addedAfter"));
        String voids = r.p("voidReceipts");
        return receipts(r.c, r.p("branch"), rc -> (statuses == null || statuses.contains(rc.get("status")))
                && Math.max(lng(rc, "createdTimestamp"), lng(rc, "openedTimestamp")) > after
                && (voids == null || Boolean.parseBoolean(voids) == isVoid(rc)));
    }

    private static Object voidReceipt(Req r) {
        Map<String, Object> rc = receipt(r.c, r.need("clientRef"));
        if (isVoid(rc)) throw err(400, "already_voided", "Receipt " + rc.get("clientRef") + " is already voided");
        rc.put("voidReason", r.need("reason"));
        rc.put("voidBy", r.s.user);
        rc.put("voidTimestamp", r.p("voidTime") == null ? now() : Math.round(num(r.p("voidTime"))));
        touch(rc);
        if ("true".equals(r.p("stockCorrect")) && r.c.appliedReceipts.contains(str(rc, "clientRef"))) {
            moveItems(r.c, str(rc, "branch"), list(rc.get("items")), 1, "VOID", str(rc, "clientRef"));
        }
        return rc;
    }

    private static Object refund(Req r) {
        Map<String, Object> rc = find(r.c, "refNumber", r.need("refNumber"));
        if (isVoid(rc)) throw err(400, "voided", "A voided receipt cannot be refunded");
        Map<String, Object> refund = obj(typed(r.p).get("refundInfo"));
        List<Map<String, Object>> items = list(refund.get("items"));
        if (items.isEmpty()) throw err(400, "invalid_request", "Nothing to refund");
        for (Map<String, Object> item : items) {
            String name = str(item, "itemName");
            double sold = 0;
            for (Map<String, Object> i : list(rc.get("items"))) if (same(name, i.get("itemName"))) sold += num(i, "quantity");
            double refunded = num(item, "quantity");
            for (Map<String, Object> f : list(rc.get("refunds"))) {
                for (Map<String, Object> i : list(f.get("items"))) if (same(name, i.get("itemName"))) refunded += num(i, "quantity");
            }
            if (refunded > sold + 1e-9) throw err(400, "invalid_quantity", "Refund quantity of " + name + " exceeds the sold quantity");
        }
        List<Map<String, Object>> refunds = list(rc.get("refunds"));
        refunds.add(refund);
        rc.put("refunds", refunds);
        rc.put("refundTimestamp", refund.containsKey("timestamp") ? refund.get("timestamp") : now());
        rc.put("refundUser", r.s.user);
        touch(rc);
        if ("true".equals(r.p("stockCorrect"))) moveItems(r.c, str(rc, "branch"), items, 1, "REFUND", str(rc, "clientRef"));
        return rc;
    }

    private static void addPrints(Map<String, Object> rc, String key, List<Map<String, Object>> prints) {
        List<Map<String, Object>> stored = list(rc.get(key));
        for (Map<String, Object> p : prints) {
            if (stored.stream().noneMatch(s -> same(s.get("timestamp"), p.get("timestamp")))) {
                Map<String, Object> copy = new LinkedHashMap<>(p);
                copy.remove("clientRef");
                stored.add(copy);
            }
        }
        if (!stored.isEmpty()) rc.put(key, stored);
    }

    private static Object addPrints(Req r) {
        Map<String, Object> in = typed(r.p);
        int count = 0;
        for (String key : new String[]{"prints", "kotBotPrints"}) {
            for (Map<String, Object> p : list(in.get(key))) {
                Map<String, Object> rc = receipt(r.c, str(p, "clientRef"));
                // Receipt prints come grouped by receipt ({clientRef, prints}); KOT/BOT prints one by one.
                addPrints(rc, key.equals("prints") ? "receiptPrints" : "kotBotPrints", key.equals("prints") ? list(p.get("prints")) : List.of(p));
                touch(rc);
                count++;
            }
        }
        return map("added", count);
    }

    private static Object setPrepared(Req r) {
        String ref = r.need("refNumber");
        Map<String, Object> rc = r.c.receipts.containsKey(ref) ? r.c.receipts.get(ref) : find(r.c, "refNumber", ref);
        if (isVoid(rc) || "COMPLETED".equals(rc.get("status"))) {
            throw err(400, "invalid_state", "Receipt " + rc.get("clientRef") + " is already " + (isVoid(rc) ? "voided" : "completed"));
        }
        rc.put("status", "PREPARED");
        touch(rc);
        return rc;
    }

    private static Object send(Req r, String kind, String toField) {
        Map<String, Object> rc = receipt(r.c, r.need("clientRef"));
        Map<String, Object> m = map("type", kind, "to", r.need(toField), "clientRef", rc.get("clientRef"),
                "timeZone", r.p("timeZone"), "user", r.s.user, "receivedTime", now());
        r.c.records.add(m);
        return m;
    }

    private static double points(Company c, String customer) {
        double points = 0;
        for (Map<String, Object> rc : receipts(c, null, rc -> isSale(rc) && same(customer, rc.get("customerName")))) {
            points += num(rc, "loyaltyPointsEarned") - num(rc, "loyaltyDiscount");
        }
        return points;
    }

    private static double totalCredit(Company c, String customer) {
        double credit = 0;
        for (Map<String, Object> rc : receipts(c, null, rc -> !isVoid(rc) && same(customer, rc.get("customerName")))) {
            credit += paid(rc, "CREDIT");
        }
        return credit;
    }

    private static Object customerReceipts(Req r, boolean creditOnly) {
        String customer = r.p("customerName");
        List<Map<String, Object>> out = receipts(r.c, null, rc -> !isVoid(rc) && rc.get("customerName") != null
                && (customer == null || same(customer, rc.get("customerName"))) && (!creditOnly || paid(rc, "CREDIT") > 0.005));
        out.sort(Comparator.comparingLong(rc -> (creditOnly ? 1 : -1) * lng(rc, "createdTimestamp")));
        return creditOnly ? out : out.subList(0, Math.min(20, out.size()));
    }

    private static Map<String, Object> summaryOf(Map<String, Object> rc, double amount) {
        return map("receiptClientRef", rc.get("clientRef"), "receiptRef", rc.get("refNumber"),
                "receiptDisplayRef", rc.get("displayRefNumber"), "amount", amount, "billCategory", rc.get("billCategory"));
    }

    // Pays the credit of the receipts in order, each from the settlement payments in order; a partial
    // payment leaves the rest as credit on the last receipt it reaches.
    private static Object settleCredit(Req r) {
        Map<String, Object> in = typed(r.p);
        List<Map<String, Object>> rcs = new ArrayList<>();
        for (String ref : r.need("refNumbers").split("\\|")) {
            Map<String, Object> rc = find(r.c, "refNumber", ref);
            if (isVoid(rc) || paid(rc, "CREDIT") <= 0.005) throw err(400, "no_credit", "Receipt " + ref + " has no credit to settle");
            if (!rcs.isEmpty() && !same(rcs.get(0).get("customerName"), rc.get("customerName"))) {
                throw err(400, "invalid_request", "The receipts belong to different customers");
            }
            rcs.add(rc);
        }
        List<Map<String, Object>> payments = list(in.get("payments"));
        double pay = 0, credit = 0;
        for (Map<String, Object> p : payments) pay += num(p, "amount");
        for (Map<String, Object> rc : rcs) credit += paid(rc, "CREDIT");
        if (pay <= 0) throw err(400, "invalid_request", "Enter the payment amount");
        if (pay > credit + 0.005) throw err(400, "invalid_request", "The payment is higher than the credit");
        List<Object> summaries = new ArrayList<>();
        int pi = 0;
        double left = payments.isEmpty() ? 0 : num(payments.get(0), "amount");
        for (Map<String, Object> rc : rcs) {
            double due = paid(rc, "CREDIT"), settled = 0;
            List<Map<String, Object>> newPayments = new ArrayList<>();
            for (Map<String, Object> p : list(rc.get("payments"))) if (!"CREDIT".equals(p.get("type"))) newPayments.add(p);
            while (due - settled > 0.005 && pi < payments.size()) {
                double part = Math.min(left, due - settled);
                Map<String, Object> p = new LinkedHashMap<>(payments.get(pi));
                p.put("amount", part);
                if (part > 0) newPayments.add(p);
                settled += part;
                left -= part;
                if (left <= 0.005 && ++pi < payments.size()) left = num(payments.get(pi), "amount");
            }
            if (due - settled > 0.005) newPayments.add(map("type", "CREDIT", "amount", due - settled));
            rc.putIfAbsent("originalPayments", rc.get("payments"));
            rc.put("payments", newPayments);
            touch(rc);
            summaries.add(summaryOf(rc, settled));
        }
        long seq = ++r.c.sequence;
        Map<String, Object> first = rcs.get(0);
        Map<String, Object> settlement = map("branch", first.get("branch") != null ? first.get("branch") : userBranch(r),
                "cashier", r.s.user, "createdTimestamp", now(), "refNumber", seq, "displayRefNumber", seq,
                "customerName", first.get("customerName"), "balanceCredit", totalCredit(r.c, str(first, "customerName")),
                "terminalId", r.p("terminalId"), "payments", payments, "receipts", summaries);
        r.c.settlements.add(settlement);
        return map("creditSettlement", settlement, "receipts", rcs);
    }

    private static List<Map<String, Object>> bookingReceipts(Company c, long room, long booking) {
        return receipts(c, null, rc -> booking != 0 && !isVoid(rc) && lng(rc, "roomNumber") == room && lng(rc, "roomBooking") == booking);
    }

    private static Map<String, Object> roomReceipt(Company c, long room, long booking) {
        for (Map<String, Object> rr : c.roomReceipts) {
            if (!isVoid(rr) && lng(rr, "roomNumber") == room && lng(rr, "roomBooking") == booking) return rr;
        }
        return null;
    }

    private static Map<String, Object> room(Company c, long number) {
        Map<String, Object> rm = c.rooms.get(number);
        Map<String, Object> m = map("roomNumber", number);
        if (rm == null) return m;
        long current = lng(rm, "currentBooking"), previous = lng(rm, "previousBooking");
        m.putAll(map("currentBooking", current, "previousBooking", previous, "receipts", bookingReceipts(c, number, current),
                "previousReceipts", bookingReceipts(c, number, previous), "roomReceipt", roomReceipt(c, number, previous)));
        return m;
    }

    private static Object rooms(Req r) {
        List<Object> rooms = new ArrayList<>();
        for (long number : r.c.rooms.keySet()) rooms.add(room(r.c, number));
        return map("rooms", rooms);
    }

    private static Object closeRoom(Req r) {
        Map<String, Object> in = typed(r.p);
        long number = lng(in, "roomNumber"), booking = lng(in, "roomBooking");
        Map<String, Object> rm = r.c.rooms.get(number);
        if (rm == null || booking == 0 || lng(rm, "currentBooking") != booking) {
            throw err(400, "invalid_booking", "Room " + number + " has no open booking " + booking);
        }
        List<Map<String, Object>> rcs = bookingReceipts(r.c, number, booking);
        if (rcs.isEmpty()) throw err(400, "invalid_booking", "Room " + number + " has no receipts to close");
        List<Object> summaries = new ArrayList<>();
        for (Map<String, Object> rc : rcs) {
            summaries.add(summaryOf(rc, paid(rc, null)));
            rc.put("roomBookingComplete", true);
            touch(rc);
        }
        long seq = ++r.c.sequence;
        Map<String, Object> rr = map("branch", rm.get("branch") != null ? rm.get("branch") : userBranch(r), "roomNumber", number,
                "roomBooking", booking, "cashier", r.s.user, "createdTimestamp", now(), "refNumber", seq, "displayRefNumber", seq,
                "customerName", r.p("customerName"), "customerDisplayName", r.p("customerDisplayName"),
                "creditCardExcess", in.get("creditCardExcess"), "creditCardExcessDef", in.get("creditCardExcessDef"),
                "terminalId", r.p("terminalId"), "payments", list(in.get("payments")), "receipts", summaries);
        rm.put("previousBooking", booking);
        rm.put("currentBooking", 0L);
        r.c.roomReceipts.add(rr);
        return rr;
    }

    private static Object reopenRoom(Req r) {
        long number = Math.round(num(r.need("roomNumber"))), booking = Math.round(num(r.need("roomBooking")));
        Map<String, Object> rm = r.c.rooms.get(number);
        Map<String, Object> rr = roomReceipt(r.c, number, booking);
        if (rm == null || rr == null || lng(rm, "currentBooking") != 0 || lng(rm, "previousBooking") != booking) {
            throw err(400, "invalid_booking", "Booking " + booking + " of room " + number + " cannot be reopened");
        }
        rr.putAll(map("voidReason", r.need("reason"), "voidBy", r.s.user, "voidTimestamp", now()));
        for (Map<String, Object> rc : bookingReceipts(r.c, number, booking)) {
            rc.put("roomBookingComplete", false);
            touch(rc);
        }
        long previous = 0;
        for (Map<String, Object> x : r.c.roomReceipts) {
            if (!isVoid(x) && lng(x, "roomNumber") == number) previous = Math.max(previous, lng(x, "roomBooking"));
        }
        rm.put("currentBooking", booking);
        rm.put("previousBooking", previous);
        return room(r.c, number);
    }

    private static Object addReturn(Req r) {
        String ref = r.need("clientRef");
        Map<String, Object> rt = r.c.returns.get(ref);
        if (rt != null) return rt;
        Map<String, Object> in = typed(r.p);
        long time = now();
        rt = map("clientCreatedTime", lng(in, "clientCreatedTime"), "serverCreatedTime", time, "updatedTimestamp", time,
                "branch", r.p("branch"), "user", r.s.user, "clientRef", ref, "code", r.need("code"), "items", list(in.get("items")));
        r.c.returns.put(ref, rt);
        moveItems(r.c, r.p("branch"), list(rt.get("items")), 1, "RETURN", ref);
        return rt;
    }

    private static Object fetchReturns(Req r) {
        double after = num(r.p("addedAfter"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rt : r.c.returns.values()) {
            if ((r.p("branch") == null || same(r.p("branch"), rt.get("branch"))) && lng(rt, "updatedTimestamp") > after) out.add(rt);
        }
        return out;
    }

    private static Object validateReturn(Req r) {
        String code = r.need("code");
        Map<String, Object> rt = null;
        for (Map<String, Object> x : r.c.returns.values()) if (code.equals(x.get("code"))) rt = x;
        if (rt == null) throw err(400, "invalid_code", "Invalid return code");
        if (isVoid(rt)) throw err(400, "invalid_code", "This return has been voided");
        if (rt.get("receiptClientRef") != null) throw err(400, "invalid_code", "This return code has already been redeemed");
        if (r.p("branch") != null && rt.get("branch") != null && !same(r.p("branch"), rt.get("branch"))) {
            throw err(400, "invalid_code", "This return belongs to branch " + rt.get("branch"));
        }
        double amount = 0;
        for (Map<String, Object> i : list(rt.get("items"))) amount += num(i, "itemPrice") * num(i, "quantity");
        return map("code", code, "clientRef", rt.get("clientRef"), "amount", amount);
    }

    private static Object voidReturn(Req r) {
        Map<String, Object> rt = r.c.returns.get(r.need("clientRef"));
        if (rt == null) throw err(404, "not_found", "Return " + r.p("clientRef") + " not found");
        if (isVoid(rt)) throw err(400, "already_voided", "This return is already voided");
        if (rt.get("receiptClientRef") != null) throw err(400, "redeemed", "This return has already been redeemed");
        rt.putAll(map("voidReason", r.need("voidReason"), "voidBy", r.s.user, "voidTimestamp", now()));
        rt.put("updatedTimestamp", rt.get("voidTimestamp"));
        moveItems(r.c, str(rt, "branch"), list(rt.get("items")), -1, "RETURN", str(rt, "clientRef"));
        return rt;
    }

    private static Object validateGiftCardSale(Req r) {
        String code = r.need("code");
        double value = num(r.need("value"));
        if (r.c.giftCards.containsKey(code)) throw err(400, "code_in_use", "Gift card code " + code + " is already in use");
        if (value <= 0) throw err(400, "invalid_value", "Invalid gift card value");
        return map("code", code, "value", value);
    }

    private static Object validateGiftCardRedeem(Req r) {
        Map<String, Object> card = r.c.giftCards.get(r.need("code"));
        if (card == null) throw err(400, "invalid_code", "Gift card " + r.p("code") + " not found");
        if (num(card, "balance") <= 0.005) throw err(400, "redeemed", "Gift card " + r.p("code") + " has already been redeemed");
        return map("code", card.get("code"), "value", card.get("balance"));
    }

    private static Map<String, Object> snapshot(Company c, String branch, String item, boolean create) {
        Map<String, Object> empty = map("branch", branch, "item", item, "quantity", 0.0, "expiredQuantity", 0.0,
                "valueOfStock", 0.0, "updatedTimestamp", 0L);
        return create ? c.stock.computeIfAbsent(branch + "|" + item, k -> empty) : c.stock.getOrDefault(branch + "|" + item, empty);
    }

    // Expired stock is counted apart; the value follows the given unit price, else the average cost.
    private static Map<String, Object> move(Company c, String branch, String item, String displayName, double qty,
                                            Double price, boolean expired, String cause, String ref) {
        Map<String, Object> s = snapshot(c, branch, item, true);
        if (displayName != null) s.put("itemDisplayName", displayName);
        double quantity = num(s, "quantity"), value = num(s, "valueOfStock");
        double unit = price != null ? price : quantity > 0 ? value / quantity : 0;
        if (expired) {
            s.put("expiredQuantity", num(s, "expiredQuantity") + qty);
        } else {
            s.put("quantity", quantity + qty);
            s.put("valueOfStock", value + qty * unit);
        }
        s.put("updatedTimestamp", now());
        Map<String, Object> m = map("branch", branch, "item", item, "quantity", qty, "unitPrice", unit, "expired", expired,
                "cause", cause, "reference", ref, "timestamp", s.get("updatedTimestamp"));
        c.movements.add(m);
        return m;
    }

    private static Object addMovement(Req r) {
        if (!r.c.hasFeature("inventory")) throw err(403, "feature_not_available", "Inventory is not included in the current plan");
        String type = r.need("movementType");
        double qty = num(r.need("quantity"));
        if (qty <= 0 || !(type.equals("CREDIT") || type.equals("DEBIT"))) throw err(400, "invalid_request", "Invalid movement");
        Map<String, Object> m = move(r.c, r.need("branch"), r.need("item"), null, type.equals("CREDIT") ? qty : -qty,
                r.p("price") == null ? null : num(r.p("price")), "true".equals(r.p("expired")), r.p("cause"), r.p("externalReference"));
        m.putAll(map("batch", r.p("batch"), "comment", r.p("comment"), "user", r.s.user));
        return map("movement", m, "snapshot", snapshot(r.c, r.p("branch"), r.p("item"), false));
    }

    // The stock take document lives where the app saved it (Firestore); stockTakeSource reads it.
    private static Object stockTake(Req r) {
        if (!r.c.hasFeature("stockTake")) throw err(403, "feature_not_available", "Stock take is not included in the current plan");
        String docId = r.need("stockAdjustmentDocId");
        if (r.c.appliedStockTakes.contains(docId)) throw err(400, "already_applied", "Stock take " + docId + " is already applied");
        Object doc = BackendServer.stockTakeSource == null ? null : BackendServer.stockTakeSource.apply(str(r.c.info, "clientId"), docId);
        if (doc == null) throw err(404, "not_found", "Stock take " + docId + " not found");
        Map<String, Object> d = doc instanceof Map ? obj(doc) : obj(Json.parse(doc.toString()));
        String branch = str(d, "branch");
        for (Map<String, Object> item : list(d.get("items"))) {
            String name = str(item, "itemName");
            double delta = num(item, "newQuantity") - num(snapshot(r.c, branch, name, false), "quantity");
            move(r.c, branch, name, str(item, "itemDisplayName"), delta, num(item, "purchasePrice"), false, "STOCK_TAKE", docId);
        }
        r.c.appliedStockTakes.add(docId);
        return map("stockAdjustmentDocId", docId, "items", list(d.get("items")).size());
    }

    private static Object snapshots(Req r) {
        double after = num(r.p("timestamp"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : r.c.stock.values()) {
            if ((r.p("branch") == null || same(r.p("branch"), s.get("branch"))) && (r.p("item") == null || same(r.p("item"), s.get("item")))
                    && lng(s, "updatedTimestamp") > after) out.add(s);
        }
        return out;
    }

    private static String setting(Company c, String name, String branch) {
        String value = null;
        for (Object o : c.list("settings")) {
            Map<String, Object> s = obj(o);
            if (!name.equals(s.get("name"))) continue;
            if (branch != null && branch.equals(s.get("branch"))) return str(s, "value");
            if (s.get("branch") == null || "".equals(s.get("branch"))) value = str(s, "value");
        }
        return value;
    }

    private static Object servingTables(Req r) {
        String branch = userBranch(r);
        return map("tableCount", Math.round(num(setting(r.c, "Table Count", branch))), "servingTables", tablesServed(r.c, branch));
    }

    // The tables of the branch's open orders (served by a steward); also part of each branch in client/getown.
    static List<Object> tablesServed(Company c, String branch) {
        List<Object> tables = new ArrayList<>();
        for (Map<String, Object> rc : receipts(c, branch, rc -> !isVoid(rc) && !"COMPLETED".equals(rc.get("status"))
                && lng(rc, "tableNumber") > 0 && rc.get("steward") != null)) {
            tables.add(map("tableNumber", lng(rc, "tableNumber"), "stewardName", rc.get("steward"), "updatedTimestamp", rc.get("lastSeenTimestamp")));
        }
        return tables;
    }

    private static Object promptReview(Req r) {
        boolean show = !r.c.reviewPrompted && receipts(r.c, null, Sales::isSale).size() >= 50;
        r.c.reviewPrompted |= show;
        return map("show", show);
    }

    private static Object setOrderStatus(Req r) {
        Map<String, Object> rc = receipt(r.c, r.need("clientRef"));
        if (rc.get("aggregator") == null && rc.get("integrator") == null) {
            throw err(400, "invalid_request", "Receipt " + rc.get("clientRef") + " is not an aggregator order");
        }
        rc.put("integratorStatus", r.need("status"));
        rc.put("integratorMessage", r.p("message"));
        touch(rc);
        return rc;
    }

    private static double itemNet(Map<String, Object> item, double gross) {
        double qty = num(item, "quantity");
        double net = gross - num(item, "discount") * (bool(item, "isPercentageDiscount") ? gross : qty);
        return net - num(item, "promotionalDiscount") * (bool(item, "isPercentagePromotionalDiscount") ? net : qty);
    }

    private static double itemGross(Map<String, Object> item) {
        double unit = num(item, "itemPrice");
        for (Map<String, Object> a : list(item.get("additions"))) unit += num(a, "price") * (a.get("quantity") == null ? 1 : num(a, "quantity"));
        return unit * num(item, "quantity");
    }

    // {gross, discounts, service charge, tax 1, tax 2}: item then bill discounts, service charge on
    // service-charged items, tax 1 on taxable items, tax 2 on top of tax 1.
    private static double[] amounts(Map<String, Object> rc) {
        double gross = 0, net = 0, scGross = 0, scNet = 0, taxNet = 0;
        for (Map<String, Object> item : list(rc.get("items"))) {
            double g = itemGross(item), n = itemNet(item, g);
            gross += g;
            net += n;
            if (!bool(item, "noServiceCharge")) { scGross += g; scNet += n; }
            if (bool(item, "taxable")) taxNet += n;
        }
        double billDiscount = bool(rc, "isPercentageDiscount") ? net * num(rc, "discount") : num(rc, "discount");
        double factor = net > 0 ? (net - billDiscount) / net : 0;
        double sc = num(rc, "serviceCharge") * (bool(rc, "isPostDiscountServiceCharge") ? scNet * factor : scGross);
        double taxBase = taxNet > 0 ? taxNet * factor + sc : 0;
        double tax1 = num(rc, "tax1") * taxBase;
        return new double[]{gross, gross - net * factor, sc, tax1, num(rc, "tax2") * (taxBase + tax1)};
    }

    private static void paymentStats(Map<String, Object> out, String key, String countKey, List<Map<String, Object>> docs) {
        Map<String, Double> sums = new TreeMap<>();
        Map<String, Long> counts = new TreeMap<>();
        for (Map<String, Object> d : docs) {
            for (Map<String, Object> p : list(d.get("payments"))) {
                sums.merge(str(p, "type"), num(p, "amount"), Double::sum);
                counts.merge(str(p, "type"), 1L, Long::sum);
            }
        }
        out.put(key, map("keys", new ArrayList<>(sums.keySet()), "values", new ArrayList<>(sums.values())));
        out.put(countKey, map("keys", new ArrayList<>(counts.keySet()), "values", new ArrayList<>(counts.values())));
    }

    private static Object summary(Req r) {
        long from = Math.round(num(r.need("startDate"))), to = Math.round(num(r.need("endDate")));
        String branch = r.p("branch"), terminal = r.p("terminalId");
        Predicate<Map<String, Object>> scope = d -> (branch == null || same(branch, d.get("branch")))
                && (terminal == null || same(terminal, d.get("terminalId")));
        Predicate<Long> inRange = t -> t >= from && t <= to;
        List<Map<String, Object>> sales = new ArrayList<>(), voids = new ArrayList<>(), old = new ArrayList<>();
        double[] totals = new double[5];
        double net = 0, complementary = 0, refunds = 0;
        int complementaryCount = 0, voidItems = 0, preBills = 0, reprints = 0, refundCount = 0;
        Map<String, Object> tips = new TreeMap<>();
        for (Map<String, Object> rc : r.c.receipts.values()) {
            if (!scope.test(rc)) continue;
            long t = lng(rc, "closedTimestamp") > 0 ? lng(rc, "closedTimestamp") : lng(rc, "createdTimestamp");
            for (Map<String, Object> f : list(rc.get("refunds"))) {
                if (isVoid(rc) || !inRange.test(lng(f, "timestamp"))) continue;
                refundCount++;
                for (Map<String, Object> i : list(f.get("items"))) refunds += itemNet(i, itemGross(i));
            }
            if (inRange.test(t) && isVoid(rc)) voids.add(rc);
            if (!isSale(rc)) continue;
            if (!inRange.test(t)) {
                if (t < from && inRange.test(lng(rc, "lastSeenTimestamp"))) old.add(rc);
                continue;
            }
            sales.add(rc);
            double[] a = amounts(rc);
            for (int i = 0; i < 5; i++) totals[i] += a[i];
            net += paid(rc, null);
            complementary += paid(rc, "COMPLEMENTARY");
            if (paid(rc, "COMPLEMENTARY") > 0 || bool(rc, "isComplementary")) complementaryCount++;
            if (num(rc, "tip") != 0) tips.merge(String.valueOf(rc.get("steward")), num(rc, "tip"), (x, y) -> num(x) + num(y));
            voidItems += list(rc.get("voidItems")).size();
            int completedPrints = 0;
            for (Map<String, Object> p : list(rc.get("receiptPrints"))) {
                if ("COMPLETED".equals(p.get("status"))) completedPrints++; else preBills++;
            }
            reprints += Math.max(0, completedPrints - 1);
        }
        Comparator<Map<String, Object>> byTime = Comparator.comparingLong(rc -> lng(rc, "closedTimestamp") > 0 ? lng(rc, "closedTimestamp") : lng(rc, "createdTimestamp"));
        sales.sort(byTime);
        List<Map<String, Object>> settlements = new ArrayList<>(), roomReceipts = new ArrayList<>();
        for (Map<String, Object> s : r.c.settlements) if (scope.test(s) && inRange.test(lng(s, "createdTimestamp"))) settlements.add(s);
        for (Map<String, Object> s : r.c.roomReceipts) if (!isVoid(s) && scope.test(s) && inRange.test(lng(s, "createdTimestamp"))) roomReceipts.add(s);
        Map<String, Object> m = map("dayStartTimestamp", from, "receiptCount", sales.size(), "complementaryReceiptCount", complementaryCount,
                "voidReceiptCount", voids.size(), "creditSettlementCount", settlements.size(), "roomReceiptCount", roomReceipts.size(),
                "refundCount", refundCount, "refunds", refunds, "stewardTips", tips, "grossIncome", totals[0], "totalDiscounts", totals[1],
                "serviceCharge", totals[2], "tax1", totals[3], "tax2", totals[4], "netIncome", net, "complementary", complementary,
                "preBillPrintCount", preBills, "receiptRePrintCount", reprints, "voidItemCount", voidItems, "voidReceipts", voids);
        paymentStats(m, "salePaymentTypeStats", "salePaymentTypeCountStats", sales);
        paymentStats(m, "voidReceiptsPaymentTypeStats", "voidReceiptsPaymentTypeCountStats", voids);
        paymentStats(m, "creditSettlementPaymentTypeStats", "creditSettlementPaymentTypeCountStats", settlements);
        paymentStats(m, "roomReceiptPaymentTypeStats", "roomReceiptPaymentTypeCountStats", roomReceipts);
        if (!sales.isEmpty()) {
            Map<String, Object> last = sales.get(sales.size() - 1);
            m.putAll(map("firstReceipt", sales.get(0), "lastReceipt", last, "tax1DisplayName", last.get("tax1DisplayName"),
                    "tax2DisplayName", last.get("tax2DisplayName")));
        }
        if ("true".equals(r.p("includeReceipts"))) m.put("receipts", sales);
        if ("true".equals(r.p("fetchSyncedOldReceipts"))) m.put("syncedOldReceipts", old);
        return m;
    }
}
