/*
 * Keeps lazily loaded, in-memory copies of users, bill categories, menu names, branches and
 * printers, each backed by data saved in the default SharedPreferences, and fills both from a
 * downloaded company response. handleCompanyDownloadResponse is the main writer: it stores the
 * company, sequence numbers, shift and overdue state, then saves each extraInfo section through
 * the save helpers, and finally calls refreshBranchSettings, which resolves the current user's
 * branch and writes the merged settings and printer choices. The JSON-backed getters treat a null
 * field as not loaded, parse the saved string on first use and fall back to an empty collection
 * when nothing usable is stored. clearCaches drops only the in-memory copies, while
 * clearStoredData also removes most saved keys. listenForConnectivity wires connectivity changes
 * to a delayed check that requests the company while none has been loaded.
 */
package app.cache;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Company;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Shift;
import com.alrirel.pos.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppDataCache {
    private static final Logger log = LoggerFactory.getLogger(AppDataCache.class);

    /**
     * All cache fields are static and shared by every caller; null means not yet loaded, so the
     * matching getter reloads from preferences. users is keyed by username, branches by branch
     * name and printers by printer name, so a later element with a duplicate name replaces an
     * earlier one.
     */
    private static Map users;
    private static List billCategories;
    private static List menus;
    /**
     * Derived from the keys of branches; saveBranches and clearCaches set it to null so it is
     * rebuilt rather than describing an older branch set.
     */
    private static List branchNames;
    private static Map branches;
    private static Map printers;
    /**
     * Guards listenForConnectivity so repeated calls register just one listener for the life of
     * the process; clearCaches does not reset it.
     */
    private static boolean connectivityListenerAdded = false;
    /**
     * Set to true only at the end of a handleCompanyDownloadResponse that reached the extraInfo
     * sections, and reset by clearCaches; onConnectivityChanged skips its fetch while it is true.
     */
    private static boolean companyLoaded = false;

    /**
     * The parsed map replaces the cache at once, while the raw array is saved under ALL_PRINTERS
     * so getPrinters can rebuild the same map after clearCaches.
     */
    private static void savePrinters(JSONArray printersArr) {
        printers = parsePrinters(printersArr); 
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .edit()
                .putString("ALL_PRINTERS", printersArr.toString())
                .apply();
    }

    /**
     * Settings are not cached in a field; getSettings rereads ALL_SETTINGS on each call, so they
     * must be saved before refreshBranchSettings runs for new values to take effect.
     */
    private static void saveSettings(JSONArray settingsArr) {
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .edit()
                .putString("ALL_SETTINGS", settingsArr.toString())
                .apply();
    }

    /**
     * Receives names already in display order, so the stored list keeps that order for
     * getBillCategories.
     */
    private static void saveBillCategories(List billCategories) {
        AppDataCache.billCategories = billCategories;
        PosHelper.setPrefSavedStringList(billCategories, "BILL_CATEGORIES");
    }

    /**
     * Only the menu names are cached, while the full array is stored under MENUS and reparsed by
     * getMenus.
     */
    private static void saveMenus(JSONArray menusArr) {
        menus = parseMenuNames(menusArr);
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .edit()
                .putString("MENUS", menusArr.toString())
                .apply();
    }

    private static void saveUsers(JSONArray usersArr) {
        users = parseUsers(usersArr);
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .edit()
                .putString("USERS", usersArr.toString())
                .apply();
    }

    /**
     * One try covers the whole loop, so the first malformed element stops parsing and only the
     * branches before it are kept; with elements 0 and 1 valid and element 2 broken, the map holds
     * two entries and everything from index 2 on is dropped. The result is never null.
     */
    private static Map parseBranches(JSONArray branchesArr) {
        Map map = new HashMap();
        try {
            int n = branchesArr.length();
            for (int i = 0; i < n; i++) {
                Branch branch = Branch.fromJson(branchesArr.getJSONObject(i));
                map.put(branch.name, branch);
            }
        } catch (JSONException e) {
            log.warn("Failed to parse branches json. {}. error: {}", branchesArr.toString(), e.getLocalizedMessage(), e);
        }
        return map;
    }

    /**
     * The catch sits inside the loop, so an element that is not an object or has no name is logged
     * and skipped while the rest are kept in array order.
     */
    private static List parseMenuNames(JSONArray menusArr) {
        int n = menusArr.length();
        List menus = new ArrayList();
        for (int i = 0; i < n; i++) {
            try {
                JSONObject menuObj = menusArr.getJSONObject(i);
                String menuName = menuObj.getString("name");
                menus.add(menuName);
            } catch (Exception e) {
                log.warn("toMenuNameList - Failed to get menu from json array: " + menusArr + ". index: " + i + ", error: "
                        + e.getLocalizedMessage(), e);
            }
        }

        return menus;
    }

    /**
     * Like parseBranches, stops at the first malformed element and returns the printers parsed
     * before it.
     */
    private static Map parsePrinters(JSONArray printersArr) {
        Map map = new HashMap();
        try {
            int n = printersArr.length();
            for (int i = 0; i < n; i++) {
                Printer printer = Printer.fromJson(printersArr.getJSONObject(i));
                map.put(printer.name, printer);
            }
        } catch (JSONException e) {
            log.warn("Failed to parse printers json. {}. error: {}", printersArr.toString(), e.getLocalizedMessage(), e);
        }
        return map;
    }

    /**
     * Unlike the branch and printer parsers, skips just the malformed user and carries on with the
     * next index.
     */
    private static Map parseUsers(JSONArray usersArr) {
        Map map = new HashMap();
        int n = usersArr.length();
        for (int i = 0; i < n; i++) {
            try {
            User user = User.fromJson(usersArr.getJSONObject(i));
            map.put(user.username, user);
            } catch (JSONException e) {
                log.warn("Failed to parse user at index {}. json: {}, error: {}", i, usersArr, e.getLocalizedMessage(), e);
            }
        }

        return map;
    }

    /**
     * Stored preferences are untouched, so the next getter call rebuilds each cache from the same
     * saved data; resetting companyLoaded lets a later connectivity check request the company
     * again.
     */
    public static void clearCaches() {
        users = null;
        billCategories = null;
        menus = null;
        branchNames = null;
        branches = null;
        printers = null;
        companyLoaded = false;
    }

    /**
     * Removes the saved keys before calling clearCaches, so getters called afterwards find nothing
     * stored and return empty collections instead of the old data.
     */
    public static void clearStoredData() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).edit();
        edit.remove("deviceSequenceNumber");
        edit.remove("orderSequenceNumber");
        edit.remove("returnSequenceNumber");
        edit.remove("USERS");
        edit.remove("BILL_CATEGORIES");
        edit.remove("MENUS");
        edit.remove("ALL_BRANCHES");
        edit.remove("ALL_PRINTERS");
        edit.apply();

        clearCaches();
    }

    /**
     * Returns the cached map itself, not a copy, so callers share it; a missing or empty
     * ALL_BRANCHES value and unparsable JSON both give an empty map.
     */
    public static Map getBranches() {
        if (branches == null) {
            String jsonStr = PreferenceManager
                    .getDefaultSharedPreferences(ApplicationEx.getAppContext()).getString("ALL_BRANCHES", "");
            if (TextUtils.isEmpty(jsonStr)) {
                branches = new HashMap();
            } else {

                try {
                    JSONArray jArr = new JSONArray(jsonStr);
                    branches = parseBranches(jArr);
                } catch (JSONException e) {
                    log.warn("Failed to parse branches string {}, error: {}", jsonStr, e.getLocalizedMessage(), e);
                    branches = new HashMap();
                }
            }
        }

        return branches;
    }

    /**
     * Same lazy load as getBranches, reading ALL_PRINTERS; missing or unparsable data gives an
     * empty map.
     */
    public static Map getPrinters() {
        if (printers == null) {
            String jsonStr = PreferenceManager
                    .getDefaultSharedPreferences(ApplicationEx.getAppContext()).getString("ALL_PRINTERS", "");
            if (TextUtils.isEmpty(jsonStr)) {
                printers = new HashMap();
            } else {

                try {
                    JSONArray jArr = new JSONArray(jsonStr);
                    printers = parsePrinters(jArr);
                } catch (JSONException e) {
                    log.warn("Failed to parse printers json {}. error: {}", jsonStr, e.getLocalizedMessage(), e);
                    printers = new HashMap();
                }
            }
        }

        return printers;
    }

    /**
     * Never returns null: no saved value and invalid JSON both yield an empty array, which leaves
     * applySettingsForBranch with no settings to merge.
     */
    private static JSONArray getSettings() {
        String settingsStr = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).getString("ALL_SETTINGS", "");
        try {
            return TextUtils.isEmpty(settingsStr) ? new JSONArray() : new JSONArray(settingsStr);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Whatever PosHelper returns is cached as is, so clearCaches is needed before a changed stored
     * list is read again.
     */
    public static List getBillCategories() {
        if (billCategories == null) {
            billCategories = PosHelper.getPrefSavedStringList("BILL_CATEGORIES");
        }

        return billCategories;
    }

    /**
     * Sorted in natural String order, which is case-sensitive ("Zeta" sorts before "alpha").
     * saveBranches and clearCaches reset this list so that it is rebuilt on the next call.
     */
    public static List getBranchNames() {
        if (branchNames == null) {
            // Copies the key set into a new list so sorting it leaves the branches map untouched.
            branchNames = new ArrayList(getBranches().keySet());
            Collections.sort(branchNames);
        }

        return branchNames;
    }

    /**
     * Holds menu names only; the full menu objects remain in the MENUS string.
     */
    public static List getMenus() {
        if (menus == null) {
            String menuString = PreferenceManager
                    .getDefaultSharedPreferences(ApplicationEx.getAppContext()).getString("MENUS", "");
            if (TextUtils.isEmpty(menuString)) {
                menus = new ArrayList();
            } else {

                try {
                    JSONArray jArr = new JSONArray(menuString);
                    menus = parseMenuNames(jArr);
                } catch (JSONException e) {
                    log.warn("Failed to parse menuString {}. error: {}", menuString, e.getLocalizedMessage(), e);
                    menus = new ArrayList();
                }
            }
        }

        return menus;
    }

    /**
     * Walks up parentBranch names through getBranches until it reaches a branch with no parent.
     * With C whose parent is B and B whose parent is A, C resolves to A; if B is absent from the
     * map the walk stops and C itself is returned with a warning.
     */
    private static Branch findRootBranch(Branch branch) {
        if (TextUtils.isEmpty(branch.parentBranch)) {
            return branch;
        }

        Branch parentBranch = (Branch) getBranches().get(branch.parentBranch);
        if (parentBranch == null) {
            log.warn("parent branch {} not found of branch {}", branch.parentBranch, branch.name);
            return branch;
        }

        return findRootBranch(parentBranch);
    }

    /**
     * Same lazy pattern keyed by username; loadCurrentBranch relies on this map to find the
     * signed-in user.
     */
    public static Map getUsers() {
        if (users == null) {
            String userString = PreferenceManager
                    .getDefaultSharedPreferences(ApplicationEx.getAppContext()).getString("USERS", "");
            if (TextUtils.isEmpty(userString)) {
                users = new HashMap();
            } else {

                try {
                    JSONArray jArr = new JSONArray(userString);
                    users = parseUsers(jArr);
                } catch (JSONException e) {
                    log.warn("Failed to parse userString {}. error: {}", userString, e.getLocalizedMessage(), e);
                    users = new HashMap();
                }
            }
        }

        return users;
    }

    /**
     * Returns null only when Company.fromJson fails or, with includeSeqnum set, one of the three
     * sequence numbers is missing, and in that case nothing is written. Otherwise the company is
     * returned even if extraInfo or some of its sections are missing.
     */
    public static Company handleCompanyDownloadResponse(JSONObject compObj, boolean includeSeqnum, String deviceId) {
        log.info("handleCompanyDownloadResponse");
        // The zero defaults are never stored when includeSeqnum is false, because every use of
        // them sits inside the same condition.
        long deviceSeqNum = 0, orderSeqNum = 0, returnSeqNum = 0;
        Company company;
        try {
            company = Company.fromJson(compObj);
            if (includeSeqnum) {
                deviceSeqNum = compObj.getLong("deviceSequenceNumber");
                orderSeqNum = compObj.getLong("orderSequenceNumber");
                returnSeqNum = compObj.getLong("returnSequenceNumber");
            }
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
            return null;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                ApplicationEx.getInstance().getApplicationContext());
        // One editor gathers the company, sequence-number and overdue changes so they are written
        // together by the single apply below.
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("COMPANY", company.toString());
        if (includeSeqnum) {
            // The device number is saved as a string and the order and return numbers as longs;
            // the -1 default when nothing is saved lets any non-negative server value win the
            // first time.
            String savedDeviceSeqnum = sharedPrefs.getString("DEVICE_SEQUENCE_NUMBER", null);
            long savedOrderSeqnum = sharedPrefs.getLong("ORDER_SEQUENCE_NUMBER", -1);
            long savedReturnSeqnum = sharedPrefs.getLong("RETURN_SEQUENCE_NUMBER", -1);
            log.info("Sequence numbers fetched. deviceSequenceNumber: {}, savedDeviceSequence: {}, orderSequenceNumber: {}, savedOrderSequence: {}, returnSequenceNumber: {}, savedReturnSequence: {}",
                        deviceSeqNum, savedDeviceSeqnum, orderSeqNum, savedOrderSeqnum, returnSeqNum, savedReturnSeqnum);
            edit.putString("DEVICE_SEQUENCE_NUMBER", String.valueOf(deviceSeqNum));
            // A changed device number forces the server's order and return numbers to be written
            // even if lower; otherwise they are only ever raised. With saved device 5 and order
            // 120, a response with device 5 and order 100 keeps 120, while device 6 and order 100
            // writes 100.
            boolean reset = !TextUtils.equals(savedDeviceSeqnum, String.valueOf(deviceSeqNum));
            if (reset || orderSeqNum > savedOrderSeqnum) {
                edit.putLong("ORDER_SEQUENCE_NUMBER", orderSeqNum);
            }
            if (reset || returnSeqNum > savedReturnSeqnum) {
                edit.putLong("RETURN_SEQUENCE_NUMBER", returnSeqNum);
            }
            edit.putString("SAVED_DEVICE_ID", deviceId);
            // A missing or malformed shift leaves this null, and null is then what gets passed to
            // PosHelper.saveCurrentShift.
            Shift shift = null;
            if (!compObj.isNull("shift")) {
                try {
                    JSONObject shiftObj = compObj.getJSONObject("shift");
                    log.info("Shift fetched: {}", shiftObj);
                    shift = Shift.fromJson(shiftObj);
                } catch (JSONException e) {
                    log.warn("Failed to get shift from response. {}. error: {}", compObj, e.getLocalizedMessage(), e);
                }
            } else {
                log.info("Shift not found");
            }

            PosHelper.saveCurrentShift(shift);
        }

        // Zero, amounts PosHelper.doublesEqual matches to zero, and negatives remove both billing
        // keys, as does a missing overdue field. A positive amount is stored as a float, with the
        // due date taken from lastBill.billPeriodEnd only when present; otherwise the stored due
        // date stays as it was.
        if (!compObj.isNull("overdue")) {
            try {
                double overdueAmount = compObj.getDouble("overdue");
                if (PosHelper.doublesEqual(overdueAmount, 0.0) || !(overdueAmount > 0.0)) {
                    edit.remove("CLIENT_BILL_OVERDUE");
                    edit.remove("CLIENT_BILL_DUE_DATE");
                } else {
                    if (!compObj.isNull("lastBill")) {
                        JSONObject lastBillObj = compObj.getJSONObject("lastBill");
                        if (!lastBillObj.isNull("billPeriodEnd")) {
                            edit.putLong("CLIENT_BILL_DUE_DATE", lastBillObj.getLong("billPeriodEnd"));
                        }
                    }

                    edit.putFloat("CLIENT_BILL_OVERDUE", (float) overdueAmount);
                }
            } catch (JSONException e) {
                // Reached when overdue, lastBill or billPeriodEnd has the wrong type; the billing
                // keys are then neither removed nor updated.
                log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
            }
        } else {
            edit.remove("CLIENT_BILL_OVERDUE");
            edit.remove("CLIENT_BILL_DUE_DATE");
        }

        // Applied before extraInfo is read, so the company and sequence numbers persist even when
        // the method returns early below.
        edit.apply();

        JSONObject extraInfoObj;
        try {
            // Without extraInfo the method returns here, so companyLoaded stays false and branch
            // settings are not refreshed.
            extraInfoObj = compObj.getJSONObject("extraInfo");
        } catch (JSONException e) {
            log.info("extraInfo not found in company fetch response. {}", e.getLocalizedMessage(), e);
            return company;
        }

        log.info("Processing settings");
        // Each section has its own try, so a missing or malformed section is logged, keeps its
        // previously stored value and does not stop the sections after it.
        try {
            JSONArray settingsArr = extraInfoObj.getJSONArray("settings");
            saveSettings(settingsArr);
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
        }

        log.info("Processing categories");
        try {
            // get categories from extra info of response
            JSONArray categoriesArray = extraInfoObj.getJSONArray("categories");

            // Categories go to the application database rather than to this cache.
            ApplicationEx.getDatabase().updateCategories(categoriesArray);
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
        }

        log.info("Processing users");
        try {
            // get user list from extra info of response
            JSONArray usersArr = extraInfoObj.getJSONArray("users");

            saveUsers(usersArr);
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
        }

        log.info("Processing bill categories");
        try {
            // save bill categories to local storage
            JSONArray billCategoryArr = extraInfoObj.getJSONArray("billCategories");

            List<Pair<String, Double>> billCategoryList = new ArrayList<>();
            // Set when any element has a sortOrder; with none, the server order is kept without
            // sorting.
            boolean sort = false;
            int n = billCategoryArr.length();
            for (int i = 0; i < n; i++) {
                // A malformed element or one without a name throws out of the whole section, so
                // the stored list is left unchanged.
                JSONObject catObj = billCategoryArr.getJSONObject(i);
                // Categories lacking sortOrder get Double.MAX_VALUE and so sort after all numbered
                // ones. With A (no order), B (2) and C (1) the saved list is C, B, A;
                // Collections.sort is stable, so equal orders keep server order.
                double sortOrder = Double.MAX_VALUE;
                if (!catObj.isNull("sortOrder")) {
                    sortOrder = catObj.getDouble("sortOrder");
                    sort = true;
                }
                billCategoryList.add(new Pair(catObj.getString("name"), sortOrder));
            }

            if (sort) {
                try {
                    Collections.sort(billCategoryList, (category1,category2)->compareBillCategories(category1, category2));
                } catch (Exception e) {
                    log.warn("Failed to sort bill categories. " + e.getLocalizedMessage(), e);
                }
            }

            List billCategories = new ArrayList();
            for (Pair<String, Double> cat : billCategoryList) {
                billCategories.add(cat.first);
            }

            saveBillCategories(billCategories);
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
        }

        log.info("Processing printers");
        try {
            // save printers to local storage
            JSONArray printersArr = extraInfoObj.getJSONArray("printers");

            savePrinters(printersArr);
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
        }

        log.info("Processing branches");
        try {
            // save branches to local storage
            JSONArray branchesArr = extraInfoObj.getJSONArray("branches");

            // saveBranches also clears branchNames so getBranchNames re-sorts the new set.
            saveBranches(branchesArr);
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
        }

        log.info("Processing menus");
        try {
            // save menus to local storage
            JSONArray menusArr = extraInfoObj.getJSONArray("menus");

            saveMenus(menusArr);
        } catch (JSONException e) {
            log.warn("Unrecognized response received from server. {}", e.getLocalizedMessage(), e);
        }

        // Runs after settings, users, printers and branches are saved, because loadCurrentBranch
        // and applySettingsForBranch read all four back.
        refreshBranchSettings();
        companyLoaded = true;
        PosHelper.markRefdUpdated();
        PosHelper.resetCaches();
        log.info("handleCompanyDownloadResponse complete");
        return company;
    }

    public static void listenForConnectivity() {
        if (!connectivityListenerAdded) {
            connectivityListenerAdded = true;
            // The handler is bound to the main looper, so each delayed check runs on the main
            // thread whatever thread reports the change.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            ApplicationEx.addConnectivityListener((isAvailable)-> {
                scheduleConnectivityCheck(mainHandler, (Boolean) isAvailable);
            });
        }
    }

    /**
     * Follows the user name to its User and User.branch to its Branch, logging and returning null
     * at the first missing link. The Branch found is the object held in the branches map, so
     * setting rootBranch on it changes the cached entry too.
     */
    private static Branch loadCurrentBranch() {
        String userName = ApplicationEx.getUserName();
        User user = (User) getUsers().get(userName);
        if (user == null) {
            log.warn("User {} not found in user map", userName);
            return null;
        }

        if (TextUtils.isEmpty(user.branch)) {
            log.warn("Branch not set for user {}", user.username);
            return null;
        }

        Branch branch = (Branch) getBranches().get(user.branch);
        if (branch == null) {
            log.warn("Branch {} not found", user.branch);
            return null;
        }

        branch.rootBranch = new Branch(findRootBranch(branch));
        ApplicationEx.setBranch(branch);

        return branch;
    }

    /**
     * A null branch still applies the general settings; only branch-specific entries are dropped.
     */
    public static void refreshBranchSettings() {
        applySettingsForBranch(loadCurrentBranch());
    }

    /**
     * The first general entry for a name wins among general entries, an entry whose branch equals
     * the current branch name overrides whatever is there, and entries for other branches are
     * ignored. With tax=5 (general), tax=7 for North and tax=6 (general) in that order, North gets
     * 7 and any other branch gets 5.
     */
    private static void applySettingsForBranch(Branch branch) {
        JSONArray settingsArr = getSettings();
        Map settingsMap = new HashMap();
        int n = settingsArr.length();
        for (int i = 0; i < n; i++) {
            JSONObject settingsObj;
            try {
                settingsObj = settingsArr.getJSONObject(i);
                String name = settingsObj.getString("name");
                String value = settingsObj.getString("value");
                String settingsBranch = null;
                if (!settingsObj.isNull("branch")) {
                    settingsBranch = settingsObj.getString("branch");
                }

                if (TextUtils.isEmpty(settingsBranch) && !settingsMap.containsKey(name)) {
                    // general setting. set only if the name hasn't added to the settingsMap ( for priority)
                    settingsMap.put(name, value);
                } else if (branch != null && branch.name.equals(settingsBranch)) {
                    // Branch specific setting. override existing settings
                    settingsMap.put(name, value);
                }

            } catch (JSONException e) {
                // A malformed entry, such as one without a value, is skipped without stopping the
                // loop.
                log.warn("Failed to parse setting at index {}. json: {}", i, settingsArr);
            }
        }

        PosHelper.saveSettings(settingsMap);

        // printer settings are bit different. need to handle them differently
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance().getApplicationContext())
                .edit();

        final String RECEIPT_PRINTER = "RECEIPT_PRINTER";
        final String PRE_RECEIPT_PRINTER = "PRE_RECEIPT_PRINTER";
        final String KITCHEN_PRINTER = "KITCHEN_PRINTER";
        final String KITCHEN_PRINTER_2 = "KITCHEN_PRINTER_2";
        final String KITCHEN_PRINTER_3 = "KITCHEN_PRINTER_3";
        final String BAR_PRINTER = "BAR_PRINTER";
        final String BAR_PRINTER_2 = "BAR_PRINTER_2";
        final String BAR_PRINTER_3 = "BAR_PRINTER_3";

        // Each of the eight printer roles takes its printer name from PosHelper and resolves it
        // through savePrinterPreference against the cached printer map.
        savePrinterPreference(RECEIPT_PRINTER, PosHelper.getReceiptPrinter(), edit);
        savePrinterPreference(PRE_RECEIPT_PRINTER, PosHelper.getPreReceiptPrinter(), edit);
        savePrinterPreference(KITCHEN_PRINTER, PosHelper.getKitchenPrinter(), edit);
        savePrinterPreference(KITCHEN_PRINTER_2, PosHelper.getKitchen2Printer(), edit);
        savePrinterPreference(KITCHEN_PRINTER_3, PosHelper.getKitchen3Printer(), edit);
        savePrinterPreference(BAR_PRINTER, PosHelper.getBarPrinter(), edit);
        savePrinterPreference(BAR_PRINTER_2, PosHelper.getBar2Printer(), edit);
        savePrinterPreference(BAR_PRINTER_3, PosHelper.getBar3Printer(), edit);

        // One apply writes all eight printer entries together.
        edit.apply();
    }

    public static boolean isCompanyLoaded() {
        return companyLoaded;
    }

    /**
     * Ascending by sortOrder; Double.compare places the MAX_VALUE default after all real values.
     */
    private static int compareBillCategories(Pair<String, Double> category1, Pair<String, Double> category2) {
        return Double.compare(category1.second, category2.second);
    }

    private static void onCompanyFetched(Company company, String error) {
    }

    private static void onConnectivityChanged(Boolean isAvailable) {
        log.info("Backend connectivity changed. Checking whether caching data is necessary.");
        // A fetch is requested only when no company has been loaded, the backend is reported
        // available and a user name is set.
        if (!companyLoaded && isAvailable && !TextUtils.isEmpty(ApplicationEx.getUserName())) {
            log.info("Fetching backend data");
            BackendApi backendApi = BackendApi.getInstance();
            backendApi.getCompany((company, error)->onCompanyFetched((Company) company, (String) error));
        }
    }

    private static void scheduleConnectivityCheck(Handler mainHandler, Boolean isAvailable) {
        // 30000 ms is a 30 second delay. Each change posts its own check holding the availability
        // seen at that moment, and earlier posts are not cancelled.
        mainHandler.postDelayed(()->onConnectivityChanged(isAvailable), 30000);
    }

    // Stores the named printer under prefName, or removes the preference if the printer is unset or unknown
    private static void savePrinterPreference(String prefName, String printerName, SharedPreferences.Editor edit) {
        if (!TextUtils.isEmpty(printerName)) {
            // Names are matched against the printer names that parsePrinters uses as keys.
            Map printers = getPrinters();
            Printer printer = (Printer) printers.get(printerName);
            if (printer != null) {
                edit.putString(prefName, printer.toString());
            } else {
                edit.remove(prefName);
                log.warn("Printer {} not found. prefName: {}, printers: {}", printerName, prefName, printers.keySet());
            }
        } else {
            edit.remove(prefName);
        }
    }

    private static void saveBranches(JSONArray branchesArr) {
        branches = parseBranches(branchesArr);
        // Nulling branchNames keeps getBranchNames from returning names of the replaced branch
        // set.
        branchNames = null;
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .edit()
                .putString("ALL_BRANCHES", branchesArr.toString())
                .apply();
    }
}
