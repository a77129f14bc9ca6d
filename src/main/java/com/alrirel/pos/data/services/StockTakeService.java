/*
 * Validates a stock take, optionally assigns it a new id, and writes it to the client's
 * stock_adjustments collection in a Firestore transaction. save checks the item list and stamps
 * the timestamp, and with assignKey it first fetches an id through PosHelper.fetchLastValue. After
 * the write, a COMPLETE stock take is applied to inventory through BackendApi before an audit
 * record is added; any other status only gets the audit record.
 */
package com.alrirel.pos.data.services;

import app.util.PosHelper;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.StockTake;
import com.alrirel.pos.data.StockTakeItem;

import app.callback.BackendApi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.cache.PrintResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StockTakeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(StockTakeService.class);

    /**
     * Rejects an empty item list and any itemName that appears twice, naming the item by its
     * display name. The timestamp is overwritten on every save, re-saves included. With assignKey
     * false the stock take is written under the id it already has, and an existing document may be
     * replaced.
     */
    public static PrintResult save(StockTake stockTake, boolean assignKey) {
        if (stockTake.items.isEmpty()) {
            return PrintResult.rejected("Add at least one item");
        }
        // Verify no duplicate items exists
        Set<String> itemNames = new HashSet<>();
        for (StockTakeItem item : stockTake.items) {
            if (itemNames.contains(item.itemName)) {
                return PrintResult.rejected("Item " + item.itemDisplayName + " is contained twice in this stock take");
            }
            itemNames.add(item.itemName);
        }
        stockTake.timestamp = System.currentTimeMillis();
        if (!assignKey) {
            return saveKeyAssignedStockTake(stockTake, false);
        } else {
            return PosHelper
                    .fetchLastValue("stock_adjustments", "id", false, null)
                    .then((o) -> {
                        // The value from fetchLastValue becomes the id as it stands. new_ true
                        // then makes the write refuse a document that already exists.
                        stockTake.id = ((Number) o).longValue();
                        return saveKeyAssignedStockTake(stockTake, true);
                    });
        }
    }

    /**
     * For a new stock take the transaction reads the document first and aborts with ABORTED if it
     * exists, so two saves that picked the same id cannot both create it; that failure reaches
     * result through the task's exception. t.set without merge replaces the whole document.
     */
    private static PrintResult saveKeyAssignedStockTake(StockTake stockTake, boolean new_) {
        PrintResult result = new PrintResult();
        String docId = stockTake.getDocumentId();
        DocumentReference docRef = PosHelper.getClientCollection("stock_adjustments").document(docId);
        FirebaseFirestore.getInstance().runTransaction((t) -> {
            DocumentSnapshot snapshot = t.get(docRef);
            if (snapshot.exists()
                    && new_) {
                LOGGER.warn("Stock already exists with docId {}", docId);
                throw new FirebaseFirestoreException("Stock take " + stockTake.id + "already exists", FirebaseFirestoreException.Code.ABORTED);
            }
            Map<String, Object> update = stockTake.toValueMap();
            update.put("updatedTime", FieldValue.serverTimestamp());
            update.put("updatedBy", ApplicationEx.getUserName());
            update.put("updatedFrom", "android");
            t.set(docRef, update);
            return null;
        }).addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                if (stockTake.status == StockTake.StockTakeStatus.COMPLETE) {
                    LOGGER.info("Stock take {} saved. applying to inventory.", docId);
                    // The result resolves only after applyStockTake succeeds. If applying fails,
                    // the stock take stays saved but the result is rejected and no audit record is
                    // added.
                    BackendApi.getInstance().applyStockTake(stockTake.getDocumentId()).then((o) -> {
                        LOGGER.info("Stock take {} applied", docId);
                        BackendApi.getInstance().addAuditRecord("add_stock_take", "Stock take saved. Doc: " + docId + ", status: " + stockTake.status);
                        return result.resolve(null);
                    }).fail(result::reject);
                } else {
                    LOGGER.info("Stock take {} saved for later. status: {}", stockTake.getDocumentId(), stockTake.status);
                    BackendApi.getInstance().addAuditRecord("add_stock_take", "Stock take saved. Doc: " + docId + ", status: " + stockTake.status);
                    result.resolve(null);
                }
            } else {
                Exception e = task.getException();
                if (e == null) e = new Exception("Unknown error");
                LOGGER.warn("Failed to save stock take. error: {}", e.getLocalizedMessage(), e);
                result.reject(e.getLocalizedMessage());
            }
        });
        return result;
    }
}
