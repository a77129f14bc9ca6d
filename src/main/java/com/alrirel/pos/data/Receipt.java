/*
 * Models one point-of-sale bill as a mutable record that moves between four forms: org.json
 * objects through fromJson and toJson, Android Parcels through the Parcel constructor and
 * writeToParcel, HTTP form parameters through populateRequestParams, and deep copies through the
 * copy constructor. Money figures such as net, taxes, service charge and discounts are not
 * computed here; they are delegated to the shared DefaultAmountCalculator, which reads this
 * object's fields and item arrays. applyPromotions rewrites the promotional fields of the bill and
 * its items from the discounts held in the application database, and it calls clearPromotions
 * first. The printing methods either pick a configured receipt printer or render a PDF and hand it
 * to the Android print service.
 */
package com.alrirel.pos.data;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.util.ItemPredicate;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.gms.common.util.ArrayUtils;
import com.alrirel.pos.core.ApplicationEx;
import com.loopj.android.http.RequestParams;

import app.callback.BackendApi;

import app.printing.BaseReceiptPrinter;
import app.printing.dummy.DummyReceiptPrinter;
import app.printing2.ReceiptPdfRenderer;
import app.printing2.ReceiptPdfRenderer2;
import app.printing2.StreamPrintAdapter;

import printing.ReceiptPrinter;

import receipt.pricing.AmountCalculator;
import receipt.pricing.DefaultAmountCalculator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dizitart.no2.IndexType;
import org.dizitart.no2.objects.Id;
import org.dizitart.no2.objects.Index;
import org.dizitart.no2.objects.Indices;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares non-unique indexes in the embedded object store on the synced flag, the creation
 * timestamp and the status, so receipts can be queried by these fields. The three key constants
 * they use are package-visible rather than private because the annotation and other code in this
 * package must reach them.
 */
@Indices({
        @Index(type = IndexType.NonUnique, value = Receipt.J_SYNCED),
        @Index(type = IndexType.NonUnique, value = Receipt.J_CREATED_TIMESTAMP),
        @Index(type = IndexType.NonUnique, value = Receipt.J_STATUS),
})
public class Receipt implements Parcelable {

    // Shared by every instance; used for merge warnings, client ref assignment, JSON build
    // failures and print diagnostics.
    private static final Logger LOGGER = LoggerFactory.getLogger(Receipt.class);
    // Each J_ constant is the one key name used in fromJson, toJson and populateRequestParams, so
    // renaming a value changes the stored JSON, the request field and the lookup on read all at
    // once, and older stored documents would no longer match.
    private static final String J_SAVED_TIME = "savedTime";
    private static final String J_REFUND_TIMESTAMP = "refundTimestamp";
    private static final String J_REFUND_USER = "refundUser";
    static final String J_STATUS = "status";
    private static final String J_OPENED_TIMESTAMP = "openedTimestamp";
    private static final String J_CLOSED_TIMESTAMP = "closedTimestamp";
    private static final String J_REF_NUMBER = "refNumber";
    private static final String J_DISPLAY_REF_NUMBER = "displayRefNumber";
    private static final String J_BILL_CATEGORY = "billCategory";
    private static final String J_TABLE_NUMBER = "tableNumber";
    private static final String J_CLIENT_REF = "clientRef";
    private static final String J_DAILY_SEQUENCE = "dailySequence";
    private static final String J_DISCOUNT = "discount";
    private static final String J_PROMOTIONAL_DISCOUNT = "promotionalDiscount";
    private static final String J_IS_PERCENTAGE_DISCOUNT = "isPercentageDiscount";
    private static final String J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT = "isPercentagePromotionalDiscount";
    private static final String J_PROMOTION = "promotion";
    private static final String J_SERVICE_CHARGE = "serviceCharge";
    private static final String J_TIP = "tip";
    private static final String J_BRANCH = "branch";
    private static final String J_STEWARD = "steward";
    private static final String J_CASHIER = "cashier";
    private static final String J_TERMINAL_ID = "terminalId";
    private static final String J_RETURNS = "returns";
    private static final String J_GIFT_CARDS = "giftCards";
    private static final String J_ITEMS = "items";
    private static final String J_VOID_ITEMS = "voidItems";
    private static final String J_REFUNDS = "refunds";
    private static final String J_PAYMENTS = "payments";
    private static final String J_ORIGINAL_PAYMENTS = "originalPayments";
    private static final String J_RECEIPT_PRINTS = "receiptPrints";
    private static final String J_ROOM_BRANCH = "roomBranch";
    private static final String J_ROOM_NUMBER = "roomNumber";
    private static final String J_ROOM_BOOKING = "roomBooking";
    private static final String J_ROOM_BOOKING_COMPLETE = "roomBookingComplete";
    private static final String J_CUSTOMER_NAME = "customerName";
    private static final String J_CUSTOMER_DISPLAY_NAME = "customerDisplayName";
    private static final String J_CUSTOMER_TELEPHONE = "customerTelephone";
    private static final String J_CUSTOMER_ADDRESS = "customerAddress";
    private static final String J_TAGS = "tags";
    private static final String J_TAX_1 = "tax1";
    private static final String J_TAX_2 = "tax2";
    private static final String J_TAX_1_DISPLAY_NAME = "tax1DisplayName";
    private static final String J_TAX_2_DISPLAY_NAME = "tax2DisplayName";
    private static final String J_CUSTOM_1 = "custom1";
    private static final String J_CUSTOM_2 = "custom2";
    private static final String J_CUSTOM_3 = "custom3";
    private static final String J_CUSTOM_1_DISPLAY_NAME = "custom1DisplayName";
    private static final String J_CUSTOM_2_DISPLAY_NAME = "custom2DisplayName";
    private static final String J_CUSTOM_3_DISPLAY_NAME = "custom3DisplayName";
    private static final String J_TAKE_AWAY = "takeAway";
    private static final String J_DELIVERY_TYPE = "deliveryType";
    static final String J_CREATED_TIMESTAMP = "createdTimestamp";
    private static final String J_LAST_SEEN_TIMESTAMP = "lastSeenTimestamp";
    private static final String J_CREDIT_CARD_EXCESS = "creditCardExcess";
    private static final String J_CREDIT_CARD_EXCESS_DEF = "creditCardExcessDef";
    private static final String J_VOID_REASON = "voidReason";
    private static final String J_VOID_BY = "voidBy";
    private static final String J_VOID_TIMESTAMP = "voidTimestamp";
    private static final String J_SPLIT_PARENT = "splitParent";
    private static final String J_IS_COMPLEMENTARY = "isComplementary";
    private static final String J_IS_POST_DISCOUNT_SERVICE_CHARGE = "isPostDiscountServiceCharge";
    static final String J_SYNCED = "synced";
    private static final String J_LOYALTY_POINTS_EARNED = "loyaltyPointsEarned";
    private static final String J_LOYALTY_DISCOUNT = "loyaltyDiscount";
    private static final String J_LOYALTY_POINT_BALANCE = "loyaltyPointBalance";
    private static final String J_INTEGRATOR = "integrator";
    private static final String J_AGGREGATOR = "aggregator";
    private static final String J_AGGREGATOR_ID = "aggregatorId";
    private static final String J_INTEGRATOR_STATUS = "integratorStatus";
    private static final String J_NOTES = "notes";
    private static final String J_SMS_RECEIPT_RETRY = "smsReceiptRetry";
    // Required by the Parcelable contract; Android uses it to rebuild a Receipt from a Parcel and
    // to allocate typed arrays of receipts.
    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, which must read values in exactly the
            // order writeToParcel wrote them.
            return new Receipt(in);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
    public long savedTime;
    public long refundTimestamp;
    public String refundUser;
    // Stored by enum name in JSON, parcels and request params, and restored with Status.valueOf,
    // so the constant names of Status are part of the persisted format.
    public Status status;
    public long openedTimestamp;
    public long createdTimestamp;
    public long lastSeenTimestamp;
    public long closedTimestamp;
    public long refNumber;
    public long displayRefNumber;
    public String billCategory;
    // Defaults to -1 rather than 0; fromJson keeps this default when the key is absent or null,
    // and populateRequestParams always sends it, so -1 reaches the backend for bills with no table
    // set.
    public long tableNumber = -1;
    // Marks clientRef as the document id in the object store; assignClientRef fills it when the
    // current value fails PosHelper.isPaymentReferenceValid, and fromJson requires it.
    @Id
    public String clientRef;
    public String dailySequence;
    // Paired with isPercentageDiscount; getRefundedValue keeps this value on every refund only
    // when the flag is set, and otherwise zeroes it for every refund after the first.
    public double discount;
    // When isPercentagePromotionalDiscount is true, applyPromotions stores this as a fraction (10%
    // becomes 0.10); otherwise it holds a currency amount.
    public double promotionalDiscount;
    public boolean isPercentageDiscount;
    public boolean isPercentagePromotionalDiscount;
    public String promotion;
    public double serviceCharge;
    public double tip;
    public String branch;
    public String steward;
    public String cashier;
    public String terminalId;
    // returns, giftCards and voidItems start as empty arrays, and fromJson and the copy
    // constructor also substitute empty arrays when the source has none, so code that iterates
    // them without a null check relies on this.
    public ReceiptReturn[] returns = new ReceiptReturn[0];
    public GiftCardRedeem[] giftCards = new GiftCardRedeem[0];
    // Has no default; fromJson, the copy constructor, toJson, populateRequestParams and several
    // queries read it without a null check, so callers must set it before using those paths.
    public ReceiptItem[] items;
    public ReceiptItem[] voidItems = new ReceiptItem[0];
    // refunds, payments, originalPayments and receiptPrints may stay null; fromJson leaves
    // payments, originalPayments and receiptPrints null when the JSON array is empty, and toJson
    // omits the key when the field is null.
    public Refund[] refunds;
    public ReceiptPayment[] payments;
    public ReceiptPayment[] originalPayments;
    public ReceiptPrint[] receiptPrints;
    public String roomBranch;
    public int roomNumber;
    public long roomBooking;
    public boolean roomBookingComplete;
    public String customerName;
    public String customerDisplayName;
    public String tags;
    public String customerTelephone;
    public String customerAddress;
    public double tax1;
    public double tax2;
    public String tax1DisplayName;
    public String tax2DisplayName;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom1DisplayName;
    public String custom2DisplayName;
    public String custom3DisplayName;
    public boolean takeAway;
    public String deliveryType;
    // A surcharge ratio applied on top of the total; getCreditCardExcessPayment extracts the part
    // of the net amount it accounts for.
    public double creditCardExcess;
    public double creditCardExcessDef;
    public String voidReason;
    public String voidBy;
    public long voidTimestamp;
    public String splitParent;
    public boolean isComplementary;
    public boolean isPostDiscountServiceCharge;
    public boolean synced;
    public double loyaltyPointsEarned;
    public double loyaltyDiscount;
    public double loyaltyPointBalance;
    public String integrator;
    public String aggregator;
    public String aggregatorId;
    public String integratorStatus;
    public String notes;
    public boolean smsReceiptRetry;

    // Leaves every field at its declared default, with tableNumber at -1, the three default-empty
    // arrays allocated and items still null.
    public Receipt() {
    }

    // Rebuilds a receipt from a Parcel in exactly the order writeToParcel used. Adding, removing
    // or reordering a read without the matching write shifts every later value and corrupts the
    // result.
    private Receipt(Parcel in) {
        savedTime = in.readLong();
        refundTimestamp = in.readLong();
        refundUser = in.readString();
        // Status travels as its enum name or as null, so a receipt parceled with no status comes
        // back with a null status instead of throwing.
        String statusName = in.readString();
        status = statusName != null ? Status.valueOf(statusName) : null;
        openedTimestamp = in.readLong();
        createdTimestamp = in.readLong();
        lastSeenTimestamp = in.readLong();
        closedTimestamp = in.readLong();
        refNumber = in.readLong();
        displayRefNumber = in.readLong();
        billCategory = in.readString();
        tableNumber = in.readLong();
        clientRef = in.readString();
        dailySequence = in.readString();
        discount = in.readDouble();
        promotionalDiscount = in.readDouble();
        // Booleans are written as a single byte, 1 or 0, so any non-zero byte reads back as true.
        isPercentageDiscount = in.readByte() != 0;
        isPercentagePromotionalDiscount = in.readByte() != 0;
        promotion = in.readString();
        serviceCharge = in.readDouble();
        tip = in.readDouble();
        branch = in.readString();
        steward = in.readString();
        cashier = in.readString();
        terminalId = in.readString();
        // createTypedArray returns null when a null array was written, so arrays such as returns
        // can come back null here even though they default to empty arrays elsewhere.
        returns = in.createTypedArray(ReceiptReturn.CREATOR);
        giftCards = in.createTypedArray(GiftCardRedeem.CREATOR);
        items = in.createTypedArray(ReceiptItem.CREATOR);
        voidItems = in.createTypedArray(ReceiptItem.CREATOR);
        refunds = in.createTypedArray(Refund.CREATOR);
        payments = in.createTypedArray(ReceiptPayment.CREATOR);
        originalPayments = in.createTypedArray(ReceiptPayment.CREATOR);
        receiptPrints = in.createTypedArray(ReceiptPrint.CREATOR);
        roomBranch = in.readString();
        roomNumber = in.readInt();
        roomBooking = in.readLong();
        roomBookingComplete = in.readByte() != 0;
        customerName = in.readString();
        customerDisplayName = in.readString();
        tags = in.readString();
        customerTelephone = in.readString();
        customerAddress = in.readString();
        tax1 = in.readDouble();
        tax2 = in.readDouble();
        tax1DisplayName = in.readString();
        tax2DisplayName = in.readString();
        custom1 = in.readString();
        custom2 = in.readString();
        custom3 = in.readString();
        custom1DisplayName = in.readString();
        custom2DisplayName = in.readString();
        custom3DisplayName = in.readString();
        takeAway = in.readByte() != 0;
        deliveryType = in.readString();
        creditCardExcess = in.readDouble();
        creditCardExcessDef = in.readDouble();
        voidReason = in.readString();
        voidBy = in.readString();
        voidTimestamp = in.readLong();
        splitParent = in.readString();
        isComplementary = in.readByte() != 0;
        isPostDiscountServiceCharge = in.readByte() != 0;
        synced = in.readByte() != 0;
        loyaltyPointsEarned = in.readDouble();
        loyaltyDiscount = in.readDouble();
        loyaltyPointBalance = in.readDouble();
        integrator = in.readString();
        aggregator = in.readString();
        aggregatorId = in.readString();
        integratorStatus = in.readString();
        notes = in.readString();
        smsReceiptRetry = in.readByte() != 0;
    }

    // Builds a receipt from stored or received JSON. Most keys are optional: a missing or
    // JSON-null key leaves the field default. The status, clientRef, steward and items keys are
    // read unconditionally, so a missing one throws JSONException, and an unknown status name
    // throws IllegalArgumentException from valueOf.
    @NonNull
    public static Receipt fromJson(JSONObject jObj) throws JSONException {
        Receipt item = new Receipt();
        if (!jObj.isNull(J_SAVED_TIME)) item.savedTime = jObj.getLong(J_SAVED_TIME);
        if (!jObj.isNull(J_REFUND_TIMESTAMP)) item.refundTimestamp = jObj.getLong(J_REFUND_TIMESTAMP);
        if (!jObj.isNull(J_REFUND_USER)) item.refundUser = jObj.getString(J_REFUND_USER);
        // Must name a Status constant exactly, for example "PREPARING"; any other text fails here.
        item.status = Status.valueOf(jObj.getString(J_STATUS));
        if (!jObj.isNull(J_OPENED_TIMESTAMP)) item.openedTimestamp = jObj.getLong(J_OPENED_TIMESTAMP);
        if (!jObj.isNull(J_CREATED_TIMESTAMP)) item.createdTimestamp = jObj.getLong(J_CREATED_TIMESTAMP);
        if (!jObj.isNull(J_LAST_SEEN_TIMESTAMP)) item.lastSeenTimestamp = jObj.getLong(J_LAST_SEEN_TIMESTAMP);
        if (!jObj.isNull(J_CLOSED_TIMESTAMP)) item.closedTimestamp = jObj.getLong(J_CLOSED_TIMESTAMP);
        if (!jObj.isNull(J_REF_NUMBER)) item.refNumber = jObj.getLong(J_REF_NUMBER);
        if (!jObj.isNull(J_DISPLAY_REF_NUMBER)) item.displayRefNumber = jObj.getLong(J_DISPLAY_REF_NUMBER);
        if (!jObj.isNull(J_BILL_CATEGORY)) item.billCategory = jObj.getString(J_BILL_CATEGORY);
        // Checked with isNull so that an absent table number keeps the -1 default instead of
        // becoming 0.
        if (!jObj.isNull(J_TABLE_NUMBER)) item.tableNumber = jObj.getLong(J_TABLE_NUMBER);
        item.clientRef = jObj.getString(J_CLIENT_REF);
        if (!jObj.isNull(J_DAILY_SEQUENCE)) item.dailySequence = jObj.getString(J_DAILY_SEQUENCE);
        if (!jObj.isNull(J_DISCOUNT)) item.discount = jObj.getDouble(J_DISCOUNT);
        if (!jObj.isNull(J_PROMOTIONAL_DISCOUNT)) item.promotionalDiscount = jObj.getDouble(J_PROMOTIONAL_DISCOUNT);
        if (!jObj.isNull(J_IS_PERCENTAGE_DISCOUNT)) item.isPercentageDiscount = jObj.getBoolean(J_IS_PERCENTAGE_DISCOUNT);
        if (!jObj.isNull(J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT))
            item.isPercentagePromotionalDiscount = jObj.getBoolean(J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT);
        if (!jObj.isNull(J_PROMOTION)) item.promotion = jObj.getString(J_PROMOTION);
        if (!jObj.isNull(J_SERVICE_CHARGE)) item.serviceCharge = jObj.getDouble(J_SERVICE_CHARGE);
        if (!jObj.isNull(J_TIP)) item.tip = jObj.getDouble(J_TIP);
        if (!jObj.isNull(J_BRANCH)) item.branch = jObj.getString(J_BRANCH);
        item.steward = jObj.getString(J_STEWARD);
        if (!jObj.isNull(J_CASHIER)) item.cashier = jObj.getString(J_CASHIER);
        if (!jObj.isNull(J_TERMINAL_ID)) item.terminalId = jObj.getString(J_TERMINAL_ID);
        if (!jObj.isNull(J_ROOM_BRANCH)) item.roomBranch = jObj.getString(J_ROOM_BRANCH);
        if (!jObj.isNull(J_ROOM_NUMBER)) item.roomNumber = jObj.getInt(J_ROOM_NUMBER);
        if (!jObj.isNull(J_ROOM_BOOKING)) item.roomBooking = jObj.getLong(J_ROOM_BOOKING);
        if (!jObj.isNull(J_ROOM_BOOKING_COMPLETE))
            item.roomBookingComplete = jObj.getBoolean(J_ROOM_BOOKING_COMPLETE);
        if (!jObj.isNull(J_CUSTOMER_NAME)) item.customerName = jObj.getString(J_CUSTOMER_NAME);
        if (!jObj.isNull(J_CUSTOMER_DISPLAY_NAME)) item.customerDisplayName = jObj.getString(J_CUSTOMER_DISPLAY_NAME);
        if (!jObj.isNull(J_TAGS)) item.tags = jObj.getString(J_TAGS);
        if (!jObj.isNull(J_CUSTOMER_TELEPHONE)) item.customerTelephone = jObj.getString(J_CUSTOMER_TELEPHONE);
        if (!jObj.isNull(J_CUSTOMER_ADDRESS)) item.customerAddress = jObj.getString(J_CUSTOMER_ADDRESS);
        if (!jObj.isNull(J_TAX_1)) item.tax1 = jObj.getDouble(J_TAX_1);
        if (!jObj.isNull(J_TAX_2)) item.tax2 = jObj.getDouble(J_TAX_2);
        if (!jObj.isNull(J_TAX_1_DISPLAY_NAME)) item.tax1DisplayName = jObj.getString(J_TAX_1_DISPLAY_NAME);
        if (!jObj.isNull(J_TAX_2_DISPLAY_NAME)) item.tax2DisplayName = jObj.getString(J_TAX_2_DISPLAY_NAME);
        if (!jObj.isNull(J_CUSTOM_1)) item.custom1 = jObj.getString(J_CUSTOM_1);
        if (!jObj.isNull(J_CUSTOM_2)) item.custom2 = jObj.getString(J_CUSTOM_2);
        if (!jObj.isNull(J_CUSTOM_3)) item.custom3 = jObj.getString(J_CUSTOM_3);
        if (!jObj.isNull(J_CUSTOM_1_DISPLAY_NAME)) item.custom1DisplayName = jObj.getString(J_CUSTOM_1_DISPLAY_NAME);
        if (!jObj.isNull(J_CUSTOM_2_DISPLAY_NAME)) item.custom2DisplayName = jObj.getString(J_CUSTOM_2_DISPLAY_NAME);
        if (!jObj.isNull(J_CUSTOM_3_DISPLAY_NAME)) item.custom3DisplayName = jObj.getString(J_CUSTOM_3_DISPLAY_NAME);
        if (!jObj.isNull(J_TAKE_AWAY)) item.takeAway = jObj.getBoolean(J_TAKE_AWAY);
        if (!jObj.isNull(J_DELIVERY_TYPE)) item.deliveryType = jObj.getString(J_DELIVERY_TYPE);
        if (!jObj.isNull(J_CREDIT_CARD_EXCESS))
            item.creditCardExcess = jObj.getDouble(J_CREDIT_CARD_EXCESS);
        if (!jObj.isNull(J_CREDIT_CARD_EXCESS_DEF))
            item.creditCardExcessDef = jObj.getDouble(J_CREDIT_CARD_EXCESS_DEF);
        if (!jObj.isNull(J_VOID_REASON)) item.voidReason = jObj.getString(J_VOID_REASON);
        if (!jObj.isNull(J_VOID_BY)) item.voidBy = jObj.getString(J_VOID_BY);
        if (!jObj.isNull(J_VOID_TIMESTAMP)) item.voidTimestamp = jObj.getLong(J_VOID_TIMESTAMP);
        if (!jObj.isNull(J_SPLIT_PARENT)) item.splitParent = jObj.getString(J_SPLIT_PARENT);
        if (!jObj.isNull(J_IS_COMPLEMENTARY)) item.isComplementary = jObj.getBoolean(J_IS_COMPLEMENTARY);
        if (!jObj.isNull(J_IS_POST_DISCOUNT_SERVICE_CHARGE))
            item.isPostDiscountServiceCharge = jObj.getBoolean(J_IS_POST_DISCOUNT_SERVICE_CHARGE);
        if (!jObj.isNull(J_SYNCED)) item.synced = jObj.getBoolean(J_SYNCED);
        if (!jObj.isNull(J_LOYALTY_POINTS_EARNED))
            item.loyaltyPointsEarned = jObj.getDouble(J_LOYALTY_POINTS_EARNED);
        if (!jObj.isNull(J_LOYALTY_DISCOUNT)) item.loyaltyDiscount = jObj.getDouble(J_LOYALTY_DISCOUNT);
        if (!jObj.isNull(J_LOYALTY_POINT_BALANCE))
            item.loyaltyPointBalance = jObj.getDouble(J_LOYALTY_POINT_BALANCE);
        if (!jObj.isNull(J_INTEGRATOR)) item.integrator = jObj.getString(J_INTEGRATOR);
        if (!jObj.isNull(J_AGGREGATOR)) item.aggregator = jObj.getString(J_AGGREGATOR);
        if (!jObj.isNull(J_AGGREGATOR_ID)) item.aggregatorId = jObj.getString(J_AGGREGATOR_ID);
        if (!jObj.isNull(J_INTEGRATOR_STATUS)) item.integratorStatus = jObj.getString(J_INTEGRATOR_STATUS);
        if (!jObj.isNull(J_NOTES)) item.notes = jObj.getString(J_NOTES);
        if (!jObj.isNull(J_SMS_RECEIPT_RETRY)) item.smsReceiptRetry = jObj.getBoolean(J_SMS_RECEIPT_RETRY);

        // Absent or null returns become an empty array, keeping returns non-null for code that
        // loops over it.
        if (!jObj.isNull(J_RETURNS)) {
            JSONArray arr = jObj.getJSONArray(J_RETURNS);
            int size = arr.length();
            item.returns = new ReceiptReturn[size];
            for (int i = 0; i < size; i++) {
                item.returns[i] = ReceiptReturn.fromJson(arr.getJSONObject(i));
            }
        } else {
            item.returns = new ReceiptReturn[0];
        }

        if (!jObj.isNull(J_GIFT_CARDS)) {
            JSONArray arr = jObj.getJSONArray(J_GIFT_CARDS);
            int size = arr.length();
            item.giftCards = new GiftCardRedeem[size];
            for (int i = 0; i < size; i++) {
                item.giftCards[i] = GiftCardRedeem.fromJson(arr.getJSONObject(i));
            }
        } else {
            item.giftCards = new GiftCardRedeem[0];
        }

        // Items are mandatory; an empty JSON array yields a zero-length array, while a missing key
        // throws.
        JSONArray arr = jObj.getJSONArray(J_ITEMS);
        int size = arr.length();
        item.items = new ReceiptItem[size];
        for (int i = 0; i < size; i++) {
            item.items[i] = ReceiptItem.fromJson(arr.getJSONObject(i));
        }
        // voidItems is given an empty array when absent, unlike refunds, which stays null.
        if (!jObj.isNull(J_VOID_ITEMS)) {
            arr = jObj.getJSONArray(J_VOID_ITEMS);
            size = arr.length();
            item.voidItems = new ReceiptItem[size];
            for (int i = 0; i < size; i++) {
                item.voidItems[i] = ReceiptItem.fromJson(arr.getJSONObject(i));
            }
        } else {
            item.voidItems = new ReceiptItem[0];
        }
        // Present but empty refunds produce a zero-length array; only an absent or null key leaves
        // refunds null.
        if (!jObj.isNull(J_REFUNDS)) {
            arr = jObj.getJSONArray(J_REFUNDS);
            size = arr.length();
            item.refunds = new Refund[size];
            for (int i = 0; i < size; i++) {
                item.refunds[i] = Refund.fromJson(arr.getJSONObject(i));
            }
        }
        if (!jObj.isNull(J_PAYMENTS)) {
            arr = jObj.getJSONArray(J_PAYMENTS);
            size = arr.length();
            // An empty payments array leaves the field null rather than zero-length, so toJson
            // will omit the key on the next write; callers treat null and empty alike through
            // checks such as payments == null || payments.length == 0.
            if (size > 0) {
                item.payments = new ReceiptPayment[size];
                for (int i = 0; i < size; i++) {
                    item.payments[i] = ReceiptPayment.fromJson(arr.getJSONObject(i));
                }
            }
        }
        if (!jObj.isNull(J_ORIGINAL_PAYMENTS)) {
            arr = jObj.getJSONArray(J_ORIGINAL_PAYMENTS);
            size = arr.length();
            // originalPayments follows the same rule as payments: an empty array in the JSON
            // leaves the field null.
            if (size > 0) {
                item.originalPayments = new ReceiptPayment[size];
                for (int i = 0; i < size; i++) {
                    item.originalPayments[i] = ReceiptPayment.fromJson(arr.getJSONObject(i));
                }
            }
        }
        if (!jObj.isNull(J_RECEIPT_PRINTS)) {
            arr = jObj.getJSONArray(J_RECEIPT_PRINTS);
            size = arr.length();
            // receiptPrints likewise stays null when the JSON array is empty, which
            // isPreReceiptPrinted and getReceiptPrintCount handle with their null checks.
            if (size > 0) {
                item.receiptPrints = new ReceiptPrint[size];
                for (int i = 0; i < size; i++) {
                    item.receiptPrints[i] = ReceiptPrint.fromJson(arr.getJSONObject(i));
                }
            }
        }

        return item;
    }

    // Every price query below goes through this accessor; it always returns the
    // DefaultAmountCalculator singleton.
    @SuppressWarnings("WeakerAccess")
    private AmountCalculator getPriceCalculator() {
        return DefaultAmountCalculator.INSTANCE;
    }

    // Recomputes promotions for the bill and each item from the database discounts. It first
    // clears any earlier promotion, then keeps, per item name, the discount giving the largest
    // amount, and for the bill either the best percentage or the best fixed amount, whichever is
    // worth more on the current subtotal. Discounts whose eligibility check returns a negative
    // multiplier are ignored.
    public void applyPromotions() {
        // Clearing first means a promotion that is no longer eligible does not survive, because
        // only newly chosen discounts are written back.
        clearPromotions();
        if (items == null) return;

        // apply promotion discounts
        double currentSubTotal = DefaultAmountCalculator.INSTANCE.totalAmount(this, AmountCalculator.PriceType.ALL_ITEMS);
        Calendar now = Calendar.getInstance();
        Map<Discount, Integer> itemPromotionalDiscounts = new HashMap<>();
        for (Map.Entry<String, Discount> entry : ApplicationEx.getDatabase().getDiscounts().entrySet()) {
            Discount discount = entry.getValue();
            // The returned value is treated as a quantity multiplier passed on to
            // getDiscountAmount; any value of zero or more counts as eligible, and a negative
            // value means the discount does not apply now.
            int eligibleQuantityMultiplier = discount.isEligible(now, currentSubTotal, items);
            if (eligibleQuantityMultiplier >= 0) {
                itemPromotionalDiscounts.put(discount, eligibleQuantityMultiplier);
            }
        }
        // Maps each item name to its best discount and that discount's amount. Because the key is
        // itemName, separate lines with the same name share one entry, and the largest amount seen
        // across them wins.
        Map<String, Pair<Double, Discount>> itemDiscountMatrix = new HashMap<>();
        double newOrderPercentagePromotionalDiscount = 0;
        double newOrderPromotionalDiscount = 0;
        String bestPercentageDiscountName = null;
        String bestFixedDiscountName = null;
        for (Map.Entry<Discount, Integer> entry : itemPromotionalDiscounts.entrySet()) {
            Discount promotionalDiscount = entry.getKey();
            if (promotionalDiscount.isItemLevel()) {
                for (ReceiptItem receiptItem : items) {
                    double promotionalDiscountAmount = promotionalDiscount.getDiscountAmount(this, receiptItem, entry.getValue());
                    if (promotionalDiscountAmount > 0) {
                        Pair<Double, Discount> oldValue = itemDiscountMatrix.get(receiptItem.itemName);
                        // Strictly greater, so on equal amounts the discount met first in HashMap
                        // iteration order is kept, and that order is not fixed.
                        if (oldValue == null || oldValue.first < promotionalDiscountAmount) {
                            itemDiscountMatrix.put(receiptItem.itemName, new Pair<>(promotionalDiscountAmount, promotionalDiscount));
                        }
                    }
                }
            } else {
                // Order-level discounts are tracked in two races: the highest percentage among all
                // order-level discounts, and the highest fixed amount among those whose percentage
                // is zero or less.
                if (promotionalDiscount.percentage > newOrderPercentagePromotionalDiscount) {
                    newOrderPercentagePromotionalDiscount = promotionalDiscount.percentage;
                    bestPercentageDiscountName = promotionalDiscount.name;
                }
                if (promotionalDiscount.percentage <= 0 && promotionalDiscount.amount > newOrderPromotionalDiscount) {
                    newOrderPromotionalDiscount = promotionalDiscount.amount;
                    bestFixedDiscountName = promotionalDiscount.name;
                }
            }
        }
        if (newOrderPercentagePromotionalDiscount > 0 || newOrderPromotionalDiscount > 0) {
            // Chooses between the two winners by money value. For example, with a subtotal of 200,
            // a best percentage of 10 and a best fixed amount of 15, 200 * 10 / 100 = 20 beats 15,
            // so promotionalDiscount becomes 0.10 with isPercentagePromotionalDiscount true; with
            // a fixed amount of 25 instead, the fixed branch sets 25. A tie goes to the fixed
            // amount.
            if (newOrderPercentagePromotionalDiscount > 0 && ((currentSubTotal * newOrderPercentagePromotionalDiscount) / 100) > newOrderPromotionalDiscount) {
                this.promotionalDiscount = newOrderPercentagePromotionalDiscount / 100;
                this.isPercentagePromotionalDiscount = true;
                // A discount without a name is recorded as "Unnamed" so the promotion label is
                // never empty once a promotion applies.
                this.promotion = TextUtils.isEmpty(bestPercentageDiscountName) ? "Unnamed" : bestPercentageDiscountName;
            } else {
                this.promotionalDiscount = newOrderPromotionalDiscount;
                this.isPercentagePromotionalDiscount = false;
                this.promotion = TextUtils.isEmpty(bestFixedDiscountName) ? "Unnamed" : bestFixedDiscountName;
            }
        }
        for (ReceiptItem receiptItem : items) {
            Pair<Double, Discount> discountPair = itemDiscountMatrix.get(receiptItem.itemName);
            if (discountPair == null) continue;
            Discount discount = discountPair.second;
            // For a free-items offer, the total discount is spread over the line's quantity as a
            // per-unit fixed amount; for example, 30 off a line of 3 units gives 10 per unit.
            // Other item discounts are stored as a fraction of their percentage, so 15 becomes
            // 0.15.
            if (discount.isFreeItemsOffered()) {
                receiptItem.promotionalDiscount = discountPair.first / receiptItem.quantity;
                receiptItem.isPercentagePromotionalDiscount = false;
            } else {
                receiptItem.promotionalDiscount = discountPair.second.percentage / 100;
                receiptItem.isPercentagePromotionalDiscount = true;
            }
            receiptItem.promotion = TextUtils.isEmpty(discount.name) ? "Unnamed" : discount.name;
        }
    }

    // Fills clientRef and dailySequence together from PosHelper's sequence generators, only when
    // the current clientRef fails PosHelper.isPaymentReferenceValid. A receipt that already has a
    // valid reference keeps both values unchanged, so calling this more than once is harmless.
    public void assignClientRef() {
        if (!PosHelper.isPaymentReferenceValid(clientRef)) {
            clientRef = PosHelper.nextOrderSequenceNumber();
            String dailySequenceNumber = PosHelper.nextDailySequenceNumber();
            dailySequence = dailySequenceNumber;
            LOGGER.info("Client ref assigned: {}. daily sequence: {}", clientRef, dailySequenceNumber);
        }
    }

    // Clears the four customer fields; a later updateLoyaltyPointsEarned then computes zero
    // points, because it checks for an empty customerName.
    public void clearCustomer() {
        customerName = null;
        customerDisplayName = null;
        customerAddress = null;
        customerTelephone = null;
    }

    // Resets the bill-level and item-level promotional amounts and names to zero and null; the
    // isPercentage flags are left as they were, since a zero amount makes them irrelevant until
    // applyPromotions sets them again.
    public void clearPromotions() {
        promotionalDiscount = 0;
        promotion = null;
        if (items != null) {
            for (ReceiptItem item : items) {
                item.promotionalDiscount = 0;
                item.promotion = null;
            }
        }
    }

    // Two receipts are equal when the argument's class is this class or a subclass of it and both
    // produce the same JSON string from toString, so every serialized field, including item order,
    // takes part in the comparison.
    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass().isAssignableFrom(obj.getClass()) && toString().equals(obj.toString());
    }

    // Collapses item lines that share the key built by PosHelper.buildItemKey. The first line with
    // a key is kept in a LinkedHashMap, which preserves the original order. A later line with the
    // same key and matching price, discount, discount type, collect location, taxable and
    // service-charge flags, and unit cost has its quantity and printed quantity added to the kept
    // line.
    public void fixItemKeyDuplicates() {
        if (items == null) return;
        Map<String, ReceiptItem> itemMap = new LinkedHashMap<>();
        for (ReceiptItem item : items) {
            String key = PosHelper.buildItemKey(item);
            ReceiptItem oldItem = itemMap.get(key);
            // In both branches the later line is not put into the map, so when the array is
            // rebuilt below, a same-key line with different properties is also left out; only the
            // warning log records it.
            if (oldItem != null) {
                if (PosHelper.doublesEqual(item.itemPrice, oldItem.itemPrice)
                        && PosHelper.doublesEqual(item.discount, oldItem.discount)
                        && item.isPercentageDiscount == oldItem.isPercentageDiscount
                        && TextUtils.equals(item.collectLocation, oldItem.collectLocation)
                        && item.taxable == oldItem.taxable
                        && item.noServiceCharge == oldItem.noServiceCharge
                        && PosHelper.doublesEqual(item.unitCost, oldItem.unitCost)) {

                    LOGGER.warn("Receipt items merged. Receipt: {}, item1: {}, item2: {}",
                            getLogString(), item, oldItem);
                    // For example, two lines of 2 and 3 units, with 2 and 0 printed, become one
                    // line of 5 units with 2 printed.
                    oldItem.quantity += item.quantity;
                    oldItem.printedQuantity += item.printedQuantity;
                } else {
                    LOGGER.warn("Failed to merge item key duplicates in receipt {}. Item properties are different. item1: {}. item2: {}",
                            getLogString(), item, oldItem);
                }
            } else {
                itemMap.put(key, item);
            }
        }
        // The array is replaced only when a line was dropped; otherwise the original array
        // instance is kept.
        if (itemMap.size() != items.length) {
            items = itemMap.values().toArray(new ReceiptItem[0]);
        }
    }

    // Formats createdTimestamp, in epoch milliseconds, with the device's default locale and time
    // zone; a zero timestamp formats as the epoch instant.
    public String getCreatedTime() {
        DateFormat df = DateFormat.getDateTimeInstance();
        return df.format(new Date(createdTimestamp));
    }

    // Sums the amounts of payments whose type string equals the CREDIT enum name; with no payments
    // the result is 0.
    public double getCreditAmount() {
        if (payments == null || payments.length == 0) return 0;
        double creditAmount = 0;
        for (ReceiptPayment payment : payments) {
            if (payment.type.equals(PaymentType.CREDIT.name())) {
                creditAmount += payment.amount;
            }
        }
        return creditAmount;
    }

    // Returns the part of the net total that the creditCardExcess ratio accounts for, assuming the
    // net already includes it. For example, a net of 110 with a ratio of 0.10 gives 110 * (0.10 /
    // 1.10) = 10.
    public double getCreditCardExcessPayment(AmountCalculator.PriceType priceType) {
        double totalValue = getNetAmount(priceType);
        return totalValue * (creditCardExcess / (1 + creditCardExcess));
    }

    // Falls back from the display name to the customer name and then to an empty string, using
    // PosHelper.ifEmptyUse at each step.
    public String getCustomerDisplayName() {
        return PosHelper.ifEmptyUse(customerDisplayName, PosHelper.ifEmptyUse(customerName, ""));
    }

    // Adds ReceiptItem.getGrossAmount for the lines that match the price type; void items are not
    // included.
    public double getGrossAmount(AmountCalculator.PriceType priceType) {
        double amount = 0;
        for (ReceiptItem item : items) {
            if (item.matchesPriceType(priceType)) {
                amount += item.getGrossAmount();
            }
        }
        return amount;
    }

    // Builds a one-line summary for logs, including the net over all items, so each call runs the
    // full price calculation.
    public String getLogString() {
        return "refNumber: " + refNumber +
                ", displayRefNumber: " + displayRefNumber +
                ", billCategory: " + billCategory +
                ", clientRef: " + clientRef +
                ", status: " + status +
                ", net: " + getPriceCalculator().totalAmount(this, AmountCalculator.PriceType.ALL_ITEMS);
    }

    // The net total as computed by the calculator for the given price type; most other money
    // getters below follow the same delegation.
    public double getNetAmount(AmountCalculator.PriceType priceType) {
        return getPriceCalculator().totalAmount(this, priceType);
    }

    // Counts distinct print timestamps across the given JSON array and this receipt's own
    // receiptPrints, so a print present in both is counted once. On the first malformed JSON
    // element the loop stops, and only elements read before it are counted from the array.
    public int getReceiptPrintCount(JSONArray receiptPrintsJArr) {
        Set<Long> receiptPrints = new HashSet<>();
        if (receiptPrintsJArr != null) {
            int length = receiptPrintsJArr.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jObj = receiptPrintsJArr.getJSONObject(i);
                    receiptPrints.add(jObj.getLong("timestamp"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        if (this.receiptPrints != null) {
            for (ReceiptPrint p : this.receiptPrints) {
                receiptPrints.add(p.timestamp);
            }
        }

        return receiptPrints.size();
    }

    // Prices each refund separately on a copy of this receipt whose items are replaced by the
    // refunded lines and quantities, then adds the net amounts. Refund lines are matched to
    // current items by item key, and refund lines with no matching item are skipped. With no
    // refunds the result is 0.
    public double getRefundedValue() {
        double refundedValue = 0;
        if (refunds != null && refunds.length != 0) {
            Map<String, ReceiptItem> newItemsMap = new HashMap<>();
            for (ReceiptItem item : items) {
                newItemsMap.put(PosHelper.buildItemKey(item), item);
            }
            for (int i = 0; i < this.refunds.length; i++) {
                List<ReceiptItem> refundedItems = new ArrayList<>();
                Refund refund = this.refunds[i];
                for (ReceiptItem item : refund.items) {
                    ReceiptItem newItem = newItemsMap.get(PosHelper.buildItemKey(item));
                    if (newItem != null) {
                        // The current item is copied so that its price and discount data are used
                        // with the refunded quantity, while this receipt's own item is not
                        // changed.
                        ReceiptItem refundedItem = new ReceiptItem(newItem);
                        refundedItem.quantity = item.quantity;
                        refundedItems.add(refundedItem);
                    }
                }
                Receipt dummyReceipt = new Receipt(this);
                // A fixed bill discount is counted only against the first refund; from the second
                // refund on it is zeroed, while a percentage discount applies to every refund. For
                // example, with a fixed discount of 5 and two refunds, only the first refund's net
                // is reduced by that discount.
                if (i > 0 && !dummyReceipt.isPercentageDiscount) {
                    dummyReceipt.discount = 0;
                }
                dummyReceipt.items = refundedItems.toArray(new ReceiptItem[0]);
                refundedValue += dummyReceipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS);
            }
        }
        return refundedValue;
    }

    // getServiceChargeAmount, getTax1, getTax2, getTotalDiscountAmount, getTotalGiftCards,
    // getTotalPromotionalDiscountAmount and getTotalReturns each return the matching calculator
    // total for this receipt.
    public double getServiceChargeAmount(AmountCalculator.PriceType priceType) {
        return getPriceCalculator().serviceChargeTotal(this, priceType);
    }

    public double getTax1(AmountCalculator.PriceType priceType) {
        return getPriceCalculator().tax1Total(this, priceType);
    }

    // Delegates to the calculator's itemTaxableTotal rather than a method named for the second
    // tax.
    public double getTax2(AmountCalculator.PriceType priceType) {
        return getPriceCalculator().itemTaxableTotal(this, priceType);
    }

    public double getTotalDiscountAmount(AmountCalculator.PriceType priceType) {
        return getPriceCalculator().discountTotal(this, priceType);
    }

    public double getTotalGiftCards() {
        return getPriceCalculator().totalGiftCards(this);
    }

    // Counts lines, not units; getTotalUnitCount adds up quantities instead.
    public int getTotalItemCount() {
        return items == null ? 0 : items.length;
    }

    public double getTotalPromotionalDiscountAmount(AmountCalculator.PriceType priceType) {
        return getPriceCalculator().promotionalDiscountTotal(this, priceType);
    }

    public double getTotalReturns() {
        return getPriceCalculator().totalReturns(this);
    }

    // Quantities are doubles, so the result can be fractional; for example, lines of 1.5 and 2
    // give 3.5.
    public double getTotalUnitCount() {
        if (items == null) return 0;
        double unitCount = 0;
        for (ReceiptItem item : items) {
            unitCount += item.quantity;
        }
        return unitCount;
    }

    // True when at least one CREDIT payment has an amount above zero that PosHelper.doublesEqual
    // does not treat as equal to zero, so tiny rounding leftovers do not count as credit.
    public boolean hasCredit() {
        if (payments == null || payments.length == 0) {
            return false;
        }
        for (ReceiptPayment p : payments) {
            if (p.type.equals(PaymentType.CREDIT.name()) && p.amount > 0 && !PosHelper.doublesEqual(p.amount, 0.0)) {
                return true;
            }
        }
        return false;
    }

    // Reports whether any line needs a kitchen print (first) and whether any needs a bar print
    // (second), optionally including void lines. The loop stops as soon as both are found.
    public Pair<Boolean, Boolean> hasKitchenBarItems(boolean checkVoids) {
        ReceiptItem[] allItems = items;
        // ArrayUtils.concat builds a combined array, so the items and voidItems arrays themselves
        // are not changed.
        if (checkVoids && voidItems != null && voidItems.length > 0) {
            allItems = ArrayUtils.concat(allItems, voidItems);
        }
        boolean hasKot = false;
        boolean hasBot = false;
        for (ReceiptItem i : allItems) {
            if (Item.CollectLocation.needBotPrint(i, true)) {
                if (hasKot) {
                    hasBot = true;
                    break;
                }
                hasBot = true;
            }
            if (Item.CollectLocation.needKotPrint(i, true)) {
                if (hasBot) {
                    hasKot = true;
                    break;
                }
                hasKot = true;
            }
        }
        return Pair.create(hasKot, hasBot);
    }

    // True when either flag from hasKitchenBarItems is set; the null checks only guard the
    // unboxing of the Pair values.
    public boolean hasKitchenOrBarItems(boolean checkVoids) {
        Pair<Boolean, Boolean> pair = hasKitchenBarItems(checkVoids);
        return (pair.first != null && pair.first) || (pair.second != null && pair.second);
    }

    // Applies the predicate to each line, optionally including void lines, and returns true at the
    // first match; with no lines it returns false.
    public boolean hasMatchingItems(ItemPredicate itemPredicate, boolean checkVoids) {
        ReceiptItem[] allItems = items;
        if (checkVoids && voidItems != null && voidItems.length > 0) {
            allItems = ArrayUtils.concat(allItems, voidItems);
        }
        for (ReceiptItem i : allItems) {
            if (itemPredicate.test(i)) return true;
        }
        return false;
    }

    // True when any active line has a positive printedQuantity; void lines are not considered.
    public boolean hasPrintedItems() {
        if (items == null) return false;
        for (ReceiptItem item : items) {
            if (item.printedQuantity > 0) {
                return true;
            }
        }
        return false;
    }

    // Always includes void lines. A line counts as unprinted when printedQuantity is below
    // quantity and the line has somewhere to print: its own collect location, or, when that is
    // empty, at least one addition whose collect location is not empty. For example, a line of 3
    // units with 2 printed and a collect location set returns true.
    public boolean hasUnPrintedItems() {
        ReceiptItem[] allItems = items;
        if (voidItems != null && voidItems.length > 0) {
            allItems = ArrayUtils.concat(allItems, voidItems);
        }
        for (ReceiptItem item : allItems) {
            boolean hasAdditionsInCollectLocation = false;
            if (TextUtils.isEmpty(item.collectLocation)) {
                // Additions are checked only when the line itself has no collect location, since a
                // set location already qualifies the line.
                for (Map.Entry<String, Double> entry : item.additions.entrySet()) {
                    if (TextUtils.isEmpty(item.additionCollectLocations.get(entry.getKey()))) continue;
                    hasAdditionsInCollectLocation = true;
                    break;
                }
            }
            if ((hasAdditionsInCollectLocation || !TextUtils.isEmpty(item.collectLocation)) &&
                    item.printedQuantity < item.quantity) {
                return true;
            }
        }
        return false;
    }

    // Starts from each item key's current quantity and subtracts every refunded quantity for that
    // key across all refunds. The receipt counts as fully refunded only when no key has any
    // quantity left, and receipts with no refunds never do. For example, an item of 3 units with
    // refunds of 2 and 1 reaches 0 and returns true.
    public boolean isCompletelyRefunded() {
        if (refunds == null || refunds.length == 0) return false;
        Map<String, Double> remainingQuantities = new HashMap<>();
        if (items != null) {
            for (ReceiptItem i : items) {
                remainingQuantities.put(PosHelper.buildItemKey(i), i.quantity);
            }
        }
        for (Refund r : refunds) {
            if (r.items != null) {
                for (ReceiptItem i : r.items) {
                    String key = PosHelper.buildItemKey(i);
                    Double remaining = remainingQuantities.get(key);
                    // A refunded key that is not among the current items starts at 0 and goes
                    // negative, which never blocks the final check.
                    if (remaining == null) remaining = 0D;
                    remainingQuantities.put(key, remaining - i.quantity);
                }
            }
        }
        for (Double remainingQty : remainingQuantities.values()) {
            if (remainingQty > 0) return false;
        }
        return true;
    }

    // A print whose status string is not the COMPLETED name is treated as a pre-receipt print, so
    // any such record makes this true.
    public boolean isPreReceiptPrinted() {
        if (receiptPrints != null) {
            for (ReceiptPrint rp : receiptPrints) {
                if (!Status.COMPLETED.name().equals(rp.status)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Writes the receipt as form parameters for a backend request. Scalar fields go in as single
    // values, zero timestamps are left out, and each array is sent as a JSON array string. Items
    // and voidItems are serialized unconditionally, so both must be non-null, and status must be
    // non-null for name().
    public void populateRequestParams(RequestParams prms) {
        prms.put(J_CLIENT_REF, clientRef);
        prms.put(J_DAILY_SEQUENCE, dailySequence);
        prms.put(J_STATUS, status.name());
        if (openedTimestamp != 0) prms.put(J_OPENED_TIMESTAMP, openedTimestamp);
        if (createdTimestamp != 0) prms.put(J_CREATED_TIMESTAMP, createdTimestamp);
        if (closedTimestamp != 0) prms.put(J_CLOSED_TIMESTAMP, closedTimestamp);
        prms.put(J_TABLE_NUMBER, tableNumber);
        prms.put(J_BILL_CATEGORY, billCategory);
        prms.put(J_DISCOUNT, discount);
        prms.put(J_PROMOTIONAL_DISCOUNT, promotionalDiscount);
        prms.put(J_IS_PERCENTAGE_DISCOUNT, isPercentageDiscount);
        prms.put(J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT, isPercentagePromotionalDiscount);
        prms.put(J_PROMOTION, promotion);
        prms.put(J_SERVICE_CHARGE, serviceCharge);
        prms.put(J_TIP, tip);
        prms.put(J_BRANCH, branch);
        prms.put(J_STEWARD, steward);
        prms.put(J_CASHIER, cashier);
        prms.put(J_TERMINAL_ID, terminalId);
        prms.put(J_ROOM_NUMBER, roomNumber);
        prms.put(J_CUSTOMER_NAME, customerName);
        prms.put(J_CUSTOMER_DISPLAY_NAME, customerDisplayName);
        prms.put(J_TAGS, tags);
        prms.put(J_CUSTOMER_TELEPHONE, customerTelephone);
        prms.put(J_CUSTOMER_ADDRESS, customerAddress);
        prms.put(J_TAX_1, tax1);
        prms.put(J_TAX_2, tax2);
        prms.put(J_TAX_1_DISPLAY_NAME, tax1DisplayName);
        prms.put(J_TAX_2_DISPLAY_NAME, tax2DisplayName);
        prms.put(J_CUSTOM_1, custom1);
        prms.put(J_CUSTOM_2, custom2);
        prms.put(J_CUSTOM_3, custom3);
        prms.put(J_CUSTOM_1_DISPLAY_NAME, custom1DisplayName);
        prms.put(J_CUSTOM_2_DISPLAY_NAME, custom2DisplayName);
        prms.put(J_CUSTOM_3_DISPLAY_NAME, custom3DisplayName);
        prms.put(J_TAKE_AWAY, takeAway);
        prms.put(J_DELIVERY_TYPE, deliveryType);
        prms.put(J_CREDIT_CARD_EXCESS, creditCardExcess);
        prms.put(J_CREDIT_CARD_EXCESS_DEF, creditCardExcessDef);
        prms.put(J_VOID_REASON, voidReason);
        prms.put(J_VOID_BY, voidBy);
        prms.put(J_VOID_TIMESTAMP, voidTimestamp);
        prms.put(J_SPLIT_PARENT, splitParent);
        prms.put(J_IS_POST_DISCOUNT_SERVICE_CHARGE, isPostDiscountServiceCharge);
        prms.put(J_LOYALTY_POINTS_EARNED, loyaltyPointsEarned);
        prms.put(J_LOYALTY_DISCOUNT, loyaltyDiscount);
        prms.put(J_INTEGRATOR, integrator);
        prms.put(J_AGGREGATOR, aggregator);
        prms.put(J_INTEGRATOR_STATUS, integratorStatus);
        prms.put(J_NOTES, notes);
        prms.put(J_SMS_RECEIPT_RETRY, smsReceiptRetry);

        JSONArray arr = new JSONArray();
        if (returns != null) {
            for (ReceiptReturn rtn : returns) {
                arr.put(rtn.toJson());
            }
        }
        // returns and giftCards are always sent, as "[]" when null or empty, while refunds,
        // payments and receiptPrints are sent only when non-null.
        prms.put(J_RETURNS, arr.toString());
        arr = new JSONArray();
        if (giftCards != null) {
            for (GiftCardRedeem giftCard : giftCards) {
                arr.put(giftCard.toJson());
            }
        }
        prms.put(J_GIFT_CARDS, arr.toString());

        arr = new JSONArray();
        for (ReceiptItem item : items) {
            arr.put(item.toJson());
        }
        prms.put(J_ITEMS, arr.toString());

        arr = new JSONArray();
        for (ReceiptItem item : voidItems) {
            arr.put(item.toJson());
        }
        prms.put(J_VOID_ITEMS, arr.toString());

        if (refunds != null) {
            arr = new JSONArray();
            for (Refund rfn : refunds) {
                arr.put(rfn.toJson());
            }
            prms.put(J_REFUNDS, arr.toString());
        }
        if (payments != null) {
            arr = new JSONArray();
            for (ReceiptPayment p : payments) {
                arr.put(p.toJson());
            }
            prms.put(J_PAYMENTS, arr.toString());
        }
        if (receiptPrints != null) {
            arr = new JSONArray();
            for (ReceiptPrint p : receiptPrints) {
                arr.put(p.toJson());
            }
            prms.put(J_RECEIPT_PRINTS, arr.toString());
        }
    }

    // Renders the receipt as a PDF and sends it to the Android print service. When PosHelper
    // supplies a JSON template, ReceiptPdfRenderer2 renders with it, and a JSONException in that
    // step logs and returns without printing. Otherwise the fixed layout from ReceiptPdfRenderer
    // is used.
    public void printA4Receipt(Context context) {
        PdfDocument pdfDocument;
        JSONObject pdfJsonDefinition = PosHelper.getReceiptPrintTemplate();
        if (pdfJsonDefinition != null) {
            try {
                pdfDocument = ReceiptPdfRenderer2.createReceiptPdf(context, this, pdfJsonDefinition);
            } catch (JSONException e) {
                LOGGER.warn("Failed to generate receipt pdf. Exception occurred: {}",
                        e.getLocalizedMessage(), e);
                return;
            }
        } else {
            pdfDocument = ReceiptPdfRenderer.buildReceiptPdf(context, this);
        }
        try {
            // The whole PDF is written into memory and handed to the print adapter as a byte-array
            // stream, so the adapter no longer depends on the PdfDocument.
            ByteArrayOutputStream pdfOut = new ByteArrayOutputStream();
            pdfDocument.writeTo(pdfOut);
            PrintDocumentAdapter printAdapter = new StreamPrintAdapter(new ByteArrayInputStream(pdfOut.toByteArray()));
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            printManager.print("Document", printAdapter, new PrintAttributes.Builder().build());
        } catch (IOException e) {
            LOGGER.warn("Error occurred when printing A4 receipt. Receipt: {}, error: {}",
                    clientRef, e.getLocalizedMessage(), e);
        }
        // Closing after the print request is possible because the adapter reads from the copied
        // bytes; the document is closed even when writing or printing threw IOException.
        pdfDocument.close();
    }

    // Prints a final receipt with the completion notice shown and no callback.
    public void printCustomerReceipt(Context context,
                                     boolean separateKitchenBarReceipts,
                                     boolean printTrueCopy) {
        printCustomerReceipt(context, separateKitchenBarReceipts, printTrueCopy, true, false, null /*callback*/);
    }

    // Prints a pre-receipt: no kitchen or bar separation, no true-copy marking, completion notice
    // shown and no callback.
    public void printPreReceipt(Context context) {
        printCustomerReceipt(context, false, false, true, true, null /*callback*/);
    }

    // Delegates to each active line; void lines are not stamped. stampCollectLocations below
    // follows the same rule.
    public void stampCategory() {
        if (items == null) return;
        for (ReceiptItem i : items) {
            i.stampCategory();
        }
    }

    public void stampCollectLocations() {
        if (items == null) return;
        for (ReceiptItem i : items) {
            i.stampCollectLocation();
        }
    }

    // Pretty-prints with an indent of 2 spaces and falls back to the compact form if indenting
    // throws.
    public String toFormattedJsonString() {
        JSONObject jsonObject = toJson();
        try {
            return jsonObject.toString(2);
        } catch (JSONException exception) {
            return jsonObject.toString();
        }
    }

    // Serializes every field, including ones populateRequestParams does not send, such as
    // roomBranch, synced and aggregatorId. A JSONException is only logged, so the caller may get a
    // partially filled object. status and items must be non-null, since they are read without
    // checks and a null would throw outside the caught exception type.
    public JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            item.put(J_SAVED_TIME, savedTime);
            item.put(J_REFUND_TIMESTAMP, refundTimestamp);
            item.put(J_REFUND_USER, refundUser);
            item.put(J_STATUS, status.name());
            item.put(J_OPENED_TIMESTAMP, openedTimestamp);
            item.put(J_CREATED_TIMESTAMP, createdTimestamp);
            item.put(J_LAST_SEEN_TIMESTAMP, lastSeenTimestamp);
            item.put(J_CLOSED_TIMESTAMP, closedTimestamp);
            item.put(J_REF_NUMBER, refNumber);
            item.put(J_DISPLAY_REF_NUMBER, displayRefNumber);
            item.put(J_BILL_CATEGORY, billCategory);
            item.put(J_TABLE_NUMBER, tableNumber);
            item.put(J_CLIENT_REF, clientRef);
            item.put(J_DAILY_SEQUENCE, dailySequence);
            item.put(J_DISCOUNT, discount);
            item.put(J_PROMOTIONAL_DISCOUNT, promotionalDiscount);
            item.put(J_IS_PERCENTAGE_DISCOUNT, isPercentageDiscount);
            item.put(J_IS_PERCENTAGE_PROMOTIONAL_DISCOUNT, isPercentagePromotionalDiscount);
            item.put(J_PROMOTION, promotion);
            item.put(J_SERVICE_CHARGE, serviceCharge);
            item.put(J_TIP, tip);
            item.put(J_BRANCH, branch);
            item.put(J_STEWARD, steward);
            item.put(J_CASHIER, cashier);
            item.put(J_TERMINAL_ID, terminalId);
            item.put(J_ROOM_BRANCH, roomBranch);
            item.put(J_ROOM_NUMBER, roomNumber);
            item.put(J_ROOM_BOOKING, roomBooking);
            item.put(J_ROOM_BOOKING_COMPLETE, roomBookingComplete);
            item.put(J_CUSTOMER_NAME, customerName);
            item.put(J_CUSTOMER_DISPLAY_NAME, customerDisplayName);
            item.put(J_TAGS, tags);
            item.put(J_CUSTOMER_TELEPHONE, customerTelephone);
            item.put(J_CUSTOMER_ADDRESS, customerAddress);
            item.put(J_TAX_1, tax1);
            item.put(J_TAX_2, tax2);
            item.put(J_TAX_1_DISPLAY_NAME, tax1DisplayName);
            item.put(J_TAX_2_DISPLAY_NAME, tax2DisplayName);
            item.put(J_CUSTOM_1, custom1);
            item.put(J_CUSTOM_2, custom2);
            item.put(J_CUSTOM_3, custom3);
            item.put(J_CUSTOM_1_DISPLAY_NAME, custom1DisplayName);
            item.put(J_CUSTOM_2_DISPLAY_NAME, custom2DisplayName);
            item.put(J_CUSTOM_3_DISPLAY_NAME, custom3DisplayName);
            item.put(J_TAKE_AWAY, takeAway);
            item.put(J_DELIVERY_TYPE, deliveryType);
            item.put(J_CREDIT_CARD_EXCESS, creditCardExcess);
            item.put(J_CREDIT_CARD_EXCESS_DEF, creditCardExcessDef);
            item.put(J_VOID_REASON, voidReason);
            item.put(J_VOID_BY, voidBy);
            item.put(J_VOID_TIMESTAMP, voidTimestamp);
            item.put(J_SPLIT_PARENT, splitParent);
            item.put(J_IS_COMPLEMENTARY, isComplementary);
            item.put(J_IS_POST_DISCOUNT_SERVICE_CHARGE, isPostDiscountServiceCharge);
            item.put(J_SYNCED, synced);
            item.put(J_LOYALTY_POINTS_EARNED, loyaltyPointsEarned);
            item.put(J_LOYALTY_DISCOUNT, loyaltyDiscount);
            item.put(J_LOYALTY_POINT_BALANCE, loyaltyPointBalance);
            item.put(J_INTEGRATOR, integrator);
            item.put(J_AGGREGATOR, aggregator);
            item.put(J_AGGREGATOR_ID, aggregatorId);
            item.put(J_INTEGRATOR_STATUS, integratorStatus);
            item.put(J_NOTES, notes);
            item.put(J_SMS_RECEIPT_RETRY, smsReceiptRetry);

            // returns, giftCards and voidItems are always written as arrays, empty when null,
            // which matches fromJson giving them empty arrays on read.
            JSONArray arr = new JSONArray();
            if (returns != null) {
                for (ReceiptReturn rtn : returns) {
                    arr.put(rtn.toJson());
                }
            }
            item.put(J_RETURNS, arr);
            arr = new JSONArray();
            if (giftCards != null) {
                for (GiftCardRedeem giftCard : giftCards) {
                    arr.put(giftCard.toJson());
                }
            }
            item.put(J_GIFT_CARDS, arr);

            arr = new JSONArray();
            for (ReceiptItem i : items) {
                arr.put(i.toJson());
            }
            item.put(J_ITEMS, arr);

            arr = new JSONArray();
            if (voidItems != null) {
                for (ReceiptItem i : voidItems) {
                    arr.put(i.toJson());
                }
            }
            item.put(J_VOID_ITEMS, arr);

            // Arrays that are null are left out instead of written as empty, so fromJson will read
            // them back as null.
            if (refunds != null) {
                arr = new JSONArray();
                for (Refund rfn : refunds) {
                    arr.put(rfn.toJson());
                }
                item.put(J_REFUNDS, arr);
            }
            if (payments != null) {
                arr = new JSONArray();
                for (ReceiptPayment p : payments) {
                    arr.put(p.toJson());
                }
                item.put(J_PAYMENTS, arr);
            }
            if (originalPayments != null) {
                arr = new JSONArray();
                for (ReceiptPayment p : originalPayments) {
                    arr.put(p.toJson());
                }
                item.put(J_ORIGINAL_PAYMENTS, arr);
            }
            if (receiptPrints != null) {
                arr = new JSONArray();
                for (ReceiptPrint p : receiptPrints) {
                    arr.put(p.toJson());
                }
                item.put(J_RECEIPT_PRINTS, arr);
            }

        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return item;
    }

    // Sets points to a percentage of the net over all items, or to zero when there is no customer
    // name or loyalty is disabled. For example, a net of 250 with a 2 percent rate earns 250 * 2 /
    // 100 = 5 points.
    public void updateLoyaltyPointsEarned() {
        double percentage = TextUtils.isEmpty(customerName) || !PosHelper.isLoyaltyEnabled() ? 0 :
                PosHelper.getLoyaltyPointPercentage();
        loyaltyPointsEarned = (getNetAmount(AmountCalculator.PriceType.ALL_ITEMS) * percentage) / 100;
    }

    // Returns the compact JSON form, which equals uses for comparison.
    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }

    // Zero means the parcel carries no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    // Chooses the pre-receipt or the normal receipt printer, then prints through a
    // BaseReceiptPrinter. Printing goes ahead when any output path exists: a configured printer, a
    // USB or Bluetooth receipt device, or PosHelper.isPaxDevice() returning true. With none of
    // these, a printer configuration dialog is shown and nothing is printed.
    public void printCustomerReceipt(Context context,
                                     boolean separateKitchenBarReceipts,
                                     boolean printTrueCopy,
                                     boolean showPrintCompleteNotification,
                                     boolean isPreReceipt, BackendApi.SingleCallback callback) {

        Printer printer = isPreReceipt ? ApplicationEx.getPreReceiptPrinter() : ApplicationEx.getReceiptPrinter();
        LOGGER.info("Printing customer receipt. {}. separateKitchenBarReceipts: {}, printTrueCopy: {}, showPrintCompleteNotification: {}, isPreReceipt: {}", clientRef, separateKitchenBarReceipts, printTrueCopy, showPrintCompleteNotification, isPreReceipt);
        if (printer == null && ApplicationEx.getReceiptUsbDevice() == null
                && ApplicationEx.getReceiptBluetoothDevice() == null &&
                !PosHelper.isPaxDevice()) {
            LOGGER.warn("No network printer configured and usb printer or bluetooth printer not found");
            PosHelper.showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null /*callback*/);
        } else {
            BaseReceiptPrinter rp;
            // Legacy builds use DummyReceiptPrinter, which takes only the context; other builds
            // pass the chosen printer to ReceiptPrinter, and that printer may be null when only a
            // USB, Bluetooth or device-check path applies.
            if (ApplicationEx.isLegacyBuild()) {
                rp = new DummyReceiptPrinter(context);
            } else {
                rp = new ReceiptPrinter(context, printer);
            }
            rp.setShowDialog(showPrintCompleteNotification);
            // The callback, which may be null, is passed through to the printer together with the
            // print flags.
            rp.print(this, separateKitchenBarReceipts, printTrueCopy, isPreReceipt, callback);
        }
    }

    // Writes fields in the exact order the Parcel constructor reads them; both sides must change
    // together.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(savedTime);
        dest.writeLong(refundTimestamp);
        dest.writeString(refundUser);
        // Writes the enum name or null, so a missing status survives the round trip as null.
        dest.writeString(status != null ? status.name() : null);
        dest.writeLong(openedTimestamp);
        dest.writeLong(createdTimestamp);
        dest.writeLong(lastSeenTimestamp);
        dest.writeLong(closedTimestamp);
        dest.writeLong(refNumber);
        dest.writeLong(displayRefNumber);
        dest.writeString(billCategory);
        dest.writeLong(tableNumber);
        dest.writeString(clientRef);
        dest.writeString(dailySequence);
        dest.writeDouble(discount);
        dest.writeDouble(promotionalDiscount);
        dest.writeByte((byte) (isPercentageDiscount ? 1 : 0));
        dest.writeByte((byte) (isPercentagePromotionalDiscount ? 1 : 0));
        dest.writeString(promotion);
        dest.writeDouble(serviceCharge);
        dest.writeDouble(tip);
        dest.writeString(branch);
        dest.writeString(steward);
        dest.writeString(cashier);
        dest.writeString(terminalId);
        // writeTypedArray records a null array as such, so arrays like refunds and payments keep
        // their null-versus-empty distinction across a parcel.
        dest.writeTypedArray(returns, flags);
        dest.writeTypedArray(giftCards, flags);
        dest.writeTypedArray(items, flags);
        dest.writeTypedArray(voidItems, flags);
        dest.writeTypedArray(refunds, flags);
        dest.writeTypedArray(payments, flags);
        dest.writeTypedArray(originalPayments, flags);
        dest.writeTypedArray(receiptPrints, flags);
        dest.writeString(roomBranch);
        dest.writeInt(roomNumber);
        dest.writeLong(roomBooking);
        dest.writeByte((byte) (roomBookingComplete ? 1 : 0));
        dest.writeString(customerName);
        dest.writeString(customerDisplayName);
        dest.writeString(tags);
        dest.writeString(customerTelephone);
        dest.writeString(customerAddress);
        dest.writeDouble(tax1);
        dest.writeDouble(tax2);
        dest.writeString(tax1DisplayName);
        dest.writeString(tax2DisplayName);
        dest.writeString(custom1);
        dest.writeString(custom2);
        dest.writeString(custom3);
        dest.writeString(custom1DisplayName);
        dest.writeString(custom2DisplayName);
        dest.writeString(custom3DisplayName);
        dest.writeByte((byte) (takeAway ? 1 : 0));
        dest.writeString(deliveryType);
        dest.writeDouble(creditCardExcess);
        dest.writeDouble(creditCardExcessDef);
        dest.writeString(voidReason);
        dest.writeString(voidBy);
        dest.writeLong(voidTimestamp);
        dest.writeString(splitParent);
        dest.writeByte((byte) (isComplementary ? 1 : 0));
        dest.writeByte((byte) (isPostDiscountServiceCharge ? 1 : 0));
        dest.writeByte((byte) (synced ? 1 : 0));
        dest.writeDouble(loyaltyPointsEarned);
        dest.writeDouble(loyaltyDiscount);
        dest.writeDouble(loyaltyPointBalance);
        dest.writeString(integrator);
        dest.writeString(aggregator);
        dest.writeString(aggregatorId);
        dest.writeString(integratorStatus);
        dest.writeString(notes);
        dest.writeByte((byte) (smsReceiptRetry ? 1 : 0));
    }

    // Deep copies the source: every nested returns, gift card, item, void item, refund, payment,
    // original payment and print record is copied through its own copy constructor, so changing
    // the copy's lines does not affect the source. A null source leaves all defaults, with items
    // still null. The source's items must be non-null, since its length is read without a check.
    public Receipt(Receipt src) {
        if (src != null) {
            savedTime = src.savedTime;
            refundTimestamp = src.refundTimestamp;
            refundUser = src.refundUser;
            status = src.status;
            openedTimestamp = src.openedTimestamp;
            createdTimestamp = src.createdTimestamp;
            lastSeenTimestamp = src.lastSeenTimestamp;
            closedTimestamp = src.closedTimestamp;
            refNumber = src.refNumber;
            displayRefNumber = src.displayRefNumber;
            billCategory = src.billCategory;
            tableNumber = src.tableNumber;
            clientRef = src.clientRef;
            dailySequence = src.dailySequence;
            discount = src.discount;
            promotionalDiscount = src.promotionalDiscount;
            isPercentageDiscount = src.isPercentageDiscount;
            isPercentagePromotionalDiscount = src.isPercentagePromotionalDiscount;
            promotion = src.promotion;
            serviceCharge = src.serviceCharge;
            tip = src.tip;
            branch = src.branch;
            steward = src.steward;
            cashier = src.cashier;
            terminalId = src.terminalId;
            // Null returns, giftCards and voidItems in the source become empty arrays, while null
            // refunds, payments, originalPayments and receiptPrints stay null.
            if (src.returns != null) {
                this.returns = new ReceiptReturn[src.returns.length];
                for (int i = 0; i < this.returns.length; i++) {
                    this.returns[i] = new ReceiptReturn(src.returns[i]);
                }
            } else {
                this.returns = new ReceiptReturn[0];
            }
            if (src.giftCards != null) {
                this.giftCards = new GiftCardRedeem[src.giftCards.length];
                for (int i = 0; i < this.giftCards.length; i++) {
                    this.giftCards[i] = new GiftCardRedeem(src.giftCards[i]);
                }
            } else {
                this.giftCards = new GiftCardRedeem[0];
            }
            this.items = new ReceiptItem[src.items.length];
            for (int i = 0; i < this.items.length; i++) {
                this.items[i] = new ReceiptItem(src.items[i]);
            }
            if (src.voidItems != null) {
                this.voidItems = new ReceiptItem[src.voidItems.length];
                for (int i = 0; i < this.voidItems.length; i++) {
                    this.voidItems[i] = new ReceiptItem(src.voidItems[i]);
                }
            } else {
                this.voidItems = new ReceiptItem[0];
            }
            if (src.refunds != null) {
                this.refunds = new Refund[src.refunds.length];
                for (int i = 0; i < this.refunds.length; i++) {
                    this.refunds[i] = new Refund(src.refunds[i]);
                }
            }
            if (src.payments != null) {
                this.payments = new ReceiptPayment[src.payments.length];
                for (int i = 0; i < this.payments.length; i++) {
                    this.payments[i] = new ReceiptPayment(src.payments[i]);
                }
            }
            if (src.originalPayments != null) {
                this.originalPayments = new ReceiptPayment[src.originalPayments.length];
                for (int i = 0; i < this.originalPayments.length; i++) {
                    this.originalPayments[i] = new ReceiptPayment(src.originalPayments[i]);
                }
            }
            if (src.receiptPrints != null) {
                this.receiptPrints = new ReceiptPrint[src.receiptPrints.length];
                for (int i = 0; i < this.receiptPrints.length; i++) {
                    this.receiptPrints[i] = new ReceiptPrint(src.receiptPrints[i]);
                }
            }
            roomBranch = src.roomBranch;
            roomNumber = src.roomNumber;
            roomBooking = src.roomBooking;
            roomBookingComplete = src.roomBookingComplete;
            customerName = src.customerName;
            customerDisplayName = src.customerDisplayName;
            tags = src.tags;
            customerTelephone = src.customerTelephone;
            customerAddress = src.customerAddress;
            tax1 = src.tax1;
            tax2 = src.tax2;
            tax1DisplayName = src.tax1DisplayName;
            tax2DisplayName = src.tax2DisplayName;
            custom1 = src.custom1;
            custom2 = src.custom2;
            custom3 = src.custom3;
            custom1DisplayName = src.custom1DisplayName;
            custom2DisplayName = src.custom2DisplayName;
            custom3DisplayName = src.custom3DisplayName;
            takeAway = src.takeAway;
            deliveryType = src.deliveryType;
            creditCardExcess = src.creditCardExcess;
            creditCardExcessDef = src.creditCardExcessDef;
            voidReason = src.voidReason;
            voidBy = src.voidBy;
            voidTimestamp = src.voidTimestamp;
            splitParent = src.splitParent;
            isComplementary = src.isComplementary;
            isPostDiscountServiceCharge = src.isPostDiscountServiceCharge;
            synced = src.synced;
            loyaltyPointsEarned = src.loyaltyPointsEarned;
            loyaltyDiscount = src.loyaltyDiscount;
            loyaltyPointBalance = src.loyaltyPointBalance;
            integrator = src.integrator;
            aggregator = src.aggregator;
            aggregatorId = src.aggregatorId;
            integratorStatus = src.integratorStatus;
            notes = src.notes;
            smsReceiptRetry = src.smsReceiptRetry;
        }
    }

    // ReceiptPayment.type is compared against these names as strings, so renaming a constant
    // changes which stored payments match, for example in getCreditAmount and hasCredit.
    public enum PaymentType {
        CARD,
        CASH,
        CREDIT,
        ROOM,
        CHEQUE,
        COMPLEMENTARY
    }

    // Stored by name and restored with valueOf in fromJson and the Parcel constructor, so renaming
    // or removing a constant makes older data with that name fail to load.
    public enum Status {
        PREPARING,
        PREPARED,
        COMPLETED
    }
}
