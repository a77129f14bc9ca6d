/*
 * Keeps local receipts in step with the backend by downloading the receipts changed since the last
 * sync and saving them to the local database. Callers get a PrintResult promise from
 * newCachePromise. Promises wait in pendingPromises, and processQueue runs them one at a time,
 * holding the active one in currentRequest until it is rejected or resolved. A run goes from the
 * backend download to onReceiptsDownloaded, then to a worker thread in saveReceipts, then back to
 * the main thread in commitCache, which stores the new timestamps and starts the next queued
 * promise. startCacheTimer schedules one such run ten seconds later and cancels any run it had
 * already scheduled.
 */
package app.cache;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;

import app.callback.BackendApi;
import app.util.PosHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptCache {
    /**
     * Created on the first getInstance call and kept in this static field for the rest of the
     * process.
     */
    private static ReceiptCache instance = null;
    private final Handler mainHandler;
    /**
     * Promises waiting to run, oldest first; enqueuePromise appends to the list and processQueue
     * removes from index 0.
     */
    private final List pendingPromises;
    /**
     * Non-null from the moment processQueue takes a promise until that promise is rejected or
     * resolved; while set, it stops processQueue from starting another download.
     */
    private PrintResult currentRequest;
    private static final Logger logger;

    private static Object onCacheComplete(Object result) {
        logger.info("startReceiptCacheTimer - caching complete");
        return null;
    }

    private static void onCacheFailed(Object error) {
        logger.warn("startReceiptCacheTimer - caching failed. {}", error);
    }

    public static void onReceiptsDownloaded(ReceiptCache cache, long lastReceiptUpdatedTime, JSONArray receipts, String error) {
        cache.onReceiptsDownloaded(lastReceiptUpdatedTime, receipts, error);
    }

    static {
        logger = LoggerFactory.getLogger(ReceiptCache.class);
    }

    private void onReceiptsDownloaded(final long lastReceiptUpdatedTime, JSONArray receiptsJson, String error) {
        // A failed download rejects only the active promise. currentRequest is cleared before
        // processQueue runs; otherwise the queue would see a request still in progress and stall.
        if (error != null) {
            logger.warn("Failed to download new receipts to update cache. lastReceiptUpdatedTime: {}, error: {}", lastReceiptUpdatedTime, error);
            this.currentRequest.reject(error);
            this.currentRequest = null;
            this.processQueue();
        } else {
            final List receipts = PosHelper.parseReceipts(receiptsJson, true);
            logger.info("cacheReceipts - downloaded: {}", receipts.size());
            // A one-element array so the worker thread can raise the timestamp and commitCache can
            // read the final value; it starts at the window start used for this download.
            final long[] newLastCacheTime = new long[]{lastReceiptUpdatedTime};
            // Old receipts are cleaned at most once a day
            final boolean cleanOldReceipts = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).getLong("OLD_RECEIPTS_CLEANED_TIME", 0L) < System.currentTimeMillis() - 86400000L;
            (new Thread(() -> {
                // Saving runs off the main thread; saveReceipts posts the result back to the main
                // thread when it is done.
                this.saveReceipts(receipts, newLastCacheTime, cleanOldReceipts);
            })).start();
        }

    }

    /**
     * Runs on the main thread after saveReceipts posts it. The cleanup time is written whenever a
     * cleanup was attempted, even if removeOldReceipts threw, so a failed cleanup waits a day
     * before it is tried again.
     */
    private void commitCache(long[] newLastUpdateTime, boolean wasOldReceiptsCleanup, List receipts) {
        logger.info("cacheReceipts - New last receipt updated time: {}", newLastUpdateTime[0]);
        // LAST_RECEIPT_UPDATED_TIME gets the newest receipt timestamp seen, or 0 after a failed
        // save; LAST_RECEIPT_CACHE_TIME gets the clock time of this commit.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).edit().putLong("LAST_RECEIPT_UPDATED_TIME", newLastUpdateTime[0]).putLong("LAST_RECEIPT_CACHE_TIME", System.currentTimeMillis());
        if (wasOldReceiptsCleanup) {
            editor.putLong("OLD_RECEIPTS_CLEANED_TIME", System.currentTimeMillis());
        }

        editor.apply();
        // The order matters: resolve the promise, clear currentRequest, then start the next queued
        // promise.
        this.currentRequest.resolve(receipts);
        this.currentRequest = null;
        this.processQueue();
    }

    private ReceiptCache() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingPromises = new ArrayList();
        this.currentRequest = null;
    }

    public static ReceiptCache getInstance() {
        if (instance == null) {
            instance = new ReceiptCache();
        }

        return instance;
    }

    /**
     * Used by the timer, where the result is only logged; callers that need the receipts call
     * newCachePromise themselves.
     */
    private void startCaching() {
        this.newCachePromise().then((result) -> {
            return onCacheComplete(result);
        }).fail((error) -> {
            onCacheFailed(error);
        });
    }

    /**
     * Saves the downloaded receipts one by one and returns those that were stored; the nested
     * loops act as one loop over the iterator. Each stored receipt's lastSeenTimestamp can raise
     * newLastUpdateTime[0]; for example, starting at 1000 with receipts seen at 900 and 1500, it
     * ends at 1500.
     */
    private List persistReceipts(List receipts, long[] newLastUpdateTime) {
        // References of receipts that have a pending void, read once before the loop.
        Set<String> voidReceipts = ApplicationEx.getDatabase().getPendingVoidRefs(false);
        List successReceipts = new ArrayList();
        logger.info("cacheReceipts - starting to save {} receipts", receipts.size());
        Iterator iterator = receipts.iterator();

        while(true) {
            while(true) {
                if (!iterator.hasNext()) {
                    // Commits the Nitrite writes once, after all receipts, rather than after each
                    // receipt.
                    ApplicationEx.getDatabase().commitNitrite();
                    logger.info("All receipt saved");
                    return successReceipts;
                }

                Receipt receipt = (Receipt)iterator.next();
                // Local unsynced or pending void receipts take precedence over downloaded ones
                if (!ApplicationEx.getDatabase().hasUnsyncedReceipt(receipt.clientRef) && !voidReceipts.contains(receipt.clientRef)) {
                    // On the first failed save, the timestamp drops to 0 and an empty list is
                    // returned before commitNitrite. With 0 stored, getCacheWindowStart falls back
                    // to three days ago on the next run.
                    if (!ApplicationEx.getDatabase().persistReceipt(receipt, false)) {
                        newLastUpdateTime[0] = 0L;
                        return new ArrayList();
                    }

                    successReceipts.add(receipt);
                    long lastSeenTimestamp = receipt.lastSeenTimestamp;
                    if (lastSeenTimestamp > newLastUpdateTime[0]) {
                        newLastUpdateTime[0] = lastSeenTimestamp;
                    }
                } else {
                    logger.info("cacheReceipts - Un-synced or pending void receipt found with client ref: {}. Discarding downloaded receipt.", receipt.clientRef);
                }
            }
        }
    }

    /**
     * Runs on the main thread, posted by newCachePromise; processQueue starts the promise at once
     * if no other request is active.
     */
    private void enqueuePromise(PrintResult pendingResult) {
        this.pendingPromises.add(pendingResult);
        this.processQueue();
    }

    private void saveReceipts(List receipts, long[] newLastUpdateTime, boolean wasOldReceiptsCleanup) {
        List savedReceipts = null;
        // Locks on a string literal, which Java interns, so any code that synchronizes on the same
        // literal waits for this save and the old-receipt removal inside it.
        synchronized("PENDING_UPLOAD_RECEIPT_LOCK") {
            savedReceipts = this.persistReceipts(receipts, newLastUpdateTime);
            if (wasOldReceiptsCleanup) {
                try {
                    // A cleanup failure is logged and reported, but the run still commits and
                    // resolves.
                    ApplicationEx.getDatabase().removeOldReceipts();
                } catch (Throwable e) {
                    logger.warn("Failed to remove old receipts. {}", e.getLocalizedMessage(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        final List finalSavedReceipts = savedReceipts;
        // Hands the result back to the main thread, so commitCache touches currentRequest and the
        // queue on the same thread as enqueuePromise.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            this.commitCache(newLastUpdateTime, wasOldReceiptsCleanup, finalSavedReceipts);
        });
    }

    /**
     * Starts at most one download: it returns if the queue is empty or a request is active, and
     * otherwise takes the oldest promise.
     */
    private void processQueue() {
        if (this.pendingPromises.isEmpty()) {
            logger.info("processCachePromiseQueue - Cache promise queue is empty. Returning.");
        } else if (this.currentRequest != null) {
            logger.info("processCachePromiseQueue - Cache request is already in progress. waiting until it finishes.");
        } else {
            logger.info("processCachePromiseQueue - {} promises in the queue. Processing next.", this.pendingPromises.size());
            this.currentRequest = (PrintResult)this.pendingPromises.remove(0);
            // For example, a stored time of 10:00:00 leads to a request from 09:59:30; with
            // nothing stored, the request starts at three days ago minus 30 seconds.
            final long lastReceiptUpdatedTime = this.getCacheWindowStart();
            logger.info("cacheReceipts - lastReceiptUpdatedTime: {}", lastReceiptUpdatedTime);
            // Requests from 30 seconds before the last update time
            BackendApi.getInstance().getNewReceipts(lastReceiptUpdatedTime - 30000L, (receiptsJson, error) -> {
                // Passes on the window start, not the value 30 seconds earlier, as the baseline
                // for the new last-update time.
                this.onReceiptsDownloaded(lastReceiptUpdatedTime, (JSONArray)receiptsJson, (String)error);
            });
        }
    }

    /**
     * Returns the promise at once. When the database and user name are present, the promise is
     * queued on the main thread; otherwise it is returned already rejected.
     */
    public PrintResult newCachePromise() {
        logger.info("cacheReceipts");
        PrintResult promise = new PrintResult();
        if (ApplicationEx.getDatabase() != null && !TextUtils.isEmpty(ApplicationEx.getUserName())) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                this.enqueuePromise(promise);
            });
            return promise;
        } else {
            promise.reject("Application is not properly initialized yet");
            logger.info("cacheReceipts - App not initialized yet. DbHelper: {}, username: {}", ApplicationEx.getDatabase(), ApplicationEx.getUserName());
            return promise;
        }
    }

    public long getLastReceiptUpdatedTime() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).getLong("LAST_RECEIPT_UPDATED_TIME", 0L);
    }

    // Never reaches back more than three days
    public long getCacheWindowStart() {
        // For example, a stored time of 0 gives now minus 72 hours, while a stored time from one
        // hour ago is returned as it is.
        return Math.max(this.getLastReceiptUpdatedTime(), System.currentTimeMillis() - 259200000L);
    }

    /**
     * Needs a user name and a ready Nitrite database. Each call restarts the ten-second delay, so
     * repeated calls within that time lead to a single run.
     */
    public void startCacheTimer() {
        String user = ApplicationEx.getUserName();
        boolean isNitriteInitialized = ApplicationEx.getDatabase() != null && ApplicationEx.getDatabase().isNitriteReady();
        if (!TextUtils.isEmpty(user) && isNitriteInitialized) {
            logger.info("startReceiptCacheTimer");
            this.mainHandler.removeCallbacksAndMessages(null);
            this.mainHandler.postDelayed(() -> {
                this.startCaching();
            }, TimeUnit.SECONDS.toMillis(10L));
        } else {
            logger.info("Not logged in or nitrite not initialized. user: {}, nitrite initialized: {}", user, isNitriteInitialized);
            // Records an exception that is never thrown, so Crashlytics captures the calling
            // stack, with the company, user, database readiness and thread in its message.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Dummy exception to log stack trace. user: " + ApplicationEx.getCompanyName() + ":" + user + ", isNitriteInitialized: " + isNitriteInitialized + ", thread: " + Thread.currentThread()));
        }

    }
}
