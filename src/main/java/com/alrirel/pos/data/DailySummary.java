/*
 * Holds a day's sales summary that is built from a JSON object and sent to a receipt printer.
 * fromJson copies each optional key into the matching public field and leaves the field at its
 * Java default when the key is missing or null. Nested objects go to three private parsers, for
 * payment totals, payment counts and tips. Both print paths choose a dummy printer in legacy
 * builds and a real printer otherwise, then pass this object to it; printCardPaymentSummary first
 * checks that some receipt printer is available.
 */
package com.alrirel.pos.data;

import android.content.Context;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import app.callback.BackendApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.printing.CreditSettlementPrinter;
import app.printing.dummy.DummyDailySummaryPrinter;

import printing.CardPaymentPrinter;
import printing.DailySummaryPrinter;

public class DailySummary {

    /**
     * These are the JSON key names that fromJson reads. J_KEYS and J_VALUES name the two parallel
     * arrays inside each payment statistics object.
     */
    private static final String J_RECEIPTS = "receipts";
    private static final String J_RECEIPT_COUNT = "receiptCount";
    private static final String J_COMPLEMENTARY_RECEIPT_COUNT = "complementaryReceiptCount";
    private static final String J_REFUND_COUNT = "refundCount";
    private static final String J_STEWARD_TIPS = "stewardTips";
    private static final String J_SERVICE_CHARGE = "serviceCharge";
    private static final String J_TOTAL_DISCOUNTS = "totalDiscounts";
    private static final String J_FIRST_RECEIPT = "firstReceipt";
    private static final String J_LAST_RECEIPT = "lastReceipt";
    private static final String J_SYNCED_OLD_RECEIPTS = "syncedOldReceipts";
    private static final String J_DAY_START_TIMESTAMP = "dayStartTimestamp";
    private static final String J_PRE_BILL_PRINT_COUNT = "preBillPrintCount";
    private static final String J_VOID_ITEM_COUNT = "voidItemCount";
    private static final String J_RECEIPT_RE_PRINT_COUNT = "receiptRePrintCount";
    private static final String J_NET_INCOME = "netIncome";
    private static final String J_GROSS_INCOME = "grossIncome";
    private static final String J_COMPLEMENTARY = "complementary";
    private static final String J_TAX_1 = "tax1";
    private static final String J_TAX_2 = "tax2";
    private static final String J_TAX_1_DISPLAY_NAME = "tax1DisplayName";
    private static final String J_TAX_2_DISPLAY_NAME = "tax2DisplayName";
    private static final String J_REFUNDS = "refunds";
    private static final String J_VOID_RECEIPTS = "voidReceipts";
    private static final String J_VOID_RECEIPT_COUNT = "voidReceiptCount";
    private static final String J_CREDIT_SETTLEMENT_COUNT = "creditSettlementCount";
    private static final String J_ROOM_RECEIPT_COUNT = "roomReceiptCount";
    private static final String J_SALE_PAYMENT_TYPE_STATS = "salePaymentTypeStats";
    private static final String J_VOID_RECEIPT_PAYMENT_TYPE_STATS = "voidReceiptsPaymentTypeStats";
    private static final String J_CREDIT_SETTLEMENT_PAYMENT_TYPE_STATS = "creditSettlementPaymentTypeStats";
    private static final String J_ROOM_RECEIPT_PAYMENT_TYPE_STATS = "roomReceiptPaymentTypeStats";
    private static final String J_SALE_PAYMENT_TYPE_COUNT_STATS = "salePaymentTypeCountStats";
    private static final String J_VOID_RECEIPT_PAYMENT_TYPE_COUNT_STATS = "voidReceiptsPaymentTypeCountStats";
    private static final String J_CREDIT_SETTLEMENT_PAYMENT_TYPE_COUNT_STATS = "creditSettlementPaymentTypeCountStats";
    private static final String J_ROOM_RECEIPT_PAYMENT_TYPE_COUNT_STATS = "roomReceiptPaymentTypeCountStats";
    private static final String J_KEYS = "keys";
    private static final String J_VALUES = "values";

    private static final Logger LOGGER = LoggerFactory.getLogger(DailySummary.class);

    public int receiptCount;
    public int complementaryReceiptCount;
    public int refundCount;
    public int roomReceiptCount;
    /**
     * Boxed, so it stays null when the JSON has no refunds value, while the primitive totals read
     * as 0 in that case.
     */
    public Double refunds;
    public Map<String, Double> stewardTips;
    public double serviceCharge;
    public double totalDiscounts;
    public Receipt[] receipts;
    public Receipt firstReceipt;
    public Receipt lastReceipt;
    public Receipt[] syncedOldReceipts;
    public long dayStartTimestamp;
    public int preBillPrintCount;
    public int voidItemCount;
    public int receiptRePrintCount;
    public double netIncome;
    public double grossIncome;
    public double complementary;
    public double tax1;
    public double tax2;
    public String tax1DisplayName;
    public String tax2DisplayName;
    /**
     * fromJson does not set shift, cashier, cashMovements, deposits or depositRefunds, so they are
     * null on a freshly parsed summary.
     */
    public Shift shift;
    public String cashier;
    public List<CashMovement> cashMovements;
    public List<Deposit> deposits;
    public List<Deposit> depositRefunds;
    public Receipt[] voidReceipts;
    public int voidReceiptCount;
    public int creditSettlementCount;
    /**
     * These hold payment totals per type, with one ReceiptPayment for each key in the matching
     * JSON stats object.
     */
    public ReceiptPayment[] salePayments;
    public ReceiptPayment[] voidReceiptPayments;
    public ReceiptPayment[] creditSettlePayments;
    public ReceiptPayment[] roomClosePayments;
    /**
     * These hold payment counts keyed by payment type string, filled from the four count stats
     * objects.
     */
    public Map<String, Integer> salePaymentTypeCounts;
    public Map<String, Integer> voidReceiptPaymentTypeCounts;
    public Map<String, Integer> creditSettlePaymentTypeCounts;
    public Map<String, Integer> roomClosePaymentTypeCounts;

    /**
     * Private, so instances come only from fromJson.
     */
    private DailySummary() { }

    /**
     * Each block runs only when json.isNull is false, which in org.json means the key exists and
     * its value is not JSON null. get calls throw JSONException when a present value cannot be
     * converted, and the payment parsers can also throw IllegalArgumentException. Either exception
     * aborts the whole parse.
     */
    public static DailySummary fromJson(JSONObject json) throws JSONException {

        DailySummary result = new DailySummary();

        if (!json.isNull(J_RECEIPT_COUNT)) {
            result.receiptCount = json.getInt(J_RECEIPT_COUNT);
        }

        if (!json.isNull(J_COMPLEMENTARY_RECEIPT_COUNT)) {
            result.complementaryReceiptCount = json.getInt(J_COMPLEMENTARY_RECEIPT_COUNT);
        }

        if (!json.isNull(J_VOID_RECEIPT_COUNT)) {
            result.voidReceiptCount = json.getInt(J_VOID_RECEIPT_COUNT);
        }

        if (!json.isNull(J_CREDIT_SETTLEMENT_COUNT)) {
            result.creditSettlementCount = json.getInt(J_CREDIT_SETTLEMENT_COUNT);
        }

        if (!json.isNull(J_ROOM_RECEIPT_COUNT)) {
            result.roomReceiptCount = json.getInt(J_ROOM_RECEIPT_COUNT);
        }

        if (!json.isNull(J_SALE_PAYMENT_TYPE_STATS)) {
            // getJSONObject throws JSONException when the value is present but is not an object.
            result.salePayments = parsePaymentTypeStats(json.getJSONObject(J_SALE_PAYMENT_TYPE_STATS));
        }

        if (!json.isNull(J_VOID_RECEIPT_PAYMENT_TYPE_STATS)) {
            result.voidReceiptPayments = parsePaymentTypeStats(json.getJSONObject(J_VOID_RECEIPT_PAYMENT_TYPE_STATS));
        }

        if (!json.isNull(J_CREDIT_SETTLEMENT_PAYMENT_TYPE_STATS)) {
            result.creditSettlePayments = parsePaymentTypeStats(json.getJSONObject(J_CREDIT_SETTLEMENT_PAYMENT_TYPE_STATS));
        }

        if (!json.isNull(J_ROOM_RECEIPT_PAYMENT_TYPE_STATS)) {
            result.roomClosePayments = parsePaymentTypeStats(json.getJSONObject(J_ROOM_RECEIPT_PAYMENT_TYPE_STATS));
        }

        if (!json.isNull(J_SALE_PAYMENT_TYPE_COUNT_STATS)) {
            result.salePaymentTypeCounts = parsePaymentTypeCountStats(json.getJSONObject(J_SALE_PAYMENT_TYPE_COUNT_STATS));
        }

        if (!json.isNull(J_VOID_RECEIPT_PAYMENT_TYPE_COUNT_STATS)) {
            result.voidReceiptPaymentTypeCounts = parsePaymentTypeCountStats(json.getJSONObject(J_VOID_RECEIPT_PAYMENT_TYPE_COUNT_STATS));
        }

        if (!json.isNull(J_CREDIT_SETTLEMENT_PAYMENT_TYPE_COUNT_STATS)) {
            result.creditSettlePaymentTypeCounts = parsePaymentTypeCountStats(json.getJSONObject(J_CREDIT_SETTLEMENT_PAYMENT_TYPE_COUNT_STATS));
        }

        if (!json.isNull(J_ROOM_RECEIPT_PAYMENT_TYPE_COUNT_STATS)) {
            result.roomClosePaymentTypeCounts = parsePaymentTypeCountStats(json.getJSONObject(J_ROOM_RECEIPT_PAYMENT_TYPE_COUNT_STATS));
        }

        if (!json.isNull(J_STEWARD_TIPS)) {
            result.stewardTips = parseStewardTips(json.getJSONObject(J_STEWARD_TIPS));
        }

        if (!json.isNull(J_FIRST_RECEIPT)) {
            // Receipt.fromJson parses each receipt object, and a failure there aborts the whole
            // summary.
            result.firstReceipt = Receipt.fromJson(json.getJSONObject(J_FIRST_RECEIPT));
        }

        if (!json.isNull(J_LAST_RECEIPT)) {
            result.lastReceipt = Receipt.fromJson(json.getJSONObject(J_LAST_RECEIPT));
        }

        if (!json.isNull(J_RECEIPTS)) {
            // The arrays keep the JSON order, and an empty JSON array gives an empty array rather
            // than null.
            JSONArray receipts = json.getJSONArray(J_RECEIPTS);
            int len = receipts.length();
            result.receipts = new Receipt[len];
            for (int i = 0; i < len; ++i) {
                result.receipts[i] = Receipt.fromJson(receipts.getJSONObject(i));
            }
        }

        if (!json.isNull(J_SYNCED_OLD_RECEIPTS)) {
            JSONArray receipts = json.getJSONArray(J_SYNCED_OLD_RECEIPTS);
            int len = receipts.length();
            result.syncedOldReceipts = new Receipt[len];
            for (int i = 0; i < len; ++i) {
                result.syncedOldReceipts[i] = Receipt.fromJson(receipts.getJSONObject(i));
            }
        }

        if (!json.isNull(J_VOID_RECEIPTS)) {
            JSONArray receipts = json.getJSONArray(J_VOID_RECEIPTS);
            int len = receipts.length();
            result.voidReceipts = new Receipt[len];
            for (int i = 0; i < len; ++i) {
                result.voidReceipts[i] = Receipt.fromJson(receipts.getJSONObject(i));
            }
        }

        if (!json.isNull(J_REFUNDS)) {
            result.refunds = json.getDouble(J_REFUNDS);
        }

        if (!json.isNull(J_DAY_START_TIMESTAMP)) {
            result.dayStartTimestamp = json.getLong(J_DAY_START_TIMESTAMP);
        }

        if (!json.isNull(J_REFUND_COUNT)) {
            result.refundCount = json.getInt(J_REFUND_COUNT);
        }

        if (!json.isNull(J_PRE_BILL_PRINT_COUNT)) {
            result.preBillPrintCount = json.getInt(J_PRE_BILL_PRINT_COUNT);
        }

        if (!json.isNull(J_VOID_ITEM_COUNT)) {
            result.voidItemCount = json.getInt(J_VOID_ITEM_COUNT);
        }

        if (!json.isNull(J_RECEIPT_RE_PRINT_COUNT)) {
            result.receiptRePrintCount = json.getInt(J_RECEIPT_RE_PRINT_COUNT);
        }

        if (!json.isNull(J_NET_INCOME)) {
            result.netIncome = json.getDouble(J_NET_INCOME);
        }

        if (!json.isNull(J_GROSS_INCOME)) {
            result.grossIncome = json.getDouble(J_GROSS_INCOME);
        }

        if (!json.isNull(J_SERVICE_CHARGE)) {
            result.serviceCharge = json.getDouble(J_SERVICE_CHARGE);
        }

        if (!json.isNull(J_TOTAL_DISCOUNTS)) {
            result.totalDiscounts = json.getDouble(J_TOTAL_DISCOUNTS);
        }

        if (!json.isNull(J_COMPLEMENTARY)) {
            result.complementary = json.getDouble(J_COMPLEMENTARY);
        }

        if (!json.isNull(J_TAX_1)) {
            result.tax1 = json.getDouble(J_TAX_1);
        }

        if (!json.isNull(J_TAX_2)) {
            result.tax2 = json.getDouble(J_TAX_2);
        }

        if (!json.isNull(J_TAX_1_DISPLAY_NAME)) {
            result.tax1DisplayName = json.getString(J_TAX_1_DISPLAY_NAME);
        }

        if (!json.isNull(J_TAX_2_DISPLAY_NAME)) {
            result.tax2DisplayName = json.getString(J_TAX_2_DISPLAY_NAME);
        }

        return result;
    }

    /**
     * Turns {keys: [...], values: [...]} into a map from key to count. For example, keys
     * ["CASH","CARD"] with values [3,1] give CASH=3 and CARD=1. If a key repeats, the later count
     * replaces the earlier one.
     */
    private static Map<String, Integer> parsePaymentTypeCountStats(JSONObject json) throws JSONException {

        JSONArray keys = json.getJSONArray(J_KEYS);
        JSONArray values = json.getJSONArray(J_VALUES);
        int len = keys.length();
        // The lengths must match so that each key has exactly one value. Otherwise the object is
        // logged and an unchecked IllegalArgumentException is thrown, which fromJson does not
        // catch.
        if (len != values.length()) {
            LOGGER.warn("parsePaymentTypeStats - Length of payment stats keys is not equal to the length of values: {}", json);
            throw new IllegalArgumentException("Length of payment stats keys is not equal to the length of values");
        }
        Map<String, Integer> paymentCountMap = new HashMap<>();
        for (int i = 0; i < len; ++i) {
            paymentCountMap.put(keys.getString(i), values.getInt(i));
        }
        return paymentCountMap;
    }

    /**
     * Uses the same parallel-array layout as the count stats but builds one ReceiptPayment per
     * position, so order and repeated types are kept. For example, keys ["CASH","CARD"] with
     * values [100.0, 50.5] give two payments: CASH 100.0 and CARD 50.5.
     */
    private static ReceiptPayment[] parsePaymentTypeStats(JSONObject json) throws JSONException {
        JSONArray keys = json.getJSONArray(J_KEYS);
        JSONArray values = json.getJSONArray(J_VALUES);
        int len = keys.length();
        if (len != values.length()) {
            LOGGER.warn("parsePaymentTypeStats - Length of payment stats keys is not equal to the length of values: {}", json);
            throw new IllegalArgumentException("Length of payment stats keys is not equal to the length of values");
        }
        ReceiptPayment[] result = new ReceiptPayment[len];
        for (int i = 0; i < len; ++i) {
            ReceiptPayment payment = new ReceiptPayment();
            payment.type = keys.getString(i);
            payment.amount = values.getDouble(i);
            result[i] = payment;
        }
        return result;
    }

    /**
     * Reads every property of the object as a double keyed by its property name. An empty object
     * gives an empty map, and a non-numeric value throws JSONException.
     */
    private static Map<String, Double> parseStewardTips(JSONObject json) throws JSONException {

        Map<String, Double> result = new HashMap<>();
        Iterator<String> it = json.keys();
        String key;
        while (it.hasNext()) {
            key = it.next();
            result.put(key, json.getDouble(key));
        }
        return result;
    }

    /**
     * Shorthand that shows the printer dialog and passes no completion callback.
     */
    public void print(Context context) {
        print(context, true, null);
    }

    /**
     * Shorthand that shows the printer dialog and passes no completion callback.
     */
    public void printCardPaymentSummary(Context context) {
        printCardPaymentSummary(context, true, null);
    }

    public void print(Context context, boolean showDialog, BackendApi.SingleCallback whenFinish) {

        // Legacy builds route to the dummy printer. Other builds hand the receipt printer from
        // ApplicationEx to DailySummaryPrinter.
        Printer receiptPrinter = ApplicationEx.getReceiptPrinter();
        CreditSettlementPrinter printer;
        if (ApplicationEx.isLegacyBuild()) {
            printer = new DummyDailySummaryPrinter(context);
        } else {
            printer = new DailySummaryPrinter(context, receiptPrinter);
        }
        printer.setShowDialog(showDialog);
        printer.print(this, false, false, whenFinish);
    }

    public void printCardPaymentSummary(Context context, boolean showDialog, BackendApi.SingleCallback whenFinish) {

        Printer receiptPrinter = ApplicationEx.getReceiptPrinter();
        // If there is no printer object, no USB or Bluetooth receipt device, and this is not a PAX
        // device, the user is asked to configure a printer. The method then returns without
        // printing or calling whenFinish.
        if (receiptPrinter == null && ApplicationEx.getReceiptUsbDevice() == null
                && ApplicationEx.getReceiptBluetoothDevice() == null && !PosHelper.isPaxDevice()) {
            PosHelper.showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null);
            return;
        }

        CreditSettlementPrinter printer;
        if (ApplicationEx.isLegacyBuild()) {
            printer = new DummyDailySummaryPrinter(context);
        } else {
            // Printer selection matches print, except that non-legacy builds use
            // CardPaymentPrinter.
            printer = new CardPaymentPrinter(context, receiptPrinter);
        }
        printer.setShowDialog(showDialog);
        printer.print(this, false, false, whenFinish);
    }
}
