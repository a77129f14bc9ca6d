/*
 * Keeps the point-of-sale reference data in memory and the receipt store on disk. Items, item
 * groups, customers and discounts are first read from the local Firestore cache, either when a
 * signed-in user's uid belongs to the current company or when the company-name preference changes.
 * Once all four have reported in, territories are fetched, the order sequence is checked, and
 * Realtime Database "updated-at" nodes are watched. Those nodes then trigger incremental server
 * queries keyed on the newest updatedTime seen so far. Deletions arrive through an
 * entity_deletions collection and are applied to the same maps. Receipts, categories and pending
 * voids live in a Nitrite file database, which is recreated after repeated write failures.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.BranchItem;
import com.alrirel.pos.data.Category;
import com.alrirel.pos.data.Company;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Discount;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.ItemGroup;
import com.alrirel.pos.data.PendingVoid;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Territory;

import app.util.PosHelper;

import receipt.upload.ReceiptUploader;

import app.callback.BackendApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.dizitart.no2.FindOptions;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteBuilder;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.WriteResult;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import p.ItemImageUrls;

/**
 * Registers itself as a shared preference listener so that a new company name reloads the cached
 * collections. All three Handlers use the main looper, so anything they post runs on the UI
 * thread.
 */
public class DataSyncManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(DataSyncManager.class);
    /**
     * Used by removeOldReceipts, which removes completed, synced receipts created more than three
     * days ago.
     */
    private static final long RECEIPT_RETENTION = TimeUnit.DAYS.toMillis(3);
    /**
     * checkOrderSequenceIfDue skips the server query while LAST_ORDER_SEQUENCE_CHECK_TIME is less
     * than five minutes old.
     */
    private static final long SEQUENCE_NUMBER_CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    private final Context context;
    private static final String COMPANY_NAME_PREF = "COMPANY_NAME";
    /**
     * Persisted flag. When it is already true at the start of an item load, only the first of the
     * two image variants is preloaded.
     */
    private static final String ITEM_IMAGES_LOADED_PREF = "item_images_loaded";
    /**
     * Written each time an incremental item query finishes, whether it succeeded or failed.
     */
    private static final String ITEM_DOWNLOAD_ATTEMPT_END_TIME = "ITEM_DOWNLOAD_ATTEMPT_END_TIME";
    /**
     * Lower bound, in epoch millis, for the entity_deletions query. It moves forward only after
     * every deleted doc in a batch has been confirmed from the server.
     */
    private static final String LAST_ENTITY_DELETION_UPDATED_TIME = "LAST_ENTITY_DELETION_UPDATED_TIME";
    /**
     * Used only to throttle ITEM_DOWNLOAD_TIME writes. scheduleItemDownloadNotify clears its whole
     * queue before scheduling.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Debounces update notifications. onDataChange clears its whole queue on every call.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Brings the deletion checkpoint save back to the main thread from the thread started in
     * onDeletedEntitiesFetched.
     */
    private final Handler postHandler = new Handler(Looper.getMainLooper());
    /**
     * Items with directSell set, kept sorted. rebuildDirectSellItems regenerates it from items
     * after any change to items.
     */
    private final List<Item> directSellItems = new ArrayList<>();
    /**
     * Keyed by item name. processItems replaces this with a new LinkedHashMap so that iteration
     * follows Item order, so a reference obtained earlier from getItems keeps pointing at the old
     * map.
     */
    private @NonNull Map<String, Item> items = new LinkedHashMap<>();
    /**
     * Sorted list view of itemGroupsByName, which is the map that loads and deletions edit.
     * sortItemGroups regenerates it.
     */
    private final List<ItemGroup> itemGroups = new ArrayList<>();
    private final Map<String, ItemGroup> itemGroupsByName = new HashMap<>();
    /**
     * Sorted list view of customersByName, regenerated by sortCustomers after loads and deletions.
     */
    private final List<Customer> customers = new ArrayList<>();
    private final Map<String, Customer> customersByName = new HashMap<>();
    /**
     * Keyed by displayName, which unpackCustomer fills from the name when it is empty.
     */
    private final Map<String, Customer> customersByDisplayName = new HashMap<>();
    /**
     * Keyed by the Firestore document id, unlike items, item groups and customers, which are keyed
     * by name.
     */
    private final Map<String, Discount> discounts = new HashMap<>();
    private final List<Territory> territories = new ArrayList<>();
    /**
     * Rep name mapped to territories by territory name. Territories with an empty rep appear only
     * in the flat list.
     */
    private final Map<String, Map<String, Territory>> territoriesByRep = new HashMap<>();
    private Nitrite db;
    private ObjectRepository<Category> categories;
    private ObjectRepository<Receipt> receipts;
    private ObjectRepository<PendingVoid> pendingVoids;
    /**
     * Set after the first image preload in this process so that later item loads skip preloading.
     * It is reset on sign-out.
     */
    private boolean imagesCached = false;
    /**
     * Collections still awaited from the cache. collectionLoaded starts the follow-up work when
     * this set becomes empty.
     */
    private final Set<String> pendingCollections = new HashSet<>();
    /**
     * Set by a cache load so that collectionLoaded writes ITEM_DOWNLOAD_TIME once when every
     * pending collection has arrived.
     */
    private boolean awaitingInitialLoad = false;
    /**
     * Wall-clock time of the last successful ITEM_DOWNLOAD_TIME write, used for the five-second
     * throttle.
     */
    private long lastItemNotifyTime = 0;
    /**
     * Becomes true when the first incremental item query ends, whether it succeeded or failed. It
     * is reset on sign-out.
     */
    private boolean itemsDownloaded = false;
    /**
     * Updated from common/refDataSchemaVersion and keeps its previous value when the server value
     * is not a number.
     */
    private int refDataSchemaVersion = 1;

    /**
     * Snapshot keys received since the last debounced flush, with back-to-back repeats collapsed.
     */
    private final List<String> pendingUpdatePaths = new ArrayList<>();
    /**
     * Counts consecutive failed receipt writes. The value -1 means a re-initialization has already
     * been started in this process.
     */
    private int nitriteFailureCount = 0;
    /**
     * Kept so that a repeated listenCommonConfig call can detach the previous listener before
     * attaching a new one.
     */
    private ValueEventListener commonConfigListener;

    /**
     * One listener is shared by every "<collection>-updated-at" node, and the snapshot key tells
     * which collection changed.
     */
    private final ValueEventListener updateListener = new ValueEventListener() {
        // Runs the incremental fetch for each queued path in queue order, matching by prefix, and
        // ignores unknown keys. A path queued twice with another path between them is fetched
        // twice.
        private void processPendingUpdates() {
            for (String path : pendingUpdatePaths) {
                // Example: the key "items-updated-at" matches here. "item_groups-updated-at" does
                // not, because its fifth character is '_' rather than 's', so it falls through to
                // the next branch.
                if (path.startsWith("items")) {
                    fetchUpdatedItems();
                } else if (path.startsWith("item_groups")) {
                    fetchUpdatedItemGroups();
                } else if (path.startsWith("customers")) {
                    fetchUpdatedCustomers();
                } else if (path.startsWith("discounts")) {
                    fetchUpdatedDiscounts();
                } else if (path.startsWith("entity_deletions")) {
                    fetchEntityDeletions();
                }
            }
            // Cleared after the loop so the next burst starts with an empty queue.
            pendingUpdatePaths.clear();
        }

        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            String path = PosHelper.toStringOrEmpty(snapshot.getKey());
            // Only the last entry is compared. A burst of items, items becomes one entry, but
            // items, customers, items keeps all three.
            if (pendingUpdatePaths.isEmpty() || !pendingUpdatePaths.get(pendingUpdatePaths.size() - 1).equals(path)) {
                pendingUpdatePaths.add(path);
            }
            // Collect bursts of update notifications and fetch once they settle
            delayHandler.removeCallbacksAndMessages(null);
            // Every new notification restarts the 3000 ms wait, so a steady stream of
            // notifications postpones the fetch until there is a quiet gap.
            delayHandler.postDelayed(this::processPendingUpdates, 3000);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            logger.warn("reading update-at cancelled. {}", error);
        }
    };

    // Add a listener to be notified of preference changes
    public DataSyncManager(@NonNull Context context) {
        this.context = context;

        // If the database cannot be opened, neither the auth listener nor the preference listener
        // is registered, so sign-in and company changes never start a data load for this instance.
        if (!initNitrite(false)) return;

        // The auth listener loads the cached collections on a matching sign-in and empties every
        // in-memory collection on sign-out.
        FirebaseAuth.getInstance().addAuthStateListener(this::onAuthStateChanged);
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Compares the server pos_devices document with the sequence numbers saved on this device. A
     * different deviceSequenceNumber is only reported. Otherwise each server counter that is
     * positive and ahead of the saved one is adopted. For example, saved order 120 with server 125
     * stores 125, while server 118 leaves 120. A missing device document clears the sequence
     * preferences, which restarts the app.
     */
    private void checkOrderSequence(SharedPreferences sharedPref, String savedDeviceSequenceNumber, long[] orderSequenceNumberHolder, String deviceId, DocumentSnapshot ss) {
        long currentTime = System.currentTimeMillis();
        // Recorded before any result is examined, so a mismatch or a missing document still counts
        // as a check for the five-minute interval.
        sharedPref.edit().putLong("LAST_ORDER_SEQUENCE_CHECK_TIME", currentTime).apply();
        if (ss.exists()) {
            Map<String, Object> data = ss.getData();
            if (data != null) {
                Object deviceSequenceNumberObj = data.get("deviceSequenceNumber");
                // Compared as text, so a numeric server field of 7 matches a saved "7".
                if (!String.valueOf(deviceSequenceNumberObj).equals(savedDeviceSequenceNumber)) {
                    String mismatchMsg = "Fetched device sequence number and saved device sequence number mismatch. fetched: " + deviceSequenceNumberObj + ", saved: " + savedDeviceSequenceNumber;
                    logger.warn(mismatchMsg);
                    BackendApi.getInstance().sendStatus(mismatchMsg, true);
                    return;
                } else {
                    // Re-read at callback time, so a number issued while the query was in flight
                    // takes part in the comparison.
                    orderSequenceNumberHolder[0] = sharedPref.getLong("ORDER_SEQUENCE_NUMBER", -1);
                    long savedReturnSequenceNumber = sharedPref.getLong("RETURN_SEQUENCE_NUMBER", 1);
                    Object returnSequenceNumberObj = data.get("returnSequenceNumber");
                    Object orderSequenceNumberObj = data.get("orderSequenceNumber");

                    Long updatedReturnSequenceNumber = null;
                    if (returnSequenceNumberObj instanceof Number) {
                        Number retSeqNum = (Number) returnSequenceNumberObj;
                        // Only a server value ahead of the local one is adopted, so this method
                        // never lowers a counter.
                        if (retSeqNum.longValue() > 0 && retSeqNum.longValue() > savedReturnSequenceNumber) {
                            updatedReturnSequenceNumber = retSeqNum.longValue();
                        }
                    }

                    Long updatedOrderSequenceNumber = null;
                    if (orderSequenceNumberObj instanceof Number) {
                        Number orderSeqNum = (Number) orderSequenceNumberObj;
                        if (orderSeqNum.longValue() > 0 && orderSeqNum.longValue() > orderSequenceNumberHolder[0]) {
                            updatedOrderSequenceNumber = orderSeqNum.longValue();
                        }
                    }

                    // Both are null when the local counters are equal to or ahead of the server,
                    // or when the server fields are missing or not numbers.
                    if (updatedReturnSequenceNumber == null && updatedOrderSequenceNumber == null) {
                        logger.info("Order sequence OK");
                        return;
                    }

                    String mismatchMsg = "Order sequence or return sequence mismatch detected. fetched return sequence: " + returnSequenceNumberObj + ", saved return sequence: " + savedReturnSequenceNumber + ", fetched order sequence: " + orderSequenceNumberObj + ", saved order sequence: " + orderSequenceNumberHolder[0];
                    logger.warn(mismatchMsg);
                    BackendApi.getInstance().sendStatus(mismatchMsg, true);

                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (updatedReturnSequenceNumber != null) {
                        editor.putLong("RETURN_SEQUENCE_NUMBER", updatedReturnSequenceNumber);
                    }
                    if (updatedOrderSequenceNumber != null) {
                        editor.putLong("ORDER_SEQUENCE_NUMBER", updatedOrderSequenceNumber);
                    }
                    editor.apply();
                }
            } else {
                logger.warn("pos device data null. device id: {}", deviceId);
            }
        } else {
            String msg = "pos device does not exist. device id: " + deviceId;
            logger.warn(msg);
            BackendApi.getInstance().sendStatus(msg, true);

            // Removes the company and sequence preferences and restarts the app if that write
            // succeeds.
            clearSequencePrefs();
        }
    }

    private static void logOrderSequenceFailure(Exception exception) {
        logger.warn("Failed to check order sequence. {}", exception.getLocalizedMessage(), exception);
    }

    /**
     * Resolves the result for one doc. It resolves true only when the server answered: either the
     * doc is gone, or it exists again and has been put back into memory. A failed task, a null
     * result or a cache-served answer resolves false, which keeps the deletion checkpoint from
     * advancing.
     */
    private void onDeletedDocFetched(String doc, String collection, PrintResult deletedDocFetchSuccess, Task<DocumentSnapshot> task) {
        boolean success = task.isSuccessful();
        DocumentSnapshot ss = success ? task.getResult() : null;
        if (success) {
            if (ss == null) {
                logger.warn("Unexpected - deleted doc fetched result is null. doc: {}, collection: {}", doc, collection);
                deletedDocFetchSuccess.resolve(false);
            } else {
                // The read asked for Source.SERVER, but a cache answer still cannot prove that the
                // doc was deleted, so it is treated as unconfirmed.
                if (ss.getMetadata().isFromCache()) {
                    logger.info("Deleted doc was fetched from cache. doc: {}, collection: {}", doc, collection);
                    deletedDocFetchSuccess.resolve(false);
                } else {
                    if (ss.exists()) {
                        handleRecreatedDoc(collection, doc, ss);
                    } else {
                        logger.info("Doc deletion updated. doc: {}, collection: {}", doc, collection);
                    }
                    deletedDocFetchSuccess.resolve(true);
                }
            }
        } else {
            Exception ex = task.getException();
            if (ex == null) {
                ex = new Exception("Unknown error");
            }
            logger.warn("Failed to fetch deleted doc {} of collection {}. error: {}", doc, collection, ex.getLocalizedMessage(), ex);
            deletedDocFetchSuccess.resolve(false);
        }
    }

    /**
     * Written whenever the in-memory customers change through a load, an incremental update or a
     * deletion batch.
     */
    private void saveCustomerDownloadTime(long updatedTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("CUSTOMER_DOWNLOAD_TIME", updatedTime).apply();
    }

    /**
     * Handles the full cache read of customers. On failure or a null result the maps are left as
     * they were and "customers" stays pending, so the follow-up steps in collectionLoaded do not
     * run for this load.
     */
    private void onCustomersLoaded(Task<QuerySnapshot> task) {
        boolean successful = task.isSuccessful();
        QuerySnapshot ds = successful ? task.getResult() : null;
        if (ds == null) {
            Exception error = successful ? null : task.getException();
            logger.warn("Failed to load customers from firestore. {}, taskSuccessful: {}",
                    error == null ? "Unknown error" : error.getLocalizedMessage(),
                    successful, error);
            return;
        }
        // Clearing all three maps first makes this a full replace, so customers that are no longer
        // cached disappear.
        customers.clear();
        customersByName.clear();
        customersByDisplayName.clear();
        processCustomers(ds);
        boolean fromCache = ds.getMetadata().isFromCache();
        int customerCount = customers.size();
        String msg = String.format(Locale.getDefault(), "Customers loaded. Count: %d, from cache: %b", customerCount, fromCache);
        logger.info(msg);
        FirebaseCrashlytics.getInstance().log(msg);
        // Only non-empty results that came from the server are reported as Firestore reads.
        if (!fromCache && customerCount > 0) {
            BackendApi.getInstance().logFirestoreFetch("customers", customerCount);
        }
        long now = System.currentTimeMillis();
        saveCustomerDownloadTime(now);
        // Must come after processCustomers so that any follow-up work sees the new data.
        collectionLoaded("customers");
    }

    /**
     * Throttles ITEM_DOWNLOAD_TIME writes to one per five seconds and keeps the latest call. For
     * example, if the last write was 2000 ms ago, the write is posted 3000 ms later. A call in
     * between replaces it, because the queue is cleared first. The stored value is the time passed
     * in, not the time of the write.
     */
    private void scheduleItemDownloadNotify(long now) {
        Runnable notifyRunnable = () -> saveItemDownloadTime(now);
        mainHandler.removeCallbacksAndMessages(null);
        long lastNotifyAgo = System.currentTimeMillis() - lastItemNotifyTime;
        if (lastNotifyAgo >= 5000) {
            notifyRunnable.run();
        } else {
            mainHandler.postDelayed(notifyRunnable, 5000 - lastNotifyAgo);
        }
    }

    /**
     * Same full-replace flow as customers, keyed by document id. No list is kept, so there is
     * nothing to sort.
     */
    private void onDiscountsLoaded(Task<QuerySnapshot> task) {
        boolean successful = task.isSuccessful();
        QuerySnapshot ds = successful ? task.getResult() : null;
        if (ds == null) {
            Exception error = successful ? null : task.getException();
            logger.warn("Failed to load discounts from firestore. {}, taskSuccessful: {}",
                    error == null ? "Unknown error" : error.getLocalizedMessage(),
                    successful, error);
            return;
        }
        discounts.clear();
        processDiscounts(ds);
        boolean fromCache = ds.getMetadata().isFromCache();
        int discountCount = discounts.size();
        String msg = String.format(Locale.getDefault(), "Discounts loaded. Count: %d, from cache: %b", discountCount, fromCache);
        logger.info(msg);
        FirebaseCrashlytics.getInstance().log(msg);
        if (!fromCache && discountCount > 0) {
            BackendApi.getInstance().logFirestoreFetch("discounts", discountCount);
        }
        collectionLoaded("discounts");
    }

    /**
     * Same full-replace flow for item groups. Clearing both the map and the list lets
     * processItemGroups rebuild the sorted list from the map.
     */
    private void onItemGroupsLoaded(Task<QuerySnapshot> task) {
        boolean successful = task.isSuccessful();
        QuerySnapshot ds = successful ? task.getResult() : null;
        if (ds == null) {
            Exception error = successful ? null : task.getException();
            logger.warn("Failed to load item groups from firestore. {}, taskSuccessful: {}",
                    error == null ? "Unknown error" : error.getLocalizedMessage(),
                    successful, error);
            return;
        }
        itemGroups.clear();
        itemGroupsByName.clear();
        processItemGroups(ds);
        boolean fromCache = ds.getMetadata().isFromCache();
        int itemGroupCount = itemGroups.size();
        String msg = String.format(Locale.getDefault(), "Item groups loaded. Count: %d, from cache: %b", itemGroupCount, fromCache);
        logger.info(msg);
        FirebaseCrashlytics.getInstance().log(msg);
        if (!fromCache && itemGroupCount > 0) {
            BackendApi.getInstance().logFirestoreFetch("item_groups", itemGroupCount);
        }
        collectionLoaded("item_groups");
    }

    /**
     * Full replace of items from the cache, followed by a one-time image preload for the
     * direct-sell items.
     */
    private void onItemsLoaded(Task<QuerySnapshot> task) {
        boolean successful = task.isSuccessful();
        QuerySnapshot ds = successful ? task.getResult() : null;
        if (ds == null) {
            Exception error = successful ? null : task.getException();
            logger.warn("Failed to load items from firestore. {}. task successful: {}",
                    error == null ? "Unknown error" : error.getLocalizedMessage(), successful, error);
            return;
        }
        logger.info("Items ready. loading...");
        directSellItems.clear();
        // Clears the current map in place. processItems then fills it and swaps in a newly sorted
        // map.
        items.clear();
        processItems(ds);
        boolean fromCache = ds.getMetadata().isFromCache();
        int itemCount = items.size();
        String msg = String.format(Locale.getDefault(), "Items loaded. All: %d, direct sell: %d, from cache: %b", itemCount,
                directSellItems.size(), fromCache);
        logger.info(msg);
        FirebaseCrashlytics.getInstance().log(msg);
        if (!fromCache && itemCount > 0) {
            BackendApi.getInstance().logFirestoreFetch("items", itemCount);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean loadedInPrevSession = sharedPref.getBoolean(ITEM_IMAGES_LOADED_PREF, false);
        // Preloading runs at most once per process and only when there are direct-sell items. The
        // flags are set around requests that Glide runs asynchronously.
        if (!imagesCached && !directSellItems.isEmpty()) {
            sharedPref.edit().putBoolean(ITEM_IMAGES_LOADED_PREF, true).apply();
            logger.info("Images not cached. loading images.");
            for (Item i : directSellItems) {
                // Using the updatedTime signature makes Glide treat an edited item as a new image,
                // so a changed picture is fetched again rather than served from the disk cache.
                if (i.hasImage) {
                    Glide.with(ApplicationEx.getAppContext())
                            .applyDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .load(ItemImageUrls.getImageUrl(i))
                            .signature(new ObjectKey(i.updatedTime))
                            .preload();
                    // The second variant, requested with the extra true argument, is preloaded
                    // only while the persisted flag was still unset at the start of this load.
                    if (!loadedInPrevSession) {
                        Glide.with(ApplicationEx.getAppContext())
                                .applyDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .load(ItemImageUrls.getImageUrl(i, true))
                                .signature(new ObjectKey(i.updatedTime))
                                .preload();
                    }
                }
            }
            imagesCached = true;
        }
        // Marks items as loaded only after processing and preloading have been started.
        collectionLoaded("items");
    }

    /**
     * Watches clients/<clientId>/<collection>-updated-at, for example clients/c1/items-updated-at,
     * or clients/<clientId>/updated-at when the collection is empty. Removing the listener before
     * adding it means repeated calls leave one registration per node, and keepSynced keeps the
     * node current in the local Realtime Database cache.
     */
    private void listenForUpdates(String clientId, String collection, ValueEventListener updateListener) {
        DatabaseReference updatedAtRef = FirebaseDatabase.getInstance().getReference("clients/" + clientId + "/" + (TextUtils.isEmpty(collection) ? "" : collection + "-") + "updated-at");
        updatedAtRef.removeEventListener(updateListener);
        updatedAtRef.addValueEventListener(updateListener);
        updatedAtRef.keepSynced(true);
    }

    /**
     * Full replace of territories from the default source, capped at 1000 documents. It does not
     * call collectionLoaded, because territories are not a pending collection; this load is itself
     * started from collectionLoaded.
     */
    private void onTerritoriesLoaded(Task<QuerySnapshot> task) {
        boolean successful = task.isSuccessful();
        QuerySnapshot ds = successful ? task.getResult() : null;
        if (ds == null) {
            Exception error = successful ? null : task.getException();
            logger.warn("Failed to load territories from firestore. {}, taskSuccessful: {}",
                    error == null ? "Unknown error" : error.getLocalizedMessage(),
                    successful, error);
            return;
        }
        territories.clear();
        territoriesByRep.clear();
        for (QueryDocumentSnapshot doc : ds) {
            // A document that fails to convert is logged and skipped, and the rest still load.
            try {
                Territory territory = doc.toObject(Territory.class);
                territories.add(territory);

                if (!TextUtils.isEmpty(territory.rep)) {
                    Map<String, Territory> repMap = territoriesByRep.get(territory.rep);
                    if (repMap == null) {
                        repMap = new HashMap<>();
                        territoriesByRep.put(territory.rep, repMap);
                    }
                    // A later territory with the same rep and name replaces the earlier one in
                    // this index, but both stay in the flat list.
                    repMap.put(territory.name, territory);
                }
            } catch (Exception e) {
                logger.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            }
        }

        try {
            // If compareTo throws, the list stays in document order.
            Collections.sort(territories);
        } catch (Exception e) {
            logger.warn("Failed to sort territories. {}", e.getLocalizedMessage(), e);
        }

        boolean fromCache = ds.getMetadata().isFromCache();
        int territoryCount = territories.size();
        String msg = String.format(Locale.getDefault(), "Territories loaded. Count: %d, from cache: %b", territoryCount, fromCache);
        logger.info(msg);
        FirebaseCrashlytics.getInstance().log(msg);
        if (!fromCache && territoryCount > 0) {
            BackendApi.getInstance().logFirestoreFetch("territories", territoryCount);
        }
    }

    /**
     * Merges documents into the name maps and tracks the newest updatedTime. The checkpoint only
     * moves forward, so the next incremental query asks for customers changed after it. For
     * example, saved 1000 with a batch maximum of 1500 stores 1500, while a batch maximum of 900
     * leaves 1000. It does not clear the maps, so it serves both full loads and deltas.
     */
    private void processCustomers(@NonNull QuerySnapshot customersDs) {
        long maxUpdatedTime = 0;
        for (QueryDocumentSnapshot ds : customersDs) {
            try {
                Customer customer = unpackCustomer(ds);
                if (customer != null) {
                    long updatedTime = customer.getUpdatedTime();
                    if (updatedTime > maxUpdatedTime) {
                        maxUpdatedTime = updatedTime;
                    }
                }
            } catch (Exception e) {
                logger.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            }
        }
        long prevUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_CUSTOMER_UPDATED_TIME", 0);
        if (maxUpdatedTime > prevUpdatedTime) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_CUSTOMER_UPDATED_TIME", maxUpdatedTime).apply();
        }
        // Rebuilds the sorted list from the merged map, so updated customers replace their old
        // entries.
        sortCustomers();
    }

    /**
     * A doc listed as deleted still exists on the server, so its current content is put back into
     * the maps, undoing the removal made in onDeletedEntitiesFetched. Items also rebuild the
     * direct-sell list, and both items and item groups schedule the download notification.
     */
    private void handleRecreatedDoc(String collection, String doc, DocumentSnapshot ds) {
        logger.warn("Deleted doc still exists. Probably it got added again with the same name. Updating memory. doc: {}, collection: {}", doc, collection);
        try {
            switch (collection) {
                case "customers":
                    unpackCustomer(ds);
                    break;
                case "items":
                    unpackItem(ds);
                    rebuildDirectSellItems();
                    scheduleItemDownloadNotify(System.currentTimeMillis());
                    break;
                case "item_groups":
                    unpackItemGroup(ds);
                    scheduleItemDownloadNotify(System.currentTimeMillis());
                    break;
                case "discounts":
                    unpackDiscount(ds);
                    break;
            }
        } catch (Exception ex) {
            logger.warn("Exception occurred. {}", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Applies a server delta. An empty result changes nothing, including the download time and the
     * checkpoint.
     */
    private void onUpdatedCustomers(QuerySnapshot snapshot) {
        int customerCount = snapshot.size();
        logger.info("Updated customers fetched. count: {}", customerCount);
        if (customerCount > 0) {
            processCustomers(snapshot);
            long now = System.currentTimeMillis();
            saveCustomerDownloadTime(now);
            if (!snapshot.getMetadata().isFromCache()) {
                BackendApi.getInstance().logFirestoreFetch("customers", customerCount);
            }
        }
    }

    /**
     * Same checkpoint rule as customers, using LAST_DISCOUNT_UPDATED_TIME. Discounts are reached
     * only through the map, so nothing is sorted.
     */
    private void processDiscounts(@NonNull QuerySnapshot discountsDs) {
        long maxUpdatedTime = 0;
        for (QueryDocumentSnapshot snapshot : discountsDs) {
            try {
                Discount discount = unpackDiscount(snapshot);
                if (discount != null) {
                    long updatedTime = discount.getUpdatedTime();
                    if (updatedTime > maxUpdatedTime) {
                        maxUpdatedTime = updatedTime;
                    }
                }
            } catch (Exception e) {
                logger.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            }
        }
        long prevUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_DISCOUNT_UPDATED_TIME", 0);
        if (maxUpdatedTime > prevUpdatedTime) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_DISCOUNT_UPDATED_TIME", maxUpdatedTime).apply();
        }
    }

    /**
     * Converts the doc to a Customer and indexes it by name and by display name. A later doc with
     * the same name, or the same display name, overwrites the earlier entry in that map.
     */
    private Customer unpackCustomer(@NonNull DocumentSnapshot snapshot) {
        Customer customer = snapshot.toObject(Customer.class);
        if (customer != null) {
            if (TextUtils.isEmpty(customer.displayName)) {
                customer.displayName = customer.name;
            }
            customersByName.put(customer.name, customer);
            customersByDisplayName.put(customer.displayName, customer);
        } else {
            logger.warn("Failed to unpack customer. {}", snapshot.getId());
        }
        return customer;
    }

    private static void logCustomerFetchFailure(Exception ex) {
        logger.warn("Failed to fetch updated customers. {}", ex.getLocalizedMessage(), ex);
    }

    /**
     * Merges item groups into the name map, moves LAST_ITEM_GROUP_UPDATED_TIME forward only, and
     * then rebuilds the sorted list.
     */
    private void processItemGroups(@NonNull QuerySnapshot itemGroupsDs) {
        long maxUpdatedTime = 0;
        for (QueryDocumentSnapshot ds : itemGroupsDs) {
            try {
                ItemGroup itemGroup = unpackItemGroup(ds);
                if (itemGroup != null) {
                    long updatedTime = itemGroup.getUpdatedTime();
                    if (updatedTime > maxUpdatedTime) {
                        maxUpdatedTime = updatedTime;
                    }
                }
            } catch (Exception e) {
                logger.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            }
        }
        long prevMaxUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_ITEM_GROUP_UPDATED_TIME", 0);
        if (maxUpdatedTime > prevMaxUpdatedTime) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_ITEM_GROUP_UPDATED_TIME", maxUpdatedTime).apply();
        }
        sortItemGroups();
    }

    /**
     * Keyed by document id, so a re-fetched discount replaces its earlier version in place.
     */
    private Discount unpackDiscount(@NonNull DocumentSnapshot snapshot) {
        Discount discount = Discount.fromDataSnapshot(snapshot);
        if (discount != null) {
            discounts.put(snapshot.getId(), discount);
        } else {
            logger.warn("Failed to unpack discount. {}", snapshot.getId());
        }
        return discount;
    }

    /**
     * Applies a discount delta of at most 1000 documents. An empty result changes nothing.
     */
    private void onUpdatedDiscounts(QuerySnapshot snapshot) {
        int discountCount = snapshot.size();
        logger.info("Updated discounts fetched. count: {}", discountCount);
        if (discountCount > 0) {
            processDiscounts(snapshot);
            if (!snapshot.getMetadata().isFromCache()) {
                BackendApi.getInstance().logFirestoreFetch("discounts", discountCount);
            }
        }
    }

    /**
     * Merges documents into items and moves LAST_ITEM_UPDATED_TIME forward only. It then rebuilds
     * the direct-sell list, rebuilds items in Item order, and finally reports duplicate codes.
     * Full loads clear items first, while deltas merge into what is already there.
     */
    private void processItems(@NonNull QuerySnapshot itemsDs) {
        long maxUpdatedTime = 0;
        for (QueryDocumentSnapshot ds : itemsDs) {
            try {
                Item item = unpackItem(ds);
                if (item != null) {
                    long updatedTime = item.updatedTime;
                    if (updatedTime > maxUpdatedTime) {
                        maxUpdatedTime = updatedTime;
                    }
                }
            } catch (Exception e) {
                logger.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            }
        }
        long prevMaxUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_ITEM_UPDATED_TIME", 0);
        if (maxUpdatedTime > prevMaxUpdatedTime) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_ITEM_UPDATED_TIME", maxUpdatedTime).apply();
        }
        rebuildDirectSellItems();
        try {
            // Sorting a copy of the entries and reinserting them gives the map a sorted iteration
            // order. If compareTo throws, items keeps its unsorted contents, because the new map
            // is assigned only after the sort has finished.
            ArrayList<Map.Entry<String, Item>> entryList = new ArrayList<>(items.entrySet());
            Collections.sort(entryList, (o1, o2) -> compareItemEntries(o1, o2));

            items = new LinkedHashMap<>();
            for (Map.Entry<String, Item> entry : entryList) {
                items.put(entry.getKey(), entry.getValue());
            }
        } catch(Exception e) {
            logger.warn("Failed to sort items. {}", e.getLocalizedMessage(), e);
        }
        // Runs on the final map, so a delta is checked against every item, not just the changed
        // ones.
        checkDuplicateItems();
    }

    /**
     * Keyed by item name. A later document with the same name replaces the earlier entry.
     */
    private Item unpackItem(@NonNull DocumentSnapshot snapshot) {
        Item item = Item.fromDataSnapshot(snapshot);
        if (item != null) {
            items.put(item.name, item);
        } else {
            logger.warn("Failed to unpack item. {}", snapshot.getId());
        }
        return item;
    }

    private static void logDiscountFetchFailure(Exception e) {
        logger.warn("Failed to fetch updated discounts. {}", e.getLocalizedMessage(), e);
    }

    /**
     * Keyed by group name. Only the map is touched here; the sorted list is rebuilt by
     * sortItemGroups.
     */
    private ItemGroup unpackItemGroup(@NonNull DocumentSnapshot snapshot) {
        ItemGroup itemGroup = snapshot.toObject(ItemGroup.class);
        if (itemGroup != null) {
            itemGroupsByName.put(itemGroup.name, itemGroup);
        } else {
            logger.warn("Failed to unpack item group. {}", snapshot.getId());
        }
        return itemGroup;
    }

    private static void logCustomerUpdateFailure(Exception ex) {
        logger.warn("Failed to fetch updated customers. {}", ex.getLocalizedMessage(), ex);
    }

    private void checkDuplicateItems() {
        // iterate items and detect duplicates of barcode, sku, supplier code
        // handle cases where barcode/sku/supplier code are blank
        Map<String, Item> barcodeMap = new HashMap<>();
        Map<String, Item> skuMap = new HashMap<>();
        Map<String, Item> supplierCodeMap = new HashMap<>();
        // The first item seen with a code becomes the reference, and each later item with that
        // code adds one message. For example, three items sharing a barcode produce two messages,
        // both naming the first item.
        List<String> messages = new ArrayList<>();
        for (Map.Entry<String, Item> entry : items.entrySet()) {
            Item item = entry.getValue();
            if (!TextUtils.isEmpty(item.barcode)) {
                Item sameBarcodeItem = barcodeMap.get(item.barcode);
                if (sameBarcodeItem != null) {
                    messages.add("Duplicate barcode: " + item.barcode + ". item 1: " + sameBarcodeItem.displayName + ", item 2: " + item.displayName + ", item 1 name: " + sameBarcodeItem.name + ", item 2 name: " + item.name);
                } else {
                    barcodeMap.put(item.barcode, item);
                }
            }
            if (!TextUtils.isEmpty(item.sku)) {
                Item otherItem = skuMap.get(item.sku);
                if (otherItem != null) {
                    messages.add("Duplicate sku: " + item.sku + ". item 1: " + otherItem.displayName + ", item 2: " + item.displayName + ", item 1 name: " + otherItem.name + ", item 2 name: " + item.name);
                } else {
                    skuMap.put(item.sku, item);
                }
            }
            if (!TextUtils.isEmpty(item.supplierSku)) {
                Item otherItem = supplierCodeMap.get(item.supplierSku);
                if (otherItem != null) {
                    messages.add("Duplicate supplier code: " + item.supplierSku + ". item 1: " + otherItem.displayName + ", item 2: " + item.displayName + ", item 1 name: " + otherItem.name + ", item 2 name: " + item.name);
                } else {
                    supplierCodeMap.put(item.supplierSku, item);
                }
            }
        }
        if (!messages.isEmpty()) {
            // All messages go in one status report, sent with the flag false, whereas the sequence
            // and Nitrite reports pass true.
            BackendApi.getInstance().sendStatus("Item duplicates found:\n" + TextUtils.join("\n", messages), false);
        }
    }

    /**
     * Applies an item-group delta of at most 1000 documents and schedules the download
     * notification, since item groups affect what getAvailableItems returns.
     */
    private void onUpdatedItemGroups(QuerySnapshot snapshot) {
        int itemGroupCount = snapshot.size();
        logger.info("Updated item groups fetched. count: {}", itemGroupCount);
        if (itemGroupCount > 0) {
            processItemGroups(snapshot);
            long now = System.currentTimeMillis();
            scheduleItemDownloadNotify(now);
            if (!snapshot.getMetadata().isFromCache()) {
                BackendApi.getInstance().logFirestoreFetch("item_groups", itemGroupCount);
            }
        }
    }

    /**
     * Guards the order-sequence check. The first run stores the current device id. If the device
     * id later differs, the sequence preferences are cleared and the app restarts before any query
     * is made. The server query runs only when an order sequence number of 0 or more has been
     * saved and the last check is more than five minutes old.
     */
    private void checkOrderSequenceIfDue() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        // A one-element array gives the callback a mutable holder. checkOrderSequence overwrites
        // slot 0 with a fresh read.
        long[] orderSequenceNumberHolder = new long[] {sharedPref.getLong("ORDER_SEQUENCE_NUMBER", -1)};
        String savedDeviceSequenceNumber = sharedPref.getString("DEVICE_SEQUENCE_NUMBER", "");
        long lastCheckTime = sharedPref.getLong("LAST_ORDER_SEQUENCE_CHECK_TIME", -1);
        String savedDeviceId = sharedPref.getString("SAVED_DEVICE_ID", null);
        String deviceId = PosHelper.getDeviceId();
        if (TextUtils.isEmpty(savedDeviceId)) {
            logger.info("Saved device ID not set. Setting {}", deviceId);
            sharedPref.edit().putString("SAVED_DEVICE_ID", deviceId).apply();
        } else if (!TextUtils.equals(savedDeviceId, deviceId)) {
            String errorMessage = "Saved device ID and device id are not equal. saved: " + savedDeviceId + ", deviceId: " + deviceId;
            logger.warn(errorMessage);
            BackendApi.getInstance().sendStatus(errorMessage, true);

            clearSequencePrefs();
            return;
        }
        if (orderSequenceNumberHolder[0] >= 0) {
            // With the -1 default for a device that has never been checked, this comparison is
            // true, so the first check runs immediately.
            if (lastCheckTime < (System.currentTimeMillis() - SEQUENCE_NUMBER_CHECK_INTERVAL)) {
                logger.info("Checking order sequence");
                PosHelper.getClientCollection("pos_devices")
                        .document(deviceId)
                        .get()
                        .addOnSuccessListener((ss) -> checkOrderSequence(sharedPref, savedDeviceSequenceNumber, orderSequenceNumberHolder, deviceId, ss))
                        .addOnFailureListener((e) -> logOrderSequenceFailure(e));
            }
        }
    }

    /**
     * Marks items as downloaded and records the attempt end time before looking at the result, so
     * even an empty delta counts as a finished download.
     */
    private void onUpdatedItems(QuerySnapshot snapshot) {
        itemsDownloaded = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putLong(ITEM_DOWNLOAD_ATTEMPT_END_TIME, System.currentTimeMillis()).apply();

        int itemCount = snapshot.size();
        logger.info("Updated items fetched. count: {}", itemCount);
        if (itemCount > 0) {
            processItems(snapshot);
            long now = System.currentTimeMillis();

            scheduleItemDownloadNotify(now);
            if (!snapshot.getMetadata().isFromCache()) {
                BackendApi.getInstance().logFirestoreFetch("items", itemCount);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so the app is restarted only after the removal has
     * been written successfully. If the write fails, the app keeps running with its old values.
     */
    private void clearSequencePrefs() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        boolean commitStatus = sharedPref.edit()
                .remove("COMPANY")
                .remove("DEVICE_SEQUENCE_NUMBER")
                .remove("ORDER_SEQUENCE_NUMBER")
                .remove("SAVED_DEVICE_ID")
                .remove("RETURN_SEQUENCE_NUMBER")
                .commit();
        if (commitStatus) {
            PosHelper.restartApp(ApplicationEx.getInstance());
        } else {
            logger.warn("Failed to commit sequence clear action");
        }
    }

    /**
     * A failed query still sets isItemsDownloaded and the attempt time, so both reflect a finished
     * attempt even when the server could not be reached.
     */
    private void onItemsUpdateFailed(Exception ex) {
        itemsDownloaded = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putLong(ITEM_DOWNLOAD_ATTEMPT_END_TIME, System.currentTimeMillis()).apply();

        logger.warn("Failed to fetch updated items. {}", ex.getLocalizedMessage(), ex);
    }

    /**
     * Data loads only when the uid begins with the company name plus a slash. For example, uid
     * c1/dev7 with company c1 loads, while c2/dev7 is only logged. Sign-out empties every
     * in-memory collection and resets the image and download flags. Nitrite data, preference
     * checkpoints and attached Realtime Database listeners are left as they are.
     */
    private void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
            String firebaseUid = user.getUid();
            logger.info("Firebase user logged in. {}", firebaseUid);
            String clientId = ApplicationEx.getCompanyName();
            if (!TextUtils.isEmpty(clientId) && PosHelper.toStringOrEmpty(firebaseUid).startsWith(clientId + "/")) {
                logger.info("Loading firebase data. client: {}", clientId);
                loadFromLocalCache();
                listenCommonConfig();
            } else {
                logger.info("Not loading firebase data on auth status change. clientId: {}, firebaseUid: {}", clientId, firebaseUid);
            }
        } else {
            logger.info("Firebase user logged out. clearing caches.");
            imagesCached = false;
            itemsDownloaded = false;
            directSellItems.clear();
            items.clear();
            itemGroups.clear();
            itemGroupsByName.clear();
            customers.clear();
            customersByName.clear();
            customersByDisplayName.clear();
            discounts.clear();
            territories.clear();
            territoriesByRep.clear();
        }
    }

    /**
     * Moves the deletion checkpoint forward only, so a late batch with an older maximum time
     * cannot rewind it.
     */
    private void saveEntityDeletionTime(long updatedTime) {
        long prevTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_ENTITY_DELETION_UPDATED_TIME, 0);
        if (updatedTime > prevTime) {
            logger.info("Saving last entity deletion updated time. prev: {}, new: {}", prevTime, updatedTime);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAST_ENTITY_DELETION_UPDATED_TIME, updatedTime).apply();
        }
    }

    /**
     * Runs once every per-doc result is available. If any result is not Boolean true, the
     * checkpoint stays where it was, so the next deletion fetch starts from the same time and
     * repeats the whole batch. When all results are true, the save is posted to the main thread.
     */
    private Object onDeletionsFetched(long updatedTime, Object outcomes) {
        for (Object outcome : (Object[]) outcomes) {
            if (!(outcome instanceof Boolean) || !(Boolean) outcome) {
                return null;
            }
        }
        postHandler.post(() -> saveEntityDeletionTime(updatedTime));
        return null;
    }

    /**
     * Starts a server-only read of one deleted doc and returns the PrintResult that
     * onDeletedDocFetched resolves with true or false.
     */
    private PrintResult fetchDeletedDoc(String collection, String deletedDoc) {
        PrintResult deletedDocFetchSuccess = new PrintResult();
        PosHelper.getClientCollection(collection)
                .document(deletedDoc).get(Source.SERVER)
                .addOnCompleteListener(task -> onDeletedDocFetched(deletedDoc, collection, deletedDocFetchSuccess, task));
        return deletedDocFetchSuccess;
    }

    /**
     * Combines every per-doc PrintResult and passes the array of outcomes to onDeletionsFetched
     * along with the batch's newest record time.
     */
    private void applyDeletedDocs(List<PrintResult> deletedDocFetchSuccessList, long updatedTime) {
        PrintResult.all(deletedDocFetchSuccessList.toArray(new PrintResult[0]))
                .then(outcomes -> onDeletionsFetched(updatedTime, outcomes));
    }

    private static void logDeletionFetchFailure(@NonNull Exception e) {
        logger.warn("Failed to fetch updated entity deletions. {}", e.getLocalizedMessage(), e);
    }

    /**
     * Stores the time and records when it was written, which feeds the throttle in
     * scheduleItemDownloadNotify. A failed write is logged and does not update lastItemNotifyTime.
     */
    private void saveItemDownloadTime(long updatedTime) {
        try {
            FirebaseCrashlytics.getInstance().log("Notifying item download time");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ITEM_DOWNLOAD_TIME", updatedTime).apply();
            lastItemNotifyTime = System.currentTimeMillis();
        } catch (Exception ex) {
            logger.warn("Exception occurred when updating item download time pref. {}", ex.getLocalizedMessage(), ex);
        }
    }

    private static void handleCompanyChange(Company company, String error) {
    }

    /**
     * Runs on the background thread started by trackNitriteHealth. It deletes and reopens the
     * database, drops the receipt checkpoint preference, reconciles receipts held in preferences
     * against the new store, requests the company from the backend, and then starts pending
     * receipt uploads.
     */
    private void reinitializeNitrite() {
        try {
            Thread.sleep(500);
        }catch (InterruptedException ex) {}
        BackendApi.getInstance().sendStatus("Nitrite re-initialized in flight", true);
        initNitrite(true);

        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("LAST_RECEIPT_UPDATED_TIME").apply();

        // Runs after reopening, so receipts in PENDING_UPLOAD_RECEIPTS that the new store lacks
        // are saved again through PosHelper and reported.
        safeRestorePendingUploads();
        BackendApi.getInstance().getCompany((company, error) -> handleCompanyChange((Company) company, (String) error));
        ReceiptUploader.uploadPendingReceipts(null);
    }

    /**
     * Orders map entries by their Item values only; the name keys take no part.
     */
    private static int compareItemEntries(Map.Entry<String, Item> itemEntry1, Map.Entry<String, Item> itemEntry2) {
        Item item1 = itemEntry1.getValue();
        Item item2 = itemEntry2.getValue();
        return item1.compareTo(item2);
    }

    /**
     * Listens to the shared "common" node, which sits outside any client path, and keeps it synced
     * locally.
     */
    private void listenCommonConfig() {
        DatabaseReference commonRef = FirebaseDatabase.getInstance().getReference("common");
        // Detaching the old listener first keeps a second sign-in from attaching two listeners to
        // the same node.
        if (commonConfigListener != null) {
            commonRef.removeEventListener(commonConfigListener);
        }
        commonConfigListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    Object refDataSchemaVersionObj = snapshot.child("refDataSchemaVersion").getValue();
                    if (refDataSchemaVersionObj instanceof Number) {
                        refDataSchemaVersion = ((Number) refDataSchemaVersionObj).intValue();
                    } else {
                        logger.warn("refDataSchemaVersion is not a number. {}", refDataSchemaVersionObj);
                    }
                } catch (Exception ex) {
                    logger.warn("Failed to read refDataSchemaVersion. error: {}", ex.getLocalizedMessage(), ex);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                logger.info("Firebase realtime db common config read cancelled. {}", error.getMessage());
            }
        };
        commonRef.addValueEventListener(commonConfigListener);
        commonRef.keepSynced(true);
    }

    /**
     * Source.CACHE returns only what the local Firestore cache holds, so a fresh install yields
     * few or no customers.
     */
    private void fetchCustomersFromCache() {
        PosHelper.getClientCollection("customers")
                .get(Source.CACHE)
                .addOnCompleteListener(this::onCustomersLoaded);
    }

    private void fetchDiscountsFromCache() {
        PosHelper.getClientCollection("discounts")
                .get(Source.CACHE)
                .addOnCompleteListener(this::onDiscountsLoaded);
    }

    /**
     * Marks all four collections as pending before starting any read, so the follow-up steps in
     * collectionLoaded run only after the last of them reports. Each read finishes asynchronously
     * in its own callback.
     */
    private void loadFromLocalCache() {
        logger.info("Fetching firestore data from local cache");
        pendingCollections.addAll(Arrays.asList("items", "item_groups", "customers", "discounts"));
        awaitingInitialLoad = true;
        fetchItemsFromCache();
        fetchItemGroupsFromCache();
        fetchCustomersFromCache();
        fetchDiscountsFromCache();
    }

    private void fetchItemGroupsFromCache() {
        PosHelper.getClientCollection("item_groups")
                .get(Source.CACHE)
                .addOnCompleteListener(this::onItemGroupsLoaded);
    }

    private void fetchItemsFromCache() {
        PosHelper.getClientCollection("items")
                .get(Source.CACHE)
                .addOnCompleteListener(this::onItemsLoaded);
    }

    /**
     * Uses the default source, which prefers the server, and stops at 1000 territories.
     */
    private void fetchTerritories() {
        PosHelper.getClientCollection("territories")
                .limit(1000)
                .get()
                .addOnCompleteListener(this::onTerritoriesLoaded);
    }

    /**
     * Asks the server for customers whose updatedTime is after the checkpoint. With no checkpoint
     * the stored value is 0, so every customer since the epoch is returned. Unlike discounts and
     * item groups, this query has no 1000-document cap.
     */
    private void fetchUpdatedCustomers() {
        long lastUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_CUSTOMER_UPDATED_TIME", 0);
        PosHelper.getClientCollection("customers")
                .whereGreaterThan("updatedTime", new Timestamp(new Date(lastUpdatedTime)))
                .get(Source.SERVER)
                .addOnSuccessListener(this::onUpdatedCustomers)
                .addOnFailureListener(DataSyncManager::logCustomerFetchFailure);
    }

    /**
     * Same delta query for discounts, capped at 1000 documents per round.
     */
    private void fetchUpdatedDiscounts() {
        long lastUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_DISCOUNT_UPDATED_TIME", 0);
        PosHelper.getClientCollection("discounts")
                .whereGreaterThan("updatedTime", new Timestamp(new Date(lastUpdatedTime)))
                .limit(1000)
                .get(Source.SERVER)
                .addOnSuccessListener(this::onUpdatedDiscounts)
                .addOnFailureListener(DataSyncManager::logDiscountFetchFailure);
    }

    /**
     * Same delta query for item groups, capped at 1000 documents per round.
     */
    private void fetchUpdatedItemGroups() {
        long lastUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_ITEM_GROUP_UPDATED_TIME", 0);
        PosHelper.getClientCollection("item_groups")
                .whereGreaterThan("updatedTime", new Timestamp(new Date(lastUpdatedTime)))
                .limit(1000)
                .get(Source.SERVER)
                .addOnSuccessListener(this::onUpdatedItemGroups)
                .addOnFailureListener(DataSyncManager::logCustomerUpdateFailure);
    }

    /**
     * Item delta query with no cap. Both success and failure mark items as downloaded.
     */
    private void fetchUpdatedItems() {
        long lastItemUpdatedTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_ITEM_UPDATED_TIME", 0);
        PosHelper.getClientCollection("items")
                .whereGreaterThan("updatedTime", new Timestamp(new Date(lastItemUpdatedTime)))
                .get(Source.SERVER)
                .addOnSuccessListener(this::onUpdatedItems)
                .addOnFailureListener(this::onItemsUpdateFailed);
    }

    /**
     * Applies a batch of deletion records, each naming a collection and a doc key. Memory is
     * updated immediately, and a server read of each named doc then confirms the deletion. Only
     * when every read confirms does the deletion checkpoint advance to the newest record time.
     */
    private void onDeletedEntitiesFetched(QuerySnapshot snapshot) {
        int deletionCount = snapshot.size();
        logger.info("Updated entity deletions fetched. count: {}", deletionCount);
        if (deletionCount > 0) {
            boolean itemsModified = false;
            boolean itemGroupsModified = false;
            boolean customersModified = false;
            List<PrintResult> deletedDocFetchSuccessList = new ArrayList<>();
            long maxUpdatedTime = 0;
            for (QueryDocumentSnapshot ds : snapshot) {
                Map<String, Object> data = ds.getData();

                Object updatedTimeObj = data.get("updatedTime");
                if (updatedTimeObj instanceof Timestamp) {
                    Timestamp updatedTime = (Timestamp) updatedTimeObj;
                    // Converts a Timestamp to epoch millis. For example, 12 seconds and 250000000
                    // nanoseconds gives 12000 + 250 = 12250.
                    long updatedTimeValue = (updatedTime.getSeconds() * 1000) + (updatedTime.getNanoseconds() / 1000000);
                    if (updatedTimeValue > maxUpdatedTime) {
                        maxUpdatedTime = updatedTimeValue;
                    }
                }

                Object collectionObj = data.get("collection");
                Object deletedDocObj = data.get("deletedDoc");
                // Malformed records are skipped and not waited on, but their times still count
                // toward the batch maximum.
                if (!(collectionObj instanceof String) || !(deletedDocObj instanceof String)) {
                    logger.warn("onDeletedEntityDetailsFetched - collection or deleted doc ref is not a string. collection: {}, deleted ref: {}", collectionObj, deletedDocObj);
                    continue;
                }
                String collection = (String) collectionObj;
                String deletedDoc = (String) deletedDocObj;
                // The server check is started before the local removal. If the doc turns out to
                // exist, handleRecreatedDoc puts its content back.
                deletedDocFetchSuccessList.add(fetchDeletedDoc(collection, deletedDoc));

                switch (collection) {
                    case "items":
                        itemsModified = true;
                        // Removal is by map key, so deletedDoc must equal the key used when
                        // unpacking: the name for items, item groups and customers, and the
                        // document id for discounts.
                        items.remove(deletedDoc);
                        break;
                    case "item_groups":
                        itemGroupsModified = true;
                        itemGroupsByName.remove(deletedDoc);
                        break;
                    case "customers":
                        customersModified = true;
                        // The display-name entry is found through the removed customer, since
                        // deletedDoc holds only the name.
                        Customer cus = customersByName.remove(deletedDoc);
                        if (cus != null) {
                            customersByDisplayName.remove(cus.displayName);
                        }
                        break;
                    case "discounts":
                        discounts.remove(deletedDoc);
                        break;
                    default:
                        logger.warn("onDeletedEntityDetailsFetched - unknown collection {}", collection);
                        break;
                }
            }
            // Derived lists are rebuilt once per batch rather than once per record.
            if (itemsModified) {
                rebuildDirectSellItems();
            }
            if (itemGroupsModified) {
                sortItemGroups();
            }
            if (customersModified) {
                sortCustomers();

                long now = System.currentTimeMillis();
                saveCustomerDownloadTime(now);
            }
            if (itemsModified || itemGroupsModified) {
                scheduleItemDownloadNotify(System.currentTimeMillis());
            }
            if (!snapshot.getMetadata().isFromCache()) {
                BackendApi.getInstance().logFirestoreFetch("entity_deletions", deletionCount);
            }
            long finalMaxUpdatedTime = maxUpdatedTime;
            // The combined wait and the outcome check run on a new thread, and the checkpoint
            // write is posted back to the main thread.
            new Thread(() -> applyDeletedDocs(deletedDocFetchSuccessList, finalMaxUpdatedTime)).start();
        }
    }

    /**
     * The first run has no checkpoint (-1). It seeds the checkpoint with the user's last sign-in
     * time, or one hour ago when there is no user or metadata, and queries from there. Later runs
     * use the saved checkpoint.
     */
    private void fetchEntityDeletions() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        long startTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        if (user != null) {
            FirebaseUserMetadata metadata = user.getMetadata();
            if (metadata != null) {
                startTime = metadata.getLastSignInTimestamp();
            }
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastEntityDeletionUpdateTime = sharedPref.getLong(LAST_ENTITY_DELETION_UPDATED_TIME, -1);
        if (lastEntityDeletionUpdateTime == -1) {
            sharedPref.edit().putLong(LAST_ENTITY_DELETION_UPDATED_TIME, startTime).apply();
        } else {
            startTime = lastEntityDeletionUpdateTime;
        }
        logger.info("Fetching updated entity deletions from time {}", startTime);
        PosHelper.getClientCollection("entity_deletions")
                .whereGreaterThan("updatedTime", new Timestamp(new Date(startTime)))
                .get(Source.SERVER)
                .addOnSuccessListener(this::onDeletedEntitiesFetched)
                .addOnFailureListener(DataSyncManager::logDeletionFetchFailure);
    }

    /**
     * Removes one collection from the pending set. When the set becomes empty, it writes the
     * download time once for a cache load, fetches territories, checks the order sequence, and
     * attaches the five update listeners. A single-collection reload also empties the set, so
     * these steps run again after loadCustomersFromLocalCache or loadItemsFromLocalCache.
     */
    private void collectionLoaded(String type) {
        pendingCollections.remove(type);
        logger.info("Firestore collection {} loaded. pending collections: {}", type, pendingCollections.size());
        if (pendingCollections.isEmpty()) {
            logger.info("All firestore collections fetched.");
            if (awaitingInitialLoad) {
                scheduleItemDownloadNotify(System.currentTimeMillis());
                awaitingInitialLoad = false;
            }

            fetchTerritories();
            checkOrderSequenceIfDue();
            String clientId = ApplicationEx.getCompanyName();
            // A value listener is called with the current value when attached. Each attach
            // therefore queues its key, and after the 3 s debounce an incremental fetch runs for
            // each collection.
            listenForUpdates(clientId, "items", updateListener);
            listenForUpdates(clientId, "customers", updateListener);
            listenForUpdates(clientId, "item_groups", updateListener);
            listenForUpdates(clientId, "discounts", updateListener);
            listenForUpdates(clientId, "entity_deletions", updateListener);
        }
    }

    /**
     * Rebuilds the list from the name map. If compareTo throws, the list stays in map order.
     */
    private void sortCustomers() {
        customers.clear();
        customers.addAll(customersByName.values());
        try {
            Collections.sort(customers);
        } catch (Exception e) {
            logger.warn("Failed to sort customers. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Collects the items with directSell set in items' iteration order and then sorts them. If
     * compareTo throws, that order is kept.
     */
    private void rebuildDirectSellItems() {
        directSellItems.clear();
        for (Item item : items.values()) {
            if (item.directSell) {
                directSellItems.add(item);
            }
        }
        try {
            Collections.sort(directSellItems);
        } catch (Exception e) {
            logger.warn("Failed to sort direct sell items. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Rebuilds the list from the name map. If compareTo throws, the list stays in map order.
     */
    private void sortItemGroups() {
        itemGroups.clear();
        itemGroups.addAll(itemGroupsByName.values());
        try {
            Collections.sort(itemGroups);
        } catch (Exception e) {
            logger.warn("Failed to sort item groups. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * True once initNitrite has assigned all three repositories.
     */
    public boolean isNitriteReady() {
        return categories != null && receipts != null && pendingVoids != null;
    }

    /**
     * Reads every category from Nitrite and sorts them with Category's ordering; if sorting fails,
     * they are returned unsorted. It requires isNitriteReady to be true.
     */
    public @NonNull List<Category> getCategories() {
        List<Category> categoryList = categories.find().toList();
        try {
            Collections.sort(categoryList);
        } catch (Exception e) {
            logger.warn("Failed to sort categories. " + e.getLocalizedMessage(), e);
        }
        return categoryList;
    }

    /**
     * Returns the live list, which reloads clear and refill in place.
     */
    public List<Customer> getCustomers() {
        return customers;
    }

    /**
     * Live list that rebuildDirectSellItems clears and refills in place.
     */
    public @NonNull List<Item> getDirectSellItems() {
        return directSellItems;
    }

    /**
     * Live map keyed by document id, changed in place by loads and deletions.
     */
    public Map<String, Discount> getDiscounts() {
        return discounts;
    }

    /**
     * Filters by the current branch name. With no branch selected, the result is empty.
     */
    public List<Territory> getTerritoriesForBranch() {
        Branch branch = ApplicationEx.getBranch();
        List<Territory> territoryList = new ArrayList<>();
        if (branch != null) {
            for (Territory t : territories) {
                if (TextUtils.equals(t.branch, branch.name)) {
                    territoryList.add(t);
                }
            }
        }
        return territoryList;
    }

    /**
     * A reference kept across a reload can point to a map that processItems has since replaced.
     */
    public @NonNull Map<String, Item> getItems() {
        return items;
    }

    /**
     * Stays false until the first incremental item query ends, even when items were already loaded
     * from the cache.
     */
    public boolean isItemsDownloaded() {
        return itemsDownloaded;
    }

    /**
     * Every receipt whose status is not COMPLETED, newest createdTimestamp first, passed through
     * PosHelper.removeNullReceipts.
     */
    public @NonNull List<Receipt> getIncompleteReceipts() {
        return PosHelper.removeNullReceipts(receipts.find(
            ObjectFilters.not(ObjectFilters.eq("status", Receipt.Status.COMPLETED)),
            FindOptions.sort("createdTimestamp", SortOrder.Descending)
        ).toList(), true);
    }

    /**
     * Returns the first receipt with this clientRef, or null when there is none.
     */
    public Receipt getReceipt(String clientRef) {
        return receipts.find(
            ObjectFilters.eq("clientRef", clientRef)
        ).firstOrDefault();
    }

    /**
     * Unsynced receipts, ordered from the oldest openedTimestamp to the newest.
     */
    public @NonNull List<Receipt> getUnsyncedReceipts() {
        return PosHelper.removeNullReceipts(receipts.find(
                ObjectFilters.eq("synced", false),
                FindOptions.sort("openedTimestamp", SortOrder.Ascending)
        ).toList(), true);
    }

    /**
     * Looks up by item name, the same key used by unpackItem.
     */
    public Item getItem(String name) {
        return items.get(name);
    }

    /**
     * Looks up territories by the current user name. When there are none, it returns a new empty
     * map that is not stored, so adding to that map leaves the index unchanged.
     */
    public Map<String, Territory> getTerritoryMapForRep() {
        Map<String, Territory> repTerritoryMap = territoriesByRep.get(ApplicationEx.getUserName());
        return repTerritoryMap == null ? new HashMap<>() : repTerritoryMap;
    }

    /**
     * Finds a category by the unique name derived from the display name and menu, returning the
     * first match or null.
     */
    public Category getCategory(String displayName, String menu) {
        List<Category> matchingCategories = categories.find(
                ObjectFilters.eq("uniqueName", Category.getUniqueName(displayName, menu))
        ).toList();
        if (matchingCategories.isEmpty()) {
            return null;
        } else {
            return matchingCategories.get(0);
        }
    }

    /**
     * The bound is inclusive: a receipt last seen exactly at the given time is returned.
     */
    public List<Receipt> getReceiptsSeenSince(long time) {
        return receipts.find(
                ObjectFilters.gte("lastSeenTimestamp", time),
                FindOptions.sort("createdTimestamp", SortOrder.Descending)
        ).toList();
    }

    /**
     * Filters direct-sell items by three conditions. The item's entry for the current branch must
     * be missing or marked available. The item must have no menu, or a menu equal to the active
     * one. When the visible item-group name matches a loaded group, that group must list the
     * item's name. An unknown group name applies no group filter.
     */
    public @NonNull List<Item> getAvailableItems() {
        String subItemGroup = ApplicationEx.getVisibleItemGroup();
        ItemGroup selectedSubItemGroup = null;
        for (ItemGroup itemGroup : getItemGroups()) {
            if (TextUtils.equals(itemGroup.name, subItemGroup)) {
                selectedSubItemGroup = itemGroup;
                break;
            }
        }
        String activeMenu = ApplicationEx.getActiveMenu();

        List<Item> availableItems = new ArrayList<>();
        Branch branch = ApplicationEx.getBranch();
        String branchName = branch == null ? "" : branch.name;
        for (Item directSellItem : directSellItems) {
            BranchItem branchItem = directSellItem.branchItems.get(branchName);
            if ((branchItem == null || branchItem.available) &&
                    (TextUtils.isEmpty(directSellItem.menu) || directSellItem.menu.equals(activeMenu)) &&
                    (selectedSubItemGroup == null || selectedSubItemGroup.items.contains(directSellItem.name))) {
                availableItems.add(directSellItem);
            }
        }

        return availableItems;
    }

    public @NonNull List<ItemGroup> getItemGroups() {
        return itemGroups;
    }

    public @Nullable Customer getCustomer(String name) {
        return customersByName.get(name);
    }

    public List<Receipt> getCompletedReceipts(long fromTimeInclusive) {
        long now = System.currentTimeMillis();
        List<Receipt> completedReceipts = PosHelper.removeNullReceipts(receipts.find(
                ObjectFilters.and(
                    ObjectFilters.eq("status", Receipt.Status.COMPLETED),
                    ObjectFilters.gte("createdTimestamp", fromTimeInclusive)
                ),
                FindOptions.sort("createdTimestamp", SortOrder.Descending)
        ).toList(), true);
        // Elapsed millis divided by 1000 logs whole seconds, so a run taking 800 ms logs 0.
        logger.info("getCompletedReceipts took {}", (System.currentTimeMillis() - now) / 1000);
        return completedReceipts;
    }

    /**
     * Every receipt created at or after the given time, whatever its status, in the order Nitrite
     * returns them.
     */
    public List<Receipt> getReceipts(long fromTimeInclusive) {
        long now = System.currentTimeMillis();
        List<Receipt> receiptsList = PosHelper.removeNullReceipts(receipts.find(
            ObjectFilters.gte("createdTimestamp", fromTimeInclusive)
        ).toList(), true);
        logger.info("getReceipts took {}", (System.currentTimeMillis() - now) / 1000);
        return receiptsList;
    }

    public List<String> getTerritoryNames() {
        List<String> territoryNames = new ArrayList<>();
        List<Territory> territoryList = getTerritoriesForBranch();
        for (Territory t : territoryList) {
            territoryNames.add(t.name);
        }
        return territoryNames;
    }

    /**
     * Only COMPANY_NAME changes matter, and a non-empty new value reloads all four collections
     * from the cache. Unlike onAuthStateChanged, this does not check the signed-in uid.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (COMPANY_NAME_PREF.equals(key)) {
            String clientId = ApplicationEx.getCompanyName();
            logger.info("Company name pref changed. clientId: {}", clientId);

            if (!TextUtils.isEmpty(clientId)) {
                logger.info("Loading firebase data on company name change");
                loadFromLocalCache();
            }
        }
    }

    /**
     * Removes every category and commits straight away.
     */
    public void removeAllCategories() {
        categories.remove(ObjectFilters.ALL);
        commitNitrite();
    }

    /**
     * Reloads only customers. When the reload completes, collectionLoaded runs the follow-up steps
     * again.
     */
    public void loadCustomersFromLocalCache() {
        logger.info("loadCustomersFromLocalCache");
        pendingCollections.add("customers");
        fetchCustomersFromCache();
    }

    /**
     * Also sets awaitingInitialLoad so that ITEM_DOWNLOAD_TIME is written once the reloaded items
     * arrive.
     */
    public void loadItemsFromLocalCache() {
        logger.info("loadItemsFromLocalCache");
        pendingCollections.add("items");
        awaitingInitialLoad = true;
        fetchItemsFromCache();
    }

    /**
     * Includes voids that have a permanent failure reason.
     */
    public List<PendingVoid> getPendingVoids() {
        return queryPendingVoids(false);
    }

    /**
     * Returns the earliest-attempted void for this receipt, or null when there is none.
     */
    public PendingVoid getPendingVoid(String receiptClientRef) {
        List<PendingVoid> matchingVoids = PosHelper.removeNullReceipts(pendingVoids.find(
                ObjectFilters.eq("receiptClientRef", receiptClientRef),
                FindOptions.sort("initialAttemptTime", SortOrder.Ascending)
        ).toList(), true);
        return matchingVoids.isEmpty() ? null : matchingVoids.get(0);
    }

    /**
     * Passes no filter when excludePermanentlyFailed is false. When it is true, only voids whose
     * permanentlyFailedReason equals null are returned. Results are ordered by first attempt time.
     */
    public @NonNull List<PendingVoid> queryPendingVoids(boolean excludePermanentlyFailed) {
        return PosHelper.removeNullReceipts(pendingVoids.find(
                excludePermanentlyFailed ? ObjectFilters.eq("permanentlyFailedReason", null) : null,
                FindOptions.sort("initialAttemptTime", SortOrder.Ascending)
        ).toList(), true);
    }

    /**
     * Unlike queryPendingVoids, an empty failure reason counts as not failed here, because
     * TextUtils.isEmpty treats null and empty alike.
     */
    public Set<String> getPendingVoidRefs(boolean includePermanentlyFailed) {
        List<PendingVoid> allPendingVoids = getPendingVoids();
        Set<String> refs = new HashSet<>();
        for (PendingVoid pendingVoid : allPendingVoids) {
            boolean permanentlyFailed = !TextUtils.isEmpty(pendingVoid.permanentlyFailedReason);
            if (includePermanentlyFailed || !permanentlyFailed) {
                refs.add(pendingVoid.receiptClientRef);
            }
        }
        return refs;
    }

    /**
     * Removes every receipt whose status is not COMPLETED and commits.
     */
    public void removeIncompleteReceipts() {
        receipts.remove(ObjectFilters.not(ObjectFilters.eq("status", Receipt.Status.COMPLETED)));
        commitNitrite();
    }

    /**
     * True when a receipt with this clientRef exists and is not yet synced.
     */
    public boolean hasUnsyncedReceipt(String clientRef) {
        return receipts.find(ObjectFilters.and(
                ObjectFilters.eq("clientRef", clientRef),
                ObjectFilters.eq("synced", false)
        )).size() != 0;
    }

    /**
     * Stamps savedTime, upserts the receipt (update with insert-if-absent) and commits when asked.
     * A failure is retried once after 100 ms. A second failure returns false and counts toward the
     * Nitrite failure counter, while a success resets that counter.
     */
    public boolean persistReceipt(Receipt receipt, boolean commit) {
        receipt.savedTime = System.currentTimeMillis();
        try {
            receipts.update(receipt, true);
            if (commit) {
                commitNitrite();
            }
        } catch (Exception ex) {
            logger.warn("Exception occurred when persisting receipt. Retrying after timeout. error: {}", ex.getLocalizedMessage(), ex);

            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }

            try {
                receipts.update(receipt, true);
                if (commit) {
                    commitNitrite();
                }
            } catch (Exception ex2) {
                logger.warn("Exception occurred when persisting receipt in retry. error: {}", ex2.getLocalizedMessage(), ex2);
                // Two consecutive failed persists start a background re-initialization through
                // trackNitriteHealth.
                trackNitriteHealth(false);
                return false;
            }
        }
        trackNitriteHealth(true);
        return true;
    }

    public void removePendingVoid(String clientRef) {
        pendingVoids.remove(ObjectFilters.eq("receiptClientRef", clientRef));
        commitNitrite();
    }

    /**
     * Removes every receipt, whatever its status or sync state.
     */
    public void removeAllReceipts() {
        WriteResult writeResult = receipts.remove(ObjectFilters.ALL);
        commitNitrite();
        logger.info("removeAllReceipts: {} receipts removed", writeResult.getAffectedCount());
    }

    /**
     * Only receipts that are completed, synced and created more than three days ago are removed.
     * For example, an unsynced receipt created four days ago is kept.
     */
    public void removeOldReceipts() {
        long cutoffTime = System.currentTimeMillis() - RECEIPT_RETENTION;
        WriteResult writeResult = receipts.remove(ObjectFilters.and(
                ObjectFilters.lt("createdTimestamp", cutoffTime),
                ObjectFilters.eq("status", Receipt.Status.COMPLETED),
                ObjectFilters.eq("synced", true)
        ));
        commitNitrite();
        logger.info("removeOldReceipts: Removed {} receipts older than {}", writeResult.getAffectedCount(), new Date(cutoffTime));
    }

    /**
     * Returns 100000 when no category has a positive sort order, and otherwise the maximum plus
     * 1000. For example, a maximum of 100500 gives 101500. Null and non-positive orders are
     * ignored.
     */
    public double nextCategorySortOrder() {
        double sortOrderMax = 0;
        for (Category category : getCategories()) {
            if (category.sortOrder != null && category.sortOrder > sortOrderMax) {
                sortOrderMax = category.sortOrder;
            }
        }
        return sortOrderMax == 0 ? 100000 : sortOrderMax + 1000;
    }

    /**
     * Same rule over in-memory items. For example, if no item has a positive sort order, the
     * result is 100000.
     */
    public double nextItemSortOrder() {
        double maxSortOrder = 0;
        for (Item item : items.values()) {
            if (item.sortOrder != null && item.sortOrder > maxSortOrder) {
                maxSortOrder = item.sortOrder;
            }
        }
        return maxSortOrder == 0 ? 100000 : maxSortOrder + 1000;
    }

    /**
     * Removes every receipt whose branch differs from the given name, including receipts with no
     * branch.
     */
    public void removeOtherBranchReceipts(String branchName) {
        WriteResult writeResult = receipts.remove(ObjectFilters.not(ObjectFilters.eq("branch", branchName)));
        commitNitrite();
        logger.info("{} other branch receipts removed", writeResult.getAffectedCount());
    }

    /**
     * A category matches when its menu equals the given one, or when both are null or empty.
     */
    public List<String> getCategoryNames(String menu) {
        List<Category> categories = getCategories();
        List<String> categoryNames = new ArrayList<>();
        for (Category category : categories) {
            if (TextUtils.equals(menu, category.menu) || (TextUtils.isEmpty(menu) && TextUtils.isEmpty(category.menu))) {
                categoryNames.add(category.name);
            }
        }
        return categoryNames;
    }

    /**
     * The unique name must be derived before inserting, because getCategory, replaceCategory and
     * removeCategory filter on it.
     */
    public void insertCategory(Category category) {
        category.deriveUniqueName();
        categories.insert(category);
        commitNitrite();
    }

    /**
     * False until the common config reports a version above 1.
     */
    public boolean hasNewSchema() {
        return refDataSchemaVersion > 1;
    }

    /**
     * Opens or creates nitrite.db in the app files directory and binds the three repositories.
     * With delete set, it first closes the store and removes the old file. Any Throwable,
     * including Errors, is logged, sent to Crashlytics, and reported as a false return.
     */
    public boolean initNitrite(boolean delete) {
        try {
            File filesDir = context.getFilesDir();
            // A failed mkdirs is only logged, and opening is still attempted.
            if (!filesDir.exists() && !filesDir.mkdirs()) {
                logger.warn("Failed to create files directory {}", filesDir.getPath());
            }
            String nitritePath = filesDir.getPath() + "/nitrite.db";

            if (delete) {
                logger.info("Deleting nitrite db");
                if (db != null && !db.isClosed()) {
                    try {
                        db.close();
                    } catch (Exception closeEx) {
                        logger.warn("Failed to close nitrite db. {}", closeEx.getLocalizedMessage(), closeEx);
                    }
                }
                File nitriteFile = new File(nitritePath);
                // If an old file cannot be deleted, this returns before reopening, and the
                // previous db and repository fields stay assigned, although the db is closed.
                if (nitriteFile.delete()) {
                    logger.info("Nitrite db deleted");
                } else {
                    logger.warn("Failed to delete nitrite db");
                    return false;
                }
            }

            NitriteBuilder nitriteBuilder = Nitrite.builder()
                    .compressed()
                    .filePath(nitritePath);
            try {
                // If opening with credentials throws a SecurityException, the store is reopened
                // without credentials.
                db = nitriteBuilder.openOrCreate("user", "password");
            } catch (org.dizitart.no2.exceptions.SecurityException ex) {
                logger.warn("Failed to open nitrite db with credentials. opening without credentials. " + ex.getLocalizedMessage(), ex);
                db = nitriteBuilder.openOrCreate();
            }

            // The repositories are bound only after a successful open, so a failed open leaves
            // whatever was assigned before.
            categories = db.getRepository(Category.class);
            receipts = db.getRepository(Receipt.class);
            pendingVoids = db.getRepository(PendingVoid.class);
            logger.info("Nitrite initialized. Receipts: {}, categories: {}, pending voids:{}", receipts.find().size(), categories.find().size(), pendingVoids.find().size());
            return true;
        } catch (Throwable ex) {
            logger.warn("Failed to create nitrite database. {}", ex.getLocalizedMessage(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
    }

    /**
     * Always commits, and discards persistReceipt's success flag.
     */
    public void saveReceipt(Receipt receipt) {
        persistReceipt(receipt, true);
    }

    /**
     * Reconciles receipts queued in the PENDING_UPLOAD_RECEIPTS preference with Nitrite. A receipt
     * missing from Nitrite is saved again through PosHelper and reported. One already synced is
     * removed from the preference list. An unsynced receipt present in both places is left for the
     * uploader.
     */
    public void restorePendingUploadReceipts() {
        List<Receipt> pendingUploadReceipts = PosHelper.getReceiptsFromPref("PENDING_UPLOAD_RECEIPTS");
        for (Receipt r : pendingUploadReceipts) {
            Receipt nitriteReceipt = getReceipt(r.clientRef);
            if (nitriteReceipt == null) {
                logger.warn("Pending upload receipt not found in nitrite: {}", r.toFormattedJsonString());
                PosHelper.saveReceiptLocally(r);
                BackendApi.getInstance().sendStatus("Pending upload receipt lost in nitrite - " + r.clientRef, true);
            } else if (nitriteReceipt.synced) {
                PosHelper.removePrefSavedReceiptAsync(nitriteReceipt.clientRef, "PENDING_UPLOAD_RECEIPTS");
            }
        }
    }

    /**
     * Catches every Throwable, so a reconciliation error is logged and reported without ending the
     * caller.
     */
    public void safeRestorePendingUploads() {
        try {
            restorePendingUploadReceipts();
        } catch (Throwable ex) {
            logger.warn("restorePendingUploadReceiptsFromSharedPrefs failed. {}", ex.getLocalizedMessage(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Counts consecutive failed writes. A single failure followed by a success resets the counter
     * to 0. Two failures in a row set it to -1 and start reinitializeNitrite on a new thread. At
     * -1 it stays put for the rest of the process, and each further failure only sends a status
     * report, so re-initialization happens at most once.
     */
    public void trackNitriteHealth(boolean success) {
        if (nitriteFailureCount < 0) {
            if (!success) {
                BackendApi.getInstance().sendStatus("Nitrite corrupted for the second time!", true);
            }
            return;
        }

        if (success) {
            nitriteFailureCount = 0;
        } else {
            nitriteFailureCount++;
            if (nitriteFailureCount > 1) {
                nitriteFailureCount = -1;
                new Thread(this::reinitializeNitrite).start();
            }
        }
    }

    /**
     * Commit failures are logged, not thrown, so callers that commit through this method do not
     * learn that the write failed.
     */
    public void commitNitrite() {
        try {
            db.commit();
        } catch (Exception ex) {
            logger.warn("Failed to commit nitrite. {}", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Clears all categories, then inserts each JSON entry that is not hidden in the POS terminal,
     * committing after every insert. An entry that fails to parse is logged by index and skipped.
     */
    public void updateCategories(JSONArray array) {
        removeAllCategories();

        int categoryCount = array.length();
        logger.info("updateCategories - count: {}", categoryCount);

        for (int i = 0; i < categoryCount; i++) {
            try {
                JSONObject categoryJson = array.getJSONObject(i);
                Category category = Category.fromJson(categoryJson);

                if (category.hiddenInPosTerminal) continue;

                insertCategory(category);
            } catch (Exception ex) {
                logger.warn("Exception occurred when iterating category json. Index: " + i + ", error: " + ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Removes the category stored under the old name and menu, then inserts the new one under its
     * own derived unique name, so this also handles a rename or a menu move.
     */
    public void replaceCategory(@NonNull String name, @NonNull String menu, Category category) {
        categories.remove(ObjectFilters.eq("uniqueName", Category.getUniqueName(name, menu)));
        category.deriveUniqueName();
        categories.insert(category);
        commitNitrite();
    }

    /**
     * Removes the category whose unique name is derived from this name and menu, if there is one.
     */
    public void removeCategory(@NonNull String name, @NonNull String menu) {
        categories.remove(ObjectFilters.eq("uniqueName", Category.getUniqueName(name, menu)));
        commitNitrite();
    }

    /**
     * Same upsert with one retry after 100 ms as persistReceipt, but it always commits, rethrows
     * the second failure instead of returning false, and does not feed the Nitrite failure
     * counter.
     */
    public void savePendingVoid(PendingVoid pendingVoid) {
        try {
            pendingVoids.update(pendingVoid, true);
            commitNitrite();
        } catch (Exception ex) {
            logger.warn("Exception occurred when persisting pending void. Retrying after timeout. error: {}", ex.getLocalizedMessage(), ex);

            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }

            try {
                pendingVoids.update(pendingVoid, true);
                commitNitrite();
            } catch (Exception ex2) {
                logger.warn("Exception occurred when persisting pending void in retry. error: {}", ex2.getLocalizedMessage(), ex2);
                throw ex2;
            }
        }
    }
}
