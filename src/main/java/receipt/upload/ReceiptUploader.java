/*
 * Uploads unsynced receipts one at a time, then pending receipt and KOT/BOT prints, then pending
 * voids, and arms a retry timer when a pass fails. The state is static and shared by every caller.
 * A pass runs from uploadReceipts through onReceiptUploaded for each receipt, then
 * uploadAllPending, and ends in finishUpload, which clears the busy flag. finishUpload also starts
 * any re-upload requested meanwhile and sets the retry timer. Callbacks for requests that arrive
 * mid-pass wait in pendingListeners and move to listeners when the re-upload starts. Prints and
 * voids of receipts that are still unsynced are held back for a later pass.
 */
package receipt.upload;

import android.os.Handler;
import android.os.Looper;

import app.cache.PrintResult;
import app.callback.BackendApi;
import app.util.PosHelper;

import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.PendingVoid;
import com.alrirel.pos.data.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReceiptUploader {

    private static final Logger logger = LoggerFactory.getLogger(ReceiptUploader.class);
    /**
     * Posts upload requests made off the main thread, so they run on the main looper.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A separate handler, so removeCallbacksAndMessages(null) in scheduleRetry cancels only retry
     * timers, never posted upload requests.
     */
    private static final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Set once a pass begins sending and cleared in finishUpload; onReceiptsUploadComplete clears
     * it too.
     */
    private static boolean uploadInProgress = false;
    /**
     * Set when an upload is requested during a pass; finishUpload then starts one more pass.
     */
    private static boolean reuploadScheduled = false;
    /**
     * Callbacks notified when the current re-upload pass ends.
     */
    private static final List listeners = new ArrayList<>();
    /**
     * Callbacks from uploadPendingReceipts calls made while busy; they wait here until
     * finishUpload starts the re-upload.
     */
    private static final List pendingListeners = new ArrayList<>();
    /**
     * Current retry delay; it starts at 20 seconds and is reset to that after a successful pass.
     */
    private static long retryDelayMs = 20000;

    /**
     * Last step of a pass. The pass counts as successful only if the post-receipt tasks succeeded
     * and no receipt failed (failedClientRefs is empty). tasksSuccessful is unboxed, so a null value
     * would throw.
     */
    private static void finishUpload(Set failedClientRefs, BackendApi.SingleCallback singleCallback, Boolean tasksSuccessful) {
        logger.info("Post receipt upload tasks complete. Successful: {}", tasksSuccessful);

        boolean successful = tasksSuccessful && failedClientRefs.isEmpty();
        if (singleCallback != null) {
            singleCallback.accept(successful);
        }

        // Cleared before the re-upload below so that its fresh pass gets past the busy check in
        // uploadReceipts.
        uploadInProgress = false;
        if (reuploadScheduled) {
            reuploadScheduled = false;
            listeners.clear();
            listeners.addAll(pendingListeners);
            pendingListeners.clear();
            logger.info("Re-upload has been scheduled. Starting re-upload. Listeners: {}", listeners.size());
            // The re-upload starts before scheduleRetry below, so a failed pass can arm a retry
            // while the re-upload runs; startUploadReceiptsTask(false) ignores that retry if it
            // fires mid-pass.
            uploadReceipts(null, null, reuploadSuccessful-> notifyReuploadListeners((Boolean) reuploadSuccessful));
        } else {
            // Listeners left here without a scheduled re-upload are not notified now; they stay
            // queued for the next re-upload.
            int pending = pendingListeners.size();
            if (pending > 0) {
                logger.warn("Upload complete and no re-upload scheduled, but there are {} re-upload listeners", pending);
            }
            logger.info("No re-upload scheduled. Upload complete.");
        }

        scheduleRetry(!successful);
    }

    /**
     * Callback for a single receipt. A non-null errorMessage is an error: the clientRef is recorded
     * as failed and the pass goes on with the rest instead of stopping. The next receipt is sent
     * only from here, so uploads stay strictly sequential.
     */
    private static void onReceiptUploaded(
            Set failedClientRefs, Receipt receipt, List remainingReceipts, BackendApi.SingleCallback singleCallback, JSONObject json, String errorMessage) {
        if (errorMessage != null) {
            logger.warn("uploadPendingReceipts - Failed to upload receipt. {}. Upload will be attempted for this receipt later. Uploaded receipt json: {}", errorMessage, json);
            failedClientRefs.add(receipt.clientRef);
        } else {
            // Marks the receipt as synced with the server's response, so later getUnsyncedReceipts
            // calls leave it out.
            PosHelper.setReceiptUploaded(receipt, json);
            logger.info("Receipt uploaded. {} more to go.", remainingReceipts.size());
        }

        // Passing the shrunken list continues this pass rather than starting a new one.
        uploadReceipts(remainingReceipts, failedClientRefs, singleCallback);
    }

    private static void onVoidComplete(PendingVoid pendingVoid, PrintResult printResult, Boolean permanentlyFailed, String error) {
        logger.info("Void complete. receipt: {}, permanentlyFailed: {}, error: {}", pendingVoid.receiptClientRef, permanentlyFailed, error);
        // Resolves with null whatever permanentlyFailed or error report.
        printResult.resolve(null);
    }

    private static PrintResult uploadVoid(PendingVoid pendingVoid) {
        PrintResult printResult = new PrintResult();
        BackendApi.getInstance().voidReceipt(pendingVoid.receipt, pendingVoid.reason,pendingVoid.stockCorrect,
                pendingVoid.initialAttemptTime, (permanentlyFailed, error)-> onVoidComplete(pendingVoid, printResult, (Boolean) permanentlyFailed, (String) error));
        return printResult;
    }

    private static Object finishPrints(JSONArray receiptFailedJsons, JSONArray kotBotFailedJsons, PrintResult printResult, Object o) {
        // The failed arrays hold both prints held back for unsynced receipts and prints whose
        // upload failed with clientError false.
        if (receiptFailedJsons.length() != 0) {
            logger.info("Some receipt prints not uploaded or failed");
            PosHelper.savePendingReceiptPrintsJson(receiptFailedJsons.toString());
        } else {
            PosHelper.clearPendingReceiptPrints();
        }

        if (kotBotFailedJsons.length() != 0) {
            logger.info("Some kot/bot prints not uploaded or failed");
            PosHelper.savePendingKotBotPrintsJson(kotBotFailedJsons.toString());
        } else {
            PosHelper.clearPendingKotBotPrints();
        }

        // The saved lists now hold only prints not yet uploaded, so the uploaded-ID record is no
        // longer needed; on the fail path it stays, letting the next pass skip prints already
        // sent.
        PosHelper.clearUploadedPrints();
        printResult.resolve(o);
        return null;
    }

    // retries with a growing delay, capped at five minutes
    private static void scheduleRetry(boolean toRetry) {
        // Cancelling first keeps at most one retry timer pending.
        retryHandler.removeCallbacksAndMessages(null);
        if (toRetry) {
            logger.info("Upload failed. Retrying in {} seconds", (int) (retryDelayMs / 1000));
            retryHandler.postDelayed(()-> retryUploadReceipts(), retryDelayMs);
            // The delay grows 20000, 30000, 45000, 67500, 101250, 151875, 227812 ms, then stays at
            // 300000.
            retryDelayMs =  Math.min(300000, (long) (retryDelayMs * 1.5));
        } else {
            logger.info("Upload successful. No retry scheduled.");
            retryDelayMs = 20000;
        }
    }

    /**
     * Runs after the receipt phase. Receipts still returned by getUnsyncedReceipts() have not been uploaded,
     * so their prints and voids are held back and never reach the server before their receipt.
     */
    private static void uploadAllPending(BackendApi.SingleCallback singleCallback) {
        JSONArray receiptPrintsJson = PosHelper.getPendingReceiptPrints();
        JSONArray kotBotPrintsJson = PosHelper.getPendingKotBotPrints();
        Set uploadedPrintIds = PosHelper.getUploadedPrints();

        // Voids are read before the prints run, so the void set for this pass is fixed at this
        // point.
        List pendingVoids = ApplicationEx.getDatabase().queryPendingVoids(true);

        Set pendingReceiptUploadClientRefs = new HashSet<>();
        // Gathered after the receipt phase, so this includes receipts that failed during this
        // pass.
        for (Receipt receipt : ApplicationEx.getDatabase().getUnsyncedReceipts()) {
            pendingReceiptUploadClientRefs.add(receipt.clientRef);
        }

        PrintResult uploadPrintsFuture =
            uploadPrints(receiptPrintsJson, kotBotPrintsJson, pendingReceiptUploadClientRefs, uploadedPrintIds);

        // Prints run first, then voids; the fail handler reports false to the callback, and
        // onVoidsUploaded reports true.
        uploadPrintsFuture
                .then(o-> chainVoids(pendingVoids, pendingReceiptUploadClientRefs, o))
                .then(o-> onVoidsUploaded(singleCallback, o))
                .fail(o-> onUploadFailed(singleCallback, o));
    }

    public static void requestUpload() {
        // Upload state is handled on the main thread; from any other thread the request is posted
        // there.
        if (PosHelper.isMainThread()) {
            startUploadReceiptsTask(true);
        } else {
            uiHandler.post(()-> startUploadReceiptsDeferred());
        }
    }

    /**
     * reuploadIfBusy is false for timer retries. A retry that arrives during an upload is then
     * ignored, because that upload ends with its own retry decision.
     */
    private static void startUploadReceiptsTask(boolean reuploadIfBusy) {
        logger.info("startUploadReceiptsTask - starting");
        if (!uploadInProgress) {
            // A fresh pass covers any earlier request, so a pending re-upload flag is dropped.
            reuploadScheduled = false;
            // The pass's own finishUpload already clears the busy flag and decides the retry; this
            // callback only logs and clears the flag again.
            uploadReceipts(null, null, successful-> onReceiptsUploadComplete((Boolean) successful));
        } else if (reuploadIfBusy) {
            reuploadScheduled = true;
            logger.info("startUploadReceiptsTask - another upload is already in progress. scheduled a re-upload after current upload. returning.");
        }
    }

    /**
     * Unlike requestUpload, a call made while busy keeps its callback, which fires when the
     * re-upload pass ends.
     */
    public static void uploadPendingReceipts(BackendApi.SingleCallback singleCallback) {
        logger.info("uploadPendingReceipts called.");
        if (PosHelper.isMainThread()) {
            uploadReceipts(null, null, singleCallback);
        } else {
            uiHandler.post(()-> uploadPendingReceiptsDeferred(singleCallback));
        }
    }

    /**
     * A null receiptsToUpload starts a new pass. A non-null list continues the current pass and skips
     * the connectivity and busy checks. Each step removes one receipt from the front of the list,
     * mutating it in place.
     */
    private static void uploadReceipts(List receiptsToUpload,  Set set,BackendApi.SingleCallback singleCallback) {

        if (receiptsToUpload == null) {
            // A fresh pass reads the unsynced receipts before checking connectivity.
            receiptsToUpload = ApplicationEx.getDatabase().getUnsyncedReceipts();
            logger.info("Uploading {} receipts", receiptsToUpload.size());

            // With no network or an unreachable server, the callback gets false and a retry is
            // armed; uploadInProgress is left unchanged.
            if (!ApplicationEx.isNetworkConnected() || ApplicationEx.isServerUnreachable()) {
                logger.info("uploadPendingReceipts - no network connectivity. returning.");
                if (singleCallback != null) {
                    singleCallback.accept(false);
                }

                scheduleRetry(true);
                return;
            }

            if (uploadInProgress) {
                logger.info("Another upload is currently in progress. Scheduling a re-upload and returning. Current re-upload listeners: {}",
                        pendingListeners.size());
                // The callback is queued for the re-upload rather than answered now.
                if (singleCallback != null) {
                    pendingListeners.add(singleCallback);
                }

                reuploadScheduled = true;
                return;
            }
        }

        uploadInProgress = true;

        if (set == null) {
            set = new HashSet();
        }
        // The same set travels through every step of the pass and is passed on to finishUpload.
        Set failedClientRefs = set;

        // An empty list ends the receipt phase; a fresh pass with no receipts still goes on to
        // prints and voids.
        if (receiptsToUpload.isEmpty()) {
            if (!set.isEmpty()) {
                logger.info("Failed to upload {} receipts. Upload will be attempted later.", set.size());
            } else {
                logger.info("All receipts uploaded");
            }

            logger.info("Uploading receipt prints");
            uploadAllPending(successful-> finishUpload(failedClientRefs, singleCallback,(Boolean) successful));
            return;
        }

        // Removes from the front of the list returned by getUnsyncedReceipts, which is the same
        // list passed to the next step.
        Receipt receipt = (Receipt) receiptsToUpload.remove(0);
        logger.info("Uploading receipt: {}", receipt.getLogString());
        List remainingReceipts = receiptsToUpload;
        BackendApi.getInstance().addReceipt(receipt,
                (json, errorMessage) -> onReceiptUploaded(failedClientRefs, receipt, remainingReceipts,
                    singleCallback, (JSONObject) json, (String) errorMessage));
    }

    private static PrintResult.TaskSupplier voidTask(PendingVoid pendingVoid) {
        return ()-> uploadVoid(pendingVoid);
    }

    /**
     * Builds one task per void whose receipt is already synced; with none left, it returns an
     * already-resolved result.
     */
    private static PrintResult buildVoidTasks(List pendingVoids, Set pendingReceiptClientRefs) {
        List taskSuppliers = new ArrayList<>();
        Iterator voidIter = pendingVoids.iterator();

        // Exits only through the return when the iterator runs out: the inner loop skips held-back
        // voids, and the outer loop adds each void it reaches.
        while (true) {
            PendingVoid pendingVoid;
            do {
                if (!voidIter.hasNext()) {
                    return taskSuppliers.isEmpty()
                            ? PrintResult.resolved(null)
                            : PrintResult.runTasks(false, 500, (PrintResult.TaskSupplier[]) taskSuppliers.toArray(new PrintResult.TaskSupplier[0]));
                }

                pendingVoid = (PendingVoid) voidIter.next();
            } while (pendingReceiptClientRefs.contains(pendingVoid.receiptClientRef)); // skip voids whose receipt is still waiting to be uploaded

            taskSuppliers.add(voidTask(pendingVoid));
        }
    }

    /**
     * Returns a result that resolves only after finishPrints has saved or cleared the pending
     * lists, and rejects if the task run fails.
     */
    private static PrintResult uploadPrints(JSONArray receiptPrintsJson, JSONArray kotBotPrintsJson, Set pendingReceiptUploadClientRefs, Set uploadedPrintIds) {

        // With nothing pending, the stored print lists and uploaded IDs are left untouched.
        if ((receiptPrintsJson == null || receiptPrintsJson.length() == 0) && (kotBotPrintsJson == null || kotBotPrintsJson.length() == 0)) {
            logger.info("No receipt/kot/bot prints to upload");
            return PrintResult.resolved(null);
        }

        JSONArray receiptFailedJsons = new JSONArray();
        JSONArray kotBotFailedJsons = new JSONArray();
        List taskSuppliers = new ArrayList<>();
        collectPrintTasks(receiptPrintsJson, false, pendingReceiptUploadClientRefs, uploadedPrintIds, taskSuppliers, receiptFailedJsons);
        collectPrintTasks(kotBotPrintsJson, true, pendingReceiptUploadClientRefs, uploadedPrintIds, taskSuppliers, kotBotFailedJsons);

        PrintResult result = new PrintResult();
        // The tasks are suppliers, so no print is sent until runTasks invokes them.
        PrintResult.runTasks(false, 250, (PrintResult.TaskSupplier[]) taskSuppliers.toArray(new PrintResult.TaskSupplier[0]))
                .then(o->
                    finishPrints(receiptFailedJsons, kotBotFailedJsons, result, o))
                .fail(s->
                    result.reject(s));
        return result;
    }

    /**
     * Adds an upload task for each print that is due; prints of unsynced receipts go straight into
     * inFailed so they are saved for later.
     */
    private static void collectPrintTasks(JSONArray printsJson, boolean isKotBot, Set pendingReceiptClientRefs, Set uploadedPrintIds, List tasks, JSONArray inFailed) {
        if (printsJson == null) {
            return;
        }

        int length = printsJson.length();

        for (int i = 0; i < length; i++) {
            try {
                JSONObject printJson = printsJson.getJSONObject(i);
                if (!pendingReceiptClientRefs.contains(printJson.getString("clientRef"))) {
                    String printId;
                    if (isKotBot) {
                        // KOT/BOT IDs include the timestamp, so several prints of one receipt stay
                        // distinct; receipt prints are keyed by clientRef alone.
                        printId = "KOT_BOT_" + printJson.getString("clientRef") + "_" + printJson.getString("timestamp");
                    } else {
                        printId = "RECEIPT_" + printJson.getString("clientRef");
                    }

                    if (!uploadedPrintIds.contains(printId)) {
                        // Tasks append to inFailed later, from onPrintUploaded, when an upload
                        // fails with clientError false.
                        tasks.add((PrintResult.TaskSupplier) () -> uploadPrint(printJson, isKotBot, printId, inFailed));
                        continue;
                    }

                    // An already-uploaded print gets no task and is not put into inFailed, so
                    // finishPrints drops it from the saved list.
                    logger.info("print already uploaded: {}", printId);
                    continue;
                }

                inFailed.put(printJson);
            } catch (JSONException e) {
                // An element that fails to parse gets no task and is not put into inFailed, so
                // finishPrints does not save it again.
                logger.warn("Exception occurred when processing element {} from json array {}, {}", i, printsJson, e.getLocalizedMessage(), e);
            }

        }

    }

    /**
     * Success records the ID so later passes skip this print. Only a failure with clientError false is
     * saved for a later pass, and either kind of failure rejects the task.
     */
    private static void onPrintUploaded(String printId, PrintResult printResult, JSONArray failedTasksToSave, JSONObject printJson, Boolean success, Boolean clientError) {
        if (success) {
            PosHelper.addUploadedPrint(printId);
            printResult.resolve(null);
        } else {
            if (!clientError) {
                failedTasksToSave.put(printJson);
            } else {
                logger.warn("Server rejected print upload. Not retrying {}", printJson);
            }
            printResult.reject(null);
        }
    }

    private static PrintResult uploadPrint(JSONObject printJson, boolean isKotBot, String printId, JSONArray failedTasksToSave) {
        // Sends a one-element array in the receipt slot or the KOT/BOT slot and passes null for
        // the other.
        PrintResult printResult = new PrintResult();
        JSONArray printsArray = new JSONArray();
        printsArray.put(printJson);

        String receiptPrintsJson;
        if (isKotBot) {
            receiptPrintsJson = null;
        } else {
            receiptPrintsJson = printsArray.toString();
        }

        String kotBotPrintsJson;
        if (isKotBot) {
            kotBotPrintsJson = printsArray.toString();
        } else {
            kotBotPrintsJson = null;
        }

        BackendApi.getInstance().uploadReceiptPrints(receiptPrintsJson, kotBotPrintsJson, (success, clientError)->
                onPrintUploaded(printId, printResult, failedTasksToSave, printJson, (Boolean) success, (Boolean) clientError));

        return printResult;
    }

    private static void retryUploadReceipts() {
        // Passes false, so a retry that fires while a pass is running is dropped instead of
        // queuing a re-upload.
        startUploadReceiptsTask(false);
    }

    private static Object chainVoids(List pendingVoids, Set pendingReceiptClientRefs, Object obj) {
        logger.info("KOT/BOT/receipt prints upload complete. Uploading pending voids.");
        // Returning the void result here lets the next then wait for the void uploads.
        return buildVoidTasks(pendingVoids, pendingReceiptClientRefs);
    }

    private static Object onVoidsUploaded(BackendApi.SingleCallback singleCallback, Object obj) {
        logger.info("Pending voids upload complete");
        // singleCallback is used without a null check; the call from uploadReceipts always passes
        // a lambda.
        singleCallback.accept(true);
        return null;
    }

    private static void onUploadFailed(BackendApi.SingleCallback singleCallback, Object obj) {
        logger.warn("Post receipt upload tasks failed. {}", obj);
        singleCallback.accept(false);
    }

    private static void startUploadReceiptsDeferred() {
        startUploadReceiptsTask(true);
    }

    private static void onReceiptsUploadComplete(Boolean successful) {
        logger.info("startUploadReceiptsTask - upload receipts complete. Successful: {}.", successful);
        uploadInProgress = false;
    }

    private static void uploadPendingReceiptsDeferred(BackendApi.SingleCallback singleCallback) {
        uploadReceipts(null, null, singleCallback);
    }

    private static void notifyReuploadListeners(Boolean successful) {
        logger.info("Re-upload complete. successful: {}. Notifying {} listeners.", successful, listeners.size());
        // Each callback queued while the previous pass ran gets the re-upload's result, and then
        // the list is emptied.
        for (BackendApi.SingleCallback singleCallback : (List<BackendApi.SingleCallback>) listeners) {
            singleCallback.accept(successful);
        }
        listeners.clear();
    }
}
