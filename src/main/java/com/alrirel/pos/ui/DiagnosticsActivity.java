/*
 * Shows a diagnostics screen and can email the app log. onCreate appends each current value
 * (network and backend state, company, user, privileges, printers, settings, versions, sequence
 * numbers, timestamps) to the label text that the layout already puts in each TextView. Each
 * configured printer and two hosts are pinged on their own new thread, and the result is posted
 * back through the main-looper Handler to replace the "pinging..." placeholder. The share menu
 * item runs sendLog. It writes every label's current text to the logger and then opens an email
 * chooser with the log file attached, joined to the backup log when one exists.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Company;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.User;

import app.callback.BackendApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import app.cache.AppDataCache;
import app.cache.ReceiptCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsActivity extends AppCompatActivity {
    /**
     * Also receives the full dump of on-screen values when sendLog runs.
     */
    private static final Logger log = LoggerFactory.getLogger(DiagnosticsActivity.class);
    
    /**
     * Each view starts with a label from the layout; onCreate appends the value to that text, and
     * sendLog reads the combined text back.
     */
    private TextView lastDataCleanedTimeView;
    private TextView networkConnectedView;
    private TextView backendPingStatusView;
    private TextView companyNameView;
    private TextView userNameView;
    private TextView kitchenPrinterView;
    private TextView kitchenPrinter2View;
    private TextView kitchenPrinter3View;
    private TextView barPrinterView;
    private TextView barPrinter2View;
    private TextView barPrinter3View;
    private TextView privilegesView;
    private TextView wiFiStrengthView;
    private TextView internetSpeedView;
    private TextView deviceIpView;
    private TextView receiptPrinterView;
    private TextView preReceiptPrinterView;
    private TextView pingGoogleDnsView;
    private TextView pingVendorView;
    private TextView settingsView;
    private TextView screenSizeView;
    private TextView appVersionView;
    private TextView androidVersionView;
    private TextView nextClientRefView;
    private TextView nextReturnClientRefView;
    private TextView lastReceiptUpdatedTimeView;
    private TextView deviceIdView;
    
    /**
     * Bound to the main looper so ping worker threads can hand their view updates to the UI thread
     * instead of touching views themselves.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread and replaces the whole text, so hostInfo supplies the label again;
     * for example hostInfo "DNS:", success and 2 gives "DNS: OK. Took 2 seconds".
     */
    private static void showPingResult(TextView textView, String hostInfo, boolean isSuccess, long pingSeconds) {
        String suffix = " Ping Failed";
        
        if (isSuccess) {
            suffix = " OK. Took " + pingSeconds + " seconds";
        }
        
        textView.setText(hostInfo + suffix);
    }

    private void pingHostAndReport(String ipAddress, long startTimeMillis, TextView textView, String hostInfo) {
        // Blocking network call, so this method must only run on a worker thread.
        boolean isSuccess = PosHelper.pingHost(ipAddress);

        long endTimeMillis = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms reports 1 second and any ping under a second
        // reports 0. The start time was taken before the thread started, so thread startup is
        // included.
        long pingSeconds = (endTimeMillis - startTimeMillis) / 1000L;

        // The lambda captures the already computed values, so the UI thread only sets text.
        handler.post(() -> showPingResult(textView, hostInfo, isSuccess, pingSeconds));
    }

    private static void showPrinterPingResult(TextView textView, String printerInfo, Printer printer, boolean isSuccess) {
        String suffix = " Ping Failed";

        if (isSuccess) {
            suffix = " OK";
        }
        
        textView.setText(printerInfo + printer.ipAddress + suffix);
    }

    private void pingPrinterAndReport(Printer printer, TextView textView, String printerInfo) {
        // Blocking call on the worker thread started by pingPrinter.
        boolean isSuccess = PosHelper.pingHost(printer.ipAddress);

        handler.post(() -> showPrinterPingResult(textView, printerInfo, printer, isSuccess));
    }
    
    private void pingHost(final String ipAddress, final TextView textView, final String hostInfo) {
        // Captured on the calling thread so the measured time covers thread start plus the ping.
        final long startTimeMillis = System.currentTimeMillis();
        
        // A new unpooled thread per call, with no reference kept, so it keeps running and may post
        // results after the activity has finished.
        new Thread(() -> pingHostAndReport(ipAddress, startTimeMillis, textView, hostInfo)).start();
    }

    private void pingPrinter(Printer printer, TextView textView, String printerInfo) {
        // With no printer no thread starts, and the view keeps the "not found" text set in
        // onCreate.
        if (printer == null) {
            return;
        }

        new Thread(() -> pingPrinterAndReport(printer, textView, printerInfo)).start();
    }

    private void sendLog() {
        final String folderPath = PosHelper.getExternalFilesPath();
        
        // With no external files path the user gets a toast and no email is prepared.
        if (TextUtils.isEmpty(folderPath)) {
            Toast.makeText(this, R.string.unable_to_find_log_path, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Records every diagnostic line in the log output, so the values travel with the log
        // rather than only living on screen.
        log.info("networkConnected: " + networkConnectedView.getText());
        log.info("backendPingStatus: " + backendPingStatusView.getText());
        log.info("companyName: " + companyNameView.getText());
        log.info("userName: " + userNameView.getText());
        log.info("privileges: " + privilegesView.getText());
        log.info("wiFiStrength: " + wiFiStrengthView.getText());
        log.info("internetSpeed: " + internetSpeedView.getText());
        log.info("deviceIp: " + deviceIpView.getText());
        log.info("kitchenPrinterText: " + kitchenPrinterView.getText());
        log.info("kitchenPrinter2Text: " + kitchenPrinter2View.getText());
        log.info("kitchenPrinter3Text: " + kitchenPrinter3View.getText());
        log.info("barPrinterText: " + barPrinterView.getText());
        log.info("barPrinter2Text: " + barPrinter2View.getText());
        log.info("barPrinter3Text: " + barPrinter3View.getText());
        log.info("receiptPrinterText: " + receiptPrinterView.getText());
        log.info("preReceiptPrinterText: " + preReceiptPrinterView.getText());
        log.info("pingGoogleDns: " + pingGoogleDnsView.getText());
        log.info("pingVendor: " + pingVendorView.getText());
        log.info("settings: " + settingsView.getText());
        log.info("screenSize: " + screenSizeView.getText());
        log.info("appVersion: " + appVersionView.getText());
        log.info("androidVersion: " + androidVersionView.getText());
        log.info("nextClientRef: " + nextClientRefView.getText());
        log.info("nextReturnClientRef: " + nextReturnClientRefView.getText());
        log.info("lastReceiptUpdatedTime: " + lastReceiptUpdatedTimeView.getText());
        log.info("deviceId: " + deviceIdView.getText());
        log.info("lastDataCleanedTime: " + lastDataCleanedTimeView.getText());

        try {
            final Company company = ApplicationEx.getCompany();
            final String logFilePath = folderPath + "/app.log";
            final String bakLogFilePath = folderPath + "/app.log.bak";

            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.fromParts("mailto", "contactus@vendor.example", null));
            
            // A missing company still yields a subject, using a placeholder in place of the client
            // id.
            final String companyId = company == null ? "company_not_found" : company.mClientId;
            intent.putExtra(Intent.EXTRA_SUBJECT, "ExampleTill Log - " + companyId + " - " + ApplicationEx.getUserName());
            intent.putExtra(Intent.EXTRA_TEXT, "ExampleTill Log");

            File bakFile = new File(bakLogFilePath);
            File logFile = new File(logFilePath);
            
            // When a backup log exists, the backup is written first and then the current log, so
            // the attachment reads oldest to newest with a separator between them.
            if (bakFile.exists()) {
                File combinedLogFile = new File(folderPath + "/log_file.log");
                
                if (combinedLogFile.exists()) {
                    // A failed delete is only warned about; FileOutputStream truncates an existing
                    // file anyway, so old content does not remain.
                    if (!combinedLogFile.delete()) {
                        log.warn("Failed to delete existing email log");
                    }
                }
                
                try (FileOutputStream stream = new FileOutputStream(combinedLogFile)) {
                    copyFileTo(bakFile, stream);
                    stream.write("\n----------------- log joined -----------------\n".getBytes());
                    copyFileTo(logFile, stream);
                    // Attached only after both copies succeed. If either copy throws, for example
                    // because app.log is absent, the outer catch logs it and no chooser appears.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(combinedLogFile));
                }
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
            }

            // The chooser lets the user pick which app handles the SENDTO mailto intent.
            startActivity(Intent.createChooser(intent, "Send Log"));
        } catch (Exception e) {
            log.warn("Failed to launch send log email. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Streams sourceFile into targetStream through a 1 MiB buffer. The input is closed here, but
     * the target stream stays open and belongs to the caller.
     */
    private void copyFileTo(File sourceFile, OutputStream targetStream) throws IOException {
        int blockSize = 1024 * 1024;
        final byte[] buffer = new byte[blockSize];
        
        try (final BufferedInputStream input = new BufferedInputStream(new FileInputStream(sourceFile))) {
            while (true) {
                final int readCnt = input.read(buffer);
                
                // read returns -1 at end of file, which ends the loop; each chunk writes only
                // readCnt bytes, so a 300-byte file writes exactly 300 bytes.
                if (readCnt <= 0) {
                    break;
                }
                
                targetStream.write(buffer, 0, readCnt);
            }
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_diagnostics);
        final Toolbar toolbar = findViewById( R.id.toolbar );
        
        if ( toolbar != null ) {
            setSupportActionBar( toolbar );
        }

        final ActionBar actionBar = getSupportActionBar();
        
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }

        // Every view must be bound before the setText calls below and before the pings, whose
        // posted callbacks write to these fields.
        networkConnectedView = findViewById(R.id.networkConnected);
        backendPingStatusView = findViewById(R.id.backendPingStatus);
        companyNameView = findViewById(R.id.companyName);
        userNameView = findViewById(R.id.userName);
        privilegesView = findViewById(R.id.privileges);
        wiFiStrengthView = findViewById(R.id.wiFiStrength);
        internetSpeedView = findViewById(R.id.internetSpeed);
        deviceIpView = findViewById(R.id.deviceIp);
        kitchenPrinterView = findViewById(R.id.kitchenPrinterText);
        kitchenPrinter2View = findViewById(R.id.kitchenPrinter2Text);
        kitchenPrinter3View = findViewById(R.id.kitchenPrinter3Text);
        barPrinterView = findViewById(R.id.barPrinterText);
        barPrinter2View = findViewById(R.id.barPrinter2Text);
        barPrinter3View = findViewById(R.id.barPrinter3Text);
        receiptPrinterView = findViewById(R.id.receiptPrinterText);
        preReceiptPrinterView = findViewById(R.id.preReceiptPrinterText);
        pingGoogleDnsView = findViewById(R.id.pingGoogleDns);
        pingVendorView = findViewById(R.id.pingFlexitech);
        settingsView = findViewById(R.id.settings);
        screenSizeView = findViewById(R.id.screenSize);
        appVersionView = findViewById(R.id.appVersion);
        androidVersionView = findViewById(R.id.androidVersion);
        nextClientRefView = findViewById(R.id.nextClientRef);
        nextReturnClientRefView = findViewById(R.id.nextReturnClientRef);
        lastReceiptUpdatedTimeView = findViewById(R.id.lastReceiptUpdatedTime);
        deviceIdView = findViewById(R.id.deviceId);
        lastDataCleanedTimeView = findViewById(R.id.lastDataCleanedTime);
        
        Company company = ApplicationEx.getCompany();
        Printer kitchenPrinter = ApplicationEx.getKitchenPrinter();
        Printer kitchenPrinter2 = ApplicationEx.getKitchenPrinter2();
        Printer kitchenPrinter3 = ApplicationEx.getKitchenPrinter3();
        Printer barPrinter = ApplicationEx.getBarPrinter();
        Printer barPrinter2 = ApplicationEx.getBarPrinter2();
        Printer barPrinter3 = ApplicationEx.getBarPrinter3();
        Printer receiptPrinter = ApplicationEx.getReceiptPrinter();
        Printer preReceiptPrinter = ApplicationEx.getPreReceiptPrinter();

        // Appends to the layout's label, so the view reads label followed by yes or no.
        networkConnectedView.setText(networkConnectedView.getText() + getString(ApplicationEx.isNetworkConnected()
                ? android.R.string.yes : R.string.no));

        String backendPingStatus;
        
        if (ApplicationEx.isServerUnreachable()) {
            // While the server is unreachable, the current retry delay is shown, for example
            // "...1500ms.".
            backendPingStatus = getString(R.string.failed_retrying_in) + BackendApi.getInstance().getPingDelay() + "ms.";
        } else {
            backendPingStatus = getString(android.R.string.ok);
        }
        
        backendPingStatusView.setText(backendPingStatusView.getText() + backendPingStatus);
        
        String companyInfo = company == null ? getString(R.string.not_fetched)
                : company.mClientId + "(" + company.mCompanyName + ")";
        companyNameView.setText(companyNameView.getText() + companyInfo);
        userNameView.setText(userNameView.getText() + ApplicationEx.getUserName());
        deviceIpView.setText(deviceIpView.getText() + PosHelper.getIpAddress());
        // %.0f drops the fraction with rounding, so 153.6 shows as "154KBps"; the default locale
        // sets the number format.
        internetSpeedView.setText(internetSpeedView.getText().toString()
                + String.format("%.0fKBps", ConnectionClassManager.getInstance().getDownloadKBitsPerSecond()));
        
        // A configured printer shows "ip pinging..." until its ping result replaces the whole
        // text; a null printer shows "not found" and is never pinged.
        kitchenPrinterView.setText(kitchenPrinterView.getText().toString() + (kitchenPrinter == null ? getString(R.string.not_found)
                : (kitchenPrinter.ipAddress + " pinging...")));
        kitchenPrinter2View.setText(kitchenPrinter2View.getText().toString() + (kitchenPrinter2 == null ? getString(R.string.not_found)
                : (kitchenPrinter2.ipAddress + " pinging...")));
        kitchenPrinter3View.setText(kitchenPrinter3View.getText().toString() + (kitchenPrinter3 == null ? getString(R.string.not_found)
                : (kitchenPrinter3.ipAddress + " pinging...")));
        barPrinterView.setText(barPrinterView.getText().toString() + (barPrinter == null ? getString(R.string.not_found) 
                : (barPrinter.ipAddress + " pinging...")));
        barPrinter2View.setText(barPrinter2View.getText().toString() + (barPrinter2 == null ? getString(R.string.not_found)
                : (barPrinter2.ipAddress + " pinging...")));
        barPrinter3View.setText(barPrinter3View.getText().toString() + (barPrinter3 == null ? getString(R.string.not_found)
                : (barPrinter3.ipAddress + " pinging...")));
        receiptPrinterView.setText(receiptPrinterView.getText().toString() + (receiptPrinter == null ? getString(R.string.not_found)
                : (receiptPrinter.ipAddress + " pinging...")));
        preReceiptPrinterView.setText(preReceiptPrinterView.getText().toString() + (preReceiptPrinter == null ? getString(R.string.not_found)
                : (preReceiptPrinter.ipAddress + " pinging...")));
        
        // Placeholders for the two host pings started at the end of onCreate.
        pingGoogleDnsView.setText(pingGoogleDnsView.getText().toString() + " pinging...");
        pingVendorView.setText(pingVendorView.getText().toString() + " pinging...");

        StringBuilder settingBuilder = new StringBuilder();
        Map<String, ?> allSettings = PosHelper.getSettings();

        // One line per setting in the form key->value, each followed by a newline.
        for (Map.Entry<String, ?> entry : allSettings.entrySet()) {
            settingBuilder.append(entry.getKey()).append("->").append((String) entry.getValue()).append("\n");
        }

        settingsView.setText(settingsView.getText() + settingBuilder.toString());
        
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        appVersionView.setText(appVersionView.getText() + ApplicationEx.getAppVersion());
        androidVersionView.setText(androidVersionView.getText()
                + " Manufacturer: " + Build.MANUFACTURER + ", Brand: " + Build.BRAND
                + ", Model: " + Build.MODEL + ", SDK: " + Build.VERSION.SDK_INT
                + ", Release: " + Build.VERSION.RELEASE + ", Version Name: " + PosHelper.getAndroidVersionName());
        nextClientRefView.setText(nextClientRefView.getText() + String.valueOf(PosHelper.peekOrderSequenceNumber()));
        nextReturnClientRefView.setText(nextReturnClientRefView.getText() + String.valueOf(PosHelper.peekReturnSequence()));
        // The stored millisecond timestamp is rendered with Date.toString in the device's time
        // zone.
        lastReceiptUpdatedTimeView.setText(lastReceiptUpdatedTimeView.getText() + new Date(ReceiptCache.getInstance().getLastReceiptUpdatedTime()).toString());
        deviceIdView.setText(deviceIdView.getText() + PosHelper.getDeviceId());
        lastDataCleanedTimeView.setText(lastDataCleanedTimeView.getText() +
                new Date(sp.getLong("BACK_OFFICE_DATA_CLEANED_TIME", 0)).toString());
        
        Pair<Integer, Integer> screenSizeDp = PosHelper.getScreenSizeDp(this);
        String layoutType;

        // Classify the screen (width x height in dp) into the layout mode
        if (screenSizeDp.first < screenSizeDp.second) {
            layoutType = " portrait";
        } else if (screenSizeDp.first >= 900 && screenSizeDp.second >= 585) {
            // Examples: 600x1024 dp is portrait, 1024x600 is large two pane, 800x480 is small two
            // pane, and 640x360 is one pane, since it fails the 680 width test.
            layoutType = "landscape two pane large";
        } else if (screenSizeDp.first >= 680 && screenSizeDp.second >= 385) {
            layoutType = "landscape two pane small";
        } else {
            layoutType = "landscape one pane";
        }

        // Shows width and height in dp followed by the chosen layout type.
        screenSizeView.setText(screenSizeView.getText() + "" + screenSizeDp.first + "dp X " + screenSizeDp.second + "dp " + layoutType);

        Map<String, User> users = AppDataCache.getUsers();
        // Looks up the signed-in user by name in the cached user map; with no match the view says
        // the user was not fetched.
        User user = users.get(ApplicationEx.getUserName());
        
        privilegesView.setText(privilegesView.getText() + (user == null ? getString(R.string.user_not_fetched)
                : TextUtils.join("\n", user.privileges)));

        try {
            // The whole Wi-Fi lookup sits in a try so that any failure becomes the same "unable to
            // get" text rather than crashing the screen.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                // calculateSignalLevel maps RSSI onto levels 0 to 4 when asked for 5 levels, so
                // the strongest signal shows as "4/5".
                int wiFiSignalStrength = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
                
                wiFiStrengthView.setText(wiFiStrengthView.getText().toString() + wiFiSignalStrength + "/5");
            } else {
                wiFiStrengthView.setText(wiFiStrengthView.getText() + getString(R.string.unable_to_get_wifi_status));
            }
        } catch (Exception e) {
            log.warn("Exception occurred. " + e.getLocalizedMessage(), e);
            wiFiStrengthView.setText(wiFiStrengthView.getText() + getString(R.string.unable_to_get_wifi_status));
        }

        // The pings start only after every placeholder is written, so a fast result cannot be
        // overwritten by the placeholder. Outside restaurant mode, all three kitchen slots use the
        // job ticket label.
        pingPrinter(kitchenPrinter, kitchenPrinterView, getString(ApplicationEx.isRestaurant()
                ? R.string.kitchen_printer : R.string.job_ticket_printer));
        pingPrinter(kitchenPrinter2, kitchenPrinter2View, getString(ApplicationEx.isRestaurant()
                ? R.string.kitchen_printer2 : R.string.job_ticket_printer));
        pingPrinter(kitchenPrinter3, kitchenPrinter3View, getString(ApplicationEx.isRestaurant()
                ? R.string.kitchen_printer3 : R.string.job_ticket_printer));
        pingPrinter(barPrinter, barPrinterView, getString(R.string.bar_printer));
        pingPrinter(barPrinter2, barPrinter2View, getString(R.string.bar_printer2));
        pingPrinter(barPrinter3, barPrinter3View, getString(R.string.bar_printer3));
        pingPrinter(receiptPrinter, receiptPrinterView, getString(R.string.receipt_printer));
        pingPrinter(preReceiptPrinter, preReceiptPrinterView, getString(R.string.pre_receipt_printer));
        // Both host targets can be overridden in default shared preferences; otherwise the
        // built-in defaults are pinged.
        pingHost(sp.getString("PING_DNS_HOST", "8.8.8.8"), pingGoogleDnsView, getString(R.string.ping_google_dns));
        pingHost(sp.getString("PING_VENDOR_HOST", "vendor.example"), pingVendorView, getString(R.string.ping_flexitech_lk));
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // The inflated menu holds the actionShare item handled in onOptionsItemSelected.
        getMenuInflater().inflate( R.menu.diagnostics_menu, menu );
        return true;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; share starts sendLog; anything else goes to the
        // superclass.
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.actionShare:
                sendLog();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }
}
