/*
 * Models a sellable catalogue item and converts it between three forms: Firestore documents, JSON
 * objects and Android parcels. fromDataSnapshot lets the Firestore mapper fill the plain fields,
 * then builds barcode, price, timestamp, additions, addition groups, bill of materials and
 * per-branch values by hand from the raw map. fromJson and toJson are a matching JSON pair, and
 * the Parcel constructor mirrors writeToParcel field by field. Every constructor except the
 * no-argument one, and both factory methods, finish by rebuilding priceHintsList from priceHints.
 * Pricing, costing and sorting read shared state: the static useAggregatorPrice flag, the current
 * branch from ApplicationEx, and items and categories looked up through the application database.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.util.PosHelper;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.alrirel.pos.core.ApplicationEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firestore skips document fields that have no matching property here rather than failing the
 * mapping. The class is Parcelable so it can pass between Android components, and Comparable so
 * lists of items can be ordered.
 */
@IgnoreExtraProperties
public class Item implements Parcelable, Comparable<Item> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Item.class);

    /**
     * These keys are shared by the JSON form and by the raw Firestore maps read in
     * fromDataSnapshot, so renaming one changes both the written form and the parsed form.
     */
    private static final String J_ALL_ADDITIONS = "allAdditions";
    private static final String J_ITEM_NAME = "itemName";
    private static final String J_NAME = "name";
    private static final String J_DISPLAY_NAME = "displayName";
    private static final String J_CATEGORY = "category";
    private static final String J_CATEGORY_2 = "category2";
    private static final String J_CATEGORY_3 = "category3";
    private static final String J_MENU = "menu";
    private static final String J_PRICE = "price";
    private static final String J_PURCHASE_PRICE = "purchasePrice";
    private static final String J_AGGREGATOR_PRICE = "aggregatorPrice";
    private static final String J_PRICE_HINTS = "priceHints";
    private static final String J_SOLD_BY = "soldBy";
    private static final String J_QUANTITY_TYPE = "quantityType";
    private static final String J_SKU = "sku";
    private static final String J_SUPPLIER_SKU = "supplierSku";
    private static final String J_BARCODE = "barcode";
    private static final String J_COLLECT_LOCATION = "collectLocation";
    private static final String J_COLOR = "color";
    private static final String J_TAXABLE = "taxable";
    private static final String J_NO_SERVICE_CHARGE = "noServiceCharge";
    private static final String J_DIRECT_SELL = "directSell";
    private static final String J_HAS_IMAGE = "hasImage";
    private static final String J_DESCRIPTION = "description";
    private static final String J_INGREDIENTS = "ingredients";
    private static final String J_VALUATION_METHOD = "valuationMethod";
    private static final String J_WAITING_TIME = "waitingTime";
    private static final String J_SUFFICIENT_FOR = "sufficientFor";
    private static final String J_QUANTITY = "quantity";
    private static final String J_PRODUCED = "produced";
    private static final String J_SORT_ORDER = "sortOrder";
    private static final String J_UPDATED_TIME = "updatedTime";
    private static final String J_ADDITION_GROUPS = "additionGroups";
    private static final String J_ADDITIONS = "additions";
    private static final String J_BOM = "bom";
    private static final String J_BRANCH_VALUES = "branchValues";
    private static final String J_GIFT_CARD = "giftCard";

    public String name;
    public String displayName;
    public String category;
    public String category2;
    public String category3;
    public String menu;
    /**
     * This field holds only the base price. It is private so that reads go through getPrice, which
     * may return an aggregator or branch price instead.
     */
    private Double price;
    public Double purchasePrice;
    public Double aggregatorPrice;
    public String priceHints;
    public String soldBy;
    public String sku;
    public String supplierSku;

    /**
     * Excluded from automatic Firestore mapping. fromDataSnapshot copies it from the raw document
     * map with toString, so a barcode stored as a number still arrives as text.
     */
    @Exclude
    public String barcode;
    public String collectLocation;
    public String color;
    public boolean taxable;
    public boolean noServiceCharge;
    public boolean directSell;
    public boolean hasImage;
    public String description;
    public String ingredients;
    public String valuationMethod;
    public Integer waitingTime;
    public Integer sufficientFor;
    public String quantityType;
    public Double sortOrder;
    public Boolean produced;
    public Boolean giftCard;
    /**
     * Holds epoch milliseconds. It is excluded from automatic mapping because Firestore stores a
     * Timestamp, which fromDataSnapshot converts by hand.
     */
    @Exclude
    public long updatedTime;
    /**
     * Shared by every Item rather than held per instance. When true, getPrice prefers
     * aggregatorPrice over branch and base prices for all items.
     */
    private static boolean useAggregatorPrice = false;
    /**
     * Filled by hand from raw maps or JSON, so it is excluded from automatic Firestore mapping,
     * like the other collections below.
     */
    @Exclude
    public ArrayList<AdditionGroup> additionGroups = new ArrayList<>();

    /**
     * Keyed by addition name, so a later addition with the same name replaces an earlier one.
     */
    @Exclude
    public HashMap<String, ItemAddition> additions = new HashMap<>();

    // this includes additions from addition groups too
    @Exclude
    public HashMap<String, ItemAddition> allAdditions = new HashMap<>();

    // contains Item Name, Qty list
    @Exclude
    public HashMap<String, Double> bom = new HashMap<>();

    /**
     * Category resolved lazily from category and menu. It is never written to JSON or parcels, so
     * setCategoryName or getCategory resolve it again after a load.
     */
    private Category mCategory;
    /**
     * Numbers parsed from the comma-separated priceHints text by derivePriceHintsList. Pieces that
     * cannot be parsed are dropped.
     */
    @Exclude
    public ArrayList<Double> priceHintsList = new ArrayList<>();
    /**
     * Per-branch overrides keyed by branch name. getPrice looks up the entry for the current
     * branch.
     */
    @Exclude
    public HashMap<String, BranchItem> branchItems = new HashMap<>();

    /**
     * Adds up quantity times purchasePrice for each component, looking each bill-of-materials key
     * up as an item name in the application database. A component that cannot be found is logged
     * and adds nothing, and a null purchasePrice counts as 0. Example: {flour: 0.2, sugar: 0.05}
     * with purchase prices 3 and 4 gives 0.2*3 + 0.05*4 = 0.8. itemName appears only in the
     * warning.
     */
    public static double calculateBomUnitCost(Map<String, Double> bom, String itemName) {
        double unitCost = 0;
        if(bom != null && bom.size() > 0) {
            for(Map.Entry<String, Double> entry : bom.entrySet()) {
                Item bomItem = ApplicationEx.getDatabase().getItem(entry.getKey());
                if(bomItem == null) {
                    LOGGER.warn("Failed to find bom item {} in item {}", entry.getKey(), itemName);
                    continue;
                }
                double perUnitCost = bomItem.purchasePrice == null ? 0.0 :bomItem.purchasePrice;
                unitCost += entry.getValue() * perUnitCost;
            }
        }

        return unitCost;
    }

    public Item() {
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the same text as toJson, so null fields are absent rather than printed.
        return toJson().toString();
    }

    /**
     * Rebuilds the list from scratch on each call, so it matches the current priceHints text.
     * Example: "5, 10,abc" splits on the literal comma into three pieces. After trimming, 5.0 and
     * 10.0 are kept, while "abc" fails to parse and is logged and skipped. An empty or null
     * priceHints leaves the list empty.
     */
    private void derivePriceHintsList() {
        priceHintsList.clear();
        if(!TextUtils.isEmpty(priceHints)){
            String[] hints = priceHints.split(Pattern.quote(","));
            for (String hint : hints) {
                try {
                    priceHintsList.add(Double.parseDouble(hint.trim()));
                } catch (Exception e) {
                    LOGGER.warn("Failed to parse double from price hint " + hint + ". " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Builds an item from a Firestore document in two passes. toObject maps the plain properties,
     * then the raw data map supplies the excluded and nested fields. Returns null when toObject
     * does. allAdditions is assembled only after both additions and additionGroups are read, and
     * priceHintsList is derived last.
     */
    public static Item fromDataSnapshot(DocumentSnapshot dataSnapshot) {
        Item item = dataSnapshot.toObject(Item.class);
        if (item == null) return null;
        Map<String, Object> dataMap = dataSnapshot.getData();
        Object barcode = dataMap.get("barcode");
        if (barcode != null) {
            item.barcode = barcode.toString();
        }

        // Price is applied here only when it is stored as a number. Any other non-null type is
        // logged and not applied by this step.
        Object priceObj = dataMap.get("price");
        if (priceObj instanceof Number) {
            item.setPrice(((Number) priceObj).doubleValue());
        } else if (priceObj != null) {
            LOGGER.warn("Price is not a number for item {}. price: {}", item.name, priceObj);
        }

        Object updatedTimeObj = dataMap.get("updatedTime");
        if (updatedTimeObj instanceof Timestamp) {
            Timestamp updatedTimeStamp = (Timestamp) updatedTimeObj;
            // Converts the Timestamp to epoch milliseconds. Example: 5 seconds and 250000000
            // nanoseconds give 5000 + 250 = 5250.
            item.updatedTime = (updatedTimeStamp.getSeconds() * 1000) + (updatedTimeStamp.getNanoseconds() / 1000000);
        }

        // additions
        List<Map<String, Object>> additionList = (List<Map<String, Object>>) dataMap.get(J_ADDITIONS);
        if (additionList != null) {
            for (Map<String, Object> map : additionList) {
                Pair<String, ItemAddition> nameItemAdditionPair = unpackItemAddition(map);
                item.additions.put(nameItemAdditionPair.first, nameItemAdditionPair.second);
            }
        }

        // additionGroups
        List<Map<String, Object>> additionGroupsList = (List<Map<String, Object>>) dataMap.get(J_ADDITION_GROUPS);
        if (additionGroupsList != null) {
            for (Map<String, Object> map : additionGroupsList) {
                AdditionGroup additionGroup = unpackAdditionGroup(map);
                item.additionGroups.add(additionGroup);
            }
        }

        // Starts from a copy of the standalone additions, then puts the group additions over it. A
        // group addition with the same name as a standalone one therefore replaces it, and a later
        // group replaces an earlier one.
        item.allAdditions = new HashMap<>(item.additions);
        for(AdditionGroup additionGroup : item.additionGroups) {
            for(ItemAddition additionInGroup : additionGroup.additions){
                item.allAdditions.put(additionInGroup.name, additionInGroup);
            }
        }

        // bom
        List<Map<String, Object>> bomList = (List<Map<String, Object>>) dataMap.get(J_BOM);
        if (bomList != null) {
            for (Map<String, Object> map : bomList) {
                // A missing quantity is stored as 0 and the entry is kept, whereas the bill of
                // materials inside additions skips such rows.
                Number nQuantity = (Number) map.get(J_QUANTITY);
                item.bom.put((String) map.get(J_ITEM_NAME), (nQuantity == null ? 0 : nQuantity.doubleValue()));
            }
        }

        // branchValues
        Map<String, Map<String, Object>> branchValues = (Map<String, Map<String, Object>>) dataMap.get(J_BRANCH_VALUES);
        if(branchValues != null){
            for (Map.Entry<String, Map<String, Object>> entry : branchValues.entrySet()) {
                BranchItem branchItem = new BranchItem();
                Object branchPrice = entry.getValue().get("price");
                if(branchPrice instanceof Number){
                    branchItem.price = ((Number) branchPrice).doubleValue();
                }

                Object available = entry.getValue().get("available");
                // Availability defaults to true, and only a stored Boolean false marks the item
                // unavailable in that branch. A branch price that is not a number is not copied
                // into branchItem.
                branchItem.available = !(available instanceof Boolean) || (Boolean) available;
                item.branchItems.put(entry.getKey(), branchItem);
            }
        }

        item.derivePriceHintsList();

        return item;
    }

    /**
     * Turns one raw addition map into a (name, addition) pair. A missing price becomes 0, but a
     * missing aggregator price stays null, so callers can tell that it is absent.
     * Bill-of-materials rows that lack either the item name or the quantity are skipped.
     */
    private static Pair<String, ItemAddition> unpackItemAddition(Map<String, Object> dataMap) {
        Number nPrice = (Number) dataMap.get(J_PRICE);
        Number nAggregatorPrice = (Number) dataMap.get(J_AGGREGATOR_PRICE);
        String name = (String) dataMap.get(J_NAME);
        String collectLocation = (String) dataMap.get(J_COLLECT_LOCATION);

        ItemAddition ia = new ItemAddition();
        ia.name = name;
        ia.price = nPrice == null ? 0 : nPrice.doubleValue();
        ia.aggregatorPrice = nAggregatorPrice == null ? null : nAggregatorPrice.doubleValue();
        ia.collectLocation = collectLocation;

        // bom
        List<Map<String, Object>> bomList = (List<Map<String, Object>>) dataMap.get(J_BOM);
        if (bomList != null) {
            for (Map<String, Object> map : bomList) {
                String itemName = (String) map.get(J_ITEM_NAME);
                Number nQuantity = (Number) map.get(J_QUANTITY);

                if (itemName != null && nQuantity != null) {
                    ia.bom.put(itemName, nQuantity.doubleValue());
                }
            }
        }

        return new Pair<>(name, ia);
    }

    /**
     * Reads one addition group. The selection limits stay null when absent and are truncated to
     * int when present, so 2.7 becomes 2. The group keeps its additions in a list, so entries with
     * the same name are not merged here.
     */
    private static AdditionGroup unpackAdditionGroup(Map<String, Object> dataMap) {
        AdditionGroup additionGroup = new AdditionGroup();
        additionGroup.name = (String) dataMap.get("name");
        additionGroup.title = (String) dataMap.get("title");
        Number nMinSelection = (Number) dataMap.get("minSelection");
        Number nMaxSelection = (Number) dataMap.get("maxSelection");
        additionGroup.minSelection = nMinSelection == null ? null : nMinSelection.intValue();
        additionGroup.maxSelection = nMaxSelection == null ? null : nMaxSelection.intValue();
        additionGroup.multiSelectAllowed = (Boolean) dataMap.get("multiSelectAllowed");

        // additions
        List<Map<String, Object>> additionsList = (List<Map<String, Object>>) dataMap.get("additions");
        ArrayList<ItemAddition> additions = new ArrayList<>();
        if (additionsList != null) {
            for (Map<String, Object> map : additionsList) {
                Pair<String, ItemAddition> nameItemAdditionPair = unpackItemAddition(map);
                additions.add(nameItemAdditionPair.second);
            }
        }
        additionGroup.additions = additions;
        return additionGroup;
    }

    /**
     * Inverse of toJson. name and displayName are required, and getString throws JSONException
     * when either is missing. Every other key is optional, because isNull is true both for an
     * absent key and for JSON null. Unlike fromDataSnapshot, this reads allAdditions as stored
     * rather than rebuilding it from the groups.
     */
    public static Item fromJson(final JSONObject json) throws JSONException {
        Item item = new Item();
        item.name = json.getString(J_NAME);
        item.displayName = json.getString(J_DISPLAY_NAME);
        // Resolves and caches the Category immediately, using whatever menu the item holds at this
        // point; menu is assigned a few lines later.
        if (!json.isNull(J_CATEGORY)) item.setCategoryName(json.getString(J_CATEGORY));
        if (!json.isNull(J_CATEGORY_2)) item.category2 = json.getString(J_CATEGORY_2);
        if (!json.isNull(J_CATEGORY_3)) item.category3 = json.getString(J_CATEGORY_3);
        if (!json.isNull(J_MENU)) item.menu = json.getString(J_MENU);
        if (!json.isNull(J_PRICE)) item.price = json.getDouble(J_PRICE);
        if (!json.isNull(J_PURCHASE_PRICE)) item.purchasePrice = json.getDouble(J_PURCHASE_PRICE);
        if (!json.isNull(J_AGGREGATOR_PRICE)) item.aggregatorPrice = json.getDouble(J_AGGREGATOR_PRICE);
        if (!json.isNull(J_PRICE_HINTS)) item.priceHints = json.getString(J_PRICE_HINTS);
        if (!json.isNull(J_SOLD_BY)) item.soldBy = json.getString(J_SOLD_BY);
        if (!json.isNull(J_SKU)) item.sku = json.getString(J_SKU);
        if (!json.isNull(J_SUPPLIER_SKU)) item.supplierSku = json.getString(J_SUPPLIER_SKU);
        if (!json.isNull(J_BARCODE)) item.barcode = json.getString(J_BARCODE);
        if (!json.isNull(J_COLLECT_LOCATION)) item.collectLocation = json.getString(J_COLLECT_LOCATION);
        if (!json.isNull(J_COLOR)) item.color = json.getString(J_COLOR);
        if (!json.isNull(J_TAXABLE)) item.taxable = json.getBoolean(J_TAXABLE);
        if (!json.isNull(J_NO_SERVICE_CHARGE)) item.noServiceCharge = json.getBoolean(J_NO_SERVICE_CHARGE);
        if (!json.isNull(J_DIRECT_SELL)) item.directSell = json.getBoolean(J_DIRECT_SELL);
        if (!json.isNull(J_HAS_IMAGE)) item.hasImage = json.getBoolean(J_HAS_IMAGE);
        if (!json.isNull(J_DESCRIPTION)) item.description = json.getString(J_DESCRIPTION);
        if (!json.isNull(J_INGREDIENTS)) item.ingredients = json.getString(J_INGREDIENTS);
        if (!json.isNull(J_VALUATION_METHOD)) item.valuationMethod = json.getString(J_VALUATION_METHOD);
        if (!json.isNull(J_WAITING_TIME)) item.waitingTime = json.getInt(J_WAITING_TIME);
        if (!json.isNull(J_SUFFICIENT_FOR)) item.sufficientFor = json.getInt(J_SUFFICIENT_FOR);
        if (!json.isNull(J_QUANTITY_TYPE)) item.quantityType = json.getString(J_QUANTITY_TYPE);
        if (!json.isNull(J_SORT_ORDER)) item.sortOrder = json.getDouble(J_SORT_ORDER);
        if (!json.isNull(J_PRODUCED)) item.produced = json.getBoolean(J_PRODUCED);
        if (!json.isNull(J_GIFT_CARD)) item.giftCard = json.getBoolean(J_GIFT_CARD);
        if (!json.isNull(J_UPDATED_TIME)) item.updatedTime = json.getLong(J_UPDATED_TIME);

        // Each loader catches failures element by element, so a malformed entry is logged and
        // skipped and the rest still load.
        if (!json.isNull(J_ADDITION_GROUPS)) item.loadAdditionGroups(json.getJSONArray(J_ADDITION_GROUPS));
        if (!json.isNull(J_ADDITIONS)) item.loadAdditions(json.getJSONArray(J_ADDITIONS));
        if (!json.isNull(J_ALL_ADDITIONS)) item.loadAllAdditions(json.getJSONArray(J_ALL_ADDITIONS));
        if (!json.isNull(J_BOM)) item.loadBom(json.getJSONArray(J_BOM));
        // An empty or absent color falls back to a fixed grey, so every item loaded from JSON has
        // a color to draw with.
        if(TextUtils.isEmpty(item.color)){
            item.color = "#9e9e9e"; //grey 500
        }

        // branchValues
        if(!json.isNull(J_BRANCH_VALUES)){
            item.loadBranchItems(json.getJSONObject(J_BRANCH_VALUES));
        }

        item.derivePriceHintsList();

        return item;
    }

    /**
     * These three helpers each serialise one collection by calling each element's toJson.
     * additions and allAdditions are written as arrays of their values without the map keys; the
     * loaders rebuild the keys from each addition's name.
     */
    private JSONArray getAdditionGroupsJson() {
        JSONArray array = new JSONArray();
        for (AdditionGroup additionGroup : additionGroups) {
        	array.put(additionGroup.toJson());
        }

        return array;
    }

    private JSONArray getAdditionsJson() {
        JSONArray array = new JSONArray();
        for (ItemAddition additionItem : additions.values()) {
            array.put(additionItem.toJson());
        }

        return array;
    }

    private JSONArray getAllAdditionsJson() {
        JSONArray array = new JSONArray();
        for (ItemAddition additionItem : allAdditions.values()) {
            array.put(additionItem.toJson());
        }

        return array;
    }

    public static boolean isUseAggregatorPrice() {
        return useAggregatorPrice;
    }

    /**
     * Appends to the existing list. fromJson calls it on a fresh item, so the list starts empty
     * there.
     */
    private void loadAdditionGroups(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject additionGroupJson = array.getJSONObject(i);
                AdditionGroup ag = AdditionGroup.fromJson(additionGroupJson);
                additionGroups.add(ag);
            } catch (Exception e) {
				LOGGER.warn("Exception occurred when iterating additions json. Index: {}, error: {}", i, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Keys each parsed addition by its own name, so when the array holds duplicates, the last one
     * wins.
     */
    private void loadAdditions(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject additionJson = array.getJSONObject(i);
                ItemAddition ia = ItemAddition.fromJson(additionJson);
                additions.put(ia.name, ia);
            } catch (Exception e) {
				LOGGER.warn("Exception occurred when iterating additions json. Index: " + i + ", error: " + e.getLocalizedMessage(), e);
            }
        }
    }

    private void loadAllAdditions(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject additionJson = array.getJSONObject(i);
                ItemAddition ia = ItemAddition.fromJson(additionJson);
                allAdditions.put(ia.name, ia);
            } catch (Exception e) {
				LOGGER.warn("Exception occurred when iterating additions json. Index: " + i + ", error: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * A null or missing quantity loads as 0.0, which matches getBomJson leaving out quantities
     * that are not positive. A row without itemName throws inside the try and is skipped.
     */
    private void loadBom(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject bomJson = array.getJSONObject(i);
                String itemName = bomJson.getString(J_ITEM_NAME);
                Double quantity = bomJson.isNull(J_QUANTITY) ? 0.0 : bomJson.getDouble(J_QUANTITY);
                bom.put(itemName, quantity);
            } catch (Exception e) {
				LOGGER.warn("Exception occurred when iterating bom json. Index: " + i + ", error: " + e.getLocalizedMessage(), e);
            }

        }
    }

    /**
     * Clears existing branch entries first, then treats each key as a branch name. A branch whose
     * value is not a JSON object is logged and left out.
     */
    private void loadBranchItems(JSONObject jsonObject){
        Iterator<String> branchNames = jsonObject.keys();
        branchItems.clear();

        while (branchNames.hasNext()){
            String branchName = branchNames.next();
            try {
                branchItems.put(branchName, BranchItem.fromJson(jsonObject.getJSONObject(branchName)));
            } catch (JSONException e) {
                LOGGER.warn("Failed to parse branch item from json. Item: {}, branch: {}, error: {}", name, branchName, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Changes pricing for every Item at once, because the flag is static. getPrice reads it on
     * each call, so there is nothing to refresh.
     */
    public static void setUseAggregatorPrice(boolean useAggregatorPrice) {
        Item.useAggregatorPrice = useAggregatorPrice;
    }

    /**
     * Writes one object per entry, always with itemName and with quantity only when it is
     * positive. Example: {flour: 0.2, salt: 0} yields two objects, {itemName: flour, quantity:
     * 0.2} and {itemName: salt}. loadBom then reads salt back as 0.0.
     */
    public JSONArray getBomJson() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Double> entry : bom.entrySet()) {
            try {
                JSONObject json = new JSONObject();
                json.put(J_ITEM_NAME, entry.getKey());
                if(entry.getValue() > 0){
                    json.put(J_QUANTITY, entry.getValue());
                }
                array.put(json);
            } catch (Exception e) {
				LOGGER.warn("Exception occurred when creating bom json. " + e.getLocalizedMessage(), e);
            }
        }
        return array;
    }

    /**
     * Returns the cached Category when one is set; otherwise it looks the Category up by category
     * and menu and caches it. An empty category returns null without a lookup. A null lookup
     * result is not cached, so the database is asked again on the next call.
     */
    public Category getCategory() {
        if (mCategory != null) {
            return mCategory;
        }

        if (TextUtils.isEmpty(category)) {
            return null;
        }

        mCategory = ApplicationEx.getDatabase().getCategory(category, menu);
        return mCategory;
    }

    public String getCategoryName() {
        return category;
    }

    /**
     * Chooses the price in order of precedence. First comes the aggregator price, when the global
     * flag is on and a value exists. Next comes the current branch's price, when a branch is
     * active and has a price for this item. Last comes the base price. Example: with the flag off,
     * a branch price of 12 and a base of 10, the result is 12. Without the branch entry it is 10.
     * Without a base price it is null, or 0 when returnZeroIfMissing is true.
     */
    public Double getPrice(boolean returnZeroIfMissing) {

        if (useAggregatorPrice && aggregatorPrice != null) {
            return aggregatorPrice;
        } else {
            Branch branch = ApplicationEx.getBranch();
            if (branch != null) {
                BranchItem branchItem = branchItems.get(branch.name);
                if (branchItem != null && branchItem.price != null) {
                    return branchItem.price;
                }
            }
        }

        if (price == null && returnZeroIfMissing) {
            return 0.;
        } else {
            return price;
        }
    }

    /**
     * An item with a bill of materials takes its cost from its components' purchase prices and
     * ignores its own purchasePrice. Other items use purchasePrice, with null read as 0.
     */
    public double getUnitCost() {
		if(bom != null && bom.size() > 0) {
			return calculateBomUnitCost(this.bom, this.name);
		}
		else {
        	return purchasePrice == null ? 0.0 : purchasePrice;
		}
    }

    /**
     * Keeps mCategory in step with the name. An empty name clears it; otherwise it is resolved
     * through the database using the menu already on the item.
     */
    public void setCategoryName(String category) {
        this.category = category;
        if(TextUtils.isEmpty(category)){
            mCategory = null;
        }
        else {
            mCategory = ApplicationEx.getDatabase().getCategory(this.category, this.menu);
        }
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * Null-valued fields are left out, because JSONObject.put removes the key when the value is
     * null, and fromJson treats a missing key as absent. Collections and branch values are written
     * only when non-empty, while updatedTime and the four primitive flags are written even when
     * false or zero. A JSONException is logged and the partly filled object is returned.
     */
    public JSONObject toJson(){

        JSONObject json = new JSONObject();
		try {
            json.put(J_NAME, name);
            json.put(J_DISPLAY_NAME, displayName);
            json.put(J_CATEGORY, category);
            json.put(J_CATEGORY_2, category2);
            json.put(J_CATEGORY_3, category3);
            json.put(J_MENU, menu);
            json.put(J_PRICE, price);
            json.put(J_PURCHASE_PRICE, purchasePrice);
            json.put(J_AGGREGATOR_PRICE, aggregatorPrice);
            json.put(J_PRICE_HINTS, priceHints);
            json.put(J_SOLD_BY, soldBy);
            json.put(J_SKU, sku);
            json.put(J_SUPPLIER_SKU, supplierSku);
            json.put(J_BARCODE, barcode);
            json.put(J_COLLECT_LOCATION, collectLocation);
            json.put(J_COLOR, color);
            json.put(J_TAXABLE, taxable);
            json.put(J_NO_SERVICE_CHARGE, noServiceCharge);
            json.put(J_DIRECT_SELL, directSell);
            json.put(J_HAS_IMAGE, hasImage);
            json.put(J_DESCRIPTION, description);
            json.put(J_INGREDIENTS, ingredients);
            json.put(J_VALUATION_METHOD, valuationMethod);
            json.put(J_WAITING_TIME, waitingTime);
            json.put(J_SUFFICIENT_FOR, sufficientFor);
            json.put(J_QUANTITY_TYPE, quantityType);
            json.put(J_SORT_ORDER,sortOrder);
            json.put(J_PRODUCED, produced);
            json.put(J_GIFT_CARD, giftCard);
            json.put(J_UPDATED_TIME, updatedTime);
            if (!additionGroups.isEmpty()) {
            	json.put(J_ADDITION_GROUPS, getAdditionGroupsJson());
            }

            if (!additions.isEmpty()) {
                json.put(J_ADDITIONS, getAdditionsJson());
            }

            if (!allAdditions.isEmpty()) {
                json.put(J_ALL_ADDITIONS, getAllAdditionsJson());
            }

            if (!bom.isEmpty()) {
                json.put(J_BOM, getBomJson());
            }

            if (!branchItems.isEmpty()) {
                JSONObject biJson = new JSONObject();
                for (Map.Entry<String, BranchItem> entry : branchItems.entrySet()) {
                    biJson.put(entry.getKey(), entry.getValue().toJson());
                }
                json.put(J_BRANCH_VALUES, biJson);
            }
		} catch (JSONException e) {
			LOGGER.warn("Exception occurred when creating json. " + e.getLocalizedMessage(), e);
		}
        return json;
    }

    /**
     * Names where an item is prepared. Each numbered variant starts with the name of its base
     * location, and the print checks below rely on that prefix.
     */
    public enum CollectLocation {
        KITCHEN,
        KITCHEN_2,
        KITCHEN_3,
        BAR,
        BAR_2,
        BAR_3;

        /**
         * True when the receipt item itself goes to a BAR location or, when checkAdditions is set,
         * any of its additions does.
         */
        public static boolean needBotPrint(ReceiptItem receiptItem, boolean checkAdditions){
            return needKotBotPrint(BAR.name(), receiptItem, checkAdditions);
        }

        public static boolean needKotPrint(ReceiptItem receiptItem, boolean checkAdditions){
            return needKotBotPrint(KITCHEN.name(), receiptItem, checkAdditions);
        }

        /**
         * Matches by prefix, so KITCHEN covers KITCHEN, KITCHEN_2 and KITCHEN_3. Additions are
         * checked by looking up each addition key in additionCollectLocations. A missing location
         * becomes an empty string, which cannot start with either prefix, so that addition does
         * not trigger printing.
         */
        private static boolean needKotBotPrint(String prefix, ReceiptItem receiptItem, boolean checkAdditions){
            if(receiptItem.collectLocation != null && receiptItem.collectLocation.startsWith(prefix)){
                return true;
            }
            if(checkAdditions){
                for (Map.Entry<String, Double> entry : receiptItem.additions.entrySet()) {
                    if(PosHelper.toStringOrEmpty(receiptItem.additionCollectLocations.get(entry.getKey())).startsWith(prefix)){
                        return true;
                    }
                }
            }

            return false;
        }
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public int compareTo(@NonNull Item o) {
        // Category decides the order only when sorting by category is enabled and the category
        // names differ. Equal names, including two nulls, fall through to sort order and display
        // name.
        boolean categoryComparison = PosHelper.isSortByCategory() && !TextUtils.equals(this.category, o.category);
        if (categoryComparison) {
            Category thisCategory = getCategory();
            Category otherCategory = o.getCategory();

            // Resolved categories use Category ordering. If either one fails to resolve, a null
            // name sorts first; otherwise the names are compared as strings.
            if (thisCategory != null && otherCategory != null) {
                return thisCategory.compareTo(otherCategory);
            } else if (this.category == null && o.category == null) {
                return 0;
            } else if (this.category == null) {
                return -1;
            } else if (o.category == null) {
                return 1;
            } else {
                return this.category.compareTo(o.category);
            }
        } else {
            // Following the branches below, an item with a sortOrder returns 1 against one
            // without, so items lacking a sort number come first. Null display names compare as
            // empty strings.
            boolean thisSortNumberAvailable = this.sortOrder != null;
            boolean otherSortNumberAvailable = o.sortOrder != null;

            // when both item has sort numbers compare them
            // when only one item has sort number give priority to that
            // if there are no sort numbers then sort by name
            if (thisSortNumberAvailable && otherSortNumberAvailable) {
                return Double.compare(this.sortOrder, o.sortOrder);
            } else if (thisSortNumberAvailable) {
                return 1;
            } else if (otherSortNumberAvailable) {
                return -1;
            } else {
                return PosHelper.toStringOrEmpty(this.displayName).compareTo(PosHelper.toStringOrEmpty(o.displayName));
            }
        }
    }

    /**
     * Copies every stored field. Collections get new containers that hold the same element
     * objects, so additions, groups and branch items are shared with other rather than duplicated.
     * setCategoryName runs before menu is copied, and priceHintsList is rebuilt from priceHints. A
     * null other leaves every field at its default value.
     */
    public Item(Item other) {
        if (other != null) {
            this.name = other.name;
            this.displayName = other.displayName;
            this.setCategoryName(other.category);
            this.category2 = other.category2;
            this.category3 = other.category3;
            this.menu = other.menu;
            this.price = other.price;
            this.purchasePrice = other.purchasePrice;
            this.aggregatorPrice = other.aggregatorPrice;
            this.priceHints = other.priceHints;
            this.soldBy = other.soldBy;
            this.sku = other.sku;
            this.supplierSku = other.supplierSku;
            this.barcode = other.barcode;
            this.collectLocation = other.collectLocation;
            this.color = other.color;
            this.taxable = other.taxable;
            this.noServiceCharge = other.noServiceCharge;
            this.directSell = other.directSell;
            this.hasImage = other.hasImage;
            this.description = other.description;
            this.ingredients = other.ingredients;
            this.valuationMethod = other.valuationMethod;
            this.waitingTime = other.waitingTime;
            this.sufficientFor = other.sufficientFor;
            this.quantityType = other.quantityType;
            this.sortOrder = other.sortOrder;
            this.produced = other.produced;
            this.giftCard = other.giftCard;
            this.updatedTime = other.updatedTime;
            this.additionGroups = new ArrayList<>(other.additionGroups);
            this.additions = new HashMap<>(other.additions);
            this.allAdditions = new HashMap<>(other.allAdditions);
            this.bom = new HashMap<>(other.bom);
            this.priceHintsList = new ArrayList<>(other.priceHintsList);
            this.branchItems = new HashMap<>(other.branchItems);
            this.derivePriceHintsList();
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one must be
     * matched in the other, or later fields will be misread. Boxed numbers and Booleans travel
     * through readSerializable, so null values survive the trip.
     */
    private Item(Parcel in) {
        this.name = in.readString();
        this.displayName = in.readString();
        this.setCategoryName(in.readString());
        this.category2 = in.readString();
        this.category3 = in.readString();
        this.menu = in.readString();
        this.price = (Double) in.readSerializable();
        this.purchasePrice = (Double) in.readSerializable();
        this.aggregatorPrice = (Double) in.readSerializable();
        this.priceHints = in.readString();
        this.soldBy = in.readString();
        this.sku = in.readString();
        this.supplierSku = in.readString();
        this.barcode = in.readString();
        this.collectLocation = in.readString();
        this.color = in.readString();
        this.taxable = in.readByte() != 0;
        this.noServiceCharge = in.readByte() != 0;
        this.directSell = in.readByte() != 0;
        this.hasImage = in.readByte() != 0;
        this.description = in.readString();
        this.ingredients = in.readString();
        this.valuationMethod = in.readString();
        this.waitingTime = (Integer) in.readSerializable();
        this.sufficientFor = (Integer) in.readSerializable();
        this.quantityType = in.readString();
        this.sortOrder = (Double) in.readSerializable();
        this.produced = (Boolean) in.readSerializable();
        this.giftCard = (Boolean) in.readSerializable();
        this.updatedTime = in.readLong();
        this.additionGroups = (ArrayList<AdditionGroup>) in.readSerializable();
        this.additions = (HashMap<String, ItemAddition>) in.readSerializable();
        this.allAdditions = (HashMap<String, ItemAddition>) in.readSerializable();
        this.bom = (HashMap<String, Double>) in.readSerializable();
        this.priceHintsList = (ArrayList<Double>) in.readSerializable();
        this.branchItems = (HashMap<String, BranchItem>) in.readSerializable();

        // Replaces the parcelled list with one parsed from priceHints, so the derived list matches
        // the text.
        derivePriceHintsList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeString(this.category);
        dest.writeString(this.category2);
        dest.writeString(this.category3);
        dest.writeString(this.menu);
        dest.writeSerializable(this.price);
        dest.writeSerializable(this.purchasePrice);
        dest.writeSerializable(this.aggregatorPrice);
        dest.writeString(this.priceHints);
        dest.writeString(this.soldBy);
        dest.writeString(this.sku);
        dest.writeString(this.supplierSku);
        dest.writeString(this.barcode);
        dest.writeString(this.collectLocation);
        dest.writeString(this.color);
        dest.writeByte((byte) (this.taxable ? 1 : 0));
        dest.writeByte((byte) (this.noServiceCharge ? 1 : 0));
        dest.writeByte((byte) (this.directSell ? 1 : 0));
        dest.writeByte((byte) (this.hasImage ? 1 : 0));
        dest.writeString(this.description);
        dest.writeString(this.ingredients);
        dest.writeString(this.valuationMethod);
        dest.writeSerializable(this.waitingTime);
        dest.writeSerializable(this.sufficientFor);
        dest.writeString(this.quantityType);
        dest.writeSerializable(this.sortOrder);
        dest.writeSerializable(this.produced);
        dest.writeSerializable(this.giftCard);
        dest.writeLong(this.updatedTime);
        dest.writeSerializable(this.additionGroups);
        dest.writeSerializable(this.additions);
        dest.writeSerializable(this.allAdditions);
        dest.writeSerializable(this.bom);
        dest.writeSerializable(this.priceHintsList);
        dest.writeSerializable(this.branchItems);
    }

    /**
     * Android finds this public static field by the name CREATOR and uses it to rebuild items from
     * a parcel through the private constructor.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };


}
