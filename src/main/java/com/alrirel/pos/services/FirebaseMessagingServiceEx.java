/*
 * Handles data messages pushed to the POS through Firebase Cloud Messaging. Each received message
 * is posted to the main thread and is handled only if it came from the topic named after the
 * current company. Messages without a command carry table numbers, a notification, or the name of
 * a changed entity, which triggers either a company reload or a receipt cache timer. Messages with
 * a command can be aimed at one user. They can restart the app, send status, upload logs, clear
 * data, reload Firestore collections, or refresh the ongoing order count and show order
 * notifications for the current branch.
 */
package com.alrirel.pos.services;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util.PosHelper;

import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Company;
import com.alrirel.pos.data.NotificationData;

import app.callback.BackendApi;
import app.cache.ReceiptCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseMessagingServiceEx extends FirebaseMessagingService {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseMessagingServiceEx.class);
    /**
     * Bound to the main looper; onMessageReceived posts here so handleMessage runs messages one at
     * a time in the order they arrive.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the whole client collection once; success and failure are only logged, and the
     * snapshot itself is not used.
     */
    private void fetchCollection(String name) {
        PosHelper.getClientCollection(name).get()
                .addOnSuccessListener((snapshots) -> onCollectionFetched(name, snapshots))
                .addOnFailureListener((ex) -> onCollectionFetchFailed(name, ex));
    }

    private static void onCollectionFetched(String name, QuerySnapshot snapshots) {
        logger.info("Firestore collection fetched: {}", name);
    }

    private static void onCollectionFetchFailed(String name, Exception ex) {
        logger.warn("Failed to fetch firestore collection {}. {}", name, ex.getLocalizedMessage(), ex);
    }

    /**
     * No-op callback for the log upload; its result is ignored.
     */
    private static void ignoreCallback(Boolean status, String responseText) {
    }

    /**
     * Runs after the count refresh. orderRefs is pipe-separated and the pipe is quoted because
     * split takes a regex, where a bare pipe would split between every character; "A1|B2" gives A1
     * and B2. A cancelled status shows one receipts notification for all refs, while any other
     * status shows one status notification per ref with a fixed aggregator label. The return value
     * only ends the continuation.
     */
    private static Object showNewOrderNotification(String orderRefs, String status, String message, Object result) {
        logger.info("showNewOrderNotification - Integrator order count updated. showing notification. {}", orderRefs);

        if ("Cancelled".equals(status)) {
            ApplicationEx.showReceiptsNotification(message, TextUtils.split(orderRefs, Pattern.quote("|")));
        } else {
            String[] refs = TextUtils.split(orderRefs, Pattern.quote("|"));
            for (String ref : refs) {
                ApplicationEx.showOrderStatusNotification(status, "Pickme", ref);
            }
        }
        return null;
    }

    /**
     * Shows one status notification for the client reference, using the aggregator name from the
     * message; the task result is not used.
     */
    private static Object sendUrbanPiperStatusNotification(String clientRef, String status, String aggregatorName, Object result) {
        logger.info("sendUrbanPiperOrderStatusNotification - Integrator order count updated. showing notification. {}", clientRef);
        ApplicationEx.showOrderStatusNotification(status, aggregatorName, clientRef);
        return null;
    }

    /**
     * No-op callback for the company reload; the fetched company and the error are ignored here.
     */
    private static void ignoreCompanyUpdate(Company company, String responseText) {
    }

    private void handleMessage(RemoteMessage message) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Anything not sent to the company's topic, such as a message addressed to this device
        // rather than a topic, goes to the final else and is ignored.
        if (TextUtils.equals(message.getFrom(), "/topics/" + ApplicationEx.getCompanyName())) {
            final String command = message.getData().get("command");
            // Without a command, the data holds tableInfo, a notificationType or an updatedEntity,
            // checked in that order, and only the first one present is acted on.
            if (TextUtils.isEmpty(command)) {
                String tableInfo = message.getData().get("tableInfo");
                if (tableInfo != null) {
                    String tableInfoBranch = message.getData().get("branch");
                    Branch branch = ApplicationEx.getBranch();
                    // Table lists for other branches, or lists received when no branch is set, are
                    // dropped, but the message still ends here.
                    if (branch != null && TextUtils.equals(branch.name, tableInfoBranch)) {
                        // An empty tableInfo yields an empty list, since splitting an empty string
                        // would give one empty entry; "4,7,12" gives 4, 7 and 12. The list from
                        // Arrays.asList is fixed-size.
                        List<String> tables = tableInfo.isEmpty() ? new ArrayList<>() : Arrays.asList(tableInfo.split(Pattern.quote(",")));
                        ApplicationEx.setRecentTableNumbers(tables);
                    }
                    return;
                } else {
                    String notificationType = message.getData().get("notificationType");
                    if (notificationType != null) {
                        // The whole data map, not only the type, is turned into the notification.
                        NotificationData data = NotificationData.fromMap(message.getData());
                        ApplicationEx.showNotification(data);
                        return;
                    }
                }

                String updatedEntity = message.getData().get("updatedEntity");
                // Entity updates are ignored while the username is empty; a null entity reaches
                // the switch as an empty string and logs the unknown-entity warning.
                if (TextUtils.isEmpty(ApplicationEx.getUserName())) {
                    logger.info("Entity update received when username is null. Ignoring. updatedEntity: {}", updatedEntity);
                    return;
                }
                logger.info("Updated entity: {}", updatedEntity);
                switch (updatedEntity != null ? updatedEntity : "") {
                    case "CATEGORY":
                    case "BILL_CATEGORY":
                    case "MENU":
                    case "BRANCH":
                    case "SETTINGS":
                    case "ROLE":
                    case "USER":
                    case "PRINTER":
                    case "COMPANY":
                        // Each listed entity reloads the company from the backend; the callback
                        // ignores the result.
                        BackendApi.getInstance().getCompany((company, error) -> ignoreCompanyUpdate((Company) company, (String) error));
                        break;
                    case "RECEIPT":
                        // A receipt change only starts the receipt cache timer; no receipts are
                        // fetched here.
                        ReceiptCache.getInstance().startCacheTimer();
                        break;
                    default:
                        logger.warn("Unknown entity updated. Entity: {}", updatedEntity);
                }
                return;
            }

            String targetUserId = message.getData().get("userId");
            // An empty userId targets every user; otherwise the command runs only on the device
            // whose username matches.
            if (!TextUtils.isEmpty(targetUserId) && !TextUtils.equals(targetUserId, ApplicationEx.getUserName())) {
                logger.info("Command received for other user. ignoring. command: {}, user: {}",
                        command,
                        targetUserId);
                return;
            }

            // command is non-empty here; unmatched commands fall out of the switch silently.
            switch (command) {
                case "restart":
                    // Upload log file if requested
                    String uploadLog = message.getData().get("uploadLog");
                    if (TextUtils.equals(uploadLog, "true")) {
                        // commit writes synchronously, so the flag is stored before restartApp
                        // runs; a failed write is logged and the restart still happens.
                        if (!prefs.edit()
                                .putBoolean("UPLOAD_LOG_ON_START", true)
                                .commit()) {
                            logger.info("Failed to commit upload log status");
                        }
                    }

                    PosHelper.restartApp(this);
                    break;
                case "sendStatus":
                    BackendApi backendApi = BackendApi.getInstance();
                    backendApi.sendStatus(null, true);
                    break;
                case "uploadLog":
                    // The diagnostics report is written to the log before the log file upload
                    // starts, and the upload callback ignores its result.
                    logger.info(PosHelper.buildDiagnosticsReport());
                    backendApi = BackendApi.getInstance();
                    backendApi.uploadLogFile((status, responseText) -> ignoreCallback((Boolean) status, (String) responseText));
                    break;
                case "clearData":
                    logger.info("clear data command received");
                    String ignoreIfUnSyncDataPresent = message.getData().get("ignoreIfUnSyncDataPresent");
                    // Pending work is checked only when ignoreIfUnSyncDataPresent is "true": a
                    // non-empty pending receipt list, or a non-null pending print set of either
                    // kind, blocks clearing. Without that flag, the data is cleared
                    // unconditionally.
                    if (TextUtils.equals(ignoreIfUnSyncDataPresent, "true")) {
                        boolean noPendingUploadReceipts = PosHelper.getReceiptsFromPref("PENDING_UPLOAD_RECEIPTS").isEmpty();
                        boolean noPendingUploadKotBotPrints = PosHelper.getPendingKotBotPrints() == null;
                        boolean noPendingUploadReceiptPrints = PosHelper.getPendingReceiptPrints() == null;

                        if (!noPendingUploadReceipts || !noPendingUploadKotBotPrints || !noPendingUploadReceiptPrints) {
                            logger.info("Clear data command ignored since pending upload tasks found. noPendingUploadReceipts: {}, noPendingUploadKotBotPrints: {}, noPendingUploadReceiptPrints: {}",
                                    noPendingUploadReceipts,
                                    noPendingUploadKotBotPrints,
                                    noPendingUploadReceiptPrints);
                            return;
                        }
                    }
                    PosHelper.clearAppData(null);
                    break;
                case "reloadFirestoreData":
                    logger.info("reload firestore data command received");
                    // The four reads run independently and asynchronously; their results are only
                    // logged.
                    fetchCollection("items");
                    fetchCollection("item_groups");
                    fetchCollection("customers");
                    fetchCollection("discounts");
                    break;
                case "showNewOrderNotification":
                    final String status = message.getData().get("status");
                    final String orderRefs = message.getData().get("orderRefs");
                    final String msg = message.getData().get("message");
                    final String targetBranch = message.getData().get("targetBranch");

                    logger.info("New order notification received. Status: {}, order refs: {}, message: {}, targetBranch: {}", status, orderRefs, msg, targetBranch);
                    Branch branch = ApplicationEx.getBranch();
                    String currentBranch = branch == null ? null : branch.name;
                    // TextUtils.equals is null-safe, so a message with no targetBranch matches a
                    // device with no branch set.
                    if (TextUtils.equals(targetBranch, currentBranch)) {
                        logger.info("showNewOrderNotification - Updating integrator order count. {}", orderRefs);
                        // The notification is shown from a continuation chained on the order count
                        // refresh, so it follows the refresh.
                        PosHelper.refreshOngoingReceiptCount(true)
                                .continueWith((t) -> showNewOrderNotification(orderRefs, status, msg, t));
                    } else {
                        logger.info("New order notification is for a different branch. target: {}, current branch: {}", targetBranch, currentBranch);
                    }
                    break;
                case "sendUrbanPiperOrderStatusNotification":
                    final String orderStatus = message.getData().get("status");
                    final String clientRef = message.getData().get("clientRef");
                    final String aggregatorName = message.getData().get("aggregator");
                    final String targetBranch2 = message.getData().get("targetBranch");

                    logger.info("Urbanpiper order status notification received. status: {}, clientRef: {}, targetBranch: {}", orderStatus, clientRef, targetBranch2);
                    Branch branch2 = ApplicationEx.getBranch();
                    String currentBranch2 = branch2 == null ? null : branch2.name;
                    // Uses the same branch check and the same refresh-then-notify order as the new
                    // order command.
                    if (TextUtils.equals(targetBranch2, currentBranch2)) {
                        logger.info("sendUrbanPiperOrderStatusNotification - Updating integrator order count. {}", clientRef);
                        PosHelper.refreshOngoingReceiptCount(true)
                                .continueWith((t) -> sendUrbanPiperStatusNotification(clientRef, orderStatus, aggregatorName, t));
                    } else {
                        logger.info("Urbanpiper order status notification is for a different branch. target: {}, current branch: {}", targetBranch2, currentBranch2);
                    }
            }
        } else {
            logger.info("Current token is not the uploaded token. Ignoring the firebase message.");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the count of data entries is logged here, not their values.
        logger.info("Firebase message received. Data length: " + remoteMessage.getData().size());
        // Messages are handled on the main thread
        this.mainHandler.post(()->this.handleMessage(remoteMessage));
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only handed to the superclass; nothing here stores or uploads it.
        super.onNewToken(token);
    }
}
