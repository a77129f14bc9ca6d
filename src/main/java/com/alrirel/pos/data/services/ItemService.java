/*
 * Creates, updates and deletes item documents in the client's Firestore items collection and keeps
 * the local item cache in step. updateItem validates the form text, then finds a free document
 * name and looks up barcode and display-name clashes in parallel. Only after those checks pass
 * does it upload the image and merge the fields through updateItemPrivate and applyUpdate.
 * applyUpdate is the shared update path: it stamps audit fields, merges into the document and
 * reloads items from the local cache before resolving with the document name. deleteItem removes
 * the document and records the deletion in entity_deletions within one transaction, and the public
 * methods report through a PrintResult settled from the Firestore callbacks.
 */
package com.alrirel.pos.data.services;

import android.text.Editable;
import android.text.TextUtils;

import app.util.PosHelper;

import app.cache.PrintResult;

import com.flexi.pos.steward.R;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.StorageMetadata;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemService.class);

    /**
     * Stored as the item colour when no category colour is passed in.
     */
    public static final String DEFAULT_COLOR = "#9e9e9e";

    /**
     * An empty name or display name, or a price text that Double.parseDouble rejects, rejects at
     * once with a localized message before any Firestore call. An empty price or purchase price
     * counts as 0. With checkUniqueName true a fresh document name is chosen; with false the
     * escaped name is used as given and merged into any existing item. A non-null
     * maxSortOrderEntry becomes the sort order, while null asks the database for the next one.
     */
    public static PrintResult updateItem(Editable nameEd,
                                         Editable displayNameEd,
                                         Editable barcodeEd,
                                         Editable menuName,
                                         Editable categoryName,
                                         Editable priceEd,
                                         Editable purchasePriceEd,
                                         Editable collectLocationEd,
                                         String categoryColor,
                                         byte[] bytes,
                                         boolean hasImage,
                                         boolean directSell,
                                         boolean taxable,
                                         boolean valuationFifo,
                                         boolean noServiceCharge,
                                         Double maxSortOrderEntry,
                                         boolean checkUniqueName) {
        String name = PosHelper.toStringOrEmpty(nameEd).trim();
        String displayName = PosHelper.toStringOrEmpty(displayNameEd).trim();
        String barcode = PosHelper.toStringOrEmpty(barcodeEd).trim();
        String menu = PosHelper.toStringOrEmpty(menuName).trim();
        String price = PosHelper.toStringOrEmpty(priceEd).trim();
        String purchasePrice = PosHelper.toStringOrEmpty(purchasePriceEd).trim();
        String collectLocation = PosHelper.toStringOrEmpty(collectLocationEd).trim();

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(displayName)) {
            PrintResult result = new PrintResult();
            result.reject(ApplicationEx.getInstance().getString(R.string.enter_item_name));
            return result;
        }

        // The localized no-menu placeholder and an empty entry both mean no menu and are stored as
        // null.
        if (TextUtils.isEmpty(menu) || ApplicationEx.getInstance().getString(R.string.no_menu).equals(menu)) {
            menu = null;
        }

        String category = PosHelper.toStringOrEmpty(categoryName).trim();
        // The same rule for the category: empty text or the no-category placeholder becomes null.
        if (TextUtils.isEmpty(category) || ApplicationEx.getInstance().getString(R.string.no_category).equals(category)) {
            category = null;
        }

        double priceDouble = 0;
        if (!TextUtils.isEmpty(price)) {
            try {
                priceDouble = Double.parseDouble(price);
            } catch (Exception e) {
                PrintResult result = new PrintResult();
                result.reject(ApplicationEx.getInstance().getString(R.string.invalid_price));
                return result;
            }
        }

        double purchasePriceDouble = 0;
        if (!TextUtils.isEmpty(purchasePrice)) {
            try {
                purchasePriceDouble = Double.parseDouble(purchasePrice);
            } catch (Exception e) {
                PrintResult pr = new PrintResult();
                pr.reject(ApplicationEx.getInstance().getString(R.string.invalid_purchase_price));
                return pr;
            }
        }

        // Effectively final copies, so the lambdas below can capture them; priceDouble,
        // purchasePriceDouble, menu and category are reassigned above and could not be captured
        // directly.
        double itemPrice = priceDouble;
        double itemPurchasePrice = purchasePriceDouble;
        String itemMenu = menu;
        String itemCategory = category;

        // A one-element array, so code inside the lambda can store the resolved document name and
        // read it back later in the same lambda.
        final String[] itemName = {null};

        // The three lookups run together, and the resulting values array follows argument order:
        // [0] is the document name, [1] is the item with this barcode or null, and [2] is the item
        // with this display name or null.
        return PrintResult
                .all(
                        getUniqueItemName(PosHelper.escapeFirebaseKey(name), checkUniqueName, 1),
                        getItemWithBarcode(barcode),
                        getItemWithDisplayName(displayName)
                )
                .then((o) -> {
                    Object[] values = (Object[]) o;
                    itemName[0] = (String) values[0];
                    Item itemWithBarcode = (Item) values[1];
                    Item itemWithDisplayName = (Item) values[2];
                    // Another item, with a different document name, already uses this barcode. A
                    // match on the item itself passes, as when it is re-saved under its own name.
                    if (itemWithBarcode != null && !itemWithBarcode.name.equals(itemName[0])) {
                        PrintResult pr = new PrintResult();
                        pr.reject(ApplicationEx.getInstance().getString(R.string.item_with_barcode_exists));
                        return pr;
                    } else {
                        // By default any other item with the same display name causes a rejection.
                        // When across-menu ordering is disabled, only an item in the same menu
                        // does, with null menus compared as empty strings. For example, an
                        // existing Coffee under menu Bar and a new Coffee under Kitchen is
                        // accepted only in that mode.
                        if (itemWithDisplayName != null) {
                            boolean sameMenu = true;
                            if (PosHelper.isAcrossMenuOrderingDisabled()) {
                                sameMenu = PosHelper.toStringOrEmpty(itemWithDisplayName.menu).equals(PosHelper.toStringOrEmpty(itemMenu));
                            }
                            if (sameMenu && !itemWithDisplayName.name.equals(itemName[0])) {
                                PrintResult pr = new PrintResult();
                                pr.reject(ApplicationEx.getInstance().getString(R.string.item_with_name_exists));
                                return pr;
                            }
                        }
                    }
                    double sortOrder = maxSortOrderEntry == null ? ApplicationEx.getDatabase().nextItemSortOrder() : maxSortOrderEntry;
                    // The image upload and the field write start together. They are joined with
                    // PrintResult.all, and the chain then yields itemUpdate itself, which carries
                    // the document name from applyUpdate.
                    PrintResult imageUpload = uploadItemImage(itemName[0], bytes);
                    PrintResult itemUpdate = updateItemPrivate(itemName[0], displayName, barcode, itemMenu, itemCategory, itemPrice, itemPurchasePrice, collectLocation, categoryColor, directSell, taxable, valuationFifo, noServiceCharge, hasImage, sortOrder);
                    return PrintResult
                            .all(imageUpload, itemUpdate)
                            .then((o2) -> itemUpdate);
                });
    }

    /**
     * Tries name, then name_2 and so on up to name_5, reading one document per try, and resolves
     * with the first id that does not exist. For example, if Tea and Tea_2 exist, the third read
     * finds Tea_3 free and resolves with it; if all five exist, it rejects. A failed read rejects
     * with the logged message. With checkUniqueName false it resolves the name unchanged without
     * reading anything.
     */
    private static PrintResult getUniqueItemName(String name, boolean checkUniqueName, int count) {
        PrintResult result = new PrintResult();
        if (!checkUniqueName) {
            result.resolve(name);
            return result;
        }
        final String itemName = count == 1 ? name : "" + name + "_" + count;
        PosHelper.getClientCollection("items")
                .document(itemName)
                .get()
                .addOnCompleteListener((task) -> {
                    boolean successful = task.isSuccessful();
                    DocumentSnapshot snapshot = successful ? task.getResult() : null;
                    if (successful && snapshot != null) {
                        if (!snapshot.exists()) {
                            result.resolve(itemName);
                        } else if (count >= 5) {
                            result.reject("Item with name " + name + " already exists");
                        } else {
                            // Recursion passes the unsuffixed name, so suffixes replace each other
                            // (Tea_3) instead of stacking (Tea_2_3).
                            getUniqueItemName(name, true, (count + 1))
                                    .then(result::resolve)
                                    .fail((error) -> result.reject(error));
                        }
                    } else {
                        result.reject(PosHelper.logFailure(task.getException(), "Failed to fetch item").getLocalizedMessage());
                    }
                });
        return result;
    }

    /**
     * Resolves through PosHelper.queryFirstMatch on the barcode field; updateItem casts the value
     * to Item and treats null as no clash.
     */
    private static PrintResult getItemWithBarcode(String barcode) {
        return PosHelper.queryFirstMatch("items", "barcode", barcode);
    }

    private static PrintResult getItemWithDisplayName(String displayName) {
        return PosHelper.queryFirstMatch("items", "displayName", displayName);
    }

    /**
     * Null bytes resolve at once, so updateItem can join this result unconditionally. Otherwise
     * the bytes go to the item's original-image reference as image/jpg. The hasImage field is
     * written separately and does not depend on whether bytes were given.
     */
    private static PrintResult uploadItemImage(String itemName, byte[] bytes) {
        PrintResult result = new PrintResult();
        if (bytes == null) {
            result.resolve(null);
            return result;
        }
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpg")
                .build();
        PosHelper.getOriginalItemImageRef(itemName)
                .putBytes(bytes, metadata)
                .addOnSuccessListener((taskSnapshot) -> {
                    result.resolve(null);
                })
                .addOnFailureListener((exception) -> {
                    LOGGER.warn("Failed to upload item image. " + exception.getLocalizedMessage(), exception);
                    result.reject(exception.getLocalizedMessage());
                });

        return result;
    }

    /**
     * Maps form values to document fields. An empty barcode, menu, category or collectLocation is
     * written as null rather than as an empty string.
     */
    private static PrintResult updateItemPrivate(String name,
                                                 String displayName,
                                                 String barcode,
                                                 String menu,
                                                 String category,
                                                 double price,
                                                 double purchasePrice,
                                                 String collectLocation,
                                                 String color,
                                                 boolean directSell,
                                                 boolean taxable,
                                                 boolean valuationFifo,
                                                 boolean noServiceCharge,
                                                 boolean hasImage,
                                                 double sortOrder) {
        PrintResult result = new PrintResult();
        HashMap<String, Object> update = new HashMap<>();
        update.put("name", name);
        update.put("displayName", displayName);
        update.put("barcode", TextUtils.isEmpty(barcode) ? null : barcode);
        update.put("menu", TextUtils.isEmpty(menu) ? null : menu);
        update.put("category", TextUtils.isEmpty(category) ? null : category);
        update.put("price", price);
        update.put("purchasePrice", purchasePrice);
        update.put("color", TextUtils.isEmpty(color) ? DEFAULT_COLOR : color);
        update.put("hasImage", hasImage);
        update.put("sortOrder", sortOrder);
        // KITCHEN_1 and BAR_1 are stored as KITCHEN and BAR, and any other location text is kept
        // as entered.
        if ("KITCHEN_1".equals(collectLocation)) collectLocation = "KITCHEN";
        else if ("BAR_1".equals(collectLocation)) collectLocation = "BAR";
        update.put("collectLocation", TextUtils.isEmpty(collectLocation) ? null : collectLocation);
        update.put("directSell", directSell);
        update.put("taxable", taxable);
        // valuationMethod is written as FIFO or as null, so clearing the flag overwrites a stored
        // FIFO during the merge.
        update.put("valuationMethod", valuationFifo ? "FIFO" : null);
        update.put("noServiceCharge", noServiceCharge);
        applyUpdate(name, result, update);
        return result;
    }

    public static PrintResult deleteItem(String itemName) {
        PrintResult result = new PrintResult();
        if (TextUtils.isEmpty(itemName)) {
            result.reject(ApplicationEx.getInstance().getString(R.string.invalid_item));
            return result;
        }
        Map<String, Object> deletedDocRecord = new HashMap<>();
        deletedDocRecord.put("updatedTime", FieldValue.serverTimestamp());
        deletedDocRecord.put("updatedBy", ApplicationEx.getUserName());
        deletedDocRecord.put("collection", "items");
        deletedDocRecord.put("deletedDoc", itemName);

        FirebaseFirestore.getInstance().runTransaction((t) -> {
            t.delete(PosHelper.getClientCollection("items").document(itemName));
            t.set(PosHelper.getClientCollection("entity_deletions").document(), deletedDocRecord);
            return null;
        }).addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                // After the commit, the deleted document is read once. Whatever that read returns,
                // items are reloaded from the local cache and the result resolves with null.
                PosHelper.getClientCollection("items").document(itemName).get().addOnCompleteListener((t) -> {
                    ApplicationEx.getDatabase().loadItemsFromLocalCache();
                    result.resolve(null);
                });
            } else {
                Exception e = task.getException();
                // A failed task with no exception still rejects, using a generic message.
                if (e == null) e = new Exception("Unexpected error occurred");
                LOGGER.warn("Failed to delete item. {}", e.getLocalizedMessage(), e);
                result.reject(e.getLocalizedMessage());
            }
        });
        return result;
    }

    /**
     * Adds the audit fields to the caller's map, changing it in place, and merges into
     * items/itemName with SetOptions.merge, so fields absent from the map keep their stored
     * values. The log line runs before the audit fields are added. On success the local item cache
     * is reloaded before the result resolves with itemName.
     */
    private static void applyUpdate(String itemName, PrintResult result, HashMap<String, Object> update) {
        LOGGER.info("Updating item {}. update: {}", itemName, update);
        update.put("updatedTime", FieldValue.serverTimestamp());
        update.put("updatedBy", ApplicationEx.getUserName());
        update.put("updatedFrom", "android");
        update.put("updatedCause", "save");
        PosHelper.getClientCollection("items")
                .document(itemName)
                .set(update, SetOptions.merge())
                .addOnCompleteListener((task) -> {
                    if (task.isSuccessful()) {
                        ApplicationEx.getDatabase().loadItemsFromLocalCache();
                        result.resolve(itemName);
                    } else {
                        Exception e = task.getException();
                        LOGGER.warn("Exception occurred when saving item. " + (e == null ? "unknown error" : e.getLocalizedMessage()), e);
                        result.reject(e == null ? "Unknown error" : e.getLocalizedMessage());
                    }
                });
    }

    /**
     * A null purchasePrice or price leaves that field untouched. With addAsHint the price goes
     * into the comma-joined priceHints text instead of into price: existing hints are re-formatted
     * and the new one appended. If the list already holds the same value, priceHints is not
     * written. For example, hints 10.0 and 12.5 with price 15.0 give three entries, while price
     * 12.5 writes no hints. A map left empty still goes through applyUpdate and gets its audit
     * fields.
     */
    public static PrintResult updatePrices(String itemName, Double purchasePrice, Double price, boolean addAsHint) {
        PrintResult result = new PrintResult();
        HashMap<String, Object> update = new HashMap<>();
        if (purchasePrice != null) {
            update.put("purchasePrice", purchasePrice);
        }
        if (price != null) {
            if (addAsHint) {
                // Hints are built from the locally cached item, so an item missing from the local
                // database is rejected and nothing is written.
                Item item = ApplicationEx.getDatabase().getItem(itemName);
                if (item == null) {
                    result.reject("Invalid item: " + itemName);
                    return result;
                }
                if (item.priceHintsList.isEmpty() || !item.priceHintsList.contains(price)) {
                    List<String> priceHints = new ArrayList<>();
                    for (Double d : item.priceHintsList) {
                        priceHints.add(PosHelper.formatDecimalNoTrailing(d));
                    }
                    priceHints.add(PosHelper.formatDecimalNoTrailing(price));
                    update.put("priceHints", TextUtils.join(",", priceHints));
                }
            } else {
                update.put("price", price);
            }
        }
        applyUpdate(itemName, result, update);

        return result;
    }
}
