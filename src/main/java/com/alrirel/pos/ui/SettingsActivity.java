/*
 * Each control is bound straight to the default SharedPreferences, so every change is written as
 * it is made and there is no save step. onCreate sets up all the controls, then fills in the
 * device button labels through refreshDeviceTexts. That method runs again after every picker
 * outcome and after the pairing screen returns, so the labels always show what is stored. Spinners
 * go through bindSpinner, which turns a list position into a stored value by index. The Bluetooth
 * picker may first ask for a runtime permission, and onRequestPermissionsResult then starts the
 * same picker again.
 */
package com.alrirel.pos.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.labels.LabelFormats;
import app.util.PosHelper;
import app.util.PrinterPrefs;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This device's settings, stored in the default preferences under the keys the app reads: menu,
 * thumbnail size, card payment integration, label roll type, the on/off options (each switch in
 * the layout carries its key as its tag), the USB receipt and label printers, the Bluetooth
 * printer and the customer display. Also the ways into diagnostics, password change and, with an
 * aggregator, the Uber store status.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(SettingsActivity.class);

    /**
     * Request code for the customer display pairing screen; it is checked in onActivityResult,
     * apart from the permission code below.
     */
    private static final int REQUEST_PAIR_DISPLAY = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 2;

    /**
     * Set at the start of onCreate's binding steps; every helper here reads it, so none may run
     * before that assignment.
     */
    private SharedPreferences preferences;
    /**
     * The four device buttons are assigned in onCreate before the first refreshDeviceTexts call,
     * which would otherwise fail on a null button.
     */
    private Button usbPrinterButton;
    private Button usbLabelPrinterButton;
    private Button bluetoothPrinterButton;
    private Button customerDisplayButton;

    /**
     * A missing key and an empty stored value both show the not-set text, so a cleared device
     * reads the same as one never chosen.
     */
    private String valueOrNotSet(String key) {
        String value = preferences.getString(key, "");
        return TextUtils.isEmpty(value) ? getString(R.string.settings_not_set) : value;
    }

    /**
     * Rebuilds all four labels from storage rather than from the picker result. Any outcome,
     * success or failure, therefore shows whatever the picker or pairing screen actually left
     * stored.
     */
    private void refreshDeviceTexts() {
        usbPrinterButton.setText(getString(R.string.settings_usb_printer, valueOrNotSet("USB_PRINTER_KEY")));
        usbLabelPrinterButton.setText(getString(R.string.settings_usb_label_printer, valueOrNotSet("USB_LABEL_PRINTER_KEY")));
        bluetoothPrinterButton.setText(getString(R.string.settings_bluetooth_printer, valueOrNotSet("BLUETOOTH_PRINTER_NAME_KEY")));
        customerDisplayButton.setText(getString(R.string.settings_customer_display, valueOrNotSet("CUSTOMER_DISPLAY_IP")));
    }

    /**
     * Shows labels and stores the matching value; an unknown stored value shows the first entry.
     */
    private void bindSpinner(int spinnerId, String key, String defaultValue, List<String> labels, List<String> values) {
        // labels and values must be the same length and aligned by index, since a position picked
        // from labels is looked up in values.
        Spinner spinner = findViewById(spinnerId);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // indexOf gives -1 for a stored value not in the list, and Math.max turns that into 0. For
        // example, a stored menu that no longer exists selects the first entry. The selection is
        // set before the listener is attached.
        spinner.setSelection(Math.max(values.indexOf(preferences.getString(key, defaultValue)), 0), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = values.get(position);
                // If the spinner reports its initial selection, an unchanged value is neither
                // logged nor rewritten. An unknown stored value differs from the first entry's
                // value, so in that case the first entry's value is written.
                if (!TextUtils.equals(preferences.getString(key, defaultValue), value)) {
                    log.info("Setting {} changed to {}", key, value);
                    preferences.edit().putString(key, value).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Every child of the group must be a CompoundButton whose tag is a String key; any other child
     * fails the cast.
     */
    private void bindSwitches(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final CompoundButton toggle = (CompoundButton) group.getChildAt(i);
            final String key = (String) toggle.getTag();
            // The switch is set before its listener is attached, so loading the stored state
            // writes nothing back. A key never stored reads as off.
            toggle.setChecked(preferences.getBoolean(key, false));
            toggle.setOnCheckedChangeListener((button, checked) -> preferences.edit().putBoolean(key, checked).apply());
        }
    }

    private void bindThumbnailSize() {
        final String key = getString(R.string.item_thumbnail_size_key);
        EditText thumbnailSizeText = findViewById(R.id.thumbnailSizeText);
        // Shows 110 when nothing is stored; that value is only displayed and is not written until
        // the field is edited.
        thumbnailSizeText.setText(preferences.getString(key, "110"));
        thumbnailSizeText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Only a number above zero is saved, as the trimmed text. For example, " 120.5 "
                // is stored as "120.5", while "0", "-4" and an empty field are left unsaved.
                String size = PosHelper.toStringOrEmpty(editable).trim();
                try {
                    if (Float.parseFloat(size) > 0) {
                        preferences.edit().putString(key, size).apply();
                    }
                } catch (NumberFormatException ignored) {
                    // Kept unsaved until the text is a size.
                }
            }
        });
    }

    /**
     * Collects the stored names of the given keys, skipping unset ones; it returns an empty set
     * when none is set.
     */
    private Set<String> namesOf(String... keys) {
        Set<String> names = new HashSet<>();
        for (String key : keys) {
            String name = preferences.getString(key, "");
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The picker always shows, without the other printer, and offers to clear the choice.
     */
    private void pickUsbPrinter(boolean labelPrinter) {
        // The chosen key is the one this picker fills, and the other printer's key supplies the
        // set of names to leave out.
        String key = labelPrinter ? "USB_LABEL_PRINTER_KEY" : "USB_PRINTER_KEY";
        Set<String> ignored = namesOf(labelPrinter ? "USB_PRINTER_KEY" : "USB_LABEL_PRINTER_KEY");
        PosHelper.requestUsbPrinterPermission(this, key, true, ignored,
                        labelPrinter ? Collections.emptySet() : PrinterPrefs.RECEIPT_PRINTER_NAMES, true)
                .then(device -> {
                    if (labelPrinter) {
                        ApplicationEx.setLabelUsbDevice((UsbDevice) device);
                    } else {
                        ApplicationEx.setReceiptUsbDevice((UsbDevice) device);
                    }
                    refreshDeviceTexts();
                    return null;
                })
                .fail(this::onPickFailed);
    }

    private void pickBluetoothPrinter() {
        // From Android 12 (API 31) BLUETOOTH_CONNECT is a runtime permission. Without it the
        // method only asks and returns; a grant re-enters it through onRequestPermissionsResult,
        // and a denial ends there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, REQUEST_BLUETOOTH_PERMISSION);
            return;
        }
        // The picker is given the name and address keys to store into; refreshDeviceTexts then
        // reads back the name key.
        PosHelper.showBluetoothPrinterPicker(this, "BLUETOOTH_PRINTER_NAME_KEY", "BLUETOOTH_PRINTER_ADDRESS_KEY", false, new ArrayList<>())
                .then(device -> {
                    refreshDeviceTexts();
                    return null;
                })
                .fail(this::onPickFailed);
    }

    /**
     * Dismissing a picker rejects with no message, which needs no toast.
     */
    private void onPickFailed(Object error) {
        // Labels are rebuilt on every failure, so the button still matches storage.
        refreshDeviceTexts();
        // Only a String error is shown, and only while the activity is still on screen.
        if (error instanceof String && !PosHelper.isActivityGone(this)) {
            Toast.makeText(this, (String) error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the Bluetooth request is handled here. Android can deliver empty grant results when
        // a request is interrupted, hence the length check before reading index 0.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickBluetoothPrinter();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result leaves the stored address as it was. A missing IP_ADDRESS
        // extra gives null, and putString with null removes the key, which then shows as not set.
        if (requestCode == REQUEST_PAIR_DISPLAY && resultCode == RESULT_OK && data != null) {
            preferences.edit().putString("CUSTOMER_DISPLAY_IP", data.getStringExtra("IP_ADDRESS")).apply();
            refreshDeviceTexts();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.navdrawer_item_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Index 0 of the values is "" and index 0 of the labels is the no-menu text, so both lists
        // stay aligned after the insert. For example, menus [A, B] give values ["", A, B] and
        // labels [no menu, A, B].
        List<String> menus = new ArrayList<>(PosHelper.getMenus());
        List<String> menuLabels = new ArrayList<>(menus);
        menus.add(0, "");
        menuLabels.add(0, getString(R.string.no_menu));
        bindSpinner(R.id.activeMenuSpinner, getString(R.string.active_menu), "", menuLabels, menus);
        // Only the row's visibility depends on menus being enabled; the spinner is bound either
        // way.
        findViewById(R.id.activeMenuLayout).setVisibility(PosHelper.isMenusEnabled() ? View.VISIBLE : View.GONE);

        // Three labels are matched by position to three stored values, and the default is the none
        // value.
        bindSpinner(R.id.cardIntegrationSpinner, getString(R.string.card_payment_integration_key),
                getString(R.string.card_payment_integration_type_none),
                Arrays.asList(getString(R.string.settings_card_none), getString(R.string.settings_card_pax),
                        getString(R.string.settings_card_pax_usb)),
                Arrays.asList(getString(R.string.card_payment_integration_type_none), getString(R.string.card_payment_integration_type_pax),
                        getString(R.string.card_payment_integration_type_pax_usb_terminal)));

        // Template names are sorted and serve as their own labels, with a not-set entry stored as
        // "" put first.
        List<String> templates = new ArrayList<>(LabelFormats.formats.keySet());
        Collections.sort(templates);
        List<String> templateLabels = new ArrayList<>(templates);
        templates.add(0, "");
        templateLabels.add(0, getString(R.string.settings_not_set));
        bindSpinner(R.id.labelRollTypeSpinner, "ZPL_LABEL_TEMPLATE_NAME", "", templateLabels, templates);

        bindThumbnailSize();
        bindSwitches(findViewById(R.id.switchesLayout));

        usbPrinterButton = findViewById(R.id.usbPrinterButton);
        usbLabelPrinterButton = findViewById(R.id.usbLabelPrinterButton);
        bluetoothPrinterButton = findViewById(R.id.bluetoothPrinterButton);
        customerDisplayButton = findViewById(R.id.customerDisplayButton);
        usbPrinterButton.setOnClickListener(v -> pickUsbPrinter(false));
        usbLabelPrinterButton.setOnClickListener(v -> pickUsbPrinter(true));
        bluetoothPrinterButton.setOnClickListener(v -> pickBluetoothPrinter());
        // The stored address is passed on, or null when none is stored; the result arrives in
        // onActivityResult under REQUEST_PAIR_DISPLAY.
        customerDisplayButton.setOnClickListener(v -> startActivityForResult(
                CustomerDisplayPairingActivity.newIntent(this, preferences.getString("CUSTOMER_DISPLAY_IP", null)), REQUEST_PAIR_DISPLAY));
        refreshDeviceTexts();

        findViewById(R.id.diagnosticsButton).setOnClickListener(v -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        findViewById(R.id.changePasswordButton).setOnClickListener(v -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        View uberStatusButton = findViewById(R.id.uberStatusButton);
        uberStatusButton.setOnClickListener(v -> startActivity(UberSetStatusActivity.createIntent(this)));
        // The Uber status button is shown only when hasUrbanPiper is true; its click handler is
        // set either way.
        uberStatusButton.setVisibility(ApplicationEx.hasUrbanPiper() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen. Every change has already been saved by
        // then.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
