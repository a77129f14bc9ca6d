/*
 * Models an add-on with a name, a regular price, an optional alternate aggregatorPrice, an
 * optional collect location and a bill of materials that maps stock item names to quantities.
 * fromJson and toJson convert it to and from org.json, and getBomJson emits only the bill of
 * materials. writeToParcel and the Parcel constructor move the same fields in one fixed order.
 * getPrice chooses a price through a global switch on Item, and getUnitCost prices the bill of
 * materials by looking each entry up in the app database.
 */
package com.alrirel.pos.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alrirel.pos.core.ApplicationEx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemAddition implements Parcelable, Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemAddition.class);

    private static final String J_NAME = "name";

    private static final String J_PRICE = "price";

    private static final String J_AGGREGATOR_PRICE = "aggregatorPrice";

    private static final String J_COLLECT_LOCATION = "collectLocation";

    private static final String J_BOM = "bom";

    private static final String J_ITEM_NAME = "itemName";

    private static final String J_QUANTITY = "quantity";

    public static final Creator<ItemAddition> CREATOR = new Creator<ItemAddition>() {
        @Override
        public ItemAddition createFromParcel(Parcel in) {
            return new ItemAddition(in);
        }

        @Override
        public ItemAddition[] newArray(int size) {
            return new ItemAddition[size];
        }
    };

    public String name;

    public double price;

    public Double aggregatorPrice;

    public String collectLocation;

    /**
     * Keys are stock item names and values are quantities; as a HashMap the whole map goes into
     * the parcel as one Serializable.
     */
    public HashMap<String, Double> bom = new HashMap<>();

    /**
     * Only name is required, and getString throws JSONException when it is absent. isNull is true
     * for a missing key and for JSON null alike, so a missing price reads as 0.0 and
     * aggregatorPrice or collectLocation stay null.
     */
    public static ItemAddition fromJson(JSONObject itemAdditionJO) throws JSONException {
        String name = itemAdditionJO.getString(J_NAME);
        double price = itemAdditionJO.isNull(J_PRICE) ? 0.0 : itemAdditionJO.getDouble(J_PRICE);
        ItemAddition addition = new ItemAddition();
        addition.name = name;
        addition.price = price;
        if(!itemAdditionJO.isNull(J_AGGREGATOR_PRICE)){
            addition.aggregatorPrice = itemAdditionJO.getDouble(J_AGGREGATOR_PRICE);
        }
        if(!itemAdditionJO.isNull(J_COLLECT_LOCATION)){
            addition.collectLocation = itemAdditionJO.getString(J_COLLECT_LOCATION);
        }
        if(!itemAdditionJO.isNull(J_BOM)){
            JSONArray bomJA = itemAdditionJO.getJSONArray(J_BOM);
            for (int i = 0; i < bomJA.length(); i++) {
                JSONObject bomJO = bomJA.getJSONObject(i);
                // An entry lacking itemName or quantity is skipped rather than failing the parse,
                // and a repeated itemName keeps the last quantity.
                if(!bomJO.isNull(J_ITEM_NAME) && !bomJO.isNull(J_QUANTITY)) {
                    addition.bom.put(bomJO.getString(J_ITEM_NAME), bomJO.getDouble(J_QUANTITY));
                }
            }
        }
        return addition;
    }

    /**
     * A quantity not above zero is written with itemName only, and fromJson drops such entries, so
     * they do not survive a round trip. A failure on one entry is logged and the rest are still
     * added.
     */
    public JSONArray getBomJson(){
        JSONArray bomJA = new JSONArray();
        for (Map.Entry<String, Double> itemEntry : bom.entrySet()) {
            try {
                JSONObject itemJO = new JSONObject();
                itemJO.put(J_ITEM_NAME, itemEntry.getKey());
                if(itemEntry.getValue() > 0){
                    itemJO.put(J_QUANTITY, itemEntry.getValue());
                }
                bomJA.put(itemJO);
            } catch (Exception e) {
                LOGGER.warn("Exception occurred when creating bom json. " + e.getLocalizedMessage(), e);
            }
        }
        return bomJA;
    }

    /**
     * Falls back to price when the switch is off, and also when the switch is on but no
     * aggregatorPrice was given.
     */
    public double getPrice() {
        if(Item.isUseAggregatorPrice()){
            if(aggregatorPrice != null){
                return aggregatorPrice;
            }
        }
        return price;
    }

    /**
     * Sums purchase price times quantity, e.g. 0.2 of an item costing 5 plus 0.05 of one costing 2
     * gives 1.0 + 0.1 = 1.1. An item that is not found is logged and adds nothing, and a null
     * purchasePrice counts as 0.
     */
    public double getUnitCost() {
        double cost = 0;
        for (Map.Entry<String, Double> itemEntry : bom.entrySet()) {
            Item item = ApplicationEx.getDatabase().getItem(itemEntry.getKey());
            if(item == null){
                LOGGER.warn("Failed to find bom item {} of addition {}", itemEntry.getKey(), name);
                continue;
            }
            cost += (item.purchasePrice == null ? 0 : item.purchasePrice) * itemEntry.getValue();
        }
        return cost;
    }

    /**
     * Optional parts are written only when set, so a zero price is omitted and fromJson restores
     * it as 0.0. Unlike getBomJson, every bom quantity is written here. Any exception is logged
     * and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject additionJO = new JSONObject();
        try {
            additionJO.put(J_NAME, name);
            if(price > 0){
                additionJO.put(J_PRICE, price);
            }
            if(aggregatorPrice != null){
                additionJO.put(J_AGGREGATOR_PRICE, aggregatorPrice);
            }
            if(!TextUtils.isEmpty(collectLocation)){
                additionJO.put(J_COLLECT_LOCATION, collectLocation);
            }
            if(!bom.isEmpty()){
                JSONArray bomJA = new JSONArray();
                for (Map.Entry<String, Double> itemEntry : bom.entrySet()) {
                    JSONObject itemJO = new JSONObject();
                    itemJO.put(J_ITEM_NAME, itemEntry.getKey());
                    itemJO.put(J_QUANTITY, itemEntry.getValue());
                    bomJA.put(itemJO);
                }
                additionJO.put(J_BOM, bomJA);
            }
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when creating additions json. " + e.getLocalizedMessage(), e);
        }
        return additionJO;
    }

    public ItemAddition() {
    }

    /**
     * Reads in the same order writeToParcel writes, and readSerializable returns null for a null
     * aggregatorPrice.
     */
    private ItemAddition(Parcel in) {
        name = in.readString();
        price = in.readDouble();
        aggregatorPrice = (Double) in.readSerializable();
        collectLocation = in.readString();
        bom = (HashMap) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeSerializable(aggregatorPrice);
        dest.writeString(collectLocation);
        dest.writeSerializable(bom);
    }
}
