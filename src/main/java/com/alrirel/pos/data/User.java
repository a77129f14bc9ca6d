/*
 * Holds one user's login name, branch, hashed password and privilege strings, and converts that
 * record to and from JSON and an Android Parcel, or copies it. fromJson and toJson share the four
 * J_ keys, though an empty privileges array read by fromJson comes back as a null array rather
 * than an empty one. hasPrivilege answers access checks by exact string match against the text of
 * the PRIVILEGE_ constants. The Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User implements Parcelable {
    private static final Logger LOGGER = LoggerFactory.getLogger(User.class);

    /**
     * JSON field names shared by fromJson and toJson, so renaming one changes the stored format in
     * both directions.
     */
    private static final String J_USERNAME = "username";
    private static final String J_BRANCH = "branch";
    private static final String J_HASHED_PASSWORD = "hashedPassword";
    private static final String J_PRIVILEGES = "privileges";

    /**
     * Privilege texts that hasPrivilege compares with equals, so matching is exact and
     * case-sensitive; the string value, not the constant name, must equal what a stored user
     * record holds.
     */
    public static final String PRIVILEGE_VIEW_DASHBOARD = "View Dashboard";
    public static final String PRIVILEGE_PRINT_PRE_RECEIPT = "Print Pre Receipt";
    public static final String PRIVILEGE_RE_PRINT_KOT_BOT = "Re Print KOT/BOT";
    public static final String PRIVILEGE_RE_PRINT_RECEIPT = "Re Print Receipt";
    public static final String PRIVILEGE_OPEN_CASH_DRAWER = "Open Cash Drawer";
    public static final String PRIVILEGE_CHANGE_VISIBLE_ITEM_GROUP = "Change Visible Item Group";
    public static final String PRIVILEGE_PRINT_DAY_SUMMARY = "Print Day Summary";
    public static final String PRIVILEGE_ADD_CASH_IN_OUT = "Add Payin/Payout";
    public static final String PRIVILEGE_DELETE_CASH_IN_OUT = "Delete Payin/Payout";
    public static final String PRIVILEGE_MODIFY_SHIFTS = "Modify Shifts";
    public static final String PRIVILEGE_VOID_ORDER_BEFORE_RECEIPT_PRINT = "Void Order Before Receipt Print";
    public static final String PRIVILEGE_CHANGE_PRICE_AT_SALE = "Change Price At Sale";
    public static final String PRIVILEGE_SPLIT_ORDERS = "Split Orders";
    public static final String PRIVILEGE_DISCOUNT = "Discount";
    public static final String PRIVILEGE_WAIVE_OFF_SERVICE_CHARGE = "Waive Off Service Charge";
    public static final String PRIVILEGE_CHARGE = "Charge";
    public static final String PRIVILEGE_REFUND = "Refund";
    public static final String PRIVILEGE_BACKOFFICE_LOGIN = "Backoffice Login";
    public static final String PRIVILEGE_VIEW_TOTAL_DAILY_SALE = "View Total Daily Sale";
    public static final String PRIVILEGE_VIEW_SALES_MARGIN = "View Sales Margin";
    public static final String PRIVILEGE_VIEW_CUSTOMERS = "View Customers";
    public static final String PRIVILEGE_CREATE_CUSTOMERS = "Create Customers";
    public static final String PRIVILEGE_DELETE_CUSTOMERS = "Delete Customers";
    public static final String PRIVILEGE_EDIT_CUSTOMERS = "Edit Customers";
    public static final String PRIVILEGE_EXCEED_CREDIT_LIMIT = "Exceed Credit Limit";
    public static final String PRIVILEGE_CLOSE_ROOM_BILL = "Close Room Bill";
    public static final String PRIVILEGE_REOPEN_ROOM_BILL = "Reopen Room Bill";
    public static final String PRIVILEGE_VIEW_INVENTORY = "View Inventory";
    public static final String PRIVILEGE_MANAGE_INVENTORY = "Manage Inventory";
    public static final String PRIVILEGE_DELETE_INVENTORY = "Delete Inventory";
    public static final String PRIVILEGE_MANAGE_SETTINGS = "Manage Settings";
    public static final String PRIVILEGE_MANAGE_ROLES = "Manage Roles";
    public static final String PRIVILEGE_MANAGE_USERS = "Manage Users";
    public static final String PRIVILEGE_MANAGE_NOTIFICATIONS = "Manage Notifications";
    public static final String PRIVILEGE_MANAGE_COMPANY_PROFILE = "Manage Company Profile";
    public static final String PRIVILEGE_MANAGE_TERRITORIES = "Manage Territories";
    public static final String PRIVILEGE_MANAGE_DEPOSITS = "Manage Customer Deposits";
    public static final String PRIVILEGE_VIEW_AUDIT_TRAIL = "View Audit Trail";
    public static final String PRIVILEGE_MANAGE_ITEMS = "Manage Items";
    public static final String PRIVILEGE_MANAGE_BRANCHES = "Manage Branches";
    public static final String PRIVILEGE_MANAGE_CATEGORIES = "Manage Categories";
    public static final String PRIVILEGE_MANAGE_BILL_CATEGORIES = "Manage Bill Categories";
    public static final String PRIVILEGE_MANAGE_GIFT_CARDS = "Manage Gift Cards";
    public static final String PRIVILEGE_MANAGE_DISCOUNTS = "Manage Discounts";
    public static final String PRIVILEGE_MANAGE_GOODS_RETURNS = "Manage Goods Returns";
    public static final String PRIVILEGE_MANAGE_RECEIPTS = "Manage Receipts";
    public static final String PRIVILEGE_DELETE_RECEIPTS = "Delete Receipts";

    public String username;
    public String branch;
    public String hashedPassword;
    /**
     * Stays null when the JSON had no privileges key, a null value or an empty array; hasPrivilege
     * treats null as holding no privilege.
     */
    public String[] privileges;

    /**
     * The three string fields are required, and a missing key makes getString throw JSONException,
     * so no partial user is returned. The privileges key may be absent or null, and in both cases
     * privileges stays null.
     */
    @NonNull
    public static User fromJson(@NonNull JSONObject json) throws JSONException {
        User user = new User();
        user.username = json.getString(J_USERNAME);
        user.branch = json.getString(J_BRANCH);
        user.hashedPassword = json.getString(J_HASHED_PASSWORD);
        if (!json.isNull(J_PRIVILEGES)) {
            JSONArray privilges = json.getJSONArray(J_PRIVILEGES);
            int len = privilges.length();
            // An empty array is skipped so privileges stays null; for example {"privileges":[]}
            // gives the same user as a missing key.
            if (len > 0) {
                user.privileges = new String[len];
                for (int i = 0; i < len; i++) {
                    user.privileges[i] = privilges.getString(i);
                }
            }
        }
        return user;
    }

    /**
     * Linear scan over the stored strings. It returns false when privileges is null, and a null
     * argument never matches because equals(null) is false.
     */
    public boolean hasPrivilege(String privilege) {
        if (privileges == null) return false;

        for (String aPrivilege : privileges) {
            if (aPrivilege.equals(privilege)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always writes a privileges array, which is empty when privileges is null, so the output
     * always carries that key. A JSONException is only logged, and the object filled so far is
     * still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(J_USERNAME, username);
            jsonObject.put(J_BRANCH, branch);
            jsonObject.put(J_HASHED_PASSWORD, hashedPassword);
            JSONArray privilgesArr = new JSONArray();
            if (privileges != null) {
                for (String p : privileges) privilgesArr.put(p);
            }
            jsonObject.put(J_PRIVILEGES, privilgesArr);
        } catch (JSONException e) {
            LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
        }
        return jsonObject;
    }

    /**
     * Returns the same text as toJson, with all four fields included.
     */
    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * No file descriptors are written to the Parcel, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the Parcel layout that User(Parcel) reads back. A null
     * privileges array goes through writeStringArray and comes back as null from
     * createStringArray.
     */
    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(username);
        p.writeString(branch);
        p.writeString(hashedPassword);
        p.writeStringArray(privileges);
    }

    /**
     * Parcelable requires this field under the name CREATOR; it hands each Parcel to the private
     * constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public User() {
    }

    /**
     * Strings are shared with src, but the privileges array is copied, so setting an element in
     * the copy leaves src unchanged. A null src gives a user whose fields are all null.
     */
    public User(User src) {
        if (src != null) {
            username = src.username;
            branch = src.branch;
            hashedPassword = src.hashedPassword;
            if (src.privileges != null) {
                privileges = new String[src.privileges.length];
                System.arraycopy(src.privileges, 0, privileges, 0, src.privileges.length);
            }
        }
    }

    /**
     * Must read in writeToParcel order: username, branch, hashedPassword, privileges.
     */
    private User(Parcel p) {
        username = p.readString();
        branch = p.readString();
        hashedPassword = p.readString();
        privileges = p.createStringArray();
    }
}
