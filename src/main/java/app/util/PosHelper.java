/*
 * Static helpers for a point-of-sale app: reading settings, saving and syncing receipts, numbering
 * orders, picking printers, showing dialogs and formatting values. Most setting getters go through
 * getSettings, which parses the "SETTINGS" JSON array in default shared preferences into
 * settingsCache once and then serves it from memory. A few flags are also kept in their own static
 * fields until resetCaches sets them back to null. Receipts pass through saveReceiptLocally into
 * receiptCache, the database and a pending-upload JSON list in preferences; setReceiptUploaded
 * later marks them synced and removes them from that list. Dialog helpers wire their positive
 * button inside an OnShowListener so a failed check keeps the dialog open, and asynchronous
 * outcomes are returned as PrintResult objects that callbacks resolve or reject.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.epson.epos2.Epos2Exception;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.flexi.pos.steward.R;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.AdditionGroup;
import com.alrirel.pos.data.Category;
import com.alrirel.pos.data.Cheque;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.ItemAddition;
import com.alrirel.pos.data.ItemKotBotPrintInfo;
import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptItemAddition;
import com.alrirel.pos.data.Room;
import com.alrirel.pos.data.Shift;
import com.alrirel.pos.data.User;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.ReceiptFragment;
import com.pax.dal.ICashDrawer;
import com.pax.dal.IDAL;
import com.pax.neptunelite.api.NeptuneLiteUser;

import app.callback.BackendApi;
import app.callback.BackendApi.PairCallback;
import app.callback.BackendApi.SingleCallback;
import app.cache.AppDataCache;
import app.cache.PhonePatterns;
import app.cache.PrintResult;
import app.cache.ReceiptCache;
import app.labels.LabelFormat;
import app.labels.LabelFormats;
import printing.PrinterController;
import receipt.upload.ReceiptUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("StringConcatenationInLoop")
public abstract class PosHelper {
    private static final Logger log = LoggerFactory.getLogger(PosHelper.class);

    /**
     * Holds the latest Receipt per clientRef that was saved or uploaded in this process.
     * saveReceiptLocally copies refNumber and displayRefNumber from it, and
     * savePendingKotBotPrints updates printed quantities on it. It is wrapped in a synchronized
     * map so single puts and gets from different threads do not interleave.
     */
    private static final Map receiptCache = Collections.synchronizedMap(new HashMap());
    /**
     * Lazily filled per-flag memos: null means the setting has not been read yet. Each getter
     * fills its field on first use and returns the stored value after that, so later settings
     * changes are not seen until resetCaches sets these four fields back to null.
     */
    private static Boolean sortByCategoryCache = null;
    private static Boolean showMarginCache = null;
    private static Boolean weightBarcodesCache = null;
    private static Integer decimalPointsCache = null;
    /**
     * Parsed settings, keyed by setting name with string values. getSettings builds it on the
     * first successful parse and saveSettings replaces it. It stays null while the stored settings
     * string is empty or cannot be parsed.
     */
    private static ConcurrentHashMap settingsCache;
    /**
     * Set to true only from the success listener of the topic subscription, so a failed subscribe
     * leaves it false and the next subscribeToNotifications call tries again. The value lasts only
     * for the life of the process.
     */
    private static boolean topicSubscribed = false;

    /**
     * Walks up from view through its parents, setting clipChildren and clipToPadding to the
     * opposite of hasVerticalScroll on each ViewGroup it meets, including view itself. The walk
     * stops without touching horizontalScroll once it reaches it, or at a view whose parent is
     * null.
     */
    public static void setClipChildrenRecursive(View view, boolean hasVerticalScroll, View horizontalScroll) {
        // This guard also stops the recursion: once a parent is horizontalScroll, or is the root
        // with no parent, the method returns before changing it.
        if (horizontalScroll == view || view.getParent() == null) return;

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.setClipChildren(!hasVerticalScroll);
            viewGroup.setClipToPadding(!hasVerticalScroll);
        }
        if (view.getParent() instanceof View) {
            setClipChildrenRecursive((View) view.getParent(), hasVerticalScroll, horizontalScroll);
        }
    }

    /**
     * Hands out the current order number and then stores the next one. For example, with
     * DEVICE_SEQUENCE_NUMBER "3" and ORDER_SEQUENCE_NUMBER 41 it returns "3-41" and stores 42.
     * peekOrderSequenceNumber returns the same "3-41" without storing anything.
     */
    public static String nextOrderSequenceNumber() {
        return generateOrderSequenceNumber(true);
    }

    /**
     * Raw setting strings like this one return null when the key is absent from the settings.
     */
    public static String getTax2DisplayName() {
        return (String) getSettings().get("Tax 2 Display Name");
    }

    /**
     * Like the other boolean settings, only the exact text "true" enables this. A missing or empty
     * value uses the default passed here.
     */
    public static boolean isTipsEnabled() {
        return getBooleanSetting("Enable Tips", false);
    }

    /**
     * Opens the system date and time screen. If no activity handles the intent, the exception is
     * logged rather than thrown. dialog and which are present only to fit the button listener
     * signature.
     */
    private static void openDateSettings(Activity activity, DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        } catch (Exception exception) {
            log.warn("Failed to launch date settings. {}", exception.getLocalizedMessage(), exception);
        }
    }

    /**
     * Fills one addition-group slot of the picker. The Triple holds the group container (left),
     * the title TextView (middle) and the checkbox container (right). The title gets a suffix
     * built from min/max: min 2 and max 2 gives " (select 2)", min 1 alone gives " (min: 1)", and
     * min 1 with max 3 gives " (min: 1, max: 3)".
     */
    private static void populateAdditionGroup(
            AdditionGroup additionGroup, Triple varsTriple, Set initiallyCheckedAdditions,
            Map quantities, Context context
    ) {
        // Integer min, Integer max, String title, Boolean multiSelectAllowed
        String minMaxStr = "";
        if (additionGroup.minSelection != null && additionGroup.minSelection.equals(additionGroup.maxSelection)) {
            minMaxStr = " (select " + additionGroup.minSelection + ")";
        } else if (additionGroup.minSelection != null || additionGroup.maxSelection != null) {
            minMaxStr = " (";
            if (additionGroup.minSelection != null) minMaxStr += "min: " + additionGroup.minSelection +
                    (additionGroup.maxSelection != null ? ", " : "");
            if (additionGroup.maxSelection != null) minMaxStr += "max: " + additionGroup.maxSelection;
            minMaxStr += ")";
        }
        ((TextView) varsTriple.getMiddle()).setText(additionGroup.title + minMaxStr);
        // Pre-checks every addition when the group is single-select, nothing was pre-checked, and
        // the group has no more additions than its minimum. For example, min 2 with exactly 2
        // additions leaves the user nothing to choose, so both start checked.
        boolean checkAllAdditions = !Boolean.TRUE.equals(additionGroup.multiSelectAllowed) &&
                (initiallyCheckedAdditions == null || initiallyCheckedAdditions.isEmpty()) &&
                additionGroup.minSelection != null && additionGroup.additions.size() <= additionGroup.minSelection;
        for (final ItemAddition addition : additionGroup.additions) {
            // With no quantities map every addition counts as 1. With a map that lacks this name
            // the value is null, and the display string then uses 1.
            final Double quantity = quantities == null ? Double.valueOf(1.0) : (Double) quantities.get(addition.name);
            final boolean checked;
            final String additionDisplayName = ReceiptItem.getAdditionString(addition.name, addition.getPrice(), quantity == null ? 1 : quantity);
            View additionView = LayoutInflater.from(context).inflate(R.layout.single_addition_picker, null);
            final CheckBox checkBox = additionView.findViewById(R.id.additionCheckbox);
            final View increaseButton = additionView.findViewById(R.id.increaseAdditionButton);
            final View decreaseButton = additionView.findViewById(R.id.decreaseAdditionButton);
            checkBox.setText(additionDisplayName);
            checkBox.setTag(addition.name);
            ((LinearLayout) varsTriple.getRight()).addView(additionView);
            // remove() takes matched names out of the caller's set. Once all groups and individual
            // additions are built, only names that matched nothing are left; showAdditionPicker
            // puts the first of those into the custom-addition field.
            checked = checkAllAdditions ||
                    (initiallyCheckedAdditions != null && initiallyCheckedAdditions.remove(addition.name));
            checkBox.setChecked(checked);
            // Only multi-select groups get working +/- buttons. Single-select groups hide them, so
            // each checked addition keeps quantity 1.
            if (additionGroup.multiSelectAllowed != null && additionGroup.multiSelectAllowed) {
                bindQuantityButtons(increaseButton, decreaseButton, checkBox, addition.name, addition.getPrice(), checkBox.isChecked());
            } else {
                increaseButton.setVisibility(View.GONE);
                decreaseButton.setVisibility(View.GONE);
            }
        }
        ((LinearLayout) varsTriple.getLeft()).setTag(additionGroup);
    }

    /**
     * Shows an email input, prefilled from the customer saved under the receipt's customerName
     * when that customer has an email. On OK the address is checked, pending receipts are
     * uploaded, and then the backend is asked to email the receipt by clientRef.
     */
    public static void showEmailReceiptDialog(final Receipt receipt, final Activity activity) {
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_email_input, null, false);
        final EditText emailText = dialogView.findViewById(R.id.emailText);
        // Try to prefill email
        Customer customer = ApplicationEx.getDatabase().getCustomer(receipt.customerName);
        if (customer != null && !TextUtils.isEmpty(customer.email)) {
            emailText.setText(customer.email);
        }
        // OK is given a null listener here and a real one after show. Without that, AlertDialog
        // would close on every OK press, even for an invalid address.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomAlertDialog)
                .setTitle(R.string.email_receipt)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Sets the focus listener and requests focus before show, so the dialog window opens with
        // the soft keyboard forced visible.
        showKeyboardOnFocusDialog(emailText, dialog);
        dialog.setOnShowListener((dialog1) -> bindEmailSendButton(emailText, activity, receipt, dialog, dialog1));
        // After the dialog closes, the keyboard is hidden 200 ms later on the main looper.
        dialog.setOnDismissListener((dialog1) -> onDialogDismissHideKeyboard(activity, dialog1));
        showDialogSafely(dialog);
    }

    /**
     * Shared by nextOrderSequenceNumber and peekOrderSequenceNumber. It builds "<device>-<order>"
     * from two preference values. When either is missing, it falls back to the whole seconds
     * elapsed since a fixed instant, which has no device prefix and is not stored.
     */
    private static String generateOrderSequenceNumber(boolean incrementAfter) {
        final Context appContext = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        final String deviceSeq = sharedPreferences.getString("DEVICE_SEQUENCE_NUMBER", null);
        final long orderSeq = sharedPreferences.getLong("ORDER_SEQUENCE_NUMBER", -1);
        // An ORDER_SEQUENCE_NUMBER below 0, including the -1 default when the key is missing,
        // counts as not set up, the same as an empty device number.
        if (TextUtils.isEmpty(deviceSeq) || orderSeq < 0) {
            return String.valueOf((System.currentTimeMillis() - 1556363874000L) / 1000);
        }

        if (incrementAfter) {
            // commit() is synchronous and reports failure, unlike apply(). That lets the code see
            // an increment that was not stored.
            final boolean success = sharedPreferences.edit()
                    .putLong("ORDER_SEQUENCE_NUMBER", orderSeq + 1)
                    .commit();
            // If the increment was not stored, returning "<device>-<order>" could hand the same
            // number out again on the next call, so the timestamp fallback is returned instead.
            if (!success) {
                final String generatedSequence = String.valueOf((System.currentTimeMillis() - 1556363874000L) / 1000);
                log.warn("Failed to sequence number increment. Current sequence: {}. Returning {}.", orderSeq, generatedSequence);
                return generatedSequence;
            }
        }
        return deviceSeq + "-" + orderSeq;
    }

    /**
     * Reads the comma-joined clientRef list written by addUploadedPrint. Putting it into a HashSet
     * collapses refs that were appended more than once. An empty or missing value gives an empty
     * set.
     */
    public static Set getUploadedPrints() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        final String uploadedPrintsString = pref.getString("UPLOADED_PRINTS", null);
        final Set uploadedReceiptClientRefs = new HashSet();
        if (!TextUtils.isEmpty(uploadedPrintsString)) {
            final String[] parts = uploadedPrintsString.split(Pattern.quote(","));
            uploadedReceiptClientRefs.addAll(Arrays.asList(parts));
        }
        return uploadedReceiptClientRefs;
    }

    /**
     * Device-local preference flags like this one use the text of a string resource as the key, so
     * that text must match the key under which the preference is written; false is the default.
     */
    public static boolean isNarrowPaperRoll() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getBoolean(
                ApplicationEx.getInstance().getString(R.string.receipt_printer_narrow_paper_roll),
                false
        );
    }

    /**
     * Success branch of the SMS request: closes the progress dialog, shows a toast and closes the
     * phone-number dialog. The unused argument and null return only fit the promise callback
     * shape.
     */
    private static Object onSmsSent(ProgressDialog progress, Activity activity, AlertDialog dialog, Object ignored) {
        dismissDialogSafely(progress);
        Toast.makeText(activity, R.string.sms_sent, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        return null;
    }

    /**
     * Passes now minus ten seconds as minDate and -1 as maxDate. showDatePicker applies only
     * positive limits, so the picker allows today onward and has no upper bound.
     */
    public static void attachDatePickerNoFuture(final EditText editText) {
        attachDatePicker(editText, System.currentTimeMillis() - 10000, -1);
    }

    /**
     * Enables or disables view and, depth first, every descendant. An exception at any level is
     * logged in that call and stops only that view's remaining children.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        try {
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    setEnabledRecursive(vg.getChildAt(i), enabled);
                }
            }
        } catch (Exception e) {
            log.warn("enableViewRecursive failed. {}", e.getLocalizedMessage(), e);
        }
    }

    public static String peekOrderSequenceNumber() {
        return generateOrderSequenceNumber(false);
    }

    /**
     * On API 21 and later the USB product name is used when the device reports one; otherwise the
     * device path name is used. The result is trimmed because saved printer names are later
     * compared with TextUtils.equals, where stray spaces would prevent a match.
     */
    public static String getUsbDeviceName(UsbDevice device) {
        String deviceName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deviceName = device.getProductName();
            if (deviceName != null) {
                return deviceName.trim();
            }
        }
        deviceName = device.getDeviceName();
        return deviceName.trim();
    }

    public static boolean isAutoCutterDisabled() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getBoolean(
                ApplicationEx.getInstance().getString(R.string.receipt_printer_no_auto_cutter),
                false
        );
    }

    /**
     * Shows the response itself when the backend failed with a String message, and a generic
     * failure text for anything else.
     */
    private static void onSmsFailed(ProgressDialog progress, Activity activity, Object response) {
        log.warn("Failed to send sms. {}", response);
        dismissDialogSafely(progress);
        Toast.makeText(activity, response instanceof String ? (String) response : activity.getString(R.string.failed_to_send_sms), Toast.LENGTH_SHORT).show();
    }

    /**
     * Seeds a Calendar from the field's current text, parsed with the default-locale date format;
     * text that fails to parse is cleared. The same Calendar is captured by the click listener and
     * updated by onDatePicked, so the picker reopens at the last chosen date.
     */
    public static void attachDatePicker(final EditText dateEditText, final long minDate, final long maxDate) {
        final Calendar calendar = Calendar.getInstance();
        final String dateStr = dateEditText.getText().toString();
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                calendar.setTime(DateFormat.getDateInstance().parse(dateStr));
            } catch (Exception ignored) {
                dateEditText.setText("");
            }
        }
        dateEditText.setOnClickListener((View v) -> showDatePicker(dateEditText, calendar, minDate, maxDate, v));
    }

    /**
     * Keeps ASCII letters and digits and replaces any other character with "_<char code>_", then
     * lowercases everything. For example, "Tea & Cake" becomes "tea_32__38__32_cake".
     * unescapeFirebaseKey reads the "_code_" form back but cannot restore the lost letter case. A
     * null input returns null.
     */
    public static String toSafeKey(String maybeUnsafeKey) {
        if (maybeUnsafeKey == null) return null;
        final StringBuilder safeKeyBuilder = new StringBuilder();
        for (char c : maybeUnsafeKey.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                safeKeyBuilder.append(c);
            } else {
                safeKeyBuilder.append('_').append(Integer.toString(c)).append('_');
            }
        }
        return safeKeyBuilder.toString().toLowerCase();
    }

    /**
     * Returns "<device>-<n>" from a counter that restarts each business day, or null when daily
     * reset is off or the increment cannot be committed. For example, with start 1 and a stored
     * counter of 57, the first call of a new day returns "<device>-1" and stores 2.
     */
    public static String nextDailySequenceNumber() {
        if (!isDailyResetOrderSequence()) return null;
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = sp.edit();
        // A missing initialization time reads as 0, so the first call ever takes the reset branch
        // below.
        final long lastResetTime = sp.getLong("DAILY_SEQUENCE_NUMBER_INITIALIZED_AT", 0);

        int startAt = getDailyStartSequence();
        int currentDailySeq = sp.getInt("DAILY_SEQUENCE_NUMBER", startAt);
        // getCurrentDayStart includes the configured day-start offset. A day started after the
        // last reset means the counter goes back to the configured start value.
        if (getCurrentDayStart(false) > lastResetTime) {
            edit.putLong("DAILY_SEQUENCE_NUMBER_INITIALIZED_AT", System.currentTimeMillis());
            currentDailySeq = startAt;
        }
        // The reset time and the incremented counter go into one editor and are committed
        // together, so either both are stored or neither is.
        edit.putInt("DAILY_SEQUENCE_NUMBER", currentDailySeq + 1);
        if (!edit.commit()) {
            log.warn("Failed to increment daily sequence number. Current sequence: {}.", currentDailySeq);
            return null;
        }
        // A missing device number gives "" here, so the result then reads like "-5".
        return sp.getString("DEVICE_SEQUENCE_NUMBER", "") + "-" + currentDailySeq;
    }

    /**
     * Returns an upper-case two-letter country code, or null. The SIM country is tried first. The
     * network country is tried only when the SIM gives nothing and the phone is not CDMA. Any
     * exception from the telephony service is logged and also leads to null.
     */
    public static String getCountryCode(final Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to get country. {}", e.getLocalizedMessage(), e);
        }
        return null;
    }

    public static boolean usesSmallerFont() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getBoolean(
                ApplicationEx.getInstance().getString(R.string.receipt_printer_use_smaller_font),
                false
        );
    }

    /**
     * Runs after uploadPendingReceipts finishes. The SMS request sends only the receipt's
     * clientRef, so it is made only when that upload succeeded; otherwise the progress dialog
     * closes and a retry toast is shown.
     */
    private static void sendSmsReceipt(Receipt receipt, String phoneNumber, ProgressDialog progress, Activity activity, AlertDialog dialog, Boolean success) {
        if (success) {
            BackendApi.getInstance().sendSmsReceipt(receipt.clientRef, phoneNumber)
                    .then((response) -> onSmsSent(progress, activity, dialog, response))
                    .fail((response) -> onSmsFailed(progress, activity, response));
        } else {
            dismissDialogSafely(progress);
            Toast.makeText(activity, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wires the +/- buttons and the checkbox of one addition row. The buttons are shown only while
     * the box is checked; the check listener keeps that in step and resets the quantity shown in
     * the text when the box is unchecked.
     */
    private static void bindQuantityButtons(final View increaseButton, final View decreaseButton, final CheckBox checkBox,
                                            final String additionName, final double additionPrice, final boolean checked
    ) {
        increaseButton.setOnClickListener((view) -> onAdditionPlus(additionName, checkBox, additionPrice, view));
        decreaseButton.setOnClickListener((view) -> onAdditionMinus(additionName, checkBox, additionPrice, view));
        checkBox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onAdditionCheckChanged(increaseButton, decreaseButton, checkBox, additionName, additionPrice, buttonView, isChecked)
        );
        increaseButton.setVisibility(checked ? View.VISIBLE : View.GONE);
        decreaseButton.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    /**
     * Treats values within 0.000001 of each other as equal. Both arguments are unboxed, so each
     * must be non-null.
     */
    public static boolean doublesEqual(Double d1, Double d2) {
        return Math.abs(d1 - d2) < 0.000001;
    }

    /**
     * Reads the single document with the largest orderKey, optionally limited to one branch. The
     * returned PrintResult resolves with that value plus 1, or with 1 when the collection has no
     * match, so callers get the next sequence value. Query failures reject it with the error
     * message.
     */
    public static PrintResult fetchLastValue(final String collectionName, final String orderKey, boolean filterByBranch, String branch) {
        final PrintResult result = new PrintResult();
        (filterByBranch ?
                getClientCollection(collectionName).whereEqualTo("branch", branch).orderBy(orderKey, Query.Direction.DESCENDING) :
                getClientCollection(collectionName).orderBy(orderKey, Query.Direction.DESCENDING)
        ).limit(1L)
                .get()
                .addOnSuccessListener((querySnapshot) -> onSequenceLoaded(result, orderKey, querySnapshot))
                .addOnFailureListener((e) -> logLastDocFailure(collectionName, orderKey, filterByBranch, branch, result, e));
        return result;
    }

    /**
     * Parses "Valid Room Ranges" into inclusive (start, end) Integer pairs. For example,
     * "100-120,200-210" gives (100,120) and (200,210). Entries without exactly one dash, or with
     * parts Integer.parseInt rejects, are logged and skipped. Parts are not trimmed, so " 200-210"
     * is skipped.
     */
    public static List getValidRoomRanges() {
        final List ranges = new ArrayList();
        final String validRangesSetting = getRoomRangesSetting();
        if (TextUtils.isEmpty(validRangesSetting)) return ranges;
        for (String range : validRangesSetting.split(Pattern.quote(","))) {
            final String[] startEnd = range.split(Pattern.quote("-"));
            if (startEnd.length != 2) {
                log.warn("Invalid room range: {}", range);
            } else {
                try {
                    final int startInt = Integer.parseInt(startEnd[0]);
                    final int endInt = Integer.parseInt(startEnd[1]);
                    ranges.add(new Pair(startInt, endInt));
                } catch (Exception e) {
                    log.warn("Failed to parse integers from room range " + range + ". " + e.getLocalizedMessage(), e);
                }
            }
        }
        return ranges;
    }

    /**
     * Accepts a non-empty reference of at most 10 characters, or a longer one that starts with
     * either of two fixed prefixes. For example, "ABC123" passes, while a 12-character reference
     * passes only with one of those prefixes.
     */
    public static boolean isPaymentReferenceValid(final String paymentReference) {
        return !TextUtils.isEmpty(paymentReference) &&
                (paymentReference.length() <= 10 ||
                        paymentReference.startsWith("upiper") ||
                        paymentReference.startsWith("pickme"));
    }

    /**
     * Checks the trimmed number against PhonePatterns. Returning early leaves the dialog open with
     * a toast. A valid number starts a progress dialog and uploads pending receipts before
     * sendSmsReceipt runs.
     */
    private static void onSmsSendClicked(final EditText phoneNumberEditText, final Activity activity, final Receipt receipt, final AlertDialog dialog, View v) {
        final String number = toStringOrEmpty(phoneNumberEditText.getText()).trim();
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(activity, R.string.enter_contact_number, Toast.LENGTH_SHORT).show();
            return;
        } else if (!PhonePatterns.phonePattern.matcher(number).matches()) {
            Toast.makeText(activity, R.string.contact_number_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progress = showProgressDialog(activity, activity.getString(R.string.sending_sms), activity.getString(R.string.please_wait), true);
        ReceiptUploader.uploadPendingReceipts((success) -> sendSmsReceipt(receipt, number, progress, activity, dialog, (Boolean) success));
    }

    /**
     * The focus listener is set before requestFocus so the focus gained right here also sets the
     * activity window to keep the soft keyboard visible.
     */
    public static void showKeyboardOnFocus(EditText editText, Activity activity) {
        try {
            editText.setOnFocusChangeListener((v, hasFocus) -> onActivityKeyboardFocus(activity, v, hasFocus));
            editText.requestFocus();
        } catch (Exception e) {
            log.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
        }
    }

    public static boolean floatsEqual(Float f1, Float f2) {
        return Math.abs(f1 - f2) < 0.000001;
    }

    public static String nextReturnSequenceNumber() {
        return generateReturnSequence(true);
    }

    public static String getRoomRangesSetting() {
        return (String) getSettings().get("Valid Room Ranges");
    }

    /**
     * Cached after the first read; see resetCaches.
     */
    public static boolean isWeightEmbeddedBarcodesEnabled() {
        if (weightBarcodesCache == null) {
            weightBarcodesCache = getBooleanSetting("Enable Weight Embedded Barcodes", false);
        }
        return weightBarcodesCache;
    }

    private static void bindSmsSendButton(EditText phoneNumberEditText, Activity activity, Receipt receipt, AlertDialog dialog, DialogInterface dialog1) {
        ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v) -> onSmsSendClicked(phoneNumberEditText, activity, receipt, dialog, v));
    }

    /**
     * Same as showKeyboardOnFocus, but the soft-input mode goes on the dialog's window, which can
     * be null before the dialog is shown; onKeyboardFocus checks for that.
     */
    public static void showKeyboardOnFocusDialog(EditText editText, Dialog dialog) {
        try {
            editText.setOnFocusChangeListener((v, hasFocus) -> onKeyboardFocus(dialog, v, hasFocus));
            editText.requestFocus();
        } catch (Exception e) {
            log.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Signs in to Firebase with the custom token. The listener is registered with loginActivity,
     * so the Task API drops it when that activity stops. onSignInComplete stores the tokens, user
     * and company, then calls callback with null on success or an error message on failure.
     */
    public static void signInWithCustomToken(FirebaseAuth mAuth, Activity loginActivity, String authToken, String firebaseToken, String companyName, final String userName, final JSONObject remoteCompanyDataJson, final SingleCallback callback) {
        log.info("Attempting to sign in to firebase");
        mAuth.signInWithCustomToken(firebaseToken)
                .addOnCompleteListener(loginActivity, (task) -> onSignInComplete(loginActivity, companyName, authToken, firebaseToken, userName, remoteCompanyDataJson, callback, task));
    }

    /**
     * Like generateOrderSequenceNumber but with a separate RETURN_SEQUENCE_NUMBER counter that
     * defaults to 1 and has no negative check. With device "3" and nothing stored, it returns
     * "3-1" and stores 2 when incrementing.
     */
    private static String generateReturnSequence(boolean incrementAfter) {
        final Context appContext = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        final String deviceSeq = sharedPreferences.getString("DEVICE_SEQUENCE_NUMBER", null);
        if (TextUtils.isEmpty(deviceSeq)) {
            return String.valueOf((System.currentTimeMillis() - 1556363874000L) / 1000);
        }
        final long returnSeq = sharedPreferences.getLong("RETURN_SEQUENCE_NUMBER", 1L);
        if (incrementAfter) {
            final boolean success = sharedPreferences.edit()
                    .putLong("RETURN_SEQUENCE_NUMBER", returnSeq + 1)
                    .commit();
            if (!success) {
                final String generatedSequence = String.valueOf((System.currentTimeMillis() - 1556363874000L) / 1000);
                log.warn("Failed to increment return sequence number. Current sequence: {}. Returning {}.", returnSeq, generatedSequence);
                return generatedSequence;
            }
        }
        return deviceSeq + "-" + returnSeq;
    }

    /**
     * Returns null when no template name has been saved; otherwise it returns whatever
     * LabelFormats.getFormat gives for the saved name.
     */
    public static LabelFormat getZplLabelTemplate(Context context) {
        String templateName = getZplLabelTemplateName(context);
        if (TextUtils.isEmpty(templateName)) return null;
        return LabelFormats.getFormat(templateName);
    }

    /**
     * Returns a new set, so neither input changes. Passing a null set throws from addAll.
     */
    public static Set unionOf(Set set1, Set set2) {
        Set union = new HashSet();
        union.addAll(set1);
        union.addAll(set2);
        return union;
    }

    /**
     * Target of the delayed runnable posted by scheduleKeyboardHide.
     */
    private static void hideKeyboardDelayed(Activity activity) {
        hideKeyboard(activity);
    }

    public static boolean clearSearchOnItemPick() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getBoolean(
                ApplicationEx.getInstance().getString(R.string.clear_search_on_item_pick),
                false
        );
    }

    /**
     * Returns null when the setting is absent, empty or not a valid JSON object; parse errors are
     * logged.
     */
    public static JSONObject getReceiptPrintTemplate() {
        String receiptPrintTemplateStr = (String) getSettings().get("Receipt Print Template");
        if (!TextUtils.isEmpty(receiptPrintTemplateStr)) {
            try {
                return new JSONObject(receiptPrintTemplateStr);
            } catch (JSONException e) {
                log.warn("Failed to parse A4 receipt template. {}", e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    public static String peekReturnSequence() {
        return generateReturnSequence(false);
    }

    public static String getZplLabelTemplateName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ZPL_LABEL_TEMPLATE_NAME", null);
    }

    /**
     * result is the outcome of the password check. Only a matching password lets the user's
     * privilege decide; otherwise the callback gets FALSE whatever the privilege.
     */
    private static void acceptPrivilegeResult(final SingleCallback callback, User user, String privilege, Boolean result) {
        if (result) {
            callback.accept(user.hasPrivilege(privilege));
        } else {
            callback.accept(Boolean.FALSE);
        }
    }

    /**
     * Posts the keyboard hide 200 ms later on the main looper instead of running it inside the
     * dismiss callback.
     */
    private static void scheduleKeyboardHide(Activity activity, DialogInterface dialog) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboardDelayed(activity), 200);
    }

    public static boolean printAllBarItems() {
        return getBooleanSetting("Print All Bar Items In KOT Printer 1", false);
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity. It returns null for contexts that
     * never reach one, such as the application context.
     */
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Scans the database's incomplete receipts for the same clientRef. When there is no match it
     * returns the argument itself, so callers always get a non-null receipt.
     */
    public static Receipt findMatchingReceipt(Receipt receipt) {
        final List ongoingReceipts = getOngoingReceipts();
        for (Receipt r : (List<Receipt>) ongoingReceipts) {
            if (TextUtils.equals(r.clientRef, receipt.clientRef)) {
                return r;
            }
        }
        return receipt; // failed to find ongoing matching receipt
    }

    /**
     * Matches the manufacturer and model strings exactly and with case; any other PAX model
     * returns false.
     */
    public static boolean isPaxDevice() {
        if ("PAX".equals(Build.MANUFACTURER)) {
            final String model = Build.MODEL;
            if ("E700".equals(model) || "E800".equals(model) || "A910".equals(model) || "A920".equals(model) || "A920 Pro".equals(model) || "IM30".equals(model)) {
                return true;
            }
        }
        return false;
    }

    private static Object onEmailSent(ProgressDialog progress, Activity activity, AlertDialog dialog, Object ignored) {
        dismissDialogSafely(progress);
        Toast.makeText(activity, R.string.email_sent, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        return null;
    }

    private static void markTopicSubscribed(Void ignored) {
        topicSubscribed = true;
    }

    public static boolean printAllKitchenItems() {
        return getBooleanSetting("Print All Kitchen Items In Printer 1", false);
    }

    /**
     * Count of ongoing receipts that have an aggregator, written by updateAggregatorOngoingCount;
     * 0 when it has never been written.
     */
    public static int getAggregatorOngoingOrderCount() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .getInt("aggregator_ongoing_order_count", 0);
    }

    public static List getOngoingReceipts() {
        return ApplicationEx.getDatabase().getIncompleteReceipts();
    }

    public static boolean isA4ReceiptEnabled() {
        return getBooleanSetting("Enable A4 Receipt Prints", false);
    }

    private static void onEmailFailed(ProgressDialog progress, Activity activity, Object response) {
        log.warn("Failed to send email. {}", response);
        dismissDialogSafely(progress);
        Toast.makeText(activity, R.string.failed_to_send_email, Toast.LENGTH_SHORT).show();
    }

    /**
     * After the receipt cache refresh succeeds, recounts aggregator orders from the database and
     * resolves result with null.
     */
    private static Object refreshAggregatorCount(PrintResult result, Object ignored) {
        updateAggregatorOngoingCount(ApplicationEx.getDatabase().getIncompleteReceipts());
        result.resolve(null);
        return null;
    }

    public static boolean printBillCategoryInRoomSummary() {
        return getBooleanSetting("Print Bill Category In Room Summary", false);
    }

    /**
     * Uses reflection over the public static int fields of Build.VERSION_CODES and returns the
     * name of the first field whose value equals SDK_INT. For static fields getInt ignores the
     * object passed in. When no field matches, it returns the default text.
     */
    public static String getAndroidVersionName() {
        final Field[] declaredFields = Build.VERSION_CODES.class.getFields();
        String codeName = "Unable to find version"; // Default display message
        for (Field field : declaredFields) {
            try {
                if (field.getInt(new Object()) == Build.VERSION.SDK_INT) {
                    codeName = field.getName();
                    break; // Name found. Quit loop.
                }
            } catch (Exception e) {
                log.warn("Exception occurred when getting field value. " + e.getLocalizedMessage(), e);
            }
        }
        return codeName;
    }

    public static List getOrderTags() {
        return getCommaSeparatedSetting("Order Tags");
    }

    public static boolean isAcrossMenuOrderingDisabled() {
        return getBooleanSetting("Disable Across Menu Ordering", false);
    }

    /**
     * Email counterpart of sendSmsReceipt. The backend is given only clientRef, so the request is
     * made only after the pending-receipt upload succeeded.
     */
    private static void sendEmailReceipt(Receipt receipt, String email, ProgressDialog progress, Activity activity, AlertDialog dialog, Boolean success) {
        if (success) {
            BackendApi.getInstance().emailReceipt(receipt.clientRef, email)
                    .then((ignored) -> onEmailSent(progress, activity, dialog, ignored))
                    .fail((response) -> onEmailFailed(progress, activity, response));
        } else {
            dismissDialogSafely(progress);
            Toast.makeText(activity, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same recount as refreshAggregatorCount, used when the cache refresh fails, so result still
     * resolves with null.
     */
    private static void refreshAggregatorCountOnError(PrintResult result, Object ignored) {
        updateAggregatorOngoingCount(ApplicationEx.getDatabase().getIncompleteReceipts());
        result.resolve(null);
    }

    public static boolean promptQuantityOnItemAdd() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getBoolean(
                ApplicationEx.getInstance().getString(R.string.prompt_quantity_on_item_add),
                false
        );
    }

    /**
     * Collects every name used in the category, category2 or category3 fields of available items,
     * then keeps the categories with those names. When a menu is active, only categories of that
     * menu are kept. The order follows getCategories.
     */
    public static List getFilteredCategories() {
        final List allItems = ApplicationEx.getDatabase().getAvailableItems();
        final Set filterCategoryNames = new HashSet();
        for (Item i : (List<Item>) allItems) {
            if (!TextUtils.isEmpty(i.category)) filterCategoryNames.add(i.category);
            if (!TextUtils.isEmpty(i.category2)) filterCategoryNames.add(i.category2);
            if (!TextUtils.isEmpty(i.category3)) filterCategoryNames.add(i.category3);
        }

        final List allCategories = ApplicationEx.getDatabase().getCategories();

        final String activeMenu = ApplicationEx.getActiveMenu();
        final List filteredCategories = new ArrayList();
        for (Category c : (List<Category>) allCategories) {
            if (filterCategoryNames.contains(c.name) &&
                    (TextUtils.isEmpty(activeMenu) || activeMenu.equals(c.menu))
            ) {
                filteredCategories.add(c);
            }
        }
        return filteredCategories;
    }

    /**
     * Parses entries like "Cash|Take Away,Card|Courier" into {Cash: Take Away, Card: Courier}.
     * Entries without exactly one "|" are skipped, and a later entry for the same payment method
     * replaces an earlier one. The commas are trimmed, but spaces around "|" are kept.
     */
    public static Map getPaymentMethodDeliveryMapping() {
        final List paymentToDeliveryStrings = getCommaSeparatedSetting("Payment Method Delivery Mapping");
        final Map pairs = new HashMap();
        for (String s : (List<String>) paymentToDeliveryStrings) {
            final String[] split = s.split(Pattern.quote("|"));
            if (split.length == 2) {
                pairs.put(split[0], split[1]);
            }
        }
        return pairs;
    }

    public static boolean isActivityGone(Activity activity) {
        return activity.isDestroyed() || activity.isFinishing();
    }

    /**
     * Checks the trimmed address against Android's email pattern. An invalid one shows a toast and
     * keeps the dialog open; a valid one shows progress and uploads pending receipts before
     * sendEmailReceipt runs.
     */
    private static void onEmailSendClicked(final EditText emailEditText, final Activity activity, final Receipt receipt, final AlertDialog dialog, View v) {
        final String email = toStringOrEmpty(emailEditText.getText()).trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(activity, R.string.enter_email_address, Toast.LENGTH_SHORT).show();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(activity, R.string.email_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progress = PosHelper.showProgressDialog(activity, activity.getString(R.string.sending_email), activity.getString(R.string.please_wait), true);
        ReceiptUploader.uploadPendingReceipts((success) -> sendEmailReceipt(receipt, email, progress, activity, dialog, (Boolean) success));
    }

    /**
     * With lazy sync, voidReceipt already ran onSuccess, so it runs here only when sync is not
     * lazy; each void therefore runs it once. A failed upload is only logged, because the upload
     * is retried later.
     */
    private static void onVoidReceiptSynced(boolean lazySync, Runnable onSuccess, Boolean success) {
        if (!success) {
            log.info("Failed to void ongoing receipt. Uploaded will be re-attempted when re-connected to backend.");
        }
        if (!lazySync) onSuccess.run();
        // A non-zero aggregator count may include the voided receipt, so it is recounted from the
        // database.
        if (getAggregatorOngoingOrderCount() > 0) refreshOngoingReceiptCount(false);
    }

    /**
     * The cached value includes the current user's privilege. After another user logs in the old
     * result stays until resetCaches runs.
     */
    public static boolean showMarginInOrderEntry() {
        if (showMarginCache == null) {
            showMarginCache = getBooleanSetting("Show Margin In Order Entry", false)
                    && ApplicationEx.hasPrivilege("View Sales Margin");
        }
        return showMarginCache;
    }

    public static String getBar2Printer() {
        return (String) getSettings().get("Bar 2 Printer");
    }

    /**
     * Maps a localized label to its PaymentType name; for example, the label for the card string
     * resource becomes "CARD". Any other text, such as a custom payment type, is returned
     * unchanged. Only four types are mapped here, while toPaymentTypeLabel also handles
     * COMPLEMENTARY and ROOM.
     */
    public static String toPaymentTypeKey(String paymentType) {
        if (paymentType.equals(ApplicationEx.getInstance().getString(R.string.card))) {
            return Receipt.PaymentType.CARD.name();
        } else if (paymentType.equals(ApplicationEx.getInstance().getString(R.string.cash))) {
            return Receipt.PaymentType.CASH.name();
        } else if (paymentType.equals(ApplicationEx.getInstance().getString(R.string.credit))) {
            return Receipt.PaymentType.CREDIT.name();
        } else if (paymentType.equals(ApplicationEx.getInstance().getString(R.string.cheque))) {
            return Receipt.PaymentType.CHEQUE.name();
        } else {
            return paymentType;
        }
    }

    public static boolean isAutoLogoutAtShiftEnd() {
        return getBooleanSetting("Auto Logout At Shift End", false);
    }

    private static void bindEmailSendButton(EditText emailEditText, Activity activity, Receipt receipt, AlertDialog dialog, DialogInterface dialog1) {
        ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener((v) -> onEmailSendClicked(emailEditText, activity, receipt, dialog, v));
    }

    /**
     * Offers the paired Bluetooth devices as radio buttons and resolves the returned PrintResult
     * with the chosen device name, after saving its name and address under the given preference
     * keys. It rejects with a message when the permission, the adapter or any paired device is
     * missing, and with null when the dialog closes without a choice.
     */
    public static PrintResult showBluetoothPrinterPicker(
            Context context, final String printerNamePrefsKey, final String printerAddressPrefsKey,
            boolean shouldAutoDetect, List preferredPrinterNames
    ) {
        final PrintResult result = new PrintResult();
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S), so the check blocks
        // older devices only when the SDK condition is also true.
        if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            result.reject("No bluetooth permission");
            return result;
        }
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            result.reject(context.getString(R.string.unable_to_scan_bluetooth));
            return result;
        }
        final Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices.isEmpty()) {
            result.reject(context.getString(R.string.no_bluetooth_devices_found));
            return result;
        }

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_usb_device_picker, null, false);
        final ViewGroup radioGroup = dialogView.findViewById(R.id.radioGroup);

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String savedPrinterAddress = defaultSharedPreferences.getString(printerAddressPrefsKey, null);
        RadioButton prevSaved = null;
        boolean noSavedPrinter = true;
        List radioButtons = new ArrayList();
        for (BluetoothDevice device : bondedDevices) {
            final RadioButton radioButton = new RadioButton(context);
            radioButton.setText(device.getName());
            radioButton.setTag(device.getAddress());
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
            // A device whose address matches the saved one is always preselected, and
            // noSavedPrinter then stops any later replacement.
            if (savedPrinterAddress != null && savedPrinterAddress.equals(device.getAddress())) {
                prevSaved = radioButton;
                noSavedPrinter = false;
            }
            // With no saved match so far, the first device is preselected and then replaced by
            // each later device whose name contains "PRINT". For example, [A, "XPrinter", B]
            // preselects XPrinter.
            if (noSavedPrinter && (prevSaved == null || (device.getName() != null && device.getName().toUpperCase().contains("PRINT")))) prevSaved = radioButton;
        }
        if (prevSaved != null) {
            prevSaved.setChecked(true);
        }

        // Set to true only by the OK handler before it dismisses, so the dismiss listener can tell
        // a real choice from cancel or back and rejects only in that case.
        final AtomicBoolean chosen = new AtomicBoolean(false);
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(R.string.select_bluetooth_printer)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener((dialog1) -> onPrinterPickerDismiss(chosen, result, dialog1))
                .create();
        dialog.setOnShowListener((dialog1) ->
                bindPrinterPickerOk(radioButtons, context, printerNamePrefsKey, printerAddressPrefsKey, chosen, dialog, result, dialog1));
        showDialogSafely(dialog);
        return result;
    }

    /**
     * Builds the additions dialog for one item. Addition groups fill up to six fixed slots, and
     * individual additions go into two checkbox lists. onConfirmed gets the list of
     * ReceiptItemAddition values once every group's min/max check passes. checkedAdditions is
     * changed in place: matched names are removed from it.
     */
    public static void showAdditionPicker(final Context context, final Item item, Set checkedAdditions, Map quantities, final SingleCallback onConfirmed) {
        final View additionsPickerView = LayoutInflater.from(context).inflate(R.layout.dialog_select_additions, null);

        final LinearLayout additionGroup1 = additionsPickerView.findViewById(R.id.additionGroup1Container);
        final LinearLayout additionGroup2 = additionsPickerView.findViewById(R.id.additionGroup2Container);
        final LinearLayout additionGroup3 = additionsPickerView.findViewById(R.id.additionGroup3Container);
        final LinearLayout additionGroup4 = additionsPickerView.findViewById(R.id.additionGroup4Container);
        final LinearLayout additionGroup5 = additionsPickerView.findViewById(R.id.additionGroup5Container);
        final LinearLayout additionGroup6 = additionsPickerView.findViewById(R.id.additionGroup6Container);
        final LinearLayout checkBoxContainer3 = additionsPickerView.findViewById(R.id.individualAdditionsContainer);

        final TextView additionGroup1Label = additionsPickerView.findViewById(R.id.additionGroup1TitleText);
        final TextView additionGroup2Label = additionsPickerView.findViewById(R.id.additionGroup2TitleText);
        final TextView additionGroup3Label = additionsPickerView.findViewById(R.id.additionGroup3TitleText);
        final TextView additionGroup4Label = additionsPickerView.findViewById(R.id.additionGroup4TitleText);
        final TextView additionGroup5Label = additionsPickerView.findViewById(R.id.additionGroup5TitleText);
        final TextView additionGroup6Label = additionsPickerView.findViewById(R.id.additionGroup6TitleText);

        final LinearLayout additionCheckboxes1 = additionsPickerView.findViewById(R.id.additionGroup1CheckboxContainer);
        final LinearLayout additionCheckboxes2 = additionsPickerView.findViewById(R.id.additionGroup2CheckboxContainer);
        final LinearLayout additionCheckboxes3 = additionsPickerView.findViewById(R.id.additionGroup3CheckboxContainer);
        final LinearLayout additionCheckboxes4 = additionsPickerView.findViewById(R.id.additionGroup4CheckboxContainer);
        final LinearLayout additionCheckboxes5 = additionsPickerView.findViewById(R.id.additionGroup5CheckboxContainer);
        final LinearLayout additionCheckboxes6 = additionsPickerView.findViewById(R.id.additionGroup6CheckboxContainer);

        final List availableGroupTriples = new ArrayList();
        availableGroupTriples.add(new ImmutableTriple(additionGroup1, additionGroup1Label, additionCheckboxes1));
        availableGroupTriples.add(new ImmutableTriple(additionGroup2, additionGroup2Label, additionCheckboxes2));
        availableGroupTriples.add(new ImmutableTriple(additionGroup3, additionGroup3Label, additionCheckboxes3));
        availableGroupTriples.add(new ImmutableTriple(additionGroup4, additionGroup4Label, additionCheckboxes4));
        availableGroupTriples.add(new ImmutableTriple(additionGroup5, additionGroup5Label, additionCheckboxes5));
        availableGroupTriples.add(new ImmutableTriple(additionGroup6, additionGroup6Label, additionCheckboxes6));

        final LinearLayout checkBoxContainer1 = additionsPickerView.findViewById(R.id.checkBoxContainer1);
        final LinearLayout checkBoxContainer2 = additionsPickerView.findViewById(R.id.checkBoxContainer2);

        final TextView selectItemLabel = additionsPickerView.findViewById(R.id.itemNameText);
        final EditText customAdditionEditText = additionsPickerView.findViewById(R.id.customAdditionEditText);
        final TextView additionErrorText = additionsPickerView.findViewById(R.id.additionErrorText);

        final List groupViewVars = new ArrayList();
        for (AdditionGroup additionGroup : item.additionGroups) {
            // There are only six group slots; further groups are logged and left out of the
            // dialog.
            if (availableGroupTriples.isEmpty()) {
                log.warn("Too many addition groups: {}", item.additionGroups.size());
                break;
            }
            // Taking slot 0 each time fills the slots in the item's group order, and whatever is
            // left over is hidden below.
            final Triple group = (Triple) availableGroupTriples.remove(0);
            populateAdditionGroup(additionGroup, group, checkedAdditions, quantities, context);
            groupViewVars.add(group);
        }
        for (Triple group : (List<Triple>) availableGroupTriples) {
            ((LinearLayout) group.getLeft()).setVisibility(View.GONE);
        }

        final List additionEntries = new ArrayList(item.additions.entrySet());
        // Sorts the individual additions by name so their order does not depend on the map's
        // iteration order.
        Collections.sort(additionEntries, (e1, e2) -> compareEntriesByKey((Map.Entry) e1, (Map.Entry) e2));
        for (Map.Entry additionEntry : (List<Map.Entry>) additionEntries) {
            final String additionName = (String) additionEntry.getKey();
            final Double quantity = quantities == null ? Double.valueOf(1.0) : (Double) quantities.get(additionName);
            final boolean checked;
            final ItemAddition itemAddition = (ItemAddition) additionEntry.getValue();
            final String additionDisplayName = ReceiptItem.getAdditionString(additionName, itemAddition.getPrice(), quantity == null ? 1 : quantity);
            View additionView = LayoutInflater.from(context).inflate(R.layout.single_addition_picker, null);
            final CheckBox checkBox = additionView.findViewById(R.id.additionCheckbox);
            final View increaseButton = additionView.findViewById(R.id.increaseAdditionButton);
            final View decreaseButton = additionView.findViewById(R.id.decreaseAdditionButton);
            checkBox.setText(additionDisplayName);
            checkBox.setTag(additionName);
            // As in populateAdditionGroup, remove() takes matched names out, so only unmatched
            // names remain for the custom field.
            checked = checkedAdditions != null && checkedAdditions.remove(additionName);
            checkBox.setChecked(checked);
            // Additions whose display text starts with "-" go into the second list with the minus
            // removed and no quantity buttons; all others go into the first list with working +/-
            // buttons.
            if (additionDisplayName.startsWith("-")) {
                final String displayNameWithoutMinus = checkBox.getText().toString().replaceFirst(Pattern.quote("-"), "");
                checkBox.setText(displayNameWithoutMinus);
                checkBoxContainer2.addView(additionView);
                increaseButton.setVisibility(View.GONE);
                decreaseButton.setVisibility(View.GONE);
            } else {
                checkBoxContainer1.addView(additionView);
                bindQuantityButtons(increaseButton, decreaseButton, checkBox, additionName, itemAddition.getPrice(), checked);
            }
        }
        if (checkBoxContainer2.getChildCount() == 0) {
            checkBoxContainer2.setVisibility(View.GONE);
        }
        if (item.additions.isEmpty()) {
            checkBoxContainer3.setVisibility(View.GONE);
        }

        selectItemLabel.setText(item.displayName);

        // A name left over after all matching is taken to be a free-text addition and is put into
        // the custom field; only the first such name is shown.
        if (checkedAdditions != null && !checkedAdditions.isEmpty()) {
            customAdditionEditText.setText((CharSequence) checkedAdditions.iterator().next());
        }

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setView(additionsPickerView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The OK handler is attached in onAdditionDialogShow so a failed group check keeps the
        // dialog open.
        dialog.setOnShowListener((dialog1) ->
                onAdditionDialogShow(selectItemLabel, context, dialog, checkBoxContainer1, checkBoxContainer2, groupViewVars, additionErrorText, customAdditionEditText, onConfirmed, dialog1));
        showDialogSafely(dialog);
    }

    public static String getBar3Printer() {
        return (String) getSettings().get("Bar 3 Printer");
    }

    /**
     * Reverse of toPaymentTypeKey, also covering COMPLEMENTARY and ROOM. Unknown names, including
     * null, are returned unchanged.
     */
    public static String toPaymentTypeLabel(String paymentType) {
        if (TextUtils.equals(paymentType, Receipt.PaymentType.CARD.name())) {
            return ApplicationEx.getInstance().getString(R.string.card);
        } else if (TextUtils.equals(paymentType, Receipt.PaymentType.CASH.name())) {
            return ApplicationEx.getInstance().getString(R.string.cash);
        } else if (TextUtils.equals(paymentType, Receipt.PaymentType.CREDIT.name())) {
            return ApplicationEx.getInstance().getString(R.string.credit);
        } else if (TextUtils.equals(paymentType, Receipt.PaymentType.CHEQUE.name())) {
            return ApplicationEx.getInstance().getString(R.string.cheque);
        } else if (TextUtils.equals(paymentType, Receipt.PaymentType.COMPLEMENTARY.name())) {
            return ApplicationEx.getInstance().getString(R.string.complementary);
        } else if (TextUtils.equals(paymentType, Receipt.PaymentType.ROOM.name())) {
            return ApplicationEx.getInstance().getString(R.string.room);
        } else {
            return paymentType;
        }
    }

    public static boolean isBillCategoriesEnabled() {
        return getBooleanSetting("Enable Bill Categories", false);
    }

    private static void hideKeyboardSafely(Activity activity) {
        hideKeyboard(activity);
    }

    /**
     * Picks a USB printer and asks for permission to use it. The returned PrintResult resolves
     * with the UsbDevice once permission is granted, and rejects when permission is denied or no
     * device is available. Without forcePicker, the saved device, or else a preferred one, is
     * requested directly; otherwise a picker is shown.
     */
    public static PrintResult requestUsbPrinterPermission(
            Context context, final String printerNamePrefsKey, boolean forcePicker,
            Set ignoredDeviceNames, Set preferredPrinterNames, boolean showClearOnPicker
    ) {
        final PrintResult result = new PrintResult();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        UsbDevice autoChosenDevice = null;
        final String savedPrinterName = defaultSharedPreferences.getString(printerNamePrefsKey, null);

        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // pickerMap below is keyed by device name, so if two attached devices report the same
        // name, only the later one is offered.
        final Map deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            result.reject(context.getString(R.string.no_usb_device_found));
            return result;
        }

        final Map pickerMap = new HashMap();
        for (UsbDevice d : (Collection<UsbDevice>) deviceList.values()) {
            final String deviceName = getUsbDeviceName(d);
            // Devices on the ignore list are skipped, except the one whose name matches the saved
            // printer.
            if (ignoredDeviceNames.contains(deviceName) && !TextUtils.equals(deviceName, savedPrinterName)) {
                log.info("USB device ignored: {}", deviceName);
                continue;
            }
            pickerMap.put(deviceName, d);
            if (!forcePicker) {
                // A match with the saved name ends the loop at once. A preferred name only records
                // the device and keeps looking, so a later saved match still wins.
                if (TextUtils.equals(savedPrinterName, deviceName)) {
                    autoChosenDevice = d; // early break
                    break;
                } else if (preferredPrinterNames.contains(deviceName)) {
                    autoChosenDevice = d;
                }
            }
        }

        // The action string includes the current time, so each call registers for its own
        // broadcast and does not pick up a permission answer meant for another call.
        final String ACTION_USB_PERMISSION = "USB_PERMISSION_" + System.currentTimeMillis();
        final IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                final String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    log.info("Printer permission result received");
                    // The receiver unregisters itself on the first matching broadcast, granted or
                    // not; every path through the picker leaves it registered until this answer or
                    // onDismissWithoutChoice.
                    context.unregisterReceiver(this);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        final String deviceName = getUsbDeviceName(usbDevice);
                        log.info("Printer permission granted. Device: {}", deviceName);
                        // On grant the device name is saved under printerNamePrefsKey, so next
                        // time the auto-choose step finds it without showing the picker.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(printerNamePrefsKey, deviceName)
                                .apply();
                        result.resolve(usbDevice);
                    } else {
                        log.info("Printer permission denied");
                        result.reject(context.getString(R.string.permission_denied));
                        if (context instanceof Activity)
                            showSnackbarResId((Activity) context, R.string.permission_denied, true);
                    }
                }
            }
        };
        final int sdkInt = Build.VERSION.SDK_INT;
        // From API 33 the exported flag is given explicitly, so the broadcast that UsbManager
        // fires through the PendingIntent can reach this runtime receiver.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, intentFilter);
        }
        if (autoChosenDevice != null) {
            log.info("Printer device found. requesting permission");
            // FLAG_MUTABLE from API 31, plus FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT from API 34
            usbManager.requestPermission(autoChosenDevice, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                    sdkInt >= Build.VERSION_CODES.S ? (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT : PendingIntent.FLAG_MUTABLE) : 0));
        } else {
            // Every device was filtered out by the ignore list, so the receiver just registered is
            // removed before rejecting.
            if (pickerMap.isEmpty()) {
                context.unregisterReceiver(usbReceiver);
                result.reject(context.getString(R.string.no_usb_device_found));
            } else {
                final Runnable r = () -> showUsbPrinterPicker(context, pickerMap, preferredPrinterNames, savedPrinterName, result, showClearOnPicker, printerNamePrefsKey, usbManager, ACTION_USB_PERMISSION, usbReceiver);
                // The picker builds views and a dialog, so it runs on the main thread, posted
                // there when the caller is on another thread.
                if (isMainThread()) r.run();
                else new Handler(Looper.getMainLooper()).post(r);
            }
        }
        return result;
    }

    /**
     * Returns null when show() throws, so callers must allow for null.
     */
    public static AlertDialog showBuilderDialogSafely(final AlertDialog.Builder builder) {
        try {
            return builder.show();
        } catch (Exception e) {
            log.warn("Failed to show dialog. error: {}", e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * A missing, empty or zero setting still gives 1 bar; decimals are truncated by getIntSetting
     * first.
     */
    public static int getBarCount() {
        return Math.max(getIntSetting("Bar Count"), 1);
    }

    /**
     * Returns null when nothing is stored or the stored text is not a JSON array, so callers can
     * treat both the same as no pending prints.
     */
    public static JSONArray getPendingKotBotPrints() {
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String receiptsStr = sharedPreferences.getString("PENDING_UPLOAD_KOT_BOT_PRINTS", null);
        if (TextUtils.isEmpty(receiptsStr)) return null;

        try {
            return new JSONArray(receiptsStr);
        } catch (JSONException e) {
            final String errorMsg = "Failed to parse json array from pending upload kot/bot prints string: " + receiptsStr + ". Error: " + e.getLocalizedMessage();
            log.warn(errorMsg, e);
            return null;
        }
    }

    /**
     * Defaults to allowed when the setting is missing or empty; any other non-empty value besides
     * "true" turns it off.
     */
    public static boolean isCardPaymentAllowed() {
        return getBooleanSetting("Card Payments Allowed", true);
    }

    /**
     * Same delayed hide as scheduleKeyboardHide, used by the email dialog.
     */
    private static void onDialogDismissHideKeyboard(Activity activity, DialogInterface dialog) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboardSafely(activity), 200);
    }

    /**
     * LOCKED keeps the current orientation and FULL_SENSOR lets any rotation follow the sensor.
     * Failures are logged.
     */
    public static void setOrientation(final Activity activity, boolean locked) {
        final int orientation = locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        try {
            activity.setRequestedOrientation(orientation);
        } catch (Exception e) {
            log.warn("Exception occurred. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Not cancelable, so the user must pick Update, which opens the store page, or Cancel.
     */
    public static void showUpdateDialog(final Activity activity, String message) {
        showBuilderDialogSafely(new AlertDialog.Builder(activity, R.style.CustomAlertDialog)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.new_version_available_title)
                .setMessage(message)
                .setPositiveButton(R.string.update, (dialog, which) -> openGooglePlay(activity, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false));
    }

    public static String getBarPrinter() {
        return (String) getSettings().get("Bar Printer");
    }

    /**
     * Returns null when nothing is stored or the text is not a JSON array.
     */
    public static JSONArray getPendingReceiptPrints() {
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String receiptsStr = sharedPreferences.getString("PENDING_UPLOAD_RECEIPT_PRINTS", null);
        if (TextUtils.isEmpty(receiptsStr)) return null;

        try {
            return new JSONArray(receiptsStr);
        } catch (JSONException e) {
            final String errorMsg = "Failed to parse json array from pending upload receipt prints string: " + receiptsStr + ". Error: " + e.getLocalizedMessage();
            log.warn(errorMsg, e);
            return null;
        }
    }

    public static boolean isChequePaymentAllowed() {
        return getBooleanSetting("Cheque Payments Allowed", false);
    }

    /**
     * On success, stores the tokens, company, backend URL and user names, refreshes API headers,
     * updates the data-clean time and applies the company download. It then calls callback with
     * null. On failure, callback gets the task's message, or a generic one when the task has no
     * exception.
     */
    private static void onSignInComplete(Activity loginActivity, String companyName, String authToken, String firebaseToken, String userName, JSONObject remoteCompanyDataJson, SingleCallback callback, Task task) {
        if (task.isSuccessful()) {
            log.info("Firebase login successful");
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(loginActivity);
            final SharedPreferences.Editor edit = sp.edit();
            final String previousCompanyName = sp.getString("COMPANY_NAME", null);
            final String previousBaseUrl = sp.getString("BACKEND_URL", null);
            // A change of company or backend URL means the stored data belongs to another account
            // or server, so all preferences except PREVIOUS_AUTH_TOKEN are wiped and the data
            // caches are cleared.
            if (!companyName.equals(previousCompanyName) || !loginActivity.getString(R.string.base_url).equals(previousBaseUrl)) {
                final String previousAuthToken = sp.getString("PREVIOUS_AUTH_TOKEN", null);
                // SharedPreferences applies clear() before the puts of the same editor whatever
                // the call order, so the value put right after, and the puts below, survive.
                edit.clear();
                edit.putString("PREVIOUS_AUTH_TOKEN", previousAuthToken);
                AppDataCache.clearStoredData();
                AppDataCache.clearCaches();
            }
            edit.putString("AUTH_TOKEN", authToken);
            edit.putString("FIREBASE_AUTH_TOKEN", firebaseToken);
            edit.putString("COMPANY_NAME", companyName);
            edit.putString("BACKEND_URL", loginActivity.getString(R.string.base_url));
            edit.putString("USER_NAME", userName);
            edit.putString("AUTO_LOGOUT_VERSION", "2");
            // A single apply() at the end writes every put made on this editor, including the
            // clear above.
            edit.putString("LAST_LOGGED_IN_USER_NAME", userName).apply();
            BackendApi.refreshHeaders();
            ApplicationEx.updateDataCleanTime();
            AppDataCache.handleCompanyDownloadResponse(remoteCompanyDataJson, true, getDeviceId());
            callback.accept(null); // token storage successful
        } else {
            final Exception exception = task.getException();
            log.warn("signInWithCustomToken:failure", exception);
            callback.accept(exception == null ? loginActivity.getString(R.string.authentication_failed) : exception.getLocalizedMessage());
        }
    }

    public static void logActivityOpened(final Activity activity) {
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        firebaseAnalytics.logEvent("open_activity_" + activity.getClass().getSimpleName(), null);
    }

    /**
     * Plays the alert tone and shows a dismissable dialog naming the barcode. Its message view is
     * made focusable and given focus once the dialog is shown.
     */
    public static void showBarcodeNotFound(final Context context, String barcode) {
        playBarcodeNotFoundTone();
        log.info("Unidentified barcode {}", barcode);
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.barcode_not_found)
                .setMessage("Item with barcode " + barcode + " not found")
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .create();
        dialog.setOnShowListener((dialog1) -> focusMessage(dialog, dialog1));
        showDialogSafely(dialog);
    }

    /**
     * For example, amount "500" and category "Food" give "Bill_Food_500".
     */
    public static String buildBillKey(String billAmount, String billCategory) {
        return "Bill_" + billCategory + "_" + billAmount;
    }

    public static List getMenus() {
        return AppDataCache.getMenus();
    }

    public static boolean isComplementaryPaymentAllowed() {
        return getBooleanSetting("Complementary Payments Allowed", false);
    }

    /**
     * Resolves with null when nothing matched and with the first document as an Item otherwise.
     * Only results that came from the server, not the local cache, are reported to the backend's
     * fetch log. Failures reject with the logged error message.
     */
    private static void onLoadItemComplete(PrintResult result, String collectionName, Task task) {
        final QuerySnapshot snapshot = task.isSuccessful() ? (QuerySnapshot) task.getResult() : null;
        if (task.isSuccessful() && snapshot != null) {
            if (snapshot.isEmpty()) {
                result.resolve(null);
            } else {
                if (!snapshot.getMetadata().isFromCache()) {
                    BackendApi.getInstance().logFirestoreFetch(collectionName, snapshot.size());
                }
                result.resolve(Item.fromDataSnapshot(snapshot.iterator().next()));
            }
        } else {
            final String errorText = logFailure(task.getException(), "Failed to load item from firestore to check barcode").getLocalizedMessage();
            result.reject(errorText);
        }
    }

    public static void logOnCreate(final Activity activity) {
        final String className = activity.getClass().getSimpleName();
        log.info("onCreate {}", className);
        FirebaseCrashlytics.getInstance().log("onCreate " + className);
    }

    /**
     * Exceptions from show(), for example when the window is gone, are logged instead of thrown.
     */
    public static void showDialogSafely(Dialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
            log.warn("Failed to show dialog. error: {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns (overdue days, outstanding amount); a zero or negative amount gives (0, 0.0). Days
     * are whole days, cut off toward zero: a due date 3.5 days ago gives 3, and a due date in the
     * future gives a negative count.
     */
    public static Pair getClientBillOverdue() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        final float outstanding = sp.getFloat("CLIENT_BILL_OVERDUE", 0);
        if (floatsEqual(outstanding, 0.0f) || outstanding < 0) {
            return new Pair(0, 0.0f);
        }
        final long dueDateMillis = sp.getLong("CLIENT_BILL_DUE_DATE", 0);
        final Date dueDate = new Date(dueDateMillis);
        // 86400 * 1000 is the number of milliseconds in a day.
        final int overdueDays = (int) ((System.currentTimeMillis() - dueDate.getTime()) / (86400 * 1000));
        return new Pair(overdueDays, outstanding);
    }

    public static String getPreReceiptPrinter() {
        return (String) getSettings().get("Pre Receipt Printer");
    }

    public static boolean isCreditPaymentAllowed() {
        return getBooleanSetting("Credit Payments Allowed", true);
    }

    /**
     * The stored value is read as a Number so long and double Firestore values both work; the
     * result is that value plus 1.
     */
    private static void onSequenceLoaded(PrintResult result, String sequenceKey, QuerySnapshot querySnaps) {
        if (querySnaps.size() == 0) {
            // start at 1
            result.resolve(1);
        } else {
            // increment
            final DocumentSnapshot snap = querySnaps.getDocuments().get(0);
            final Number sequenceAsNum = (Number) snap.get(sequenceKey);
            result.resolve(sequenceAsNum.longValue() + 1);
        }
    }

    public static void logOnDestroy(final Activity activity) {
        final String className = activity.getClass().getSimpleName();
        log.info("onDestroy {}", className);
        FirebaseCrashlytics.getInstance().log("onDestroy " + className);
    }

    public static void showOrderUpdateFailed(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(R.string.order_update_check_failed)
                .setMessage(R.string.check_internet_and_retry)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        showDialogSafely(dialog);
    }

    /**
     * Missing or empty values give defaultValue. Any other value is true only when it is exactly
     * "true", so "True" or "yes" count as false.
     */
    private static boolean getBooleanSetting(String key, boolean defaultValue) {
        final String sval = (String) getSettings().get(key);
        return !TextUtils.isEmpty(sval) ? TextUtils.equals(sval, "true") : defaultValue;
    }

    /**
     * Parses the receipts stored under prefKey; entries that cannot be parsed are skipped, and the
     * synced flag is left as stored.
     */
    public static List getReceiptsFromPref(String prefKey) {
        return parseReceipts(getPrefSavedReceiptsJson(prefKey), false);
    }

    /**
     * Returns true for anything that is not a PaymentType name, including null and configured
     * custom payment types.
     */
    public static boolean isCustomPaymentType(final String paymentType) {
        for (Receipt.PaymentType pt : Receipt.PaymentType.values()) {
            if (pt.name().equals(paymentType)) return false;
        }
        return true;
    }

    private static void logLastDocFailure(String collectionName, String orderKey, boolean filterByBranch, String branch, PrintResult result, Exception e) {
        log.warn("Failed to get last doc of collection: {}, key: {}, prbranchKeys: {}, branch: {}, error: {}", collectionName, orderKey, filterByBranch, branch, e.getLocalizedMessage(), e);
        result.reject(e.getLocalizedMessage());
    }

    /**
     * Logs a long string in 4000-character pieces, recursing on the rest; a 9000-character string
     * is logged as 4000, 4000 and 1000 characters.
     */
    public static void logLongMessage(String string, final Logger log) {
        if (string.length() > 4000) {
            log.info(string.substring(0, 4000));
            logLongMessage(string.substring(4000), log);
        } else {
            log.info(string);
        }
    }

    /**
     * Returns whether the popup actually opened, so callers can react to a failure.
     */
    public static boolean showPopupSafely(PopupMenu popup) {
        try {
            popup.show();
            return true;
        } catch (Exception exception) {
            log.warn("Failed to show popup. error: {}", exception.getLocalizedMessage(), exception);
            return false;
        }
    }

    /**
     * Falls back to the "none" value from resources when no integration type is stored.
     */
    public static String getCardIntegrationType(final Context context) {
        final String noIntegrationValue = context.getString(R.string.card_payment_integration_type_none);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.card_payment_integration_key),
                noIntegrationValue
        );
    }

    /**
     * Never returns null: a missing or unparsable value gives an empty array, so callers can
     * append to it directly.
     */
    private static JSONArray getPrefSavedReceiptsJson(String prefKey) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        final String receiptsStr = sharedPreferences.getString(prefKey, null);
        JSONArray receiptsArray = new JSONArray();
        if (!TextUtils.isEmpty(receiptsStr)) {
            try {
                receiptsArray = new JSONArray(receiptsStr);
            } catch (JSONException e) {
                log.warn("getPrefSavedReceiptsJson - Failed to parse receipts string. {}. receipts: {}", e.getLocalizedMessage(), receiptsStr, e);
            }
        }
        return receiptsArray;
    }

    public static boolean includeCustomerInfoInReceipt() {
        return getBooleanSetting("Include Customer Info In Receipt", false);
    }

    /**
     * Rejects with null when the dialog closed without a choice, for example by cancel or back.
     */
    private static void onPrinterPickerDismiss(AtomicBoolean chosen, PrintResult result, DialogInterface dialog) {
        if (!chosen.get()) result.reject(null);
    }

    /**
     * Turns the field into a read-only dropdown: with no key listener and no focus it cannot be
     * typed into, and a tap hides the keyboard and opens the suggestion list.
     */
    public static void setupDropdownField(final AppCompatAutoCompleteTextView autoCompleteTextView) {
        autoCompleteTextView.setKeyListener(null);
        autoCompleteTextView.setFocusable(false);
        autoCompleteTextView.setOnClickListener((view) -> onDropdownClick(autoCompleteTextView, view));
    }

    public static void showConfigurePrinterDialog(final Context context, int titleResId, DialogInterface.OnDismissListener onDismissListener) {
        showDialogSafely(new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(titleResId)
                .setMessage(R.string.configure_printer_instruction)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismissListener)
                .create());
    }

    /**
     * Returns a fixed "Bill" label for one specific company name and the charge string resource
     * for every other company.
     */
    public static String getChargeLabel(final Context context) {
        if ("flowerdream".equals(ApplicationEx.getCompanyName())) {
            return "Bill";
        }
        return context.getString(R.string.charge);
    }

    /**
     * Reads a JSON string array saved by setPrefSavedStringList. A missing or unparsable value
     * gives an empty list, and single entries that fail are logged and skipped.
     */
    public static List getPrefSavedStringList(String prefKey) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());

        final String valuesStr = sharedPreferences.getString(prefKey, "");
        if (TextUtils.isEmpty(valuesStr)) return new ArrayList();
        try {
            final JSONArray array = new JSONArray(valuesStr);
            final int length = array.length();
            final List values = new ArrayList();
            for (int i = 0; i < length; i++) {
                try {
                    values.add(array.getString(i));
                } catch (Exception e) {
                    log.warn("getPrefSavedStringList - pref name: {}. failed to get string from json array: {}. index: {}, error: {}", prefKey, array, i, e.getLocalizedMessage(), e);
                }
            }
            return values;
        } catch (JSONException e) {
            log.warn("getPrefSavedStringList - Failed to parse json array from bill categories pref string. {}. categories string: {}", e.getLocalizedMessage(), valuesStr, e);
        }
        return new ArrayList();
    }

    /**
     * Counts receipts since today's business-day start against getMaxOpenReceipts. That limit is
     * unlimited unless the client bill is more than 10 days overdue.
     */
    public static boolean isReceiptLimitReached() {
        return ApplicationEx.getDatabase().getReceipts(getCurrentDayStart(false)).size() >= getMaxOpenReceipts();
    }

    /**
     * Saves the checked device's name and address and resolves result with the name. If no button
     * is checked, nothing happens and the dialog stays open.
     */
    private static void onPrinterSelected(List radioButtons, Context context, String printerNamePrefsKey, String printerAddressPrefsKey, AtomicBoolean chosen, AlertDialog dialog, PrintResult result, View v) {
        for (Object o : radioButtons) {
            final RadioButton radioButton = (RadioButton) o;
            if (radioButton.isChecked()) {
                final String chosenPrinterName = radioButton.getText().toString();
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(printerNamePrefsKey, chosenPrinterName)
                        .putString(printerAddressPrefsKey, (String) radioButton.getTag()).apply();
                // chosen must be set before dismiss(), because dismiss fires
                // onPrinterPickerDismiss at once and would otherwise reject.
                chosen.set(true);
                dialog.dismiss();
                result.resolve(radioButton.getText().toString());
                break;
            }
        }
    }

    /**
     * Only the Yes button marks the receipt prepared; Cancel closes the dialog without calling
     * callback.
     */
    public static void confirmMarkPrepared(final Context context, Receipt receipt, final PairCallback callback) {
        showBuilderDialogSafely(new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(R.string.confirm_mark_prepared)
                .setMessage(R.string.are_you_sure_mark_prepared)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> markReceiptPrepared(receipt, context, callback, dialog, which))
                .setNegativeButton(android.R.string.cancel, null));
    }

    /** Asks for a reason in reasonText (part of view); OK with an empty reason keeps the dialog open. */
    public static void showReasonDialog(final Context context, int titleId, View view, final TextView reasonText, final SingleCallback onReason) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(titleId)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // OK was given a null listener so the dialog stays open on an empty reason; this
        // replacement closes it only once the reason is non-empty.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String reason = toStringOrEmpty(reasonText.getText()).trim();
            if (TextUtils.isEmpty(reason)) {
                Toast.makeText(context, R.string.enter_reason, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            onReason.accept(reason);
        }));
        showDialogSafely(dialog);
    }

    /**
     * Returns null when the dialog cannot be shown. Passing that null to dismissDialogSafely
     * throws inside its try, which is caught and logged.
     */
    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        try {
            return ProgressDialog.show(context, title, message, indeterminate);
        } catch (Exception e) {
            log.warn("Failed to show progress dialog. {}", e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Splits a setting on commas and trims each part. Empty parts in the middle stay as "", while
     * String.split drops trailing empty parts: "a,,b," gives ["a", "", "b"]. A missing or blank
     * value gives an immutable empty list.
     */
    private static List getCommaSeparatedSetting(String key) {
        final String value = (String) getSettings().get(key);
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        final String[] split = value.split(Pattern.quote(","));
        final List list = new ArrayList();
        for (String s : split) {
            list.add(s.trim());
        }
        return list;
    }

    /**
     * Defaults to 2 only when the key is absent. A key that is present but empty reads as 0
     * through getIntSetting, and the result is cached until resetCaches.
     */
    public static int getPriceDecimalPoints() {
        if (decimalPointsCache == null) {
            decimalPointsCache = getSettings().containsKey("Price Decimal Points") ? getIntSetting("Price Decimal Points") : 2;
        }
        return decimalPointsCache;
    }

    public static boolean isKotBotEnforced() {
        return getBooleanSetting("Enforce KOT/BOT printing", false);
    }

    private static void bindPrinterPickerOk(List radioButtons, Context context, String printerNamePrefsKey, String printerAddressPrefsKey, AtomicBoolean chosen, AlertDialog dialog, PrintResult result, DialogInterface dialog1) {
        ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener((v) -> onPrinterSelected(radioButtons, context, printerNamePrefsKey, printerAddressPrefsKey, chosen, dialog, result, v));
    }

    /**
     * PAX terminals open the drawer through the PAX DAL; other devices send a drawer pulse through
     * the configured receipt printer. Both run on a new thread because they do device I/O. With no
     * network, USB or Bluetooth receipt printer, the configure dialog is shown instead.
     */
    public static void openCashDrawer(final Context context) {
        if (isPaxDevice()) {
            new Thread(() -> openPaxCashDrawer()).start();
        } else {
            final Printer receiptPrinter = ApplicationEx.getReceiptPrinter();
            if (receiptPrinter == null && ApplicationEx.getReceiptUsbDevice() == null && ApplicationEx.getReceiptBluetoothDevice() == null) {
                showConfigurePrinterDialog(context, R.string.receipt_printer_not_configured, null);
                return;
            }
            // The callback only logs the outcome; the caller gets no signal that the drawer opened
            // or failed.
            final PrinterController printerController = new PrinterController(receiptPrinter, context, new PrinterController.PrintCallback() {
                @Override
                public void onSuccess() {
                    log.info("Cash drawer opened");
                }

                @Override
                public void onFailure(final String failureReason) {
                    log.info("Failed to open cash drawer. {}", failureReason);
                }
            });
            new Thread(() -> openCashDrawerDevice(printerController)).start();
        }
    }

    /**
     * Wraps the text in a white font tag and shows it in a Snackbar on the content view; if that
     * throws, a Toast with the same resource is shown instead.
     */
    public static void showSnackbarResId(final Activity activity, int messageResId, boolean isLong) {
        try {
            final String messageHtml = "<font color=\"#ffffff\">" + activity.getString(messageResId) + "</font>";
            Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    Html.fromHtml(messageHtml),
                    isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } catch (Exception exception) {
            log.warn("Failed to show snackbar " + messageResId + ". " + exception.getLocalizedMessage() + ". showing toast instead.", exception);
            Toast.makeText(activity, messageResId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static double getCreditCardExcessFeePercent() {
        return getDoubleSetting("Credit Card Excess Fee Percentage");
    }

    /**
     * Uses the configured number of decimal places with HALF_UP rounding; see formatAmount.
     */
    public static String formatPrice(double price) {
        return formatAmount(price, false);
    }

    public static boolean isExplicitServiceCharge() {
        return getBooleanSetting("Explicit Service Charge", false);
    }

    /**
     * Cancel or back after no choice unregisters the permission receiver and rejects with null.
     * After OK, chosen is true and the receiver is left registered to receive the permission
     * broadcast.
     */
    private static void onDismissWithoutChoice(AtomicBoolean chosen, PrintResult result, DialogInterface dialog, Context context, BroadcastReceiver usbReceiver) {
        if (chosen.get()) return;
        context.unregisterReceiver(usbReceiver);
        result.reject(null);
    }

    public static String ifEmptyUse(String stringValue, String ifBlank) {
        return TextUtils.isEmpty(stringValue) ? ifBlank : stringValue;
    }

    /**
     * Unlike showSnackbarResId, messageText is placed into HTML as is, so markup in it is
     * interpreted by Html.fromHtml.
     */
    public static void showSnackbar(final Activity activity, String messageText, boolean isLong) {
        try {
            final String messageHtml = "<font color=\"#ffffff\">" + messageText + "</font>";
            Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    Html.fromHtml(messageHtml),
                    isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } catch (Exception exception) {
            log.warn("Failed to show snackbar " + messageText + ". " + exception.getLocalizedMessage() + ". showing toast instead.", exception);
            Toast.makeText(activity, messageText, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static String getCurrencyCode() {
        return (String) getSettings().get("Currency Code");
    }

    /**
     * The double passes through Double.toString, so its shortest decimal text is what gets
     * rounded: 2.675 with 2 places gives "2.68", while new BigDecimal(2.675) would hold 2.67499...
     * and give "2.67". noDecimals rounds to a whole number, for example 2.5 gives "3".
     */
    public static String formatAmount(double price, boolean noDecimals) {
        return new BigDecimal(Double.toString(price)).setScale(noDecimals ? 0 : getPriceDecimalPoints(), RoundingMode.HALF_UP).toString();
    }

    public static boolean isGiftCardsEnabled() {
        return getBooleanSetting("Enable Gift Cards", false);
    }

    /**
     * Removes the saved printer name and resolves with null. The dismiss that follows still runs
     * onDismissWithoutChoice, because chosen stays false; that unregisters the permission
     * receiver.
     */
    private static void onUsbCleared(String printerNamePrefsKey, Context context, PrintResult result, DialogInterface dialog, int which) {
        log.info("USB device cleared: {}", printerNamePrefsKey);
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(printerNamePrefsKey).apply();
        result.resolve(null);
    }

    /**
     * Shows date and number fields, prefilled from cheque when given. The returned PrintResult
     * resolves with a new Cheque once the date parses. It is not settled when the dialog is
     * cancelled.
     */
    public static PrintResult showChequeDetailsDialog(final Context context, final Cheque cheque) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_enter_cheque_details, null);
        final EditText chequeDateEditText = dialogView.findViewById(R.id.chequeDateText);
        final EditText chequeNumberEditText = dialogView.findViewById(R.id.chequeNumberText);
        PosHelper.attachDatePickerNoFuture(chequeDateEditText);
        if (cheque != null) {
            if (cheque.chequeDate > 0) {
                final String chequeDateStr = DateFormat.getDateInstance().format(new Date(cheque.chequeDate));
                chequeDateEditText.setText(chequeDateStr);
            }
            if (!TextUtils.isEmpty(cheque.chequeNumber)) {
                chequeNumberEditText.setText(cheque.chequeNumber);
            }
        }

        final PrintResult result = new PrintResult();
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener((dialog1) -> bindChequeOkButton(chequeDateEditText, context, chequeNumberEditText, result, dialog1));
        showDialogSafely(dialog);
        return result;
    }

    /**
     * Not cancelable; OK opens the system date settings.
     */
    public static void showTimeIncorrectDialog(final Activity activity) {
        showBuilderDialogSafely(new AlertDialog.Builder(activity, R.style.CustomAlertDialog)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.time_incorrect_title)
                .setMessage(R.string.time_incorrect_description)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> openDateSettings(activity, dialog, which))
                .setCancelable(false));
    }

    /**
     * Parses the open shift saved by saveCurrentShift. Returns null when none is stored or the
     * JSON cannot be parsed.
     */
    public static Shift getCurrentShift() {
        final String currentShiftStr = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .getString("CURRENT_SHIFT", "");
        if (TextUtils.isEmpty(currentShiftStr)) {
            return null;
        }

        try {
            return Shift.fromJson(new JSONObject(currentShiftStr));
        } catch (JSONException e) {
            log.warn("Failed to parse current shift json {}. error: {}", currentShiftStr, e.getLocalizedMessage(), e);
            return null;
        }
    }

    public static boolean isKotTrueCopyEnabled() {
        return getBooleanSetting("Print KOT/BOT True Copy", false);
    }

    public static boolean isGoodsReturnsSupported() {
        return getBooleanSetting("Goods Returns Supported", false);
    }

    /**
     * Requests permission for the device behind the checked button; the receiver registered in
     * requestUsbPrinterPermission settles result when the system answers. chosen is set before
     * dismiss so the dismiss listener keeps that receiver registered.
     */
    private static void onUsbPrinterPicked(
            Map pickerMap, String printerNamePrefsKey, AtomicBoolean chosen, UsbManager usbManager,
            Context context, String ACTION_USB_PERMISSION, AlertDialog dialog, View v
    ) {
        log.info("Printer picker ok clicked");
        for (Map.Entry entry : (Set<Map.Entry>) pickerMap.entrySet()) {
            final RadioButton radioButton = (RadioButton) entry.getKey();
            if (radioButton.isChecked()) {
                log.info("Printer picked: {}. Requesting permission for device. Pref key: {}", radioButton.getText(), printerNamePrefsKey);
                chosen.set(true);
                final UsbDevice usbDevice = (UsbDevice) entry.getValue();
                final int sdkInt = Build.VERSION.SDK_INT;
                // FLAG_MUTABLE from API 31, plus FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT from API 34
                usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                        sdkInt >= Build.VERSION_CODES.S ? (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT : PendingIntent.FLAG_MUTABLE) : 0));
                dialog.dismiss();
                break;
            }
        }
    }

    /**
     * Runs the system ping binary for one packet and blocks the calling thread until it exits.
     * Exit code 0, meaning a reply came back, gives true; any other exit code or exception gives
     * false.
     */
    public static boolean pingHost(String host) {
        final Runtime runtime = Runtime.getRuntime();
        try {
            final String[] command = {"/system/bin/ping", "-c", "1", host};
            final Process process = runtime.exec(command);
            final int exitValue = process.waitFor();
            return exitValue == 0;
        } catch (Exception e) {
            log.warn("Exception occurred in ping. " + e.getLocalizedMessage(), e);
        }
        return false;
    }

    /**
     * Same pattern as showEmailReceiptDialog without prefill: OK is wired after show so an invalid
     * number keeps the dialog open.
     */
    public static void showSmsReceiptDialog(final Receipt receipt, final Activity activity) {
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_phone_number_input, null, false);
        final EditText contactNumberEditText = dialogView.findViewById(R.id.contactNumberText);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomAlertDialog)
                .setTitle(R.string.sms_receipt)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        showKeyboardOnFocusDialog(contactNumberEditText, dialog);
        dialog.setOnShowListener((dialog1) -> bindSmsSendButton(contactNumberEditText, activity, receipt, dialog, dialog1));
        dialog.setOnDismissListener((dialog1) -> scheduleKeyboardHide(activity, dialog1));
        showDialogSafely(dialog);
    }

    public static List getCustomPaymentTypes() {
        return getCommaSeparatedSetting("Custom Payment Types");
    }

    public static boolean isReceiptTrueCopy() {
        return getBooleanSetting("Print Receipt True Copy", false);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static void bindUsbPickerOk(
            Map pickerMap, String printerNamePrefsKey, AtomicBoolean chosen, UsbManager usbManager,
            Context context, String ACTION_USB_PERMISSION, AlertDialog dialog, DialogInterface dialog1
    ) {
        ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener((v) -> onUsbPrinterPicked(pickerMap, printerNamePrefsKey, chosen, usbManager, context, ACTION_USB_PERMISSION, dialog, v));
    }

    /**
     * Starts an 800 ms alert tone, then a second one 300 ms later through
     * playBarcodeNotFoundToneOnly, so the two overlap into a repeated beep. Each ToneGenerator is
     * released after 800 ms.
     */
    public static void playBarcodeNotFoundTone() {
        try {
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 800);
            new Handler(Looper.getMainLooper()).postDelayed(() -> toneGenerator.release(), 800);

            // play barcode not found tone more than once.
            new Handler(Looper.getMainLooper()).postDelayed(() -> playBarcodeNotFoundToneOnly(), 300);
        } catch (Exception e) {
            log.warn("Failed to play barcode not found tone. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Cached after the first read; see resetCaches.
     */
    public static boolean isSortByCategory() {
        if (sortByCategoryCache == null) {
            sortByCategoryCache = getBooleanSetting("Sort Items By Category", false);
        }
        return sortByCategoryCache;
    }

    public static String getCustomReceiptField1() {
        return (String) getSettings().get("Custom Receipt Field 1");
    }

    /**
     * Shows at most two decimals and drops trailing zeros: 2.5 gives "2.5" and 3.0 gives "3".
     * DecimalFormat rounds HALF_EVEN and uses the default locale's decimal separator.
     */
    public static String formatDecimal(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    public static boolean includeIndividualReceiptsInSummary() {
        return getBooleanSetting("Include Individual Receipts In Summary", false);
    }

    /**
     * Builds the USB picker from the name-to-device map. The preselected button is the first
     * device whose name contains "PRINT" or is preferred, unless the saved name appears, which
     * wins at any position. If nothing qualifies, the first button is checked, so OK always has a
     * selection.
     */
    private static void showUsbPrinterPicker(
            Context context, Map deviceList, Set preferredPrinterNames, String savedPrinterName,
            PrintResult result, boolean showClearOnPicker, String printerNamePrefsKey,
            UsbManager usbManager, String ACTION_USB_PERMISSION, BroadcastReceiver usbReceiver
    ) {
        if (context instanceof Activity && isActivityGone((Activity) context)) return;
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_usb_device_picker, null, false);
        final ViewGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        // A LinkedHashMap keeps buttons in insertion order, so the fallback below checks the first
        // one added.
        final Map pickerMap = new LinkedHashMap();
        RadioButton prevSaved = null;
        for (Object o1 : deviceList.entrySet()) {
            final Map.Entry entry = (Map.Entry) o1;
            final RadioButton radioButton = new RadioButton(context);
            final String deviceName = (String) entry.getKey();
            radioButton.setText(deviceName);
            radioGroup.addView(radioButton);
            pickerMap.put(radioButton, entry.getValue());
            if ((prevSaved == null && (deviceName.toUpperCase().contains("PRINT") || preferredPrinterNames.contains(deviceName))) || deviceName.equals(savedPrinterName)) {
                prevSaved = radioButton;
            }
        }
        if (prevSaved != null) {
            prevSaved.setChecked(true);
        } else {
            final RadioButton prevPicked = (RadioButton) ((Map.Entry) pickerMap.entrySet().iterator().next()).getKey();
            prevPicked.setChecked(true);
        }

        final AtomicBoolean chosen = new AtomicBoolean(false);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(R.string.select_usb_printer)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener((dialog) -> onDismissWithoutChoice(chosen, result, dialog, context, usbReceiver));
        // The Clear button appears only when the caller allows it and a printer name is saved.
        if (showClearOnPicker && !TextUtils.isEmpty(savedPrinterName)) {
            dialogBuilder.setNeutralButton(R.string.clear, (dialog, which) -> onUsbCleared(printerNamePrefsKey, context, result, dialog, which));
        }
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener((dialog1) -> bindUsbPickerOk(pickerMap, printerNamePrefsKey, chosen, usbManager, context, ACTION_USB_PERMISSION, dialog, dialog1));
        showDialogSafely(dialog);
    }

    public static boolean printLogoInTrueCopy() {
        return getBooleanSetting("Print Logo In True Copy", false);
    }

    /**
     * Splits into pieces of len characters, the last one shorter: "abcdefg" with 3 gives ["abc",
     * "def", "g"]. An empty string gives [""], not an empty list.
     */
    public static List splitIntoChunks(String str, int len) {
        final List chunks = new ArrayList((str.length() + len - 1) / len);
        if (TextUtils.isEmpty(str)) {
            chunks.add("");
        } else {
            for (int start = 0; start < str.length(); start += len) {
                chunks.add(str.substring(start, Math.min(str.length(), start + len)));
            }
        }
        return chunks;
    }

    public static String getCustomReceiptField2() {
        return (String) getSettings().get("Custom Receipt Field 2");
    }

    public static String getReceiptBottomMessage1() {
        return (String) getSettings().get("Receipt Bottom Message 1");
    }

    public static boolean includeItemPriceInReceipt() {
        return getBooleanSetting("Include Item Price In Receipt", false);
    }

    /**
     * Hides any open keyboard before showing the list so the dropdown is not covered.
     */
    private static void onDropdownClick(final AppCompatAutoCompleteTextView autoCompleteTextView, View view) {
        final Activity activity = PosHelper.findActivity(view);
        if (activity != null) PosHelper.hideKeyboard(activity);
        autoCompleteTextView.showDropDown();
    }

    /**
     * Asks the backend whether to prompt for a store review at most once in 604800000 ms, which is
     * seven days. The time is stored only when the backend says yes. Every path shown resolves
     * result with null, whether or not a review was made.
     */
    public static PrintResult requestReviewIfDue(Activity activity) {
        final PrintResult result = new PrintResult();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final long lastReviewPromptTime = preferences.getLong("LAST_REVIEW_PROMPT_TIME", 0);
        if (lastReviewPromptTime > System.currentTimeMillis() - 604800000L) {
            log.info("Not prompting review. Last prompt time: {}", lastReviewPromptTime);
            result.resolve(null);
            return result;
        }
        BackendApi.getInstance().shouldPromptReview().then((shouldPrompt) -> onReviewPromptResult(activity, preferences, "LAST_REVIEW_PROMPT_TIME", result, shouldPrompt));
        return result;
    }

    /**
     * Subscribes to a messaging topic named after the company. The flag stops repeat subscribes in
     * this process; nothing is done while no company name is stored.
     */
    public static void subscribeToNotifications() {
        final String firebaseTopicName = ApplicationEx.getCompanyName();
        if (!topicSubscribed && !TextUtils.isEmpty(firebaseTopicName)) {
            FirebaseMessaging.getInstance().subscribeToTopic(firebaseTopicName)
                    .addOnSuccessListener((ignored) -> markTopicSubscribed(ignored));
        }
    }

    public static String getCustomReceiptField3() {
        return (String) getSettings().get("Custom Receipt Field 3");
    }

    public static String getReceiptCompanyName() {
        return (String) getSettings().get("Receipt Company Name");
    }

    // The stored company name is the client id; the downloaded company's own name is shown when known.
    public static String getCompanyDisplayName(String clientId) {
        com.alrirel.pos.data.Company company = ApplicationEx.getCompany();
        return company != null && !TextUtils.isEmpty(company.mCompanyName) ? company.mCompanyName : clientId;
    }

    public static boolean includeItemSalesInSummary() {
        return getBooleanSetting("Include Item Sales In Summary", false);
    }

    private static void onMarkPreparedResult(ProgressDialog progress, PairCallback callback, Boolean success, String message) {
        dismissDialogSafely(progress);
        callback.accept(success, message);
    }

    public static String removeTrailingChar(String str) {
        return str.length() > 0 ? str.substring(0, str.length() - 1) : str;
    }

    /**
     * Lowercases the first letter of every word except the first in each "."-separated sentence,
     * and adds a dot after each sentence only when there are several. "Hello World. Good Day"
     * gives "Hello world. Good day.", while "Hello World." has one part after split and gives
     * "Hello world" without the dot.
     */
    public static String toSentenceCase(String str) {
        final StringBuilder sb = new StringBuilder();
        final String[] sentences = str.split(Pattern.quote("."));
        for (int i = 0; i < sentences.length; i++) {
            final String sentence = i > 0 ? sentences[i].trim() : sentences[i];
            final String[] words = sentence.split(" ");
            sb.append(i > 0 ? " " : "");
            sb.append(words[0]);
            sb.append(words.length > 1 ? " " : "");
            for (int j = 1; j < words.length; j++) {
                final String w = words[j];
                final String sw = w.substring(0, 1).toLowerCase() + w.substring(1);
                sb.append(sw);
                if (j < words.length - 1) sb.append(" ");
            }
            if (sentences.length > 1) sb.append(".");
        }
        return sb.toString();
    }

    public static List getHiddenMenusFromCustomer() {
        return getCommaSeparatedSetting("Hidden Menus From Customer");
    }

    /**
     * Builds the same key as buildItemKeyFromParts from the item's fields, so items created
     * through getOrCreateReceiptItem can be matched again.
     */
    public static String buildItemKey(ReceiptItem receiptItem) {
        return buildItemKeyFromParts(receiptItem.itemName,
                receiptItem.additions,
                receiptItem.additionQuantities,
                receiptItem.mealCourse,
                receiptItem.itemPrice,
                receiptItem.giftCardCode
        );
    }

    public static boolean isKotBotEnabled() {
        return getBooleanSetting("Enable KOT/BOT", false);
    }

    /**
     * Shows progress, then asks the backend to mark the receipt's refNumber as prepared;
     * onMarkPreparedResult closes the progress dialog and passes the result on.
     */
    private static void markReceiptPrepared(Receipt receipt, final Context context, final PairCallback callback, DialogInterface dialog, int which) {
        log.info("Marking receipt prepared: " + receipt.getLogString());
        final ProgressDialog progress = showProgressDialog(context,
                context.getString(R.string.marking_prepared), context.getString(R.string.please_wait), true);
        BackendApi.getInstance().setReceiptPrepared(receipt.refNumber, (success, message) -> onMarkPreparedResult(progress, callback, (Boolean) success, (String) message));
    }

    /**
     * Removes every null element in place and returns the same list. A list that cannot be changed
     * throws inside the try; the error is logged and the list is returned unchanged.
     */
    public static List removeNullReceipts(List receipts, boolean isInternal) {
        try {
            final boolean removed = receipts.removeAll(Collections.singleton(null));
            if (removed && isInternal) {
                log.warn("Null receipts found in receipts list");
            }
        } catch (Exception e) {
            log.warn("Exception occurred when removing duplicates from list. {}", e.getLocalizedMessage(), e);
        }
        return receipts;
    }

    /**
     * force first refreshes the receipt cache from the backend and then recounts; on success and
     * failure alike result resolves with null. Without force it recounts at once from the
     * database.
     */
    public static PrintResult refreshOngoingReceiptCount(boolean force) {
        final PrintResult result = new PrintResult();
        if (force) {
            ReceiptCache.getInstance().newCachePromise()
                    .then((ignored) -> refreshAggregatorCount(result, ignored))
                    .fail((ignored) -> refreshAggregatorCountOnError(result, ignored));
        } else {
            updateAggregatorOngoingCount(ApplicationEx.getDatabase().getIncompleteReceipts());
            result.resolve(null);
        }
        return result;
    }

    /**
     * More than 10 overdue days caps receipts at 10 per day; otherwise there is no limit.
     */
    public static int getMaxOpenReceipts() {
        final int overdueDays = (Integer) getClientBillOverdue().first;
        return overdueDays > 10 ? 10 : Integer.MAX_VALUE;
    }

    /**
     * Joins the parts with "|": "Tea", its additions string, no meal course, price 120 with 2
     * decimals and no gift card give "Tea|<additions>||120.00|". Formatting the price makes 120
     * and 120.0 give the same key.
     */
    public static String buildItemKeyFromParts(String itemName, LinkedHashMap additions, Map additionQuantities, String mealCourse, double itemPrice, String giftCardCode) {
        return itemName + "|" +
                ReceiptItem.getAdditionsStringStatic(additions, additionQuantities) + "|" +
                toStringOrEmpty(mealCourse) + "|" +
                formatPrice(itemPrice) + "|" +
                toStringOrEmpty(giftCardCode);
    }

    public static boolean useLargeFontForKotBot() {
        return getBooleanSetting("Use Large Font For KOT/BOT", false);
    }

    /**
     * A failure to get the DAL is logged, rethrown and caught again by the outer handler, so no
     * exception leaves this method. A null cash drawer is logged and skipped.
     */
    private static void openPaxCashDrawer() {
        try {
            final IDAL dal;
            try {
                dal = NeptuneLiteUser.getInstance().getDal(ApplicationEx.getInstance().getApplicationContext());
            } catch (Exception e) {
                log.warn("Exception occurred when connecting to PAX device. {}", e.getLocalizedMessage(), e);
                throw new Epos2Exception(e.getLocalizedMessage(), e);
            }
            final ICashDrawer paxCashDrawer = dal.getCashDrawer();
            if (paxCashDrawer == null) {
                log.info("PAX cash drawer null");
                return;
            }
            log.info("Opening PAX cash drawer");
            paxCashDrawer.open();
            log.info("PAX cash drawer opened");
        } catch (Exception e) {
            log.warn("Exception occurred when opening PAX cash drawer. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Runs on a new thread; removePrefSavedReceipt holds its own lock for the whole
     * read-change-write.
     */
    public static void removePrefSavedReceiptAsync(String clientRef, String prefKey) {
        new Thread(() -> PosHelper.removePrefSavedReceipt(prefKey, clientRef)).start();
    }

    /**
     * Counts receipts with a non-empty aggregator and stores the count for
     * getAggregatorOngoingOrderCount.
     */
    public static void updateAggregatorOngoingCount(List ongoingReceipts) {
        int count = 0;
        for (Object ongoingReceipt : ongoingReceipts) {
            final Receipt receipt = (Receipt) ongoingReceipt;
            if (!TextUtils.isEmpty(receipt.aggregator)) count++;
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        sharedPreferences.edit().putInt("aggregator_ongoing_order_count", count).apply();
    }

    /**
     * A missing or non-positive setting gives 1.
     */
    public static int getDailyStartSequence() {
        return Math.max(getIntSetting("Start Daily Order Sequence At"), 1);
    }

    /**
     * Returns the cached copy for the same clientRef when there is one, otherwise the argument
     * itself.
     */
    public static Receipt getCachedReceipt(Receipt receipt) {
        final Receipt cacheReceipt = (Receipt) receiptCache.get(receipt.clientRef);
        if (cacheReceipt != null) return cacheReceipt;
        return receipt;
    }

    public static boolean isLazyServerSync() {
        return getBooleanSetting("Lazy Server Sync", true);
    }

    /**
     * Sends the drawer pulse through the printer controller only when the printer starts up;
     * failures are logged.
     */
    private static void openCashDrawerDevice(PrinterController printerController) {
        try {
            if (printerController.initializePrinter()) {
                printerController.getPrinterWrapper().pulseDrawer(0, -2);
                printerController.printData();
            }
        } catch (Exception e) {
            log.warn("Exception occurred when opening cash drawer. " + e.getLocalizedMessage(), e);
        }
    }

    public static String stripTrailingDot(String string) {
        return string != null && string.endsWith(".") ? string.substring(0, string.length() - 1) : string;
    }

    /**
     * Raises printedQuantity to the recorded value for each item matched by buildItemKey; it never
     * lowers it. Null arrays or maps do nothing.
     */
    private static void applyPrintedQuantities(ReceiptItem[] receiptItems, Map printedItemQuantities) {
        if (receiptItems == null || printedItemQuantities == null) return;
        for (ReceiptItem item : receiptItems) {
            final Double printed = (Double) printedItemQuantities.get(PosHelper.buildItemKey(item));
            if (printed != null && printed > item.printedQuantity) {
                item.printedQuantity = printed;
            }
        }
    }

    /**
     * Finds the container's ReceiptItem with the same name, additions, meal course, price and gift
     * card code, or creates one, then adds quantity. Adding the same item twice with identical
     * options gives one line with the summed quantity.
     */
    public static ReceiptItem getOrCreateReceiptItem(ReceiptFragment.ReceiptFragmentContainer container, Item item, LinkedHashMap additions, Map additionQuantities, String mealCourse, double quantity, final String giftCardCode) {
        final String key = PosHelper.buildItemKeyFromParts(item.name, additions, additionQuantities, mealCourse, item.getPrice(true), giftCardCode);
        ReceiptItem receiptItem = (ReceiptItem) container.getReceiptItems().get(key);
        if (receiptItem == null) {
            receiptItem = new ReceiptItem();
            receiptItem.itemName = item.name;
            receiptItem.itemDisplayName = item.displayName;
            receiptItem.categoryName = item.getCategoryName();
            receiptItem.categoryName2 = item.category2;
            receiptItem.categoryName3 = item.category3;
            receiptItem.menu = item.menu;
            receiptItem.itemPrice = item.getPrice(true);
            receiptItem.collectLocation = item.collectLocation;
            receiptItem.taxable = item.taxable;
            receiptItem.noServiceCharge = item.noServiceCharge;
            receiptItem.mealCourse = mealCourse;
            receiptItem.additions.clear();
            receiptItem.additions.putAll(additions);
            receiptItem.additionQuantities.clear();
            receiptItem.additionQuantities.putAll(additionQuantities);
            receiptItem.updateAdditionCollectLocations(item);
            receiptItem.valuationMethod = item.valuationMethod;
            receiptItem.giftCardCode = giftCardCode;
            // originalPrice comes from the database copy's getPrice(false), or the current price
            // when that is null. When the item is not in the database, originalPrice is left at
            // its default.
            final Item original = ApplicationEx.getDatabase().getItem(item.name);
            if (original != null) {
                final Double originalPrice = original.getPrice(false);
                receiptItem.originalPrice = originalPrice == null ? receiptItem.itemPrice : originalPrice;
            }
            container.getReceiptItems().put(key, receiptItem);
        }
        receiptItem.quantity += quantity;
        return receiptItem;
    }

    /**
     * The setting is in minutes: "240" gives 14,400,000 ms, so days start at 04:00. A missing or
     * non-numeric value gives 0.
     */
    public static long getDayStartOffsetMillis() {
        final String offsetStr = (String) getSettings().get("Day Start Offset");
        if (offsetStr == null || offsetStr.isEmpty()) return 0;
        try {
            return Long.parseLong(offsetStr) * 60000;
        } catch (Exception e) {
            log.warn("Failed to parse day start offset string to long. " + offsetStr + ". error: " + e.getLocalizedMessage(), e);
        }
        return 0;
    }

    public static String getReceiptPrinter() {
        return (String) getSettings().get("Receipt Printer");
    }

    public static boolean isLoyaltyEnabled() {
        return getBooleanSetting("Enable Loyalty Program", false);
    }

    /**
     * An empty or unparsable date shows a toast and keeps the dialog open. Only a good date builds
     * the Cheque, resolves result and then dismisses.
     */
    private static void onChequeConfirmed(EditText chequeDateEditText, Context context, EditText chequeNumberEditText, PrintResult result, DialogInterface dialog, View v) {
        final String chequeDateString = PosHelper.toStringOrEmpty(chequeDateEditText.getText());
        if (TextUtils.isEmpty(chequeDateString)) {
            Toast.makeText(context, R.string.enter_cheque_date, Toast.LENGTH_LONG).show();
            return;
        }
        final Cheque cheque = new Cheque();
        try {
            cheque.chequeDate = DateFormat.getDateInstance().parse(chequeDateString).getTime();
        } catch (Exception e) {
            log.warn("Failed to parse date from chequeDateString {}. format: {}, error: {}", chequeDateString, DateFormat.getDateInstance().format(new Date()), e.getLocalizedMessage(), e);
            Toast.makeText(context, R.string.cheque_date_parse_error, Toast.LENGTH_LONG).show();
            return;
        }
        cheque.chequeNumber = PosHelper.toStringOrEmpty(chequeNumberEditText.getText());
        result.resolve(cheque);
        dialog.dismiss();
    }

    /**
     * Starts MainActivity in a new task, finishes the calling activity and ends the process with
     * exit(0) right after the start request.
     */
    public static void restartApp(Context context) {
        log.info("Restart command received. restarting.");
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) ((Activity) context).finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Checks the plain text against the user's BCrypt hash; an unknown user name gives FALSE
     * without any hash check.
     */
    public static void checkPasswordHash(String userName, String plainText, final SingleCallback singleCallback) {
        final User currentUser = (User) AppDataCache.getUsers().get(userName);
        if (currentUser == null) {
            singleCallback.accept(Boolean.FALSE);
        } else {
            singleCallback.accept(BCrypt.checkpw(plainText, currentUser.hashedPassword));
        }
    }

    /**
     * Saves locally through saveReceiptLocally; an immediate upload is requested only when
     * immediateSync is true.
     */
    public static void saveReceiptAndSync(Receipt receipt, boolean immediateSync) {
        receipt.assignClientRef();
        saveReceiptLocally(receipt);
        if (immediateSync) ReceiptUploader.requestUpload();
    }

    /**
     * A stored method that is no longer among getDeliveryMethods, for example after the delivery
     * options changed, falls back to the no-delivery label.
     */
    public static String getDefaultDeliveryMethod() {
        final Context appContext = ApplicationEx.getAppContext();
        final String defaultString = appContext.getString(R.string.no_delivery);
        final String currentDeliveryMethod = PreferenceManager.getDefaultSharedPreferences(appContext).getString("DEFAULT_DELIVERY_METHOD", defaultString);
        return getDeliveryMethods().contains(currentDeliveryMethod) ? currentDeliveryMethod : defaultString;
    }

    public static String getReceiptTopLine1() {
        return (String) getSettings().get("Receipt Top Line 1");
    }

    public static boolean isMenusEnabled() {
        return getBooleanSetting("Enable Menus", false);
    }

    private static void bindChequeOkButton(EditText chequeDateEditText, Context context, EditText chequeNumberEditText, PrintResult result, DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener((v) -> onChequeConfirmed(chequeDateEditText, context, chequeNumberEditText, result, dialog, v));
    }

    public static void dismissDialogSafely(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            log.warn("Exception occurred when dismissing dialog. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Marks the receipt completed with the void reason and time, saves it and starts an upload.
     * With lazy sync onSuccess runs at once; otherwise onVoidReceiptSynced runs it once the upload
     * finishes.
     */
    public static void voidReceipt(Receipt receipt, String voidReason, Runnable onSuccess) {
        ApplicationEx.cancelNotificationFor(receipt.clientRef);

        receipt.voidReason = voidReason;
        receipt.status = Receipt.Status.COMPLETED;
        receipt.voidTimestamp = System.currentTimeMillis();

        saveReceiptLocally(receipt);

        final boolean lazySync = PosHelper.isLazyServerSync();
        ReceiptUploader.uploadPendingReceipts((isSuccess) -> onVoidReceiptSynced(lazySync, onSuccess, (Boolean) isSuccess));
        if (lazySync) {
            onSuccess.run();
        }
    }

    /**
     * Saves the receipt as unsynced in receiptCache, the database and the pending-upload
     * preference list. refNumber and displayRefNumber come from the cached copy, so numbers set by
     * an earlier upload are kept on this object. With no cached copy the receipt is its own source
     * and they stay as they are.
     */
    public static void saveReceiptLocally(Receipt receipt) {
        receipt.assignClientRef();

        final Receipt cacheReceipt = getCachedReceipt(receipt);
        receipt.synced = false;
        receipt.refNumber = cacheReceipt.refNumber;
        receipt.displayRefNumber = cacheReceipt.displayRefNumber;

        receiptCache.put(receipt.clientRef, receipt);
        // Java interns string literals, so this monitor is the same object setReceiptUploaded
        // locks. A database save and an upload result for a receipt therefore do not overlap.
        synchronized ("PENDING_UPLOAD_RECEIPT_LOCK") {
            ApplicationEx.getDatabase().saveReceipt(receipt);
        }
        // The preference write runs on a new thread under its own lock, so this method returns
        // before it completes.
        savePrefSavedReceiptAsync(receipt, "PENDING_UPLOAD_RECEIPTS");
    }

    /**
     * Always starts with the no-delivery label, then adds "Take Away" when supported, then the
     * configured delivery options in their order.
     */
    public static List getDeliveryMethods() {
        final List deliveryMethods = new ArrayList();
        deliveryMethods.add(ApplicationEx.getAppContext().getString(R.string.no_delivery));
        if (PosHelper.isTakeAwaySupported()) {
            deliveryMethods.add("Take Away");
        }
        deliveryMethods.addAll(PosHelper.getCommaSeparatedSetting("Delivery Options"));
        return deliveryMethods;
    }

    public static String getReceiptTopLine2() {
        return (String) getSettings().get("Receipt Top Line 2");
    }

    public static boolean allowMultipleOrdersSameTable() {
        return getBooleanSetting("Allow Multiple Orders In Same Table", false);
    }

    private static void playBarcodeNotFoundToneOnly() {
        try {
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 800);
            new Handler(Looper.getMainLooper()).postDelayed(() -> toneGenerator.release(), 800);
        } catch (Exception e) {
            log.warn("Failed to play barcode not found tone 2. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Replaces a null exception with a generic one so callers can always read a message from the
     * result.
     */
    public static Exception logFailure(Exception e, String tag) {
        if (e == null) e = new Exception("Unknown error");
        log.warn(tag + ". Error: " + e.getLocalizedMessage(), e);
        return e;
    }

    /**
     * Moves focus to the item label and hides the keyboard so the custom-addition field does not
     * open it. Then OK is rewired to validate before closing.
     */
    private static void onAdditionDialogShow(
            TextView selectItemLabel, Context context, AlertDialog dialog,
            LinearLayout checkBoxContainer1, LinearLayout checkBoxContainer2,
            List groupViewVars, TextView additionErrorText, EditText customAdditionEditText,
            SingleCallback onConfirmed, DialogInterface dialog1
    ) {
        selectItemLabel.requestFocus();
        if (context instanceof Activity) hideKeyboard((Activity) context);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((v) -> validateAdditionsAndConfirm(
                checkBoxContainer1, checkBoxContainer2, groupViewVars, additionErrorText, context, customAdditionEditText, dialog, onConfirmed, v));
    }

    /**
     * Rows are either CheckBoxes or layouts holding one. Each checked box is parsed back from its
     * tag and text into a ReceiptItemAddition, and the return value is the sum of their
     * quantities: two checked rows with quantities 2 and 1 give 3.
     */
    private static int collectCheckedAdditions(List checkedAdditions, LinearLayout checkBoxContainer) {
        final int childCount = checkBoxContainer.getChildCount();
        int additionsSelectedCount = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = checkBoxContainer.getChildAt(i);
            final CheckBox checkBox = child instanceof CheckBox ? (CheckBox) child : (CheckBox) child.findViewById(R.id.additionCheckbox);
            if (checkBox != null && checkBox.isChecked()) {
                final ReceiptItemAddition selectedAddition = ReceiptItem.getAdditionEntry((String) checkBox.getTag(), checkBox.getText().toString());
                checkedAdditions.add(selectedAddition);
                additionsSelectedCount += selectedAddition.quantity.intValue();
            }
        }
        return additionsSelectedCount;
    }

    /**
     * Prefers ANDROID_ID. When that is empty, a millisecond timestamp is created once, stored as
     * PSEUDO_DEVICE_ID and reused afterwards.
     */
    public static String getDeviceId() {
        final Context appContext = ApplicationEx.getAppContext();
        final String androidId = Settings.Secure.getString(
                appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) return androidId;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String pseudoDeviceId = sharedPreferences.getString("PSEUDO_DEVICE_ID", null);
        if (pseudoDeviceId == null || pseudoDeviceId.isEmpty()) {
            pseudoDeviceId = String.valueOf(System.currentTimeMillis());
            sharedPreferences.edit().putString("PSEUDO_DEVICE_ID", pseudoDeviceId).apply();
        }
        return pseudoDeviceId;
    }

    /**
     * Entries that are not objects, or that Receipt.fromJson rejects, are logged and skipped.
     * synced=true forces the flag on; false leaves what the JSON holds.
     */
    public static List parseReceipts(JSONArray receiptJsons, boolean synced) {
        final List receipts = new ArrayList();
        for (int i = 0; i < receiptJsons.length(); i++) {
            try {
                final JSONObject json = receiptJsons.getJSONObject(i);
                final Receipt receipt = Receipt.fromJson(json);
                if (synced) receipt.synced = true;
                receipts.add(receipt);
            } catch (Exception e) {
                log.warn("Exception occurred when iterating receipt json. Index: " + i + ", error: " + e.getLocalizedMessage(), e);
            }
        }
        return receipts;
    }

    public static boolean isNegativeStockAlertEnabled() {
        return getBooleanSetting("Enable Negative Stock Alerts", ApplicationEx.hasInventoryFeature());
    }

    /**
     * Resolves with null whether or not the flow succeeded, because the outcome does not matter to
     * callers.
     */
    private static void onReviewFlowComplete(PrintResult result, Task flowCompleteTask) {
        if (flowCompleteTask.isSuccessful()) {
            log.info("Review prompted");
        } else {
            final Throwable flowException = getTaskError(flowCompleteTask);
            log.warn("launchReviewFlow failed. {}", flowException.getLocalizedMessage(), flowException);
        }
        result.resolve(null); // does not matter if user has reviewed or not
    }

    /**
     * Turns null into "" and anything else into its toString, so it can be used directly on
     * getText() results.
     */
    public static String toStringOrEmpty(Object obj) {
        if (obj == null) {
            return "";
        } else if (obj instanceof String) {
            return (String) obj;
        } else {
            return obj.toString();
        }
    }

    /**
     * Appends with a comma without checking for duplicates; getUploadedPrints collapses repeated
     * refs.
     */
    public static void addUploadedPrint(String clientRef) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        final String uploadedPrintsString = pref.getString("UPLOADED_PRINTS", null);
        final String newUploadedPrintsString = !TextUtils.isEmpty(uploadedPrintsString) ?
                uploadedPrintsString + "," + clientRef :
                clientRef;
        pref.edit().putString("UPLOADED_PRINTS", newUploadedPrintsString).apply();
    }

    public static String getDeviceSequenceNumber() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        return sharedPreferences.getString("DEVICE_SEQUENCE_NUMBER", "");
    }

    public static String getSaveLabel(final Context context) {
        if ("flowerdream".equals(ApplicationEx.getCompanyName())) {
            return "KOT/BOT";
        }
        return context.getString(R.string.save);
    }

    public static boolean isManualOrderVerifyDisabled() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getBoolean(
                ApplicationEx.getInstance().getString(R.string.disable_manual_order_verify),
                false
        );
    }

    /**
     * Launches the review flow with the ReviewInfo from the request task. When that request
     * failed, it logs and resolves at once. Exceptions here also resolve, so result is not left
     * unsettled.
     */
    private static void requestReviewFlow(ReviewManager manager, Activity activity, PrintResult result, Task reviewTask) {
        try {
            if (reviewTask.isSuccessful()) {
                final ReviewInfo reviewInfo = (ReviewInfo) reviewTask.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener((flowCompleteTask) -> onReviewFlowComplete(result, flowCompleteTask));
            } else {
                // There was some problem, continue regardless of the result.
                final Throwable requestException = getTaskError(reviewTask);
                log.warn("requestReviewFlow failed. {}", requestException.getLocalizedMessage(), requestException);
                result.resolve(null);
            }
        } catch (Exception e) {
            result.resolve(null);
            log.info("Exception occurred. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Replaces characters with "=" sequences: "a.b/c" gives "a==b===c". The replacements add only
     * "=", "(" and ")", which later steps do not touch, so earlier output is not rewritten.
     */
    public static String escapeFirebaseKey(String key) {
        return key.replace(".", "==")
                .replace("/", "===")
                .replace("#", "====")
                .replace("$", "=====")
                .replace("[", "=(=")
                .replace("]", "=)=");
    }

    /**
     * Returns a copy one longer with obj at the end. With a null array the element type comes from
     * obj's class. Arrays.copyOf keeps arr's element type, so an obj of an incompatible class
     * throws ArrayStoreException.
     */
    public static Object[] appendToArray(Object[] arr, Object obj) {
        if (arr == null && obj == null) {
            throw new IllegalArgumentException("Cannot generate array of generic type w/o class info");
        }

        final Object[] newArray = arr == null
                ? (Object[]) Array.newInstance(obj.getClass(), 1)
                : Arrays.copyOf(arr, arr.length + 1);
        newArray[newArray.length - 1] = obj;
        return newArray;
    }

    /**
     * A missing, empty or non-numeric value gives 0; the latter is logged.
     */
    private static double getDoubleSetting(String key) {
        final String sval = (String) getSettings().get(key);
        if (TextUtils.isEmpty(sval)) return 0;
        try {
            return Double.parseDouble(sval);
        } catch (Exception e) {
            log.warn("Failed to parse double from " + key + " setting. value: " + sval + ", error: " + e.getLocalizedMessage(), e);
        }
        return 0;
    }

    /**
     * Returns (width, height) in dp, each cut to an int: 1080 px at density 2.0 gives 540.
     */
    public static Pair getScreenSizeDp(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        final float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return new Pair((int) dpWidth, (int) dpHeight);
    }

    public static boolean isDailyResetOrderSequence() {
        return getBooleanSetting("Daily Reset Order Sequence", false);
    }

    /**
     * Stores the prompt time before launching the flow, so the seven-day wait starts even if the
     * flow later fails. A destroyed activity, or any answer other than Boolean true, resolves with
     * null without prompting.
     */
    private static Object onReviewPromptResult(Activity activity, SharedPreferences preferences, String prefKey, PrintResult result, Object shouldPromptObj) {
        if (isActivityGone(activity)) {
            log.info("shouldPromptReview - activity destroyed");
            result.resolve(null);
            return null;
        }
        final boolean shouldPrompt = shouldPromptObj instanceof Boolean && (Boolean) shouldPromptObj;
        if (shouldPrompt) {
            preferences.edit().putLong(prefKey, System.currentTimeMillis()).apply();
            log.info("shouldPromptReview returned true. prompting.");
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            final Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener((reviewTask) -> requestReviewFlow(manager, activity, result, reviewTask));
        } else {
            log.info("No need to prompt review");
            result.resolve(null);
        }
        return null;
    }

    /**
     * Appends one entry per call to the pending KOT/BOT list: clientRef, user, time, the printed
     * items, and printed quantities keyed by buildItemKey. Entries for the same clientRef are not
     * merged, unlike savePendingReceiptPrint. The cached receipt's printedQuantity values are
     * raised to match.
     */
    public static void savePendingKotBotPrints(String receiptClientRef, Map kotBotPrintInfoMap, Map printedItemQuantities, Map printedVoidItemQuantities) {
        final int printedItemQuantitiesCount = printedItemQuantities == null ? 0 : printedItemQuantities.size();
        final int printedVoidItemQuantitiesCount = printedVoidItemQuantities == null ? 0 : printedVoidItemQuantities.size();
        log.info("savePendingUploadKotBotPrints - clientRef: {}, print info length: {}, printedItemQuantities: {}, printedVoidItemQuantities: {}",
                receiptClientRef, kotBotPrintInfoMap.size(), printedItemQuantitiesCount, printedVoidItemQuantitiesCount);
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String receiptsStr = sharedPreferences.getString("PENDING_UPLOAD_KOT_BOT_PRINTS", "");
        // An unparsable stored string is logged and replaced by a new array, so the entries it
        // held are lost on the write below.
        JSONArray receiptsArray = new JSONArray();
        if (!TextUtils.isEmpty(receiptsStr)) {
            try {
                receiptsArray = new JSONArray(receiptsStr);
            } catch (JSONException e) {
                log.warn("Failed to parse pending upload kot/bot prints string. " + e.getLocalizedMessage() + ". receipts: " + receiptsStr, e);
            }
        }
        try {
            final JSONObject receiptPrintJsonObject = new JSONObject();
            receiptPrintJsonObject.put("clientRef", receiptClientRef);
            receiptPrintJsonObject.put("user", ApplicationEx.getUserName());
            receiptPrintJsonObject.put("timestamp", System.currentTimeMillis());
            final JSONArray printInfoArr = new JSONArray();
            final JSONObject printedItems = new JSONObject();
            final JSONObject printedVoidItems = new JSONObject();
            for (Object o : kotBotPrintInfoMap.values()) {
                final ItemKotBotPrintInfo itemKotBotPrintInfo = (ItemKotBotPrintInfo) o;
                final JSONObject printInfoObj = new JSONObject();
                printInfoObj.put("itemName", itemKotBotPrintInfo.receiptItem.itemName);
                printInfoObj.put("itemDisplayName", itemKotBotPrintInfo.receiptItem.itemDisplayName);
                printInfoObj.put("quantity", itemKotBotPrintInfo.quantity);
                printInfoArr.put(printInfoObj);
            }
            final Receipt receipt = (Receipt) receiptCache.get(receiptClientRef);
            if (receipt != null) {
                applyPrintedQuantities(receipt.items, printedItemQuantities);
                applyPrintedQuantities(receipt.voidItems, printedVoidItemQuantities);
            }
            if (printedItemQuantities != null) {
                for (Object o : printedItemQuantities.entrySet()) {
                    final Map.Entry entry = (Map.Entry) o;
                    printedItems.put((String) entry.getKey(), entry.getValue());
                }
            }
            if (printedVoidItemQuantities != null) {
                for (Object o : printedVoidItemQuantities.entrySet()) {
                    final Map.Entry entry = (Map.Entry) o;
                    printedVoidItems.put((String) entry.getKey(), entry.getValue());
                }
            }
            receiptPrintJsonObject.put("items", printInfoArr);
            receiptPrintJsonObject.put("printedItemQuantities", printedItems);
            receiptPrintJsonObject.put("printedVoidItemQuantities", printedVoidItems);
            receiptsArray.put(receiptPrintJsonObject);
            // toString(2) stores the array indented, which is also what gets logged.
            final String printJsonsString = receiptsArray.toString(2);
            log.info("Saving pending upload kot/bot prints json:\n{}", printJsonsString);
            sharedPreferences.edit()
                    .putString("PENDING_UPLOAD_KOT_BOT_PRINTS", printJsonsString)
                    .apply();
        } catch (JSONException e) {
            final String errorMsg = "Exception occurred when building kot/bot print json. " + e.getLocalizedMessage();
            log.warn(errorMsg, e);
        }
    }

    /**
     * Like checkPasswordHash but also requires the privilege: unknown user or wrong password gives
     * FALSE, otherwise the user's hasPrivilege decides.
     */
    public static void loginWithPassword(final String userName, String password, final String privilege, final SingleCallback callback) {
        final User currentUser = (User) AppDataCache.getUsers().get(userName);
        if (currentUser == null) {
            callback.accept(Boolean.FALSE);
        } else {
            acceptPrivilegeResult(callback, currentUser, privilege, BCrypt.checkpw(password, currentUser.hashedPassword));
        }
    }

    /**
     * Returns 23:59:59.999 of the given day plus the day-start offset, moved so time falls inside
     * that business day. With a 4-hour offset and time 02:00 on day D, the first value is D+1
     * 03:59:59.999. That is more than a day ahead, so one day is taken off, giving D 03:59:59.999.
     */
    public static long getEndOfDayMillis(long timeMillis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        final long timeInMillis = calendar.getTimeInMillis();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        long endsAt = calendar.getTimeInMillis();
        final long startOffset = PosHelper.getDayStartOffsetMillis();
        endsAt = endsAt + startOffset;

        // take care of any corner case where the offset moves the day end to the wrong day
        if (startOffset != 0) {
            if (timeInMillis > endsAt) endsAt += 86400000L;
            else if (endsAt - timeInMillis > 86400000L) endsAt -= 86400000L;
        }

        return endsAt;
    }

    /**
     * Returns null when external storage is not available.
     */
    public static String getExternalFilesPath() {
        final File externalFilesDir = ApplicationEx.getInstance().getExternalFilesDir(null);
        return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
    }

    public static boolean isPaidMemberClub() {
        return getBooleanSetting("Paid Member Club", false);
    }

    /**
     * Rewrites the list without any entry whose clientRef matches. Entries that fail to parse are
     * dropped too, since only good ones are copied over. An empty result removes the key, and
     * commit() makes the write synchronous so its result can be logged.
     */
    private static void removePrefSavedReceipt(String prefKey, String clientRef) {
        synchronized ("PENDING_UPLOAD_SHARED_REF_LOCK") {
            try {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
                final String receiptsStr = sharedPreferences.getString(prefKey, null);
                JSONArray receiptsArray = new JSONArray();
                if (!TextUtils.isEmpty(receiptsStr)) {
                    try {
                        receiptsArray = new JSONArray(receiptsStr);
                    } catch (JSONException e) {
                        log.warn("removePrefSavedReceipt - Failed to parse receipts string. {}. receipts: {}, key: {}, clientRef: {}", e.getLocalizedMessage(), receiptsStr, prefKey, clientRef, e);
                    }
                }
                final int originalCount = receiptsArray.length();
                final JSONArray newReceiptsArray = new JSONArray();
                for (int i = 0; i < originalCount; i++) {
                    try {
                        final JSONObject jsonObject = receiptsArray.getJSONObject(i);
                        if (TextUtils.equals(clientRef, jsonObject.getString("clientRef"))) {
                            continue;
                        }
                        newReceiptsArray.put(jsonObject);
                    } catch (Exception e) {
                        log.warn("removePrefSavedReceipt - Failed to parse receipt from json. clientRef: {}, prefKey: {}, error: {}", clientRef, prefKey, e.getLocalizedMessage(), e);
                    }
                }
                final boolean success = newReceiptsArray.length() > 0 ?
                        sharedPreferences.edit().putString(prefKey, newReceiptsArray.toString()).commit() :
                        sharedPreferences.edit().remove(prefKey).commit();
                if (!success) {
                    log.warn("removePrefSavedReceipt - Failed to save pref. clientRef: {}, prefKey: {}, old count: {}, new count: {}", clientRef, prefKey, receiptsArray.length(), newReceiptsArray.length());
                } else {
                    log.info("removePrefSavedReceipt - successful. clientRef: {}, prefKey: {}, old count: {}, new count: {}", clientRef, prefKey, receiptsArray.length(), newReceiptsArray.length());
                }
            } catch (Exception e) {
                log.warn("Exception occurred when saving pending upload receipt in prefs. {}. key: {}, clientRef: {}", e.getLocalizedMessage(), prefKey, clientRef, e);
            }
        }
    }

    /**
     * Keeps one entry per clientRef and appends a {status, user, timestamp} object to its "prints"
     * array, creating the entry or array when missing. A null status is stored as "".
     */
    public static void savePendingReceiptPrint(String receiptClientRef, long printTimestamp, String printedUser, Receipt.Status status) {
        log.info("savePendingUploadReceiptPrint - receiptClientRef: {}, printTimestamp: {}, printedUser: {}, status: {}", receiptClientRef, printTimestamp, printedUser, status);
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String receiptsStr = sharedPreferences.getString("PENDING_UPLOAD_RECEIPT_PRINTS", "");
        JSONArray receiptsArray = new JSONArray();
        if (!TextUtils.isEmpty(receiptsStr)) {
            try {
                receiptsArray = new JSONArray(receiptsStr);
            } catch (JSONException e) {
                log.warn("Failed to parse pending upload receipt prints string. " + e.getLocalizedMessage() + ". receipts: " + receiptsStr, e);
            }
        }
        JSONObject receiptPrintJsonObject = null;
        for (int i = 0; i < receiptsArray.length(); i++) {
            try {
                final JSONObject candidate = receiptsArray.getJSONObject(i);
                if (TextUtils.equals(candidate.getString("clientRef"), receiptClientRef)) {
                    receiptPrintJsonObject = candidate;
                    break;
                }
            } catch (JSONException e) {
                final String errorMsg = "Error parsing receipt print json object at index " + i + ". " + e.getLocalizedMessage();
                log.warn(errorMsg, e);
            }
        }
        if (receiptPrintJsonObject == null) {
            receiptPrintJsonObject = new JSONObject();
            try {
                receiptPrintJsonObject.put("clientRef", receiptClientRef);
                receiptsArray.put(receiptPrintJsonObject);
            } catch (JSONException e) {
                final String errorMsg = "Exception occurred when building receipt print json. " + e.getLocalizedMessage();
                log.warn(errorMsg, e);
                return;
            }
        }
        try {
            JSONArray prints;
            // isNull is true both for a missing key and for a JSON null, so either case gets a new
            // array.
            if (receiptPrintJsonObject.isNull("prints")) {
                prints = new JSONArray();
                receiptPrintJsonObject.put("prints", prints);
            } else {
                prints = receiptPrintJsonObject.getJSONArray("prints");
            }
            final JSONObject printObj = new JSONObject();
            printObj.put("status", status != null ? status.name() : "");
            printObj.put("user", printedUser);
            printObj.put("timestamp", printTimestamp);
            prints.put(printObj);
            final String printJsonsString = receiptsArray.toString(2);
            log.info("Saving pending upload receipt prints json:\n{}", printJsonsString);
            sharedPreferences.edit()
                    .putString("PENDING_UPLOAD_RECEIPT_PRINTS", printJsonsString)
                    .apply();
        } catch (JSONException e) {
            final String errorMsg = "Exception occurred. " + e.getLocalizedMessage();
            log.warn(errorMsg, e);
        }
    }

    /**
     * b & 0xff keeps negative bytes from being sign-extended, so each byte becomes exactly two
     * lower-case hex digits: -1 becomes "ff".
     */
    private static String toHexString(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Path is clients/<company name>/<collectionName> in the default Firestore instance.
     */
    public static CollectionReference getClientCollection(String collectionName) {
        return FirebaseFirestore.getInstance()
                .collection("clients")
                .document(ApplicationEx.getCompanyName())
                .collection(collectionName);
    }

    public static String getStewardOrSalespersonLabel() {
        return ApplicationEx.getAppContext().getString(ApplicationEx.isRestaurant() ? R.string.steward : R.string.salesperson);
    }

    /**
     * Checks only whether the key exists; a stored empty value still counts.
     */
    public static boolean hasPreference(String preferenceKey) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        return sharedPreferences.contains(preferenceKey);
    }

    /**
     * Upserts the receipt's JSON by clientRef in the list under prefKey. When the list holds more
     * than 500 entries, the oldest is dropped first; only one per call, so 501 stored entries
     * become 500 before this receipt is added.
     */
    private static void savePrefSavedReceipt(String prefKey, Receipt receipt) {
        synchronized ("PENDING_UPLOAD_SHARED_REF_LOCK") {
            try {
                final JSONArray receiptsArray = getPrefSavedReceiptsJson(prefKey);
                if (receiptsArray.length() > 500) {
                    final JSONObject truncatedReceipt = (JSONObject) receiptsArray.remove(0);
                    log.warn("Too much pref saved receipts. truncating old. key: {}, receipt: {}", prefKey, truncatedReceipt.toString(2));
                }
                boolean updated = false;
                for (int i = 0; i < receiptsArray.length(); i++) {
                    final JSONObject storedReceiptJson = receiptsArray.getJSONObject(i);
                    if (TextUtils.equals(storedReceiptJson.getString("clientRef"), receipt.clientRef)) {
                        receiptsArray.put(i, receipt.toJson());
                        updated = true;
                        break;
                    }
                }
                if (!updated) {
                    receiptsArray.put(receipt.toJson());
                }
                // commit() is synchronous, so a failed write can be logged with the receipt.
                final boolean result = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                        .edit()
                        .putString(prefKey, receiptsArray.toString())
                        .commit();
                if (!result) {
                    log.warn("Failed to write receipt to sharedprefs. key: {}, receipt: {}", prefKey, receipt.toFormattedJsonString());
                }
            } catch (Exception e) {
                log.warn("Exception occurred when saving receipt in prefs. {}. key: {}", e.getLocalizedMessage(), prefKey, e);
            }
        }
    }

    private static void savePrefSavedReceiptAsync(Receipt receipt, String prefKey) {
        new Thread(() -> PosHelper.savePrefSavedReceipt(prefKey, receipt)).start();
    }

    /**
     * Uses powers of 1024 with up to two decimals: 1536 gives "1.5 KB" and 1023 gives "1023
     * bytes".
     */
    public static String formatFileSize(long bytesCount) {
        if (bytesCount < 1024L) {
            return bytesCount + " bytes";
        } else if (bytesCount < 1048576L) {
            return formatDecimal((double) bytesCount / 1024) + " KB";
        } else if (bytesCount < 1073741824L) {
            return formatDecimal((double) bytesCount / 1048576) + " MB";
        } else {
            return formatDecimal((double) bytesCount / 1073741824L) + " GB";
        }
    }

    /**
     * An empty value resolves with null at once without querying Firestore; otherwise see
     * onLoadItemComplete.
     */
    public static PrintResult queryFirstMatch(String collectionName, String queryKey, String queryValue) {
        final PrintResult result = new PrintResult();
        if (TextUtils.isEmpty(queryValue)) {
            result.resolve(null);
        } else {
            getClientCollection(collectionName).whereEqualTo(queryKey, queryValue).limit(1L)
                    .get().addOnCompleteListener((task) -> onLoadItemComplete(result, collectionName, task));
        }
        return result;
    }

    public static double getServiceCharge() {
        return getDoubleSetting("Service Charge");
    }

    public static boolean isRoundPrices() {
        return getBooleanSetting("Round Prices", false);
    }

    /**
     * Updates the shared Calendar and writes the date in the default-locale format, the same one
     * attachDatePicker and onChequeConfirmed parse.
     */
    private static void onDatePicked(Calendar calendar, EditText dateEditText, DatePicker view, int year, int month, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        dateEditText.setText(DateFormat.getDateInstance().format(calendar.getTime()));
    }

    /**
     * Any text change clears the layout's error; errors are cleared, never set, here.
     */
    public static void attachErrorClearer(EditText editText, TextInputLayout layout) {
        editText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout.setErrorEnabled(false);
                layout.setError(null);
            }
        });
    }

    /**
     * Upper-cases the first letter of each space-separated word and leaves the rest as is. Empty
     * pieces from double spaces are kept, so "hello  world" gives "Hello  World".
     */
    public static String capitalizeEachWord(String str) {
        String words[] = str.split(" ");
        final StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            final String word = words[i];
            final String capsWord = word.isEmpty() ? word : word.substring(0, 1).toUpperCase() + word.substring(1);
            formatted.append(capsWord);
            if (i < words.length - 1) formatted.append(" ");
        }
        return formatted.toString();
    }

    /**
     * The item name is trimmed and backslashes become underscores before it is used as the last
     * path segment.
     */
    public static StorageReference getOriginalItemImageRef(String itemName) {
        return FirebaseStorage.getInstance()
                .getReference()
                .child("/clients/" + ApplicationEx.getCompanyName() + "/original-item-images/" + itemName.trim().replace('\\', '_'));
    }

    /**
     * Returns the cache when set. An empty stored value, or one that is not a JSON array, gives a
     * fresh empty HashMap without caching, so later calls read the preference again. Entries
     * without a name or value are logged and skipped.
     */
    public static Map getSettings() {
        if (settingsCache != null) {
            return settingsCache;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        final String valuesStr = sp.getString("SETTINGS", "");

        if (TextUtils.isEmpty(valuesStr)) return new HashMap();
        try {
            final JSONArray array = new JSONArray(valuesStr);
            final int length = array.length();
            settingsCache = new ConcurrentHashMap();
            for (int i = 0; i < length; i++) {
                try {
                    final JSONObject jsonObject = array.getJSONObject(i);
                    settingsCache.put(
                            jsonObject.getString("name"),
                            jsonObject.getString("value")
                    );
                } catch (Exception e) {
                    log.warn("getSettings - Failed to get setting from json array: " + array + ". index: " + i + ", error: " + e.getLocalizedMessage(), e);
                }
            }
            return settingsCache;
        } catch (JSONException e) {
            log.warn("getSettings - Failed to parse json array from settings pref string. " + e.getLocalizedMessage() + ". menus string: " + valuesStr, e);
        }
        return new HashMap();
    }

    public static boolean isRingOnExternalOrder() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getBoolean(
                ApplicationEx.getInstance().getString(R.string.ring_on_external_order),
                false
        );
    }

    /**
     * Limits are applied only when positive, so -1 or 0 means no limit on that side.
     */
    private static void showDatePicker(final EditText dateEditText, final Calendar calendar, final long minDate, final long maxDate, View v) {
        final DatePickerDialog dialog = new DatePickerDialog(
                dateEditText.getContext(),
                R.style.CustomDialogStyle,
                (DatePicker view, int year, int monthOfYear, int dayOfMonth) -> onDatePicked(calendar, dateEditText, view, year, monthOfYear, dayOfMonth),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        if (minDate > 0) dialog.getDatePicker().setMinDate(minDate);
        if (maxDate > 0) dialog.getDatePicker().setMaxDate(maxDate);
        dialog.setTitle("");
        showDialogSafely(dialog);
    }

    /**
     * Removes every incomplete receipt from the database, then saves the given ones, so the list
     * replaces what was stored.
     */
    public static void setOngoingReceipts(final List receipts) {
        log.info("setOngoingReceipts - Receipt count: " + receipts.size());
        ApplicationEx.getDatabase().removeIncompleteReceipts();
        for (Receipt receipt : (List<Receipt>) receipts) {
            ApplicationEx.getDatabase().saveReceipt(receipt);
        }
    }

    /**
     * On success the system ends the app process, so the toast is shown only when the call fails.
     */
    public static void clearAppData(Activity activity) {
        boolean success = false;
        try {
            ((ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
            success = true;
        } catch (Throwable t) {
            log.warn("Failed to clear app data. {}", t.getLocalizedMessage(), t);
        }
        if (!success && activity != null) {
            Toast.makeText(activity, R.string.failed_to_clear_app_data, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cuts decimals off: "2.9" gives 2. A missing, empty or non-numeric value gives 0.
     */
    private static int getIntSetting(String key) {
        final double dv = getDoubleSetting(key);
        return ((Double) dv).intValue();
    }

    /**
     * Hashes the text's bytes in the platform default charset, UTF-8 on Android, and returns 64
     * lower-case hex characters, or null on failure.
     */
    public static String sha256Hex(String rawText) {
        String hexString = null;

        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                log.warn("SHA-256 algorithm not supported, {}", e.getLocalizedMessage(), e);
                return null;
            }
            digest.reset();
            hexString = toHexString(digest.digest(rawText.getBytes()));
        } catch (Exception e) {
            log.warn("Exception occurred when calculating SHA-256");
        }
        return hexString;
    }

    /**
     * Both ends are inclusive, so with range (100, 120), 100 and 120 both match.
     */
    public static boolean isInAnyRange(int roomNumber, List validRanges) {
        for (Object o : validRanges) {
            Pair range = (Pair) o;
            if (roomNumber >= (int) range.first && roomNumber <= (int) range.second) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checkbox text holds the quantity, so it is parsed back from the text, increased by one
     * and written again.
     */
    private static void onAdditionPlus(final String additionName, final CheckBox checkBox, final double additionPrice, View v) {
        final ReceiptItemAddition addition = ReceiptItem.getAdditionEntry(additionName, toStringOrEmpty(checkBox.getText()));
        checkBox.setText(ReceiptItem.getAdditionString(additionName, additionPrice, addition.quantity + 1));
    }

    /**
     * Replaces the whole pending KOT/BOT list with the given JSON text.
     */
    public static void savePendingKotBotPrintsJson(String receiptsStr) {
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putString("PENDING_UPLOAD_KOT_BOT_PRINTS", receiptsStr)
                .apply();
    }

    public static void clearPendingKotBotPrints() {
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .remove("PENDING_UPLOAD_KOT_BOT_PRINTS")
                .apply();
    }

    /**
     * Returns the non-loopback IPv4 addresses of the first interface that has any, joined by
     * commas, or "" when none or on error. An address counts as IPv4 when its text has no ":".
     */
    public static String getIpAddress() {
        try {
            final List interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface inf : (List<NetworkInterface>) interfaces) {
                final List addresses = Collections.list(inf.getInetAddresses());
                final List ipv4Addresses = new ArrayList();
                for (InetAddress address : (List<InetAddress>) addresses) {
                    if (!address.isLoopbackAddress()) {
                        String ip = address.getHostAddress();
                        final boolean isIPv4 = ip.indexOf(':') < 0;
                        if (isIPv4) ipv4Addresses.add(ip);
                    }
                }
                if (!ipv4Addresses.isEmpty()) {
                    return TextUtils.join(",", ipv4Addresses);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to get ip address. " + e.getLocalizedMessage(), e);
        }
        return "";
    }

    public static long getCurrentDayStart(boolean noFuture) {
        return computeDayStart(noFuture, System.currentTimeMillis());
    }

    /**
     * True only while the fragment is added, attached, not being removed and has an activity.
     */
    public static boolean isFragmentUsable(Fragment fragment) {
        return !fragment.isRemoving() && fragment.getActivity() != null && !fragment.isDetached() && fragment.isAdded();
    }

    /**
     * Going to zero unchecks the box and resets the text to quantity 1, so a later check starts
     * from 1.
     */
    private static void onAdditionMinus(final String additionName, final CheckBox checkBox, final double additionPrice, View v) {
        final ReceiptItemAddition addition = ReceiptItem.getAdditionEntry(additionName, toStringOrEmpty(checkBox.getText()));
        final double newQuantity = addition.quantity - 1;
        if (newQuantity <= 0) {
            checkBox.setChecked(false);
            checkBox.setText(ReceiptItem.getAdditionString(additionName, additionPrice, 1));
        } else {
            checkBox.setText(ReceiptItem.getAdditionString(additionName, additionPrice, newQuantity));
        }
    }

    /**
     * Replaces the whole pending receipt-print list with the given JSON text.
     */
    public static void savePendingReceiptPrintsJson(String receiptsStr) {
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putString("PENDING_UPLOAD_RECEIPT_PRINTS", receiptsStr)
                .apply();
    }

    public static void clearPendingReceiptPrints() {
        final Context context = ApplicationEx.getAppContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .remove("PENDING_UPLOAD_RECEIPT_PRINTS")
                .apply();
    }

    public static StorageReference getItemImageRef(String itemName) {
        return FirebaseStorage.getInstance()
                .getReference()
                .child("/clients/" + ApplicationEx.getCompanyName() + "/item-images/" + itemName.trim().replace('\\', '_'));
    }

    /**
     * Returns local midnight of the day of time plus the configured offset, moved so the result is
     * not after time and not more than a day before it. With noFuture the result is also capped at
     * two hours before now.
     */
    public static long computeDayStart(boolean noFuture, long time) {
        // Set day start to 12:00 AM
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Apply any offset configured. Ex. day may be considered to start at 04:00
        long startsAt = calendar.getTimeInMillis();
        final long startOffset = PosHelper.getDayStartOffsetMillis();
        startsAt = startsAt + startOffset;

        // take care of any corner case where offset can lead the day to start on the wrong day
        if (startOffset != 0) {
            // With a 4-hour offset and time 02:00 on day D, D 04:00 is after time, so a day is
            // taken off, giving D-1 04:00.
            if (startsAt > time) startsAt -= 86400000L;
            else if (time - startsAt > 86400000L) startsAt += 86400000L;
        }

        // Don't allow the starting time to be later than 2 hours before now
        if (noFuture) {
            final long upperLimit = new Date().getTime() - 7200000L; // 2H before current time
            if (startsAt > upperLimit) startsAt = upperLimit;
        }

        return startsAt;
    }

    public static boolean allowSavingWithoutTable() {
        return getBooleanSetting("Allow Saving Receipts Without Table", false);
    }

    /**
     * Unchecking also resets the text to quantity 1, so a later check starts from 1.
     */
    private static void onAdditionCheckChanged(final View increaseButton, final View decreaseButton, final CheckBox checkBox, final String additionName, final double additionPrice, final CompoundButton buttonView, final boolean isChecked) {
        increaseButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        decreaseButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (!isChecked) checkBox.setText(ReceiptItem.getAdditionString(additionName, additionPrice, 1));
    }

    /**
     * Saves the strings as a JSON array, read back by getPrefSavedStringList.
     */
    public static void setPrefSavedStringList(List values, String prefKey) {
        log.info("setPrefSavedStringList - category count: {}", values.size());
        final JSONArray valuesArray = new JSONArray();
        for (String value : (List<String>) values) {
            try {
                valuesArray.put(value);
            } catch (Exception e) {
                log.warn("Failed to put bill category to json array. string: {}, error: {}", value, e.getLocalizedMessage(), e);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).edit()
                .putString(prefKey, valuesArray.toString())
                .apply();
    }

    /**
     * Clears the four flag memos; settingsCache is kept, and saveSettings replaces it.
     */
    public static void resetCaches() {
        sortByCategoryCache = null;
        showMarginCache = null;
        weightBarcodesCache = null;
        decimalPointsCache = null;
    }

    public static String getKitchen2Printer() {
        return (String) getSettings().get("Kitchen 2 Printer");
    }

    /**
     * Builds a plain-text report: device and app details, storage, next order number, last receipt
     * update, device ID, IP, speed, then every setting and every stored preference as key->value
     * lines.
     */
    public static String buildDiagnosticsReport() {
        final StringBuilder builder = new StringBuilder()
                .append("App Version: ").append(ApplicationEx.getAppVersion()).append("\n")
                .append("Manufacturer: ").append(Build.MANUFACTURER).append("\n")
                .append("Brand: ").append(Build.BRAND).append("\n")
                .append("Model: ").append(Build.MODEL).append("\n")
                .append("SDK: ").append(Build.VERSION.SDK_INT).append("\n")
                .append("Release: ").append(Build.VERSION.RELEASE).append("\n")
                .append("Version Name: ").append(PosHelper.getAndroidVersionName()).append("\n")
                .append("Grid item card width: ").append(ApplicationEx.getInstance().getResources().getDimension(R.dimen.grid_item_card_width)).append("\n");
        ApplicationEx.logStorageUsage(builder);
        builder.append("\n");
        // peekOrderSequenceNumber does not consume the number, so the report leaves numbering
        // unchanged.
        builder.append("Next client ref: ").append(peekOrderSequenceNumber()).append("\n")
                .append("Last receipt updated time: ").append(new Date(ReceiptCache.getInstance().getLastReceiptUpdatedTime()).toString()).append("\n");
        builder.append("Device ID: ").append(getDeviceId()).append("\n");
        builder.append("IP Address: ").append(getIpAddress()).append("\n");
        builder.append("Internet speed: ").append(String.format("%.0fKBps", ConnectionClassManager.getInstance().getDownloadKBitsPerSecond())).append("\n")
                .append("---------------- Settings -------------------\n");
        for (Object o : getSettings().entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            String setting = "";
            setting += ((String) entry.getKey()) + "->" + ((String) entry.getValue()) + "\n";
            builder.append(setting);
        }
        builder.append("---------------- Preferences -------------------\n");
        for (Object o : PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                .getAll().entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            String setting = "";
            setting += ((String) entry.getKey()) + "->" + entry.getValue() + "\n";
            builder.append(setting);
        }
        return builder.toString();
    }

    public static boolean allowSeparateKitchenBarReceipts() {
        return PosHelper.getBooleanSetting("Allow Printing Separate Kitchen and Bar Receipts", false);
    }

    /**
     * Sets the dialog's window, when present, to keep the soft keyboard visible once the field
     * gains focus.
     */
    private static void onKeyboardFocus(Dialog dialog, View v, boolean hasFocus) {
        if (hasFocus) {
            try {
                final Window window = dialog.getWindow();
                if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } catch (Exception e) {
                log.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Marks an uploaded receipt as synced unless the database holds a newer unsynced save; that
     * newer save stays pending so it is uploaded again. Otherwise the server's JSON version
     * replaces it in the cache, is saved as synced and removed from the pending list.
     */
    public static void setReceiptUploaded(Receipt uploadedReceipt, JSONObject receiptJson) {
        synchronized ("PENDING_UPLOAD_RECEIPT_LOCK") {
            final Receipt dbReceipt = ApplicationEx.getDatabase().getReceipt(uploadedReceipt.clientRef);
            if (dbReceipt != null && !dbReceipt.synced && dbReceipt.savedTime > uploadedReceipt.savedTime) {
                log.info("setReceiptUploaded - There is a more recent update to the receipt. Not setting as synced. last saved time: {}, receipt time: {}", new Date(dbReceipt.savedTime), new Date(uploadedReceipt.savedTime));
            } else {
                try {
                    // If the server JSON cannot be parsed, the uploaded local copy is saved as
                    // synced instead.
                    uploadedReceipt = Receipt.fromJson(receiptJson);
                    receiptCache.put(uploadedReceipt.clientRef, uploadedReceipt);
                } catch (Exception e) {
                    log.warn("Failed to unpack receipt from receipt json: {}. Error: {}", receiptJson, e.getLocalizedMessage(), e);
                }
                uploadedReceipt.synced = true;
                ApplicationEx.getDatabase().saveReceipt(uploadedReceipt);
                PosHelper.removePrefSavedReceiptAsync(uploadedReceipt.clientRef, "PENDING_UPLOAD_RECEIPTS");
            }
        }
    }

    public static void clearUploadedPrints() {
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).edit()
                .remove("UPLOADED_PRINTS")
                .apply();
    }

    public static String getKitchen3Printer() {
        return (String) getSettings().get("Kitchen 3 Printer");
    }

    /**
     * Returns (free bytes, total bytes) of the data partition, or null when it cannot be read.
     */
    public static Pair getStorageInfo() {
        try {
            final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
            final long freeBytes = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
            final long totalBytes = stats.getBlockCountLong() * stats.getBlockSizeLong();
            return new Pair(freeBytes, totalBytes);
        } catch (Exception e) {
            log.warn("Failed to read storage info. {}", e.getLocalizedMessage(), e);
        }
        return null;
    }

    public static boolean isServiceChargeBeforeDiscount() {
        return getBooleanSetting("Service Charge Before Discount", false);
    }

    private static void onActivityKeyboardFocus(Activity activity, View v, boolean hasFocus) {
        if (hasFocus) {
            try {
                final Window window = activity.getWindow();
                if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } catch (Exception e) {
                log.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
            }

        }
    }

    /**
     * A null array is skipped.
     */
    private static void markSynced(Receipt[] receipts) {
        if (receipts != null) for (Receipt receipt : receipts) {
            receipt.synced = true;
        }
    }

    /**
     * Needs a focused view for its window token; without one nothing is hidden.
     */
    public static void hideKeyboard(final Activity activity) {
        try {
            final View view = activity.getCurrentFocus();
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            log.warn("Exception occurred when closing soft keyboard. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * A missing or non-positive setting gives 1 kitchen.
     */
    public static int getKitchenCount() {
        return Math.max(getIntSetting("Kitchen Count"), 1);
    }

    /**
     * Unlike the bar and kitchen counts, this has no minimum; a missing value gives 0.
     */
    public static int getTableCount() {
        return getIntSetting("Table Count");
    }

    public static boolean isShiftsEnabled() {
        return getBooleanSetting("Enable Shifts", false);
    }

    private static int compareEntriesByKey(Map.Entry e1, Map.Entry e2) {
        return ((String) e1.getKey()).compareTo((String) e2.getKey());
    }

    public static void markRefdUpdated() {
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).edit()
                .putLong("LAST_REFD_UPDATED_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * Keeps up to eight decimals and drops trailing zeros: 1.50 gives "1.5" and 2.0 gives "2".
     */
    public static String formatDecimalNoTrailing(double d) {
        return new DecimalFormat("0.########").format(d);
    }

    public static String getKitchenPrinter() {
        return (String) getSettings().get("Kitchen Printer");
    }

    /**
     * Replaces a missing task exception with a generic one so callers can always log a message.
     */
    public static Throwable getTaskError(Task reviewTask) {
        Throwable requestException = reviewTask.getException();
        if (requestException == null) requestException = new Exception("Unknown error");
        return requestException;
    }

    public static boolean includeSyncedOldReceipts() {
        return getBooleanSetting("Include Synced Old Receipts In Summary", false);
    }

    /**
     * Gathers every checked addition. Only group selections are counted against their min and max;
     * the first breach shows an error and keeps the dialog open. A non-empty custom text is added
     * with quantity 1.0 and price 0.0.
     */
    private static void validateAdditionsAndConfirm(final LinearLayout checkBoxContainer1, final LinearLayout checkBoxContainer2, final List groupViewVars, TextView additionErrorText, Context context, EditText customAdditionEditText, AlertDialog dialog, SingleCallback onConfirmed, View v) {
        final List checkedAdditions = new ArrayList();
        collectCheckedAdditions(checkedAdditions, checkBoxContainer1);
        collectCheckedAdditions(checkedAdditions, checkBoxContainer2);
        for (Object o : groupViewVars) {
            final Triple triple = (Triple) o;
            final int groupSelectedAdditions = collectCheckedAdditions(checkedAdditions, (LinearLayout) triple.getRight());
            final Object tag = ((LinearLayout) triple.getLeft()).getTag();
            if (tag instanceof AdditionGroup) {
                final AdditionGroup additionGroup = (AdditionGroup) tag;
                final Integer min = additionGroup.minSelection;
                final Integer max = additionGroup.maxSelection;
                if (min != null && groupSelectedAdditions < min) {
                    final String errorMsg = String.format(context.getString(R.string.addition_min_count_breach_message), min, additionGroup.title);
                    additionErrorText.setText(errorMsg);
                    additionErrorText.setVisibility(View.VISIBLE);
                    return;
                } else if (max != null && groupSelectedAdditions > max) {
                    final String errorMsg = String.format(context.getString(R.string.addition_max_count_breach_message), max, additionGroup.title);
                    additionErrorText.setText(errorMsg);
                    additionErrorText.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        final String customAddition = customAdditionEditText.getText().toString();
        if (!customAddition.isEmpty()) {
            checkedAdditions.add(new ReceiptItemAddition(customAddition, 1.0, 0.0));
        }
        dialog.dismiss();
        onConfirmed.accept(checkedAdditions);
    }

    public static void markRoomReceiptsSynced(Room room) {
        markSynced(room.receipts);
        markSynced(room.previousReceipts);
    }

    /**
     * Copies in 1 KB blocks until read returns -1, overwriting dest; both streams are closed by
     * try-with-resources.
     */
    public static void copyFile(File source, File dest) throws IOException {
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(dest)) {
            final byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        }
    }

    public static double getLoyaltyPointPercentage() {
        return getDoubleSetting("Loyalty Point Percentage");
    }

    public static double getTax1() {
        return getDoubleSetting("Tax 1");
    }

    public static boolean isTakeAwaySupported() {
        return getBooleanSetting("Take Away Supported", false);
    }

    public static void saveSettings(Map settingsMap) {
        log.info("setSettings - setting count: " + settingsMap.size());
        // Stores [{"name", "value"}] objects, the same shape getSettings parses.
        final JSONArray valuesArray = new JSONArray();
        for (Object o : settingsMap.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            try {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", entry.getKey());
                jsonObject.put("value", entry.getValue());
                valuesArray.put(jsonObject);
            } catch (Exception e) {
                log.warn("Failed to put setting to json array. Setting: " + ((String) entry.getKey()) + ":" + ((String) entry.getValue()) + ", error: " + e.getLocalizedMessage(), e);
            }
        }
        // ConcurrentHashMap accepts no null keys or values, so settingsMap must contain none. The
        // per-flag caches of this class are not touched here, which is what resetCaches is for.
        // Set before the write, whose listeners read the new settings.
        settingsCache = new ConcurrentHashMap(settingsMap);
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).edit()
                .putString("SETTINGS", valuesArray.toString())
                .apply();
    }

    /**
     * Clears and refills the caller's maps with items that pass the filters: with
     * onlyWithValuation only items with a valuation method, and when showing direct-sell items
     * only those. For a repeated display name the later item wins in the map.
     */
    public static ArrayAdapter createItemAdapter(final Context context, final Map itemsByDisplayName, final Map itemsByBarcode, boolean onlyWithValuation, boolean currentlyShowingDirectSellItems) {
        final Map cachedItems = ApplicationEx.getDatabase().getItems();
        itemsByDisplayName.clear();
        itemsByBarcode.clear();
        final List itemDisplayNames = new ArrayList();
        for (Object o : cachedItems.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            final Item item = (Item) entry.getValue();
            if ((onlyWithValuation && TextUtils.isEmpty(item.valuationMethod)) ||
                    (currentlyShowingDirectSellItems && !item.directSell)
            ) continue;
            itemsByDisplayName.put(item.displayName, item);
            if (!TextUtils.isEmpty(item.barcode)) itemsByBarcode.put(item.barcode, item);
            itemDisplayNames.add(item.displayName);
        }
        // The adapter lists display names in natural string order.
        Collections.sort(itemDisplayNames);
        return new ItemSpinnerAdapter(context,
                android.R.layout.simple_spinner_dropdown_item,
                itemDisplayNames,
                itemsByBarcode);
    }

    public static List getMealCourses() {
        return PosHelper.getCommaSeparatedSetting("Meal Courses");
    }

    public static String getTax1DisplayName() {
        return (String) getSettings().get("Tax 1 Display Name");
    }

    public static boolean isTerritoriesEnabled() {
        return getBooleanSetting("Enable Territories", false);
    }

    private static void openGooglePlay(Activity activity, DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName())));
        } catch (Exception exception) {
            log.warn("Failed to launch GooglePlay. {}", exception.getLocalizedMessage(), exception);
        }
    }

    /**
     * Only an open shift (endTime of zero or less) is stored; null or ended shifts remove the key.
     * getCurrentShift parses this with new JSONObject, so Shift.toString must give JSON text.
     */
    public static void saveCurrentShift(Shift currentShift) {
        if (currentShift != null && currentShift.endTime <= 0) {
            PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).edit()
                    .putString("CURRENT_SHIFT", currentShift.toString())
                    .apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext()).edit()
                    .remove("CURRENT_SHIFT")
                    .apply();
        }
    }

    /**
     * Decodes the "_code_" form toSafeKey produces, for codes up to 127: "tea_32_cake" gives "tea
     * cake". Any other character, a missing closing "_", no digits or a code above 127 makes it
     * return the input unchanged.
     */
    public static String unescapeFirebaseKey(String key) {
        if (key == null) return null;
        final StringBuilder builder = new StringBuilder();
        boolean foundClosingDigit;
        char[] chars = key.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                builder.append(c);
                continue;
            } else if (c == '_') {
                i = i + 1;
                foundClosingDigit = false;
                final StringBuilder digits = new StringBuilder();
                for (; i < chars.length; i++) {
                    c = chars[i];
                    if (c == '_') {
                        foundClosingDigit = true;
                        break;
                    } else if (c >= '0' && c <= '9') digits.append(c);
                    else return key;
                }
                if (!foundClosingDigit) return key;
                final String digitString = digits.toString();
                if (TextUtils.isEmpty(digitString)) return key;
                int externalKeyInt;
                try {
                    externalKeyInt = Integer.parseInt(digitString);
                    if (externalKeyInt > 127) return key;
                } catch (Exception e) {
                    return key;
                }
                builder.append((char) externalKeyInt);
            } else return key;
        }
        return builder.toString();
    }

    /**
     * Returns (available bytes, total bytes) of device memory, or null when the service cannot be
     * read.
     */
    public static Pair getMemoryInfo() {
        try {
            final Object activityManager = ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager instanceof ActivityManager) {
                final ActivityManager am = (ActivityManager) activityManager;
                final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);
                return new Pair(memoryInfo.availMem, memoryInfo.totalMem);
            } else {
                return null;
            }
        } catch (Exception e) {
            log.warn("Failed to read memory info. {}", e.getLocalizedMessage(), e);
        }
        return null;
    }

    public static double getTax2() {
        return getDoubleSetting("Tax 2");
    }

    /**
     * Defaults to true when the setting is missing or empty.
     */
    public static boolean validateTimeBeforeClosing() {
        return getBooleanSetting("Validate Time Before Closing Receipt", true);
    }

    /**
     * Makes the message view focusable and gives it focus.
     */
    private static void focusMessage(AlertDialog dialog, DialogInterface dialog1) {
        final View text = dialog.findViewById(android.R.id.message);
        if (text != null) {
            text.setFocusable(true);
            text.setClickable(true);
            text.setFocusableInTouchMode(true);
            text.requestFocus();
        }
    }

    /**
     * Saves the name read by getZplLabelTemplateName and getZplLabelTemplate.
     */
    public static void saveZplLabelTemplateName(Context context, String templateName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ZPL_LABEL_TEMPLATE_NAME", templateName)
                .apply();
    }
}
