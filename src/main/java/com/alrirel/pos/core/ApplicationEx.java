/*
 * Holds process-wide state for the point-of-sale app as a singleton Application. At startup it
 * rotates the log file and points logging at it, enables Firebase persistence, opens the local
 * database and registers connectivity, auth and Bluetooth listeners. It then exposes static
 * accessors over shared preferences (company, printers, user, token), which are parsed from JSON
 * on each call, and over in-memory fields (branch, devices, sync and reachability flags). Most
 * static methods go through getInstance(), so they only work after onCreate has assigned the
 * instance. Reachability changes flow from setServerUnreachable to the registered listeners, and
 * the notification helpers share one channel and one id counter.
 */
package com.alrirel.pos.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.multidex.MultiDexApplication;

import app.cache.AppDataCache;
import app.cache.DataSyncManager;
import app.cache.ReceiptCache;
import app.callback.BackendApi;
import app.util.PosHelper;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.flexi.pos.steward.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Company;
import com.alrirel.pos.data.NotificationData;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Table;
import com.alrirel.pos.data.User;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.NotificationsActivity;
import com.alrirel.pos.ui.OngoingReceiptsActivity;
import com.alrirel.pos.ui.ReceiptsActivity;

import receipt.upload.ReceiptUploader;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationEx extends MultiDexApplication implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationEx.class);
    /**
     * Assigned in onCreate; the static accessors dereference it through getInstance(), so calling
     * them before then throws a NullPointerException.
     */
    private static ApplicationEx instance = null;
    private static boolean initFlag = false;
    /**
     * Callbacks told of backend reachability changes; every add and remove locks on this list
     * itself, and setServerUnreachable iterates a copy taken under that lock.
     */
    private final List connectivityListeners = new ArrayList();
    private Branch branch;
    private DataSyncManager database;
    private boolean syncing = false;
    private boolean serverTimeChecked = false;
    private long dataCleanTime = 0;
    /**
     * Table numbers as strings, rebuilt by setBranch from tables updated in the last 90 minutes
     * and returned live by getRecentTableNumbers.
     */
    private final Set recentTableNumbers = new HashSet();
    /**
     * Maps an order reference to the id of its status notification so cancelNotificationFor can
     * remove it; a repeated reference overwrites the older id.
     */
    private static Map notificationIds = new HashMap();

    /**
     * Three states: null until the first setServerUnreachable call, then true or false;
     * isServerUnreachable reads null as reachable.
     */
    private Boolean serverUnreachable;
    private long lastServerResponseTime = 0;

    public static boolean debugFlag = false;
    private boolean offlineMode = false;
    /**
     * Printer connections chosen at runtime live only in memory, so they are empty after a restart
     * until set again.
     */
    private UsbDevice receiptUsbDevice;
    private UsbDevice labelUsbDevice;
    /**
     * The looping ring player; it is non-null while the new-order ring should keep repeating.
     */
    private MediaPlayer newOrderPlayer;
    /**
     * The Bluetooth device and socket are both dropped by the receiver in onCreate when the
     * adapter turns off.
     */
    private BluetoothDevice receiptBluetoothDevice;
    private BluetoothSocket bluetoothSocket;

    /**
     * Decodes the company's Base64 bill logo into a bitmap and returns null when no company or
     * logo is stored; BitmapFactory also returns null if the bytes are not a valid image.
     */
    public static Bitmap getBillLogo() {
        Company company = getCompany();
        if (company != null && !TextUtils.isEmpty(company.mBillLogo)) {
            byte[] bytes = Base64.decode(company.mBillLogo, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        return null;
    }

    /**
     * Each printer getter reads its own preference key; see loadPrinter for when the result is
     * null.
     */
    public static Printer getBarPrinter() {
        return loadPrinter("BAR_PRINTER");
    }

    public static Printer getBarPrinter2() {
        return loadPrinter("BAR_PRINTER_2");
    }

    public static Printer getBarPrinter3() {
        return loadPrinter("BAR_PRINTER_3");
    }

    public static UsbDevice getReceiptUsbDevice() {
        return getInstance().receiptUsbDevice;
    }

    /**
     * Only logs and stores the device; passing null clears the selection.
     */
    public static void setReceiptUsbDevice(UsbDevice usbDevice) {
        LOG.info("Usb receipt printer set: {}", usbDevice == null ? "null" : PosHelper.getUsbDeviceName(usbDevice));
        getInstance().receiptUsbDevice = usbDevice;
    }

    /**
     * Falls back to the receipt printer when no separate pre-receipt printer is stored, so it
     * returns null only if neither key holds parseable JSON.
     */
    public static Printer getPreReceiptPrinter() {
        Printer printer = loadPrinter("PRE_RECEIPT_PRINTER");
        if (printer == null) {
            printer = getReceiptPrinter();
        }

        return printer;
    }

    /**
     * Reads and parses the stored JSON on every call with no caching; it returns null for a
     * missing, empty or malformed value.
     */
    public static Company getCompany() {
        String companyJson = PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).getString("COMPANY", null);
        if (TextUtils.isEmpty(companyJson)) {
            LOG.warn("Company json is empty: " + companyJson);
            return null;
        }

        try {
            return Company.fromJson(new JSONObject(companyJson));
        } catch (JSONException e) {
            LOG.warn("Failed to parse company from json " + companyJson + ". Error: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Sums file sizes in bytes under dir recursively, optionally writing one line per file with
     * its size in whole KB (integer division, so 1536 bytes shows as 1KB). On any exception it
     * stops and returns the bytes counted so far, so the total can be partial.
     */
    private static long measureDirectory(File dir, StringBuilder log) {
        long size = 0;
        try {
            // A missing directory counts as zero; a null dir throws here and is caught, which also
            // gives zero.
            if (!dir.exists()) {
                if (log != null) {
                    log.append("Directory does not exist: ").append(dir.getAbsolutePath()).append("\n");
                }
                return size;
            }
            // listFiles returns null when the path cannot be listed, and that is treated like an
            // empty directory.
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        size += measureDirectory(file, log);
                    } else {
                        long length = file.length();
                        File parentFile = file.getParentFile();
                        if (log != null) {
                            log.append(new MessageFormat("{0}/{1}. size: {2}KB.").format(new Object[]{parentFile == null ? "null" : parentFile.getName(), file.getName(), length / 1024}));
                            log.append("\n");
                        }
                        size += length;
                    }
                }
            }
        } catch (Exception e) {
            if (log != null) {
                log.append("Failed to log cache directory contents. ");
                log.append(e.getLocalizedMessage());
                log.append("\n");
            }
        }

        return size;
    }

    /**
     * Measures the internal files, external files and cache directories in that order and returns
     * their total in bytes; log may be null to measure without producing text.
     */
    public static long logStorageUsage(StringBuilder log) {
        if (log != null) {
            log.append("Analyzing files dir").append("\n");
        }
        long filesDirSize = measureDirectory(getInstance().getFilesDir(), log);

        if (log != null) {
            log.append("Analyzing external files dir").append("\n");
        }
        long extFilesDirSize = measureDirectory(getInstance().getExternalFilesDir(null), log);

        if (log != null) {
            log.append("Analyzing cache dir").append("\n");
        }
        long cacheDirSize = measureDirectory(getInstance().getCacheDir(), log);
        if (log != null) {
            // Sizes are converted to megabytes by dividing by 1024*1024, so 5242880 bytes becomes
            // 5 before formatting.
            log.append(new MessageFormat("Files directory size: {0}MB, external files directory size: {1}MB, cacheDirSize: {2}MB").format(new Object[]{PosHelper.formatDecimal(filesDirSize / (1024d * 1024d)), PosHelper.formatDecimal(extFilesDirSize / (1024d * 1024d)), PosHelper.formatDecimal(cacheDirSize / (1024d * 1024d))}));
            log.append("\n");
        }

        return filesDirSize + extFilesDirSize + cacheDirSize;
    }

    /**
     * Replaces the whole set, so callers pass the complete list of table numbers, not additions.
     */
    public static void setRecentTableNumbers(Collection tableNumbers) {
        getInstance().recentTableNumbers.clear();
        getInstance().recentTableNumbers.addAll(tableNumbers);
    }

    /**
     * The exception path returns the literal not_found instead of a version name.
     */
    public static String getAppVersion() {
        try {
            return getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;
        } catch (Exception e) {
            LOG.warn("Exception occurred when retrieving app version. " + e.getLocalizedMessage(), e);
            return "not_found";
        }
    }

    public static String getVisibleItemGroup() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance()).getString("VISIBLE_ITEM_GROUP", "");
    }

    public static long getDataCleanTime() {
        return getInstance().dataCleanTime;
    }

    /**
     * A company in free trial gets inventory regardless of its flags; otherwise either the
     * hasInventory flag or an inventory feature subscription enables it.
     */
    public static boolean hasInventoryFeature() {
        Company company = getCompany();
        if (company != null && company.isInFreeTrial()) {
            return true;
        }
        return company != null && (company.hasInventory || (company.featureSubscription != null && company.featureSubscription.inventory));
    }

    /**
     * Denies every privilege without a stored auth token, then looks up the logged-in user by name
     * in the cached users map; an unknown user also gets false.
     */
    public static boolean hasPrivilege(String permission) {
        if (TextUtils.isEmpty(ApplicationEx.getAuthToken())) {
            return false;
        }

        User user = (User) AppDataCache.getUsers().get(getUserName());
        return user != null && user.hasPrivilege(permission);

    }

    /**
     * Runs the callback synchronously on the caller's thread with the result of hasPrivilege.
     */
    public static void checkPrivilege(String privilege, BackendApi.SingleCallback callback) {
        callback.accept(hasPrivilege(privilege));
    }

    public static boolean isSyncing() {
        return getInstance().syncing;
    }

    public static boolean isServerTimeChecked() {
        return getInstance().serverTimeChecked;
    }

    public static void setServerTimeChecked(boolean serverTimeChecked) {
        getInstance().serverTimeChecked = serverTimeChecked;
    }

    /**
     * Needs both the company inventory feature and the user's inventory-view privilege.
     */
    public static boolean canViewStock() {
        return hasInventoryFeature() && hasPrivilege(User.PRIVILEGE_VIEW_INVENTORY);
    }

    /**
     * Case-insensitive substring test, so a user name like walkin_customer counts as a customer
     * user.
     */
    public static boolean isCustomerUser() {
        String userName = getUserName();
        return !TextUtils.isEmpty(userName) && userName.toUpperCase().contains("CUSTOMER");
    }

    public static boolean hasDialogSms() {
        Company company = getCompany();
        return company != null && !TextUtils.isEmpty(company.dialogSmsUser);
    }

    public static boolean isLegacyBuild() {
        return false;
    }

    /**
     * Startup order matters: logging is redirected before anything else logs, the instance is
     * published before static helpers run, and the local database must be ready before receipts
     * and listeners are set up. If the database cannot be made ready, the method returns early and
     * none of the later listeners, receivers, crash handler or notification channel are set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        // Firebase requires persistence to be enabled before the database instance is used for
        // anything else, so this runs first.
        firebase.setPersistenceEnabled(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The creation time of the current log file, seeded with the current time on first launch.
        long prevLogFileCreatedTime = preferences.getLong("LOG_FILE_CREATED_TIME", -1L);
        if (prevLogFileCreatedTime == -1L) {
            prevLogFileCreatedTime = System.currentTimeMillis();
            preferences.edit().putLong("LOG_FILE_CREATED_TIME", prevLogFileCreatedTime).apply();
        }
        // Rotation happens when the log is older than 7 days (604800000 ms) or larger than 100 MB
        // (104857600 bytes); for example a file created 8 days ago, or one holding 120 MB, is
        // moved aside.
        boolean prevLogFileOverDaysOld = System.currentTimeMillis() - prevLogFileCreatedTime > ((long) 7) * 24 * 60 * 60 * 1000;
        File file = new File(getExternalFilesDir(null), "app.log");
        long prevLogFileSize = file.exists() ? file.length() : 0;
        boolean prevLogFileOverSizeLimit = prevLogFileSize > 100L * 1024 * 1024; //100mb

        boolean prevLogFileRenamed = false;
        //rename the previous file to avoid appending to existing log content
        if (prevLogFileOverDaysOld || prevLogFileOverSizeLimit) {
            try {
                // Only one backup is kept: an older app.log.bak is deleted before the current log
                // replaces it.
                file = new File(getExternalFilesDir(null), "app.log.bak");
                if (file.exists()) {
                    boolean deleted = file.delete();
                    Log.i("ApplicationEx", "Log file backup delete successful: " + deleted);
                }

                File prevFile = new File(getExternalFilesDir(null), "app.log");
                // The creation time is reset only after a successful rename; if app.log is absent
                // the rename returns false and the age check fires again on the next start.
                prevLogFileRenamed = prevFile.renameTo(file);
                if (prevLogFileRenamed) {
                    preferences.edit().putLong("LOG_FILE_CREATED_TIME", System.currentTimeMillis()).apply();
                } else {
                    Log.w("ApplicationEx", "Failed to switch log file");
                }
            } catch (Exception ex) {
                Log.w("ApplicationEx", "Failed to switch log file. " + ex.getLocalizedMessage(), ex);
            }
        }

        //set the log output path to the external files directory
        try {
            // Points every file appender of every logback logger at app.log in the external files
            // directory and restarts it so the new path takes effect.
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            final List<ch.qos.logback.classic.Logger> loggerList = context.getLoggerList();
            for (ch.qos.logback.classic.Logger logger : loggerList) {
                for (final Iterator<Appender<ILoggingEvent>> iterator = logger.iteratorForAppenders(); iterator.hasNext(); ) {
                    final Appender<ILoggingEvent> appender = iterator.next();
                    if (appender instanceof FileAppender) {
                        ((FileAppender) appender).setFile(new File(getExternalFilesDir(null), "app.log").getAbsolutePath());
                        appender.start();
                    }
                }
            }
        } catch (Exception ex) {
            LOG.warn("Failed to set file appender path. " + ex.getLocalizedMessage(), ex);
            Log.w("ApplicationEx", "Failed to set file appender path. " + ex.getLocalizedMessage(), ex);
        }

        // Published only here; getAppVersion, getUserName and the other static helpers used below
        // depend on it.
        instance = this;

        LOG.info("ApplicationEx.onCreate() called. App version: {}. previous log file switched: {}, previous log file size exceeded: {}, previous log creation time: {}", new Object[]{getAppVersion(), prevLogFileRenamed, prevLogFileOverSizeLimit, prevLogFileCreatedTime});
        String user = getUserName();
        FirebaseCrashlytics crashLytics = FirebaseCrashlytics.getInstance();
        // Crash reports are tagged company:user, or a fixed placeholder when nobody is logged in.
        String crashLyticsUserId = TextUtils.isEmpty(user) ? "<not_logged_in>" : getCompanyName() + ":" + user;
        crashLytics.setUserId(crashLyticsUserId);

        // The preferences are copied on this thread so the background logger sees a fixed snapshot
        // even if settings change meanwhile.
        Map prefs = new HashMap(preferences.getAll());
        (new Thread(() -> logPreferences(prefs))).start();

        // Restores the last branch saved by setBranch; a parse failure leaves branch null and
        // startup continues.
        String branchJson = preferences.getString("CURRENT_BRANCH_JSON", null);
        if (!TextUtils.isEmpty(branchJson)) {
            try {
                branch = Branch.fromJson(new JSONObject(branchJson));
                LOG.info("Branch parsed from json: {}", branch);
            } catch (Exception ex) {
                LOG.warn("Failed to parse branch from branch json: {}. {}", new Object[]{branchJson, ex.getLocalizedMessage(), ex});
            }
        }

        preferences.registerOnSharedPreferenceChangeListener(this);
        this.database = new DataSyncManager(getApplicationContext());
        // If the Nitrite store is not ready it is deleted and rebuilt once; a second failure
        // records an exception in Crashlytics and ends onCreate here.
        if (!database.isNitriteReady()) {
            LOG.warn("Nitrite is not properly initialized. Trying to delete db and re initialize.");
            BackendApi.getInstance().sendStatus("Nitrite re-initialized at startup", true);
            database.initNitrite(true);

            if (!database.isNitriteReady()) {
                LOG.warn("Failed to initialize nitrite after db deletion");
                crashLytics.recordException(new Exception("Dummy exception to log stack trace. user: " + getCompanyName() + ":" + getUserName()));
                return;
            }
        }

        // Pending uploads are restored before the receipt cache timer starts, and the timer runs
        // only for a logged-in user.
        database.safeRestorePendingUploads();
        if (!TextUtils.isEmpty(user)) {
            ReceiptCache.getInstance().startCacheTimer();
        }

        updateDataCleanTime();

        // Each time the backend becomes reachable again, a logged-in device asks the receipt
        // uploader to run and resubscribes to notifications.
        addConnectivityListener(connected -> onConnectivityRestored((Boolean) connected));

        FirebaseAuth.getInstance().addAuthStateListener(auth -> onFirebaseAuthChanged(auth));

        //reload the bluetooth printer if bluetooth status changes from off to on
        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    LOG.info("Bluetooth status changed to {}", newState);
                    if (newState == BluetoothAdapter.STATE_ON) {
                        LOG.info("Bluetooth enabled. Loading bluetooth printer.");
                        ApplicationEx.loadBluetoothPrinter();
                    } else if (newState == BluetoothAdapter.STATE_OFF) {
                        LOG.info("Bluetooth disabled. Removing bluetooth printer.");
                        receiptBluetoothDevice = null;
                        bluetoothSocket = null;
                    }
                }
            }
        };

        IntentFilter btChangeFilter = new IntentFilter();
        btChangeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 a receiver must declare whether it is exported, so the flagged overload is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothReceiver, btChangeFilter, Context.RECEIVER_EXPORTED);
        } else {
            //noinspection UnspecifiedRegisterReceiverFlag
            registerReceiver(bluetoothReceiver, btChangeFilter);
        }

        AppDataCache.listenForConnectivity();
        // The flag is cleared before the upload starts, so the upload is tried at most once per
        // request even if it fails or the app dies midway.
        if (preferences.getBoolean("UPLOAD_LOG_ON_START", false)) {
            LOG.info("Upload log on start set. Uploading log.");
            preferences.edit().putBoolean("UPLOAD_LOG_ON_START", false).apply();
            BackendApi.getInstance().uploadLogFile((successful, error) -> logUploadResult((Boolean) successful, (String) error));
        }

        // The handler captures the current default in its constructor, which runs before this call
        // replaces it, so it can forward to that previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new ApplicationEx.UncaughtHandler());
        this.createNotificationChannel();
    }

    /**
     * Returns null before onCreate assigns the instance.
     */
    public static synchronized ApplicationEx getInstance() {
        return instance;
    }

    /**
     * Defaults to the string 0 when never stored.
     */
    public static String getAutoLogoutVersion() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sp.getString("AUTO_LOGOUT_VERSION", "0");
    }

    /**
     * Acts only on a transition to connected; disconnects and logged-out states are ignored.
     */
    private static void onConnectivityRestored(Boolean connected) {
        if (connected && !TextUtils.isEmpty(getUserName())) {
            ReceiptUploader.requestUpload();
            PosHelper.subscribeToNotifications();
        }
    }

    /**
     * Only logs the Firebase sign-in state change.
     */
    private static void onFirebaseAuthChanged(FirebaseAuth auth) {
        LOG.info("Firebase auth status changed");
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            LOG.info("Firebase user logged in. {}", user.getUid());
        } else {
            LOG.info("Firebase user logged out");
        }
    }

    private static void logUploadResult(Boolean success, String error) {
        LOG.info("Upload log complete. successful: {}, error: {}", success, error);
    }

    /**
     * Creates the channel that every builder in this class posts to; below API 26 channels don't
     * exist and notifications go out without one. Recreating an existing channel keeps it and only
     * updates its name and description, so this runs on each start.
     */
    private void createNotificationChannel() {
        //notification channels are only available for api level 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getString(R.string.notification_channel_name);
            String description = this.getString(R.string.notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("com.alrirel.pos.notifications", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static String getLastLoggedInUserName() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sp.getString("LAST_LOGGED_IN_USER_NAME", null);
    }

    public static Printer getKitchenPrinter() {
        Printer printer = loadPrinter("KITCHEN_PRINTER");

        return printer;
    }

    /**
     * Returns null when the key is missing, empty or holds JSON that fails to parse; the parse
     * error is only logged.
     */
    private static Printer loadPrinter(final String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext());
        Printer printer = null;
        String printerJson = sp.getString(key, null);

        try {
            if (!TextUtils.isEmpty(printerJson)) {
                printer = Printer.fromJson(new JSONObject(printerJson));
            }
        } catch (JSONException exception) {
            LOG.warn("Failed to parse printer json: " + printerJson + ". " + exception.getLocalizedMessage(), exception);
        }

        return printer;
    }

    public static Printer getReceiptPrinter() {
        return loadPrinter("RECEIPT_PRINTER");
    }

    /**
     * Removes by equals, so the same listener object that was passed to addConnectivityListener
     * must be given.
     */
    public static void removeConnectivityListener(BackendApi.SingleCallback listener) {
        synchronized(getInstance().connectivityListeners) {
            getInstance().connectivityListeners.remove(listener);
        }
    }

    /**
     * Called back from checkPrivilege; builds a tray notification that opens NotificationsActivity
     * on top of its parent stack.
     */
    private static void showNotificationTray(final NotificationData data, Boolean hasPrivilege) {
        if (hasPrivilege) {
            LOG.info("User has privilege to view notifications. showing tray notification.");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getInstance());
            stackBuilder.addNextIntentWithParentStack(new Intent(getInstance(), NotificationsActivity.class));
            // API 31 and above require an explicit mutability flag on pending intents.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 with FLAG_UPDATE_CURRENT means every tray notification shares one
            // pending intent, updated in place.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, flag);
            Notification builtNotification = (new NotificationCompat.Builder(getInstance(), "com.alrirel.pos.notifications")).setLargeIcon(BitmapFactory.decodeResource(getAppContext().getResources(), R.mipmap.logo_foreground)).setSmallIcon(R.mipmap.logo_foreground).setContentTitle(TextUtils.isEmpty(data.title) ? getInstance().getString(data.getTypeResId()) : data.title).setContentText(data.message).setContentIntent(pendingIntent).setGroup("com.alrirel.pos.notifications").setAutoCancel(true).build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getInstance());
            // Ids come from the shared counter starting at 100, so they stay clear of the fixed
            // invoice id 1.
            int notificationId = getInstance().notificationIdCounter++;
            notificationManager.notify(notificationId, builtNotification);
        } else {
            LOG.info("User doesn't have privilege to view notifications");
        }
    }

    /**
     * Adds the listener only if an equal one is not already registered.
     */
    public static void addConnectivityListener(BackendApi.SingleCallback listener) {
        synchronized(getInstance().connectivityListeners) {
            if (!getInstance().connectivityListeners.contains(listener)) {
                getInstance().connectivityListeners.add(listener);
            }

        }
    }

    public static void setLabelUsbDevice(UsbDevice usbDevice) {
        LOG.info("Usb label printer set: {}", usbDevice == null ? "null" : PosHelper.getUsbDeviceName(usbDevice));
        getInstance().labelUsbDevice = usbDevice;
    }

    public static UsbDevice getLabelUsbDevice() {
        return getInstance().labelUsbDevice;
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    /**
     * Offline mode marks the server unreachable; leaving it asks BackendApi to ping again.
     */
    public static void setOfflineMode(boolean offlineMode) {
        getInstance().offlineMode = offlineMode;

        if (offlineMode) {
            ApplicationEx.setServerUnreachable(true);
        } else {
            BackendApi.getInstance().pingIfStale(false, null);
        }
    }

    public static boolean isOfflineMode() {
        return getInstance().offlineMode;
    }

    /**
     * The preference key itself comes from a string resource; the result is empty when unset.
     */
    public static String getActiveMenu() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sp.getString(instance.getString(R.string.active_menu), "");
    }

    /**
     * Distinguishes the kitchen build by its package name.
     */
    public static boolean isKitchenApp() {
        return getInstance().getApplicationContext().getPackageName().equals("com.alrirel.pos.kitchen");
    }

    public static boolean isServerUnreachable() {
        return getInstance().serverUnreachable != null && getInstance().serverUnreachable;
    }

    public static long getLastServerResponseTime() {
        return getInstance().lastServerResponseTime;
    }

    public static void setLastServerResponseTime(long time) {
        getInstance().lastServerResponseTime = time;
    }

    /**
     * False when the connectivity service is unavailable or no active network is connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A null serverUnreachable means the state is not yet known, so the first call always counts
     * as a change and notifies listeners. Reaching the server again ends offline mode. Each
     * listener runs in its own try so one throwing does not stop the rest.
     */
    public static void setServerUnreachable(boolean unreachable) {
        // Example: null then true counts as a change; true then true does not, so listeners hear
        // only real transitions.
        boolean connectivityChanged = getInstance().serverUnreachable == null || getInstance().serverUnreachable != unreachable;
        getInstance().serverUnreachable = unreachable;
        if (!unreachable) {
            getInstance().offlineMode = false;
        }

        if (connectivityChanged) {
            LOG.info("Backend connectivity changed. Connected: " + !unreachable);
            List listenersCopy;
            // Listeners are copied under the lock and called outside it, so a callback may add or
            // remove listeners without a ConcurrentModificationException and without holding the
            // lock.
            synchronized(getInstance().connectivityListeners) {
                listenersCopy = new ArrayList(getInstance().connectivityListeners);
            }
            Iterator iterator = listenersCopy.iterator();

            while(iterator.hasNext()) {
                BackendApi.SingleCallback callback = (BackendApi.SingleCallback)iterator.next();

                try {
                    callback.accept(!unreachable);
                } catch (Exception e) {
                    LOG.warn("Exception occurred when notifying connectivity change event. " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Null when nobody is logged in; the checks here treat an empty or null name as logged out.
     */
    public static String getUserName() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance()).getString("USER_NAME", null);
    }

    /**
     * Runs on a background thread from onCreate; writes the preference snapshot and then a storage
     * report for the files, external files and cache directories to the log.
     */
    private static void logPreferences(Map preferencesMap) {
        try {
            Iterator entries = preferencesMap.entrySet().iterator();

            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                // the auth token is a secret and must not reach the log file
                Object prefValue = "AUTH_TOKEN".equals(entry.getKey()) ? "***" : entry.getValue();
                LOG.info("Pref - key: {}, value: {}", entry.getKey(), prefValue);
            }

            // Any failure in logging or measuring is caught, so the startup thread ends quietly.
            StringBuilder log = new StringBuilder();
            logStorageUsage(log);
            LOG.info(log.toString());
        } catch (Exception e) {
            LOG.warn("Error occurred when writing startup logs. {}", e.getLocalizedMessage(), e);
        }

    }

    public static void setDataCleanTime(long dataCleanTime) {
        getInstance().dataCleanTime = dataCleanTime;
    }

    /**
     * Only for a logged-in device that has no DEVICE_SEQUENCE_NUMBER preference: stores the
     * current time plus 30 seconds in BACK_OFFICE_DATA_CLEANED_TIME, so 1,000,000 ms becomes
     * 1,030,000. It writes that preference, not the in-memory dataCleanTime field.
     */
    public static void updateDataCleanTime() {
        String userName = getUserName();
        if (!TextUtils.isEmpty(userName) && !PosHelper.hasPreference("DEVICE_SEQUENCE_NUMBER")) {
            long newTime = System.currentTimeMillis() + 30000L;
            PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).edit().putLong("BACK_OFFICE_DATA_CLEANED_TIME", newTime).apply();
            LOG.info("Last known data clean time updated: {}", newTime);
        }

    }

    /**
     * Returns the live set, not a copy; setRecentTableNumbers replaces its contents in place.
     */
    public static Set getRecentTableNumbers() {
        return getInstance().recentTableNumbers;
    }

    /**
     * A missing company counts as a restaurant.
     */
    public static boolean isRestaurant() {
        Company company = getCompany();
        return company == null || company.isRestaurant;
    }

    /**
     * True when the company has a non-empty business id for that integration.
     */
    public static boolean hasUrbanPiper() {
        Company company = getCompany();
        return company != null && !TextUtils.isEmpty(company.urbanPiperBizId);
    }

    public static String getCompanyName() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance()).getString("COMPANY_NAME", null);
    }

    public static Printer getKitchenPrinter2() {
        return loadPrinter("KITCHEN_PRINTER_2");
    }

    public static Printer getKitchenPrinter3() {
        return loadPrinter("KITCHEN_PRINTER_3");
    }

    /**
     * branch must be non-null. Receipts of other branches are removed only when switching from one
     * named branch to a different one; the first branch after start, or a previous branch without
     * a name, removes nothing. The branch JSON is saved so onCreate can restore it.
     */
    public static void setBranch(Branch branch) {
        String prevBranchName = getInstance().branch == null ? null : getInstance().branch.name;
        boolean branchChanged = prevBranchName != null && !TextUtils.equals(prevBranchName, branch.name);
        getInstance().branch = branch;
        PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).edit().putString("CURRENT_BRANCH_JSON", branch.toJson().toString()).apply();
        if (branchChanged) {
            LOG.info("Branch changed from {} to {}. Clearing other branch receipts.", prevBranchName, branch.name);
            getDatabase().removeOtherBranchReceipts(branch.name);
        }

        List recentTableNumbers = new ArrayList();
        if (branch.servingTables != null) {
            Table[] servingTables = branch.servingTables;
            int tableCount = servingTables.length;

            for(int index = 0; index < tableCount; ++index) {
                Table table = servingTables[index];
                // Keeps tables updated within the last 90 minutes (5400000 ms): a table touched 60
                // minutes ago is kept, one touched 2 hours ago is dropped.
                if (System.currentTimeMillis() - table.updatedTimestamp < 5400000L) {
                    recentTableNumbers.add(String.valueOf(table.tableNumber));
                }
            }
        }

        setRecentTableNumbers(recentTableNumbers);
    }

    public static Branch getBranch() {
        return getInstance().branch;
    }

    public static void setSyncing(boolean syncing) {
        getInstance().syncing = syncing;
    }

    public static DataSyncManager getDatabase() {
        return getInstance().database;
    }

    /**
     * Resolves the saved printer address into a device; it returns early without a saved address,
     * without an adapter, or with Bluetooth off, leaving the current device unchanged.
     */
    public static void loadBluetoothPrinter() {
        LOG.info("loading bluetooth printer");
        String address = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("BLUETOOTH_PRINTER_ADDRESS_KEY", "");
        if (TextUtils.isEmpty(address)) {
            LOG.info("Bluetooth device is not configured from settings");
            return;
        }

        LOG.info("Bluetooth printer configuration found. name: {}, address: {}", PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("BLUETOOTH_PRINTER_NAME_KEY", ""), address);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            LOG.info("Bluetooth adapter is null");
            return;
        }

        if (!adapter.isEnabled()) {
            LOG.info("Bluetooth is not enabled");
            return;
        }

        try {
            // getRemoteDevice throws for a malformed address; that is caught and logged, and the
            // previous device stays.
            setReceiptBluetoothDevice(adapter.getRemoteDevice(address));
            LOG.info("Bluetooth printer loaded");
        } catch (Exception e) {
            LOG.warn("Exception occurred when loading bluetooth printer. " + e.getLocalizedMessage(), e);
        }
    }

    public static void setReceiptBluetoothDevice(BluetoothDevice device) {
        LOG.info("Bluetooth receipt printer set: {}", device == null ? "null" : device.getName());
        getInstance().receiptBluetoothDevice = device;
    }

    public static BluetoothDevice getReceiptBluetoothDevice() {
        return getInstance().receiptBluetoothDevice;
    }

    public static void setBluetoothSocket(BluetoothSocket socket) {
        getInstance().bluetoothSocket = socket;
    }

    public static BluetoothSocket getBluetoothSocket() {
        return getInstance().bluetoothSocket;
    }

    /**
     * Width in density-independent pixels, for example 1080 px at density 2.0 gives 540.
     */
    public static double getScreenWidthDp() {
        DisplayMetrics displayMetrics = getInstance().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    /**
     * Removes the invoice notification posted under the fixed id 1.
     */
    public static void cancelInvoiceNotification() {
        NotificationManagerCompat.from(getInstance()).cancel(1);
    }

    /**
     * Posts an ongoing notification that the user cannot swipe away; the fixed id 1 means a new
     * amount replaces the previous one.
     */
    public static void showInvoiceNotification(double payableAmount) {
        Notification notification = (new NotificationCompat.Builder(getInstance(), "com.alrirel.pos.notifications")).setSmallIcon(R.drawable.ic_notifications_black_24dp).setContentTitle("SpicePOS Invoice").setContentText("Your SpicePOS invoice is ready. Total Payable: " + PosHelper.formatPrice(payableAmount) + ".").setGroup("com.alrirel.pos.notifications").setAutoCancel(false).setOngoing(true).build();
        NotificationManagerCompat.from(getInstance()).notify(1, notification);
    }

    /**
     * Posts to the tray only if the current user holds the Manage Notifications privilege.
     */
    public static void showNotification(final NotificationData data) {
        LOG.info("Notification received");
        checkPrivilege("Manage Notifications", hasPrivilege -> showNotificationTray(data, (Boolean) hasPrivilege));
    }

    /**
     * Source of notification ids and of the request codes for the receipt and order pending
     * intents; starts at 100 and only grows.
     */
    private int notificationIdCounter = 100;

    /**
     * Opens MainActivity with ReceiptsActivity on top. The counter is used twice: with it at 100
     * the pending intent gets request code 100, the notification id 101, and the counter ends at
     * 102, so each notification keeps its own one-shot intent.
     */
    public static void showReceiptsNotification(String title, String[] orderRefs) {
        Intent mainActivityIntent = new Intent(getInstance(), MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent receiptsIntent = new Intent(getInstance(), ReceiptsActivity.class);
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT;
        PendingIntent pendingIntent = PendingIntent.getActivities(getInstance(), getInstance().notificationIdCounter++, new Intent[]{mainActivityIntent, receiptsIntent}, flag);
        Notification builtNotification = (new NotificationCompat.Builder(getInstance(), "com.alrirel.pos.notifications")).setSmallIcon(R.drawable.ic_notifications_black_24dp).setContentTitle(title).setContentText(TextUtils.join(", ", orderRefs)).setContentIntent(pendingIntent).setGroup("com.alrirel.pos.notifications").setAutoCancel(true).build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getInstance());
        int notificationId = getInstance().notificationIdCounter++;
        notificationManager.notify(notificationId, builtNotification);
    }

    public static void showOrderStatusNotification(String status, String customer, final String orderRef) {
        Intent mainActivityIntent = new Intent(getInstance(), MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent ongoingOrdersIntent = new Intent(getInstance(), OngoingReceiptsActivity.class);
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT;
        PendingIntent pendingIntent = PendingIntent.getActivities(getInstance(), getInstance().notificationIdCounter++, new Intent[]{mainActivityIntent, ongoingOrdersIntent}, flag);
        // Title by status: Placed or NEW gives New X order received, Cancelled gives X order was
        // cancelled, and anything else, say Ready, gives X order status updated to Ready.
        String title = "New " + customer + " order received";
        if (!"Placed".equals(status) && !"NEW".equals(status)) {
            if ("Cancelled".equals(status)) {
                title = customer + " order was cancelled";
            } else {
                title = customer + " order status updated to " + status;
            }
        }

        Notification builtNotification = (new NotificationCompat.Builder(getInstance(), "com.alrirel.pos.notifications")).setSmallIcon(R.drawable.ic_notifications_black_24dp).setContentTitle(title).setContentText(("Order ref: " + orderRef)).setContentIntent(pendingIntent).setGroup("com.alrirel.pos.notifications").setAutoCancel(true).build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getInstance());
        int notificationId = getInstance().notificationIdCounter++;
        // Remembered by order reference so cancelNotificationFor can dismiss it later.
        notificationIds.put(orderRef, notificationId);
        notificationManager.notify(notificationId, builtNotification);

        // Rings only when the external-order ring setting is on.
        if (PosHelper.isRingOnExternalOrder()) {
            startNewOrderRing();
        }
    }

    /**
     * Must run on the main thread; other threads only log. Any earlier player is stopped and
     * released first, then a new one plays the default ringtone. Its completion listener starts
     * the ring again while newOrderPlayer is set, so the sound loops until stopNewOrderRing clears
     * it.
     */
    public static void startNewOrderRing() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LOG.warn("Start new order notification ring called from non main thread. Not ringing." );
        } else {
            try {
                if (getInstance().newOrderPlayer != null) {
                    MediaPlayer previousPlayer = getInstance().newOrderPlayer;
                    getInstance().newOrderPlayer = null;
                    LOG.info("Previous media player exists. Stopping.");
                    previousPlayer.stop();
                    LOG.info("Previous media player stopped. Releasing.");
                    previousPlayer.release();
                    LOG.info("Previous media player released");
                }

                LOG.info("Creating new order notification media player");
                // MediaPlayer.create returns null when the ringtone cannot be opened; the start
                // call then throws and the catch below logs it.
                getInstance().newOrderPlayer = MediaPlayer.create(getInstance().getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                LOG.info("Media player created. Starting new order notification ring.");
                getInstance().newOrderPlayer.start();
                getInstance().newOrderPlayer.setOnCompletionListener(player -> {
                    if (getInstance().newOrderPlayer != null) {
                        startNewOrderRing();
                    }
                });

                LOG.info("New order notification ring started");
            } catch (Throwable ex) {
                LOG.warn("Failed to start new order notification media player. {}", ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Must also run on the main thread; a null player means nothing is ringing.
     */
    public static void stopNewOrderRing() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LOG.warn("Stop new order notification ring called from non main thread. Not stopping." );
        } else if (getInstance().newOrderPlayer == null) {
            LOG.info("New order notification media player is null. Returning.");
        } else {
            try {
                MediaPlayer previousPlayer = getInstance().newOrderPlayer;
                // Clearing the field first makes a later completion callback see null and not
                // start another ring.
                getInstance().newOrderPlayer = null;
                LOG.info("Stopping new order notification ring");
                previousPlayer.stop();
                LOG.info("New order notification ring stopped. Releasing.");
                previousPlayer.release();
                LOG.info("Media player released");
            } catch (Throwable ex) {
                LOG.warn("Failed to stop new order notification media player. {}", ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Removes the stored id, so a second call for the same order does nothing.
     */
    public static void cancelNotificationFor(String orderNumber) {
        final Integer notificationId = (Integer) notificationIds.remove(orderNumber);
        if (notificationId != null) {
            NotificationManagerCompat.from(getInstance()).cancel(notificationId);
        }
    }

    /**
     * Logs every uncaught exception to the app log, then hands it to the handler that was the
     * default when this one was built, so normal crash handling still runs.
     */
    private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;

        public UncaughtHandler() {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            LOG.warn("Uncaught exception: " + exception.getLocalizedMessage(), exception);
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, exception);
            } else {
                LOG.warn("No default exception handler.");
            }

        }
    }

    /**
     * Null when no token is stored; hasPrivilege treats that as logged out.
     */
    public static String getAuthToken() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sp.getString("AUTH_TOKEN", null);
    }

    /**
     * Null when no previous user names have been stored.
     */
    public static Set getPreviousLoginUsernames() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sp.getStringSet("PREVIOUS_LOGIN_USERNAMES", null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {}
}
