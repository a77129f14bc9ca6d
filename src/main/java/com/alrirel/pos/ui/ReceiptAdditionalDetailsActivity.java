/*
 * Collects extra details for an order (table number, room number, customer, tags, delivery type,
 * steward and a service-charge waiver) and returns them to the caller as result extras.
 * createIntent packs the starting values as extras, and onCreate reads them into fields and
 * widgets and wires the listeners. Pressing OK runs submit, then validateAndSubmit, then an
 * optional table-count confirmation, then checkTableOccupied (which may fetch tables and confirm),
 * and finally returnResult. Typing a room number triggers a debounced backend room lookup that may
 * fill in and lock the customer. Request codes 1 and 2 link the customer picker and permission
 * elevation activities back to onActivityResult, and serviceCharge, the customer field's tag and
 * progressDialog are shared between these paths.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.util.TextChangeListener;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Room;
import com.alrirel.pos.data.User;

import app.callback.BackendApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cache.AppDataCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptAdditionalDetailsActivity extends AppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptAdditionalDetailsActivity.class);

    /**
     * Starting table from the extras, -1 when none was passed; checkTableOccupied skips its
     * occupancy check when the entered number equals this value.
     */
    private long tableNumber = -1;
    /**
     * Makes a table number mandatory in validateAndSubmit, but only while the table container is
     * visible.
     */
    private boolean forceTableSelect;
    private boolean forceCustomerSelect;
    /**
     * When set, validateAndSubmit rejects a submit where table, customer and room are all empty.
     */
    private boolean forceSelectAtLeastOneField;
    /**
     * Service charge sent back as SERVICE_CHARGE; the waive-off checkbox listener rewrites it as 0
     * when checked or as the configured charge divided by 100 when unchecked, so a configured 10
     * becomes 0.1.
     */
    private double serviceCharge;
    private String steward;
    /**
     * Not used for any decision here; it is echoed back unchanged in both the OK and the cancel
     * result.
     */
    private boolean customBoolean;
    private String title;
    /**
     * Shows the tag field even when no order tags are configured.
     */
    private boolean mustShowTags;
    /**
     * Set after PermissionElevationActivity returns OK, and kept across recreation via
     * onSaveInstanceState; while true, checking the waive-off box skips the privilege check.
     */
    private boolean waiveOffServiceChargePermissionElevated = false;

    /**
     * Set when the customer picker returns a customer and consumed once in onResume.
     */
    private boolean customerSelected = false;

    // UI
    private AppCompatAutoCompleteTextView deliveryTypeText;
    private TextView titleTextView;
    private TextInputLayout tableNumberContainer, roomNumberContainer, tagContainer;
    private EditText tableNumberText, roomNumberText, customerText;
    private AutoCompleteTextView tagText;
    private AppCompatAutoCompleteTextView stewardText;
    private TextView errorText;
    private ImageButton clearCustomerNameButton;
    private ImageButton viewCustomerInfoButton;
    private CheckBox waiveOffServiceChargeCheckbox;
    /**
     * Shared by the room lookup and the table fetch; dismissProgressDialog clears it so later
     * calls are no-ops.
     */
    private ProgressDialog progressDialog;

    /**
     * The null check lets this run from both the fetch callbacks and onDestroy without dismissing
     * twice.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Only the customer field and its clear button are toggled; onRoomFetched locks them when the
     * room already has a known customer, and validateRoomNumber unlocks them for empty or
     * unparseable input.
     */
    private void setFieldsEnabled(boolean enabled) {
        customerText.setEnabled(enabled);
        clearCustomerNameButton.setEnabled(enabled);
    }

    /**
     * The selected customer lives in the customer field's tag, set by setCustomer, not in its
     * text; null means none is selected.
     */
    private Customer getSelectedCustomer() {
        return (Customer) customerText.getTag();
    }

    /**
     * Extra keys here must match the ones onCreate reads, where missing values fall back to -1 for
     * table and room, 0.0 for service charge and false for the flags.
     */
    public static Intent createIntent(Context context,
                                      String clientRef,
                                      long tableNumber,
                                      long roomNumber,
                                      String customerName,
                                      String tags,
                                      String deliveryType,
                                      double serviceCharge,
                                      String steward,
                                      boolean forceTableSelect,
                                      boolean forceCustomerSelect,
                                      boolean forceSelectAtLeastOneField,
                                      boolean customBoolean,
                                      String title,
                                      boolean mustShowTags) {
        Intent intent = new Intent(context, ReceiptAdditionalDetailsActivity.class);
        intent.putExtra("CLIENT_REF", clientRef);
        intent.putExtra("TABLE_NUMBER", tableNumber);
        intent.putExtra("ROOM_NUMBER", roomNumber);
        intent.putExtra("CUSTOMER_NAME", customerName);
        intent.putExtra("TAGS", tags);
        intent.putExtra("FORCE_TABLE_SELECT", forceTableSelect);
        intent.putExtra("FORCE_CUSTOMER_SELECT", forceCustomerSelect);
        intent.putExtra("FORCE_SELECT_AT_LEAST_ONE_FIELD", forceSelectAtLeastOneField);
        intent.putExtra("DELIVERY_TYPE", deliveryType);
        intent.putExtra("SERVICE_CHARGE", serviceCharge);
        intent.putExtra("STEWARD", steward);
        intent.putExtra("CUSTOM_BOOLEAN", customBoolean);
        intent.putExtra("TITLE", title);
        intent.putExtra("MUST_SHOW_TAGS", mustShowTags);
        return intent;
    }

    /**
     * True for any non-empty delivery text, including the no-delivery option's label;
     * onWaiveOffCheckedChanged uses it to skip the privilege check.
     */
    public boolean hasDeliveryType() {
        return !TextUtils.isEmpty(PosHelper.toStringOrEmpty(deliveryTypeText.getText()));
    }

    /**
     * Request code 1 is the customer picker and 2 is permission elevation; other results only
     * reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the picker is expected to return the chosen customer under
                // "CUSTOMER".
                Customer customer = data.getParcelableExtra("CUSTOMER");
                setCustomer(customer);
                customerSelected = true;
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The flag is set before checking the box so that the checkbox listener passes
                // without asking for the privilege again.
                waiveOffServiceChargePermissionElevated = true;

                waiveOffServiceChargeCheckbox.setChecked(true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back behaves like Cancel and returns RESULT_CANCELED with CUSTOM_BOOLEAN.
     */
    @Override
    public void onBackPressed() {
        finishCancelled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        PosHelper.setOrientation(this, true);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_receipt_additional_details);
        // Touching outside the window does not finish the activity, so every exit goes through OK,
        // Cancel or Back.
        setFinishOnTouchOutside(false);

        String clientRef = getIntent().getStringExtra("CLIENT_REF");
        tableNumber = getIntent().getLongExtra("TABLE_NUMBER", -1);
        long roomNumber = getIntent().getLongExtra("ROOM_NUMBER", -1);
        String customerName = getIntent().getStringExtra("CUSTOMER_NAME");
        String tags = getIntent().getStringExtra("TAGS");
        forceTableSelect = getIntent().getBooleanExtra("FORCE_TABLE_SELECT", false);
        forceCustomerSelect = getIntent().getBooleanExtra("FORCE_CUSTOMER_SELECT", false);
        forceSelectAtLeastOneField = getIntent().getBooleanExtra("FORCE_SELECT_AT_LEAST_ONE_FIELD", false);
        String deliveryType = getIntent().getStringExtra("DELIVERY_TYPE");
        serviceCharge = getIntent().getDoubleExtra("SERVICE_CHARGE", 0.0D);
        steward = getIntent().getStringExtra("STEWARD");
        customBoolean = getIntent().getBooleanExtra("CUSTOM_BOOLEAN", false);
        title = getIntent().getStringExtra("TITLE");
        mustShowTags = getIntent().getBooleanExtra("MUST_SHOW_TAGS", false);

        deliveryTypeText = findViewById(R.id.deliveryTypeText);
        titleTextView = findViewById(R.id.titleTextView);
        tableNumberContainer = findViewById(R.id.tableNumberContainer);
        roomNumberContainer = findViewById(R.id.roomNumberContainer);
        tagContainer = findViewById(R.id.tagContainer);
        tableNumberText = findViewById(R.id.tableNumberText);
        roomNumberText = findViewById(R.id.roomNumberText);
        customerText = findViewById(R.id.customerText);
        tagText = findViewById(R.id.tagText);
        stewardText = findViewById(R.id.stewardText);
        errorText = findViewById(R.id.errorText);
        clearCustomerNameButton = findViewById(R.id.clearCustomerNameButton);
        viewCustomerInfoButton = findViewById(R.id.viewCustomerInfoButton);
        waiveOffServiceChargeCheckbox = findViewById(R.id.waiveOffServiceChargeCheckbox);

        // Uses the given title or the additional_details string, followed by " #" and either the
        // client reference when valid or the next order sequence number; with no title and a valid
        // reference "ABC", it reads as that string plus " #ABC".
        titleTextView.setText((TextUtils.isEmpty(title) ? getString(R.string.additional_details) : title) + " #" + (PosHelper.isPaymentReferenceValid(clientRef) ? clientRef : PosHelper.peekOrderSequenceNumber()));

        List<String> deliveryMethods = PosHelper.getDeliveryMethods();
        ArrayAdapter<String> deliveryTypeArrayAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                deliveryMethods
        );
        boolean specifiedDeliveryType = !TextUtils.isEmpty(deliveryType);

        // With no delivery type passed in, the configured default method is filled in.
        deliveryTypeText.setText(!specifiedDeliveryType ? PosHelper.getDefaultDeliveryMethod() : deliveryType);
        deliveryTypeText.setAdapter(deliveryTypeArrayAdapter);
        PosHelper.setupDropdownField(deliveryTypeText);
        // Added after the initial setText, so the starting value does not run
        // updateDeliveryDependentFields; only later changes do.
        deliveryTypeText.addTextChangedListener(new TextChangeListener() {

            @Override
            public void afterTextChanged(Editable editable) {
                String tmpDeliveryType = PosHelper.toStringOrEmpty(deliveryTypeText.getText());
                updateDeliveryDependentFields(TextUtils.isEmpty(tmpDeliveryType) ? null : tmpDeliveryType);
            }

        });
        // Hidden when at most one method exists and none was passed in; a passed-in type keeps the
        // field visible so it can be seen and changed.
        findViewById(R.id.deliveryTypeContainer).setVisibility((deliveryMethods.size() <= 1 && !specifiedDeliveryType) ? View.GONE : View.VISIBLE);

        // With no real delivery choice, the table number field is the one that opens the keyboard.
        if (deliveryMethods.size() <= 1) {
            PosHelper.showKeyboardOnFocus(tableNumberText, this);
        }

        // Restored before the checkbox listener and initial state are set below, so an already
        // granted elevation still applies after recreation.
        if (savedInstanceState != null) {
            waiveOffServiceChargePermissionElevated = savedInstanceState.getBoolean("WAIVE_OFF_SERVICE_CHARGE_PERMISSION_ELEVATED", false);
        }

        // The listener is installed before setChecked, so an initial check runs
        // onWaiveOffCheckedChanged. For example, a configured charge of 10 with an incoming 0
        // checks the box and keeps serviceCharge at 0, while an incoming 0.1 leaves the box
        // unchecked, fires nothing, and keeps 0.1.
        waiveOffServiceChargeCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onWaiveOffCheckedChanged(buttonView, isChecked));
        waiveOffServiceChargeCheckbox.setChecked(
                (PosHelper.isExplicitServiceCharge() && serviceCharge == 0.0)
                        || (PosHelper.getServiceCharge() > 0 && serviceCharge == 0.0)
        );
        // The waiver is offered only when a service charge is configured.
        waiveOffServiceChargeCheckbox.setVisibility(PosHelper.getServiceCharge() > 0 ? View.VISIBLE : View.GONE);

        // The room field appears only in restaurant mode with room ranges configured, which
        // validateAndSubmit checks entered rooms against.
        roomNumberContainer.setVisibility((ApplicationEx.isRestaurant() && !PosHelper.getValidRoomRanges().isEmpty()) ? View.VISIBLE : View.GONE);
        // A table of 0 is prefilled while a room of 0 is not; with a known table, the soft
        // keyboard starts hidden.
        if (tableNumber >= 0) {
            tableNumberText.setText(String.valueOf(tableNumber));

            Window window = getWindow();

            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }

        if (roomNumber > 0) {
            // Prefilled before the room watcher is attached below, so it does not start a room
            // lookup.
            roomNumberText.setText(String.valueOf(roomNumber));
        }

        if (!ApplicationEx.isRestaurant() && forceTableSelect) {
            LOGGER.warn("Not a restaurant, but forceTableSelect is set to true");
        }

        // Customer users do not see the customer field unless a customer is required.
        if (!forceCustomerSelect && ApplicationEx.isCustomerUser()) {
            findViewById(R.id.customerContainer).setVisibility(View.GONE);
        }

        // validateAndSubmit only enforces forceTableSelect while this container is visible.
        tableNumberContainer.setVisibility(ApplicationEx.isRestaurant() ? View.VISIBLE : View.GONE);

        Button okButton = findViewById(R.id.okButton);
        Button cancelButton = findViewById(R.id.cancelButton);

        // Any edit to the table or customer field hides the previous validation error.
        TextChangeListener textClearListener = new TextChangeListener() {

            @Override
            public void afterTextChanged(Editable editable) {
                errorText.setVisibility(View.GONE);
            }

        };

        tableNumberText.addTextChangedListener(textClearListener);
        customerText.addTextChangedListener(textClearListener);

        // The no-argument Handler posts to the main thread's looper, so validateRoomNumber runs on
        // the UI thread.
        Handler handler = new Handler();
        roomNumberText.addTextChangedListener(new TextChangeListener() {

            private void runValidationHandler() {
                validateRoomNumber();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                errorText.setVisibility(View.GONE);

                // validate only once typing has paused
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> runValidationHandler(), 1000);
            }

        });

        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        okButton.setOnClickListener(v -> onOkClicked(v));

        customerText.setOnClickListener(v -> onCustomerFieldClicked(v));
        clearCustomerNameButton.setOnClickListener(v -> onClearCustomerClicked(v));
        viewCustomerInfoButton.setOnClickListener(v -> onViewCustomerInfoClicked(v));

        // Shows the clear and info buttons only while a Customer is stored in the tag; setCustomer
        // sets the tag before the text so this watcher sees the new value.
        customerText.addTextChangedListener(new TextChangeListener() {

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isCustomerValid = getSelectedCustomer() != null;

                clearCustomerNameButton.setVisibility(isCustomerValid ? View.VISIBLE : View.GONE);
                viewCustomerInfoButton.setVisibility(isCustomerValid ? View.VISIBLE : View.GONE);
            }

        });

        // The customer is looked up by name in the local database; an unknown name becomes a bare
        // Customer holding only the name, so it is still shown and returned.
        Customer customer = TextUtils.isEmpty(customerName) ? null : ApplicationEx.getDatabase().getCustomer(customerName);
        if (customer == null && !TextUtils.isEmpty(customerName)) {
            customer = new Customer();
            customer.name = customerName;
        }
        setCustomer(customer);

        List<String> tagList = PosHelper.getOrderTags();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tagList);
        tagText.setAdapter(adapter);

        // Set after the adapter so the passed tags appear as the field's text.
        tagText.setText(tags);

        tagContainer.setVisibility(mustShowTags || !tagList.isEmpty() ? View.VISIBLE : View.GONE);

        // The steward choices are the usernames of users in the current branch, or all users when
        // no branch is set.
        Map<String, User> users = AppDataCache.getUsers();
        List<String> stewards = new ArrayList<>();

        Branch branch = ApplicationEx.getBranch();
        String branchId = branch == null ? null : branch.name;

        for (User user : users.values()) {
            if (branchId != null && !TextUtils.equals(branchId, user.branch)) {
                continue;
            }

            stewards.add(user.username);
        }

        // A passed-in steward outside that list is appended so the current value stays selectable.
        if (!TextUtils.isEmpty(steward) && !stewards.contains(steward)) {
            stewards.add(steward);
        }

        adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                stewards
        );
        stewardText.setText(steward);
        stewardText.setAdapter(adapter);
        PosHelper.setupDropdownField(stewardText);
        ((TextInputLayout) findViewById(R.id.stewardContainer)).setHint(PosHelper.getStewardOrSalespersonLabel());
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so a pending progress dialog is not left attached to a
        // destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs once after the picker returns, clearing focus from the delivery and table fields;
        // the flag is reset so later resumes leave focus alone.
        if (customerSelected) {
            customerSelected = false;
            deliveryTypeText.clearFocus();
            tableNumberText.clearFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity does not ask for elevation again.
        outState.putBoolean("WAIVE_OFF_SERVICE_CHARGE_PERMISSION_ELEVATED", waiveOffServiceChargePermissionElevated);
    }

    /**
     * Called with the result of the privilege check. If refused, the box is unchecked (which
     * resets serviceCharge through the listener) and elevation is requested with code 2, and a
     * granted elevation re-checks the box in onActivityResult. If allowed, serviceCharge becomes
     * 0.
     */
    private void onWaiveOffPermissionResult(Boolean allowed) {
        if (!allowed) {
            waiveOffServiceChargeCheckbox.setChecked(false);
            startActivityForResult(PermissionElevationActivity.createIntent(ReceiptAdditionalDetailsActivity.this, "Waive Off Service Charge", "Waive off service charge", null), 2);
        } else {
            serviceCharge = 0;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void onWaiveOffCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // No privilege is needed to uncheck, when the charge is explicit, when it is already 0,
        // when a delivery type is set, or after elevation; these paths set serviceCharge directly,
        // so unchecking with a configured 10 gives 0.1.
        if (!isChecked
                || PosHelper.isExplicitServiceCharge()
                || serviceCharge == 0
                || hasDeliveryType()
                || waiveOffServiceChargePermissionElevated) {
            serviceCharge = isChecked ? 0 : PosHelper.getServiceCharge() / 100.0;
            return;
        }

        // Otherwise the box stays checked and serviceCharge stays unchanged until
        // onWaiveOffPermissionResult runs.
        ApplicationEx.checkPrivilege("Waive Off Service Charge", allowed -> onWaiveOffPermissionResult((Boolean) allowed));
    }

    // ---------------------------------------------------------------------------------------------

    private void onCancelClicked(View v) {
        finishCancelled();
    }

    // ---------------------------------------------------------------------------------------------

    private void onOkClicked(View v) {
        submit();
    }

    // ---------------------------------------------------------------------------------------------

    private void onCustomerFieldClicked(View v) {
        Customer customer = getSelectedCustomer();
        // Opens the picker with the current name, or "" when none is selected, and the result
        // arrives as request code 1.
        startActivityForResult(CustomerPickerActivity.newIntent(this, customer == null ? "" : customer.name), 1);
    }

    // ---------------------------------------------------------------------------------------------

    private void onClearCustomerClicked(View v) {
        // Clears both the tag and the text, and the customer watcher then hides the clear and info
        // buttons.
        setCustomer(null);
    }

    // ---------------------------------------------------------------------------------------------

    private void onViewCustomerInfoClicked(View v) {
        openCustomerDetails();
    }

    // ---------------------------------------------------------------------------------------------

    private void returnResult(String tableNumber, String roomNumber, Customer customer) {
        Intent returnIntent = new Intent();
        if (!TextUtils.isEmpty(tableNumber)) {
            returnIntent.putExtra("TABLE_NUMBER", Integer.parseInt(tableNumber));
        }

        if (!TextUtils.isEmpty(roomNumber)) {
            returnIntent.putExtra("ROOM_NUMBER", Integer.parseInt(roomNumber));
        }

        // Tags and steward are read from the fields at return time, not when OK was pressed.
        Editable tags = tagText.getText();
        Editable steward = stewardText.getText();

        returnIntent.putExtra("CUSTOMER_NAME", customer == null ? null : customer.name);
        returnIntent.putExtra("TAGS", tags == null ? null : tags.toString());

        String tmpDeliveryType = PosHelper.toStringOrEmpty(deliveryTypeText.getText());
        // The no-delivery label is returned as an empty string rather than as the label text.
        returnIntent.putExtra("DELIVERY_TYPE", TextUtils.equals(tmpDeliveryType, getString(R.string.no_delivery)) ? "" : tmpDeliveryType);
        // This is the value last written by the waive-off listener or passed in, not recomputed
        // here.
        returnIntent.putExtra("SERVICE_CHARGE", serviceCharge);
        returnIntent.putExtra("STEWARD", steward == null ? null : steward.toString());
        returnIntent.putExtra("CUSTOM_BOOLEAN", customBoolean);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    // ---------------------------------------------------------------------------------------------

    private void onRoomFetched(Room room, String error) {
        // The lookup can finish after the activity is closing, so widgets are not touched in that
        // case.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        dismissProgressDialog();

        // On an error, a missing room, a room without a current customer, or a customer unknown to
        // the local database, the fields are only unlocked.
        if (error != null || room == null) {
            setFieldsEnabled(true); // also on error, so the fields do not stay locked
            return;
        }

        String customerName = room.getCurrentCustomer();
        if (TextUtils.isEmpty(customerName)) {
            setFieldsEnabled(true);
            return;
        }

        Customer customer = ApplicationEx.getDatabase().getCustomer(customerName);
        if (customer == null) {
            setFieldsEnabled(true);
            return;
        }

        // A known customer in the room is selected and locked so it cannot be changed until the
        // room text is cleared or becomes unparseable.
        setCustomer(customer);
        setFieldsEnabled(false);

        Toast.makeText(ReceiptAdditionalDetailsActivity.this, getString(R.string.customer_selected), Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------------------------------------

    private void checkTableOccupied(int tableNumber, Runnable callback) {
        // Skipped when the number equals the order's starting table or is not among the recent
        // table numbers. Otherwise the tables are fetched from the backend behind a progress
        // dialog, and onTableInfoFetched checks again.
        if (this.tableNumber != tableNumber && ApplicationEx.getRecentTableNumbers().contains(String.valueOf(tableNumber))) {
            LOGGER.warn("Another ongoing order present in table {}. Checking again", tableNumber);
            progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
            BackendApi.getInstance().fetchTables((resultObject, error) -> onTableInfoFetched(tableNumber, callback, (List) resultObject, (String) error));
        } else {
            callback.run();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void onTableInfoFetched(int tableNumber, Runnable callback, List resultObject, String error) {
        LOGGER.info("Table info fetched");
        if (PosHelper.isActivityGone(this)) {
            return;
        }

        dismissProgressDialog();

        if (!ApplicationEx.getRecentTableNumbers().contains(String.valueOf(tableNumber))) {
            callback.run();
            return;
        }

        boolean forceAllow = PosHelper.allowMultipleOrdersSameTable();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(forceAllow ? R.string.confirm_table_number : R.string.table_occupied)
                .setMessage(getString(R.string.another_ongoing_order_in_table) + (forceAllow ? ". " + getString(R.string.are_you_sure_continue) : ""))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setNegativeButton(forceAllow ? android.R.string.no : android.R.string.ok, null);
        if (forceAllow) {
            builder.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                callback.run();
            });
        }
        PosHelper.showBuilderDialogSafely(builder);
    }

    // ---------------------------------------------------------------------------------------------

    private void setCustomer(Customer customer) {
        customerText.setTag(customer);
        customerText.setText(customer == null ? "" : customer.getDisplayNameAndContactNumber());
    }

    // ---------------------------------------------------------------------------------------------

    private void updateDeliveryDependentFields(String deliveryType) {
        boolean useTableNumber = (!TextUtils.isEmpty(deliveryType))
                && (!getString(R.string.no_delivery).equals(deliveryType));

        if (useTableNumber && TextUtils.isEmpty(tableNumberText.getText())) {
            tableNumberText.setText("0");
        }

        waiveOffServiceChargeCheckbox.setChecked(useTableNumber || PosHelper.isExplicitServiceCharge());
    }

    // ---------------------------------------------------------------------------------------------

    private void submit() {
        // The table text, room text and customer are captured once here, and the lambda returns
        // these values even if the fields change while a confirmation dialog is open.
        String tableText = tableNumberText.getText().toString();
        String roomText = roomNumberText.getText().toString();
        Customer customer = getSelectedCustomer();
        String customerName = customer == null ? null : customer.name;

        validateAndSubmit(tableText, roomText, customerName, () -> returnResult(tableText, roomText, customer));
    }

    // ---------------------------------------------------------------------------------------------

    private void openCustomerDetails() {
        Customer customer = getSelectedCustomer();
        // Without a selected customer there is nothing to show, so only a toast appears.
        if (customer == null) {
            Toast.makeText(ReceiptAdditionalDetailsActivity.this, R.string.customer_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        startActivity(CustomerDetailsActivity.createIntent(this, customer));
    }

    // ---------------------------------------------------------------------------------------------

    private void validateRoomNumber() {
        // Runs from the delayed handler, so the activity may already be closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Editable body = roomNumberText.getText();
        // An empty room unlocks the customer fields that a previous lookup may have locked.
        if (TextUtils.isEmpty(body)) {
            setFieldsEnabled(true);
            return;
        }

        int roomNumber;

        try {
            // Text such as "12a" fails here, unlocks the fields and is logged without a lookup;
            // range checks happen only in validateAndSubmit.
            roomNumber = Integer.parseInt(body.toString());
        } catch (Exception e) {
            setFieldsEnabled(true);
            LOGGER.warn("Failed to parse room number to integer. 0, " + e.getLocalizedMessage(), e);
            return;
        }

        // The dialog opened here is closed in onRoomFetched.
        progressDialog = PosHelper.showProgressDialog(ReceiptAdditionalDetailsActivity.this, getString(R.string.loading), getString(R.string.please_wait), true);
        BackendApi.getInstance().getSingleRoomInfo(roomNumber, (resultObject, error) -> onRoomFetched((Room) resultObject, (String) error));
    }

    // ---------------------------------------------------------------------------------------------

    private void showError(String error) {
        // Cleared again by the text watchers on the next edit of the table, room or customer
        // field.
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------------------------------------

    private void validateAndSubmit(String tableText, String roomText, String customerName, Runnable onSuccess) {
        int tableNumber = -1;
        if (!TextUtils.isEmpty(tableText)) {
            try {
                tableNumber = Integer.parseInt(tableText);
            } catch (Exception e) {
                LOGGER.info("Failed to parse integer from table number: " + tableText + ". error: " + e.getLocalizedMessage());
                showError(getString(R.string.invalid_table_number));
                return;
            }
        }

        // A required table is enforced only while the table container is visible, which happens
        // only in restaurant mode.
        if (forceTableSelect && tableNumberContainer.getVisibility() == View.VISIBLE && TextUtils.isEmpty(tableText)) {
            showError(getString(R.string.enter_table_number));
            return;
        }

        if (forceCustomerSelect && TextUtils.isEmpty(customerName)) {
            showError(getString(R.string.select_customer));
            return;
        }

        if (!TextUtils.isEmpty(roomText)) {
            int roomNumber;
            try {
                roomNumber = Integer.parseInt(roomText);
            } catch (Exception e) {
                showError(getString(R.string.room_number_not_integer_warning));
                return;
            }

            // For an out-of-range room, the configured range setting is appended to the error
            // message.
            if (!PosHelper.isInAnyRange(roomNumber, PosHelper.getValidRoomRanges())) {
                showError(getString(R.string.invalid_room_number) + PosHelper.getRoomRangesSetting());
                return;
            }
        }

        if (forceSelectAtLeastOneField && TextUtils.isEmpty(tableText) && TextUtils.isEmpty(customerName) && TextUtils.isEmpty(roomText)) {
            showError(getString(R.string.enter_at_least_one_field));
            return;
        }

        final int resolvedTableNumber = tableNumber;
        // Both the confirmation path and the direct path end in the same occupancy check, which
        // calls onSuccess.
        final Runnable callback = () -> checkTableOccupied(resolvedTableNumber, onSuccess);

        Branch branch = ApplicationEx.getBranch();
        int tableCount = PosHelper.getTableCount();
        // With a branch set and a table above the configured count, for example table 25 with 20
        // tables, a Yes/No confirmation runs first. An empty table (-1) does not trigger it for
        // any non-negative count.
        if (branch != null && tableCount < resolvedTableNumber) {
            PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setTitle(R.string.confirm_table_number)
                    .setMessage("This branch only has " + tableCount + " tables. " + getString(R.string.are_you_sure_continue))
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                        callback.run();
                    })
                    .setNegativeButton(android.R.string.no, null));
            return;
        }

        callback.run();
    }

    // ---------------------------------------------------------------------------------------------

    private void finishCancelled() {
        // Only CUSTOM_BOOLEAN is returned on cancel; none of the entered details are sent back.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CUSTOM_BOOLEAN", customBoolean);

        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

}
