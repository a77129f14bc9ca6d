/*
 * Shows receipts that are still in progress, narrowed to the signed-in customer user or a single
 * table, and runs the actions offered on each card: edit, clone, charge, split, void, cancel,
 * integrator status changes and pre-receipt printing. Loading reads incomplete receipts from the
 * local database on a worker thread and hands them to the list callback on the main thread.
 * Refreshing first uploads pending receipts, then downloads preparing and prepared ones and caches
 * them. Charge, split, void and pre-receipt printing go through a privilege check; when it is
 * denied, an elevation or verify activity is started for a result, and onActivityResult routes the
 * result back into the same flow by request code. The screen closes with a result carrying either
 * one receipt to edit or clone, or the refs of receipts charged here.
 */
package com.alrirel.pos.ui;

import app.cards.OngoingReceiptCard;
import app.cards.ReceiptCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.ui.widget.InstantAutoComplete;

import receipt.upload.ReceiptUploader;

import receipt.pricing.AmountCalculator;
import receipt.pricing.DefaultAmountCalculator;

import app.callback.BackendApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Card callbacks arrive here through OngoingReceiptListener because each card is built in
 * createItem with this activity as its listener.
 */
public class OngoingReceiptsActivity extends ReceiptsActivity implements OngoingReceiptCard.OngoingReceiptListener {

    private static final Logger LOG = LoggerFactory.getLogger(OngoingReceiptsActivity.class);

    /**
     * Progress shown while a void, cancel or status change is in flight; dismissProgress clears it
     * and nulls the field.
     */
    private ProgressDialog progressDialog;
    /**
     * Separate progress dialog for privilege checks, so a check never replaces or clears the
     * progress of a running action.
     */
    private ProgressDialog checkingDialog;
    /**
     * Read from the intent in onCreate; when true, edit and clone first ask for confirmation
     * before continuing.
     */
    private boolean hasPartialReceipt = false;
    /**
     * Null means no table filter; set only when the starting intent carried TABLE_NUMBER.
     */
    private Integer tableNumber = null;

    /**
     * Client refs of receipts returned by a successful charge (request code 1), sent back in
     * returnCompleted under COMPLETED_RECEIPTS.
     */
    private final ArrayList completedReceiptRefs;

    public OngoingReceiptsActivity() {
        this.completedReceiptRefs = new ArrayList<>();
    }

    /**
     * TABLE_NUMBER is added only for a non-null table, so onCreate can use hasExtra to tell "no
     * table" apart from a real table number.
     */
    public static Intent createIntent(Context context, boolean partialReceiptPresent, Integer tableNumber) {
        Intent intent = new Intent(context, OngoingReceiptsActivity.class);
        intent.putExtra("PARTIAL_RECEIPT_PRESENT", partialReceiptPresent);
        if (tableNumber != null) {
            intent.putExtra("TABLE_NUMBER", tableNumber);
        }
        return intent;
    }

    @Override
    protected ReceiptCard createItem(Receipt receipt) {
        return new OngoingReceiptCard(receipt, this);
    }

    /**
     * Paging is not used here: the offset is always 0, and loadPage ignores it and loads the full
     * filtered list in one call.
     */
    @Override
    protected long getPageOffset() {
        return 0;
    }

    @Override
    protected void loadPage(BackendApi.PairCallback callback, long offset) {
        this.fetchReceipts(callback);
    }

    @Override
    public void onEditRequested(final OngoingReceiptCard item) {
        LOG.info("On edit ongoing receipt {}", item.getReceipt().clientRef);
        // true selects the edit path; onCloneClicked passes false for the same flow.
        this.confirmThenFetch(item, true);
    }

    @Override
    public void onCloneClicked(final OngoingReceiptCard item) {
        LOG.info("On clone ongoing receipt {}", item.getReceipt().clientRef);
        this.confirmThenFetch(item, false);
    }

    @Override
    protected void fetchReceipts(final BackendApi.PairCallback callback) {
        // The database read runs on a new thread so the query does not block the UI thread.
        new Thread(() -> loadReceipts(callback)).start();
    }

    private void loadReceipts(final BackendApi.PairCallback callback) {
        // Only incomplete receipts are read; the customer and table filters are applied
        // afterwards, in memory.
        List preparing = ApplicationEx.getDatabase().getIncompleteReceipts();

        preparing = filterReceipts(preparing);

        final List list = preparing;

        // Posting to the main looper makes the count update and the list callback run on the UI
        // thread, even though the query ran on a worker thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ApplicationEx.hasUrbanPiper()) {
                PosHelper.updateAggregatorOngoingCount(list);
            }
            callback.accept(list, null);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Of the menu inflated by the superclass, only the reload action stays visible; every
        // other item is hidden.
        boolean displayed = super.onCreateOptionsMenu(menu);
        if (displayed) {
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() != R.id.actionReload) {
                    item.setVisible(false);
                }
            }
        }
        return displayed;
    }


    @Override
    protected boolean supportsEditing() {
        return true;
    }

    @Override
    protected boolean supportsCharge() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);
        ApplicationEx.stopNewOrderRing();

        this.hasPartialReceipt = getIntent().getBooleanExtra("PARTIAL_RECEIPT_PRESENT", false);

        // The -1 default is never reached, because getIntExtra is called only after hasExtra
        // succeeds. For table 5 the title becomes the ongoing-receipts label followed by " - Table
        // 5".
        this.tableNumber = getIntent().hasExtra("TABLE_NUMBER")
                ? getIntent().getIntExtra("TABLE_NUMBER", -1)
                : null;

        if (this.tableNumber != null) {
            setTitle(getString(R.string.navdrawer_item_ongoing_receipts) + " - Table " + this.tableNumber);
        }
    }

    /**
     * Returns the input list unchanged when there is neither a customer user nor a table filter;
     * otherwise it builds a new list. A receipt is kept only if it passes both active filters: its
     * steward matches the user name (for customer users) and its table matches tableNumber (when
     * set).
     */
    private List filterReceipts(final List list) {
        final boolean isCustomer = ApplicationEx.isCustomerUser();
        if (!isCustomer && this.tableNumber == null) {
            return list;
        }

        final String user = ApplicationEx.getUserName();
        final List filtered = new ArrayList<>();

        for (Object obj : list) {
            final Receipt receipt = (Receipt)obj;
            // TextUtils.equals treats two nulls as equal, so a receipt with no steward still
            // matches a user name that is also null.
            if (isCustomer && !TextUtils.equals(receipt.steward, user)) {
                continue;
            }

            // Filtering by table drops every receipt whose table number differs from the one this
            // screen was opened for.
            if (this.tableNumber != null && this.tableNumber != receipt.tableNumber) {
                continue;
            }

            filtered.add(receipt);
        }

        return filtered;
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish the screen; it returns the refs of receipts charged here,
        // the same as the home button.
        this.returnCompleted();
    }

    @Override
    protected boolean isCancellable(Receipt receipt) {
        // Any status other than COMPLETED, including a null status, counts as cancellable.
        return !Receipt.Status.COMPLETED.equals(receipt.status);
    }


    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before super.onDestroy so neither stays attached to a
        // destroyed window.
        this.dismissChecking();
        this.dismissProgress();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                this.returnCompleted();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshReceipts(final BackendApi.SingleCallback callback) {
        // The download in downloadOngoing starts only after the upload reports its result; a false
        // result ends the refresh with an error message and no download.
        ReceiptUploader.uploadPendingReceipts(success -> downloadOngoing(callback, (Boolean) success));
    }

    private void downloadOngoing(BackendApi.SingleCallback callback, Boolean success) {
        if (success) {
            final List statuses = new ArrayList<>();
            statuses.add(Receipt.Status.PREPARING);
            statuses.add(Receipt.Status.PREPARED);
            // Both PREPARING and PREPARED statuses are requested, so receipts that are being
            // prepared and receipts that are ready both appear in the refreshed list.
            BackendApi.getInstance().getReceipts(statuses, -1L, Boolean.FALSE, (arr, error) -> handleDownloadResult(callback, (JSONArray) arr, (String) error));
        }
        else {
            callback.accept("Failed to download ongoing receipts");
        }
    }

    private void handleDownloadResult(BackendApi.SingleCallback callback, JSONArray arr, String error) {
        if (error == null) {
            // Parsing and caching run on a new thread; a backend error is passed to the callback
            // directly, without parsing.
            new Thread(() -> parseAndCacheReceipts(arr, callback)).start();
        }
        else {
            callback.accept(error);
        }
    }

    /**
     * A malformed entry is logged and skipped, and the rest are still cached. For three entries
     * where index 1 fails, two receipts are cached and a warning names index 1. Each parsed
     * receipt is marked synced because it came from the backend.
     */
    private void parseAndCacheReceipts(final JSONArray arr, final BackendApi.SingleCallback callback) {
        final List receipts = new ArrayList<>();

        for (int i = 0; i < arr.length(); ++i) {
            try {
                JSONObject json = arr.getJSONObject(i);
                Receipt receipt = Receipt.fromJson(json);
                receipt.synced = true;
                receipts.add(receipt);
            }
            catch (Exception e) {
                LOG.warn("Exception occurred when iterating receipt json. Index: " + i + ", error: " + e.getLocalizedMessage(), e);
            }
        }

        // The cache write and timestamp happen even if every entry failed to parse, in which case
        // an empty list is handed over.
        PosHelper.setOngoingReceipts(receipts);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the current wall-clock time as the moment the receipt cache was last filled.
        editor.putLong("LAST_RECEIPT_CACHE_TIME", System.currentTimeMillis());
        editor.apply();

        // A null message tells the refresh callback that the refresh succeeded; it is delivered on
        // the UI thread.
        this.runOnUiThread(() -> callback.accept(null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the activity is already gone, the result is passed only to the superclass and none
        // of this screen's flows continue.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Request 1 is the payment screen. The list reloads whatever the result code was, but a
        // charged receipt's ref is recorded only on RESULT_OK with a RECEIPT extra.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Receipt receipt = data.getParcelableExtra("RECEIPT");
                if (receipt != null) {
                    this.completedReceiptRefs.add(receipt.clientRef);
                }
            }
            LOG.info("Charge complete. Reloading receipts.");
            this.reloadReceipts();
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if ("Charge".equals(data.getStringExtra("PRIVILEGE"))) {
                this.startCharge((Receipt)data.getParcelableExtra("PARCELABLE"));
            }
        }
        else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if ("Delete Receipts".equals(data.getStringExtra("PRIVILEGE")) ||
                    "Void Order Before Receipt Print".equals(data.getStringExtra("PRIVILEGE"))) {
                this.showVoidDialog((Receipt)data.getParcelableExtra("PARCELABLE"));
            }
        }
        else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            Receipt receipt = data.getParcelableExtra("RECEIPT");
            this.checkChargePrivilege(receipt);
        }
        else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            this.returnEditOrClone((Receipt) data.getParcelableExtra("RECEIPT"), true);
        }
        else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            this.returnEditOrClone((Receipt) data.getParcelableExtra("RECEIPT"), false);
        }
        else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            this.checkSplitPrivilege((Receipt)data.getParcelableExtra("RECEIPT"));
        }
        else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            this.splitReceipt((Receipt)data.getParcelableExtra("PARCELABLE"));
        }
        else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // The receipt from the elevation result is swapped for the matching one PosHelper
            // finds before the pre-receipt is printed.
            Receipt receipt = PosHelper.findMatchingReceipt((Receipt)data.getParcelableExtra("PARCELABLE"));
            receipt.printPreReceipt(this);
        }
        else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            this.reloadReceipts();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Setting the field to null after dismissing makes repeat calls do nothing, as onDestroy and
     * the action callbacks may both call this.
     */
    private void dismissProgress() {
        if (this.progressDialog != null) {
            PosHelper.dismissDialogSafely(this.progressDialog);
            this.progressDialog = null;
        }
    }

    private void dismissChecking() {
        if (this.checkingDialog != null) {
            PosHelper.dismissDialogSafely(this.checkingDialog);
            this.checkingDialog = null;
        }
    }

    @Override
    public void onChargeClicked(final OngoingReceiptCard item) {
        //noinspection unchecked
        this.fetchLatestReceipt(item.getReceipt(), receipt -> checkChargePrivilege(Receipt.class.cast(receipt)), () -> verifyThenCharge(item));
    }

    private void verifyThenCharge(final OngoingReceiptCard item) {
        // When manual verification is switched off, the user only sees the update-failed message
        // and no charge starts.
        if (PosHelper.isManualOrderVerifyDisabled()) {
            PosHelper.showOrderUpdateFailed(this);
        }
        else {
            this.startActivityForResult(VerifyReceiptActivity.createIntent(this, item.getReceipt()), 4);
        }
    }

    @Override
    public void onSplitClicked(final OngoingReceiptCard item) {
        //noinspection unchecked
        this.fetchLatestReceipt(item.getReceipt(), receipt -> checkSplitPrivilege(Receipt.class.cast(receipt)), () -> verifyThenSplitOrders(item));
    }

    private void verifyThenSplitOrders(final OngoingReceiptCard item) {
        if (PosHelper.isManualOrderVerifyDisabled()) {
            PosHelper.showOrderUpdateFailed(this);
        }
        else {
            this.startActivityForResult(VerifyReceiptActivity.createIntent(this, item.getReceipt()), 7);
        }
    }

    @Override
    public void onVoidClicked(final OngoingReceiptCard item) {
        this.dismissChecking();

        // Any earlier checking dialog is dismissed first, so only one is tracked at a time.
        this.checkingDialog = PosHelper.showProgressDialog(this, getString(R.string.checking_privileges), getString(R.string.please_wait), true);

        // A receipt that has at least one print needs "Delete Receipts"; a null or empty print
        // array needs "Void Order Before Receipt Print". Both names are accepted again when
        // request 3 returns.
        final String privilege = (item.getReceipt().receiptPrints != null && item.getReceipt().receiptPrints.length > 0)
                ? "Delete Receipts"
                : "Void Order Before Receipt Print";

        ApplicationEx.checkPrivilege(privilege, (isAllowed) -> this.onVoidPrivilegeResult(item, privilege, (Boolean) isAllowed));
    }

    private void onVoidPrivilegeResult(final OngoingReceiptCard item, final String privilege, final Boolean allowed) {
        this.dismissChecking();
        // The void dialog and the elevation request both use the receipt that PosHelper matches to
        // the card's receipt, not the card's own copy.
        final Receipt receipt = PosHelper.findMatchingReceipt(item.getReceipt());
        if (allowed) {
            this.showVoidDialog(receipt);
        }
        else {
            // When the privilege is denied, request code 3 brings the elevation result back to
            // showVoidDialog through onActivityResult.
            this.startActivityForResult(
                    PermissionElevationActivity.createIntent(this, privilege, "Void receipt. Receipt: " + receipt.clientRef, receipt),
                    3);
        }
    }

    private void showVoidDialog(final Receipt receipt) {
        // The view is inflated with no parent because the dialog attaches it through setView.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_reason, null);
        final AutoCompleteTextView reasonText = view.findViewById(R.id.reasonText);

        reasonText.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.voidReasons)));

        // The positive button is created with a null listener and wired in setupVoidDialog once
        // the dialog is shown. A listener set on the shown button replaces the default one that
        // dismisses the dialog, so an empty reason can keep the dialog open.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(R.string.void_receipt)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(di -> setupVoidDialog(dialog, reasonText, receipt, di));

        PosHelper.showDialogSafely(dialog);
    }

    /**
     * Runs after PosHelper.voidReceipt completes: clears the progress, reloads, writes an audit
     * record with the net amount of all items, then may print a kitchen void.
     */
    private void onVoidSuccess(final Receipt receipt) {
        this.dismissProgress();
        this.reloadReceipts();

        BackendApi.getInstance().addAuditRecord("void_ongoing_order", "Ongoing order voided. Ref: " + receipt.clientRef  + ", total: " + receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS));

        // A kitchen void ticket is printed only when the receipt has printed items and the app is
        // a restaurant or has the kitchen bot enabled; a null intent skips printing.
        if ((ApplicationEx.isRestaurant() || PosHelper.isKotBotEnabled()) && receipt.hasPrintedItems()) {
            final Intent printIntent = PrintKitchenCommandActivity.createIntent(this, receipt, getString(R.string.order_voided), "VOID ORDER", true);
            if (printIntent != null) {
                this.startActivity(printIntent);
            }
        }
    }

    private void voidReceipt(final Receipt receipt, final String reason) {
        LOG.info("Voiding ongoing receipt:\n{}", receipt.toFormattedJsonString());
        this.progressDialog = PosHelper.showProgressDialog(this, getString(R.string.deleting_ongoing_receipt), getString(R.string.please_wait), true);

        // The progress dialog stays up until onVoidSuccess dismisses it.
        PosHelper.voidReceipt(receipt, reason, () -> onVoidSuccess(receipt));
    }

    private void startCharge(final Receipt receipt) {
        LOG.info("Starting charge activity. receipt: {}", receipt.getLogString());
        // For an integrator order with exactly one payment, that payment is reset to the full
        // total before charging. For example, if items total 250.0 and the stored payment is
        // 230.0, the payment becomes 250.0. Orders with no integrator or with several payments are
        // left unchanged.
        if (!TextUtils.isEmpty(receipt.integrator) && receipt.payments != null && receipt.payments.length == 1) {
            final double amount = DefaultAmountCalculator.INSTANCE.totalAmount(receipt, AmountCalculator.PriceType.ALL_ITEMS);
            LOG.info("Updating payment amount in an integrator order. Current: {}, new: {}, clientRef: {}", receipt.payments[0].amount, amount, receipt.clientRef);
            receipt.payments[0].amount = amount;
        }

        final Intent chargeIntent = PaymentActivity.createIntent(this, receipt);
        this.startActivityForResult(chargeIntent, 1);
    }

    private void splitReceipt(final Receipt receipt) {
        LOG.info("split. receipt: {}", receipt.getLogString());
        startActivityForResult(OrderSplitActivity.createIntent(this, receipt), 8);
    }

    /**
     * The receipt is put under EDIT_RECEIPT or CLONE_RECEIPT, and the screen finishes with
     * RESULT_OK so the caller can tell which action to take.
     */
    private void returnEditOrClone(final Receipt receipt, final boolean edit) {
        LOG.info("editOrClone. receipt: {}, edit: {}", receipt.getLogString(), edit);
        final Intent data = new Intent();
        data.putExtra(edit ? "EDIT_RECEIPT" : "CLONE_RECEIPT", receipt);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onCancelClicked(final OngoingReceiptCard item) {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_reason, null);
        final InstantAutoComplete reasonText = view.findViewById(R.id.reasonText);

        // The cancel reasons come from a separate string array from the void reasons used in
        // showVoidDialog.
        reasonText.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.urbanPiperCancelReasons)));
        PosHelper.setupDropdownField(reasonText);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(R.string.cancel)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();

        dialog.setOnShowListener((di) -> setupCancelDialog(dialog, reasonText, item, di));
        PosHelper.showDialogSafely(dialog);
    }

    private void setupCancelDialog(final AlertDialog dialog, final InstantAutoComplete reasonText, final OngoingReceiptCard item, final DialogInterface di) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((view) -> onCancelConfirmed(reasonText, dialog, item, view));
    }

    private void onCancelConfirmed(final InstantAutoComplete reasonText, final AlertDialog dialog, final OngoingReceiptCard item, final View positiveButton) {
        // A null text becomes an empty string here, so the emptiness check below covers both null
        // and blank input.
        final String reason = PosHelper.toStringOrEmpty(reasonText.getText());

        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(this, getString(R.string.enter_reason), Toast.LENGTH_SHORT).show();
        }
        else {
            dialog.dismiss();
            final Receipt receipt = item.getReceipt();

            this.progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);

            // The third argument is the reason typed by the user; the then and fail handlers run
            // only once the backend answers.
            BackendApi.getInstance().setUrbanPiperOrderStatus(receipt.clientRef, "Cancelled", reason)
                    .then((o) -> onCancelSuccess(receipt, item, reason, o))
                    .fail((o) -> onCancelFailed(receipt, o));
        }
    }

    /**
     * After the backend accepts the cancel, the receipt is marked Cancelled, saved locally and
     * then voided with the same reason, so a cancel always ends in a local void. It returns null
     * to satisfy the then callback.
     */
    private Object onCancelSuccess(final Receipt receipt, final OngoingReceiptCard item, final String reason, final Object o) {
        this.dismissProgress();
        receipt.integratorStatus = "Cancelled";
        item.setReceipt(receipt);
        receipt.stampCollectLocations();
        ApplicationEx.getDatabase().saveReceipt(receipt);
        // voidReceipt shows its own progress dialog, which is why this one was dismissed first.
        this.voidReceipt(receipt, reason);
        return null;
    }

    private void onCancelFailed(final Receipt receipt, final Object o) {
        this.dismissProgress();
        LOG.warn("Failed to cancel urban piper order {}. {}", receipt.clientRef, o);
        Toast.makeText(this, o instanceof String ? (String)o : getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDispatchClicked(final OngoingReceiptCard item) {
        // Each status action passes a backend status name and a separate heading string, for
        // example Acknowledged with "Order accepted".
        this.confirmStatusChange(item, getString(R.string.mark_dispatched_confirmation), "Dispatched", "Dispatched");
    }

    @Override
    public void onFoodReadyClicked(final OngoingReceiptCard item) {
        this.confirmStatusChange(item, getString(R.string.mark_ready_confirmation), "Food Ready", "Food ready");
    }

    @Override
    public void onAcceptClicked(final OngoingReceiptCard item) {
        this.confirmStatusChange(item, getString(R.string.confirm_accept_message), "Acknowledged", "Order accepted");
    }

    private void confirmStatusChange(final OngoingReceiptCard item, final String confirmation, final String status, final String printHeading) {
        PosHelper.showBuilderDialogSafely(
            new AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setTitle(R.string.confirm_action)
            .setMessage(confirmation)
            .setPositiveButton(android.R.string.yes, (di, i) -> applyStatusChange(item, status, printHeading, di, i))
            .setNegativeButton(android.R.string.no, null)
        );
    }

    private void applyStatusChange(final OngoingReceiptCard item, final String status, final String printHeading, final DialogInterface dialog, final int which) {
        // The keyboard is hidden before the progress dialog appears.
        PosHelper.hideKeyboard(this);
        final Receipt receipt = item.getReceipt();
        // Any notification tied to this order's client ref is cleared as soon as the user
        // confirms.
        ApplicationEx.cancelNotificationFor(receipt.clientRef);

        this.progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        BackendApi.getInstance().setUrbanPiperOrderStatus(receipt.clientRef, status, printHeading)
                .then((o) -> onStatusUpdated(receipt, status, item, o))
                .fail((o) -> onStatusUpdateFailed(status, receipt, o));
    }

    private Object onStatusUpdated(final Receipt receipt, final String status, final OngoingReceiptCard item, final Object o) {
        this.dismissProgress();
        Toast.makeText(OngoingReceiptsActivity.this, R.string.action_successful, Toast.LENGTH_SHORT).show();

        // The new status is set on the card's receipt and saved locally only after the backend
        // reports success.
        receipt.integratorStatus = status;
        item.setReceipt(receipt);
        ApplicationEx.getDatabase().saveReceipt(receipt);

        // Only Acknowledged starts a kitchen order print, using the matching receipt after its
        // collect locations are stamped; a null intent means nothing is printed.
        if ("Acknowledged".equals(status)) {
            receipt.stampCollectLocations();
            final Intent intent = PrintKitchenOrderActivity.createIntent(OngoingReceiptsActivity.this, PosHelper.findMatchingReceipt(receipt), null, false);
            if (intent != null) {
                startActivity(intent);
            }
        }
        return null;
    }

    private void onStatusUpdateFailed(final String status, final Receipt receipt, final Object o) {
        this.dismissProgress();
        LOG.warn("Failed to set urban piper order status {} for order {}. {}", status, receipt.clientRef, o);
        Toast.makeText(this, o instanceof String ? (String)o : getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPrintPreReceiptClicked(final OngoingReceiptCard item) {
        final Receipt receipt = item.getReceipt();
        // A denied privilege starts elevation with request code 10, which prints the pre-receipt
        // when it returns.
        ApplicationEx.checkPrivilege("Print Pre Receipt", (allowed) -> this.onPrintPrePrivilege(receipt, (Boolean) allowed));
    }

    private void onPrintPrePrivilege(final Receipt receipt, final Boolean allowed) {
        if (allowed) {
            PosHelper.findMatchingReceipt(receipt).printPreReceipt(OngoingReceiptsActivity.this);
        }
        else {
            final Intent intent = PermissionElevationActivity.createIntent(OngoingReceiptsActivity.this, "Print Pre Receipt", "Print pre receipt. Receipt: " + receipt.clientRef, receipt);
            startActivityForResult(intent, 10);
        }
    }

    private void confirmThenFetch(final OngoingReceiptCard item, final boolean editing) {
        final Runnable runnable = () -> fetchLatestAndEditOrClone(item, editing);
        // With a partial receipt open in the caller, the user must confirm before fetching
        // continues; a cancel does nothing.
        if (this.hasPartialReceipt) {
            PosHelper.showBuilderDialogSafely(
                new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.confirm_clear_receipt)
                .setMessage(R.string.confirm_clear_receipt_question)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> runAction(runnable, dialog, which))
                .setNegativeButton(android.R.string.cancel, null));
        }
        else {
            runnable.run();
        }
    }

    /**
     * The dialog and button arguments are ignored; they only fit the click listener's signature.
     */
    private static void runAction(final Runnable runnable, final DialogInterface dialog, final int which) {
        runnable.run();
    }

    private void fetchLatestAndEditOrClone(final OngoingReceiptCard receiptCard, final boolean editing) {
        LOG.info("onEditOrClone: fetching latest receipt of {}", receiptCard.getReceipt().clientRef);
        //noinspection unchecked
        this.fetchLatestReceipt(
                receiptCard.getReceipt(),
                (receipt) -> editOrCloneResult(editing, Receipt.class.cast(receipt)),
                () -> verifyThenEdit(receiptCard, editing));
    }

    private void verifyThenEdit(final OngoingReceiptCard item, final boolean editing) {
        if (PosHelper.isManualOrderVerifyDisabled()) {
            PosHelper.showOrderUpdateFailed(this);
        }
        else {
            final Receipt receipt = item.getReceipt();
            this.startActivityForResult(
                    VerifyReceiptActivity.createIntent(this, receipt),
                    editing ? 5 : 6);
        }
    }

    private void editOrCloneResult(final boolean editing, final Receipt receipt) {
        this.returnEditOrClone(receipt, editing);
    }

    private void checkChargePrivilege(final Receipt receipt) {
        ApplicationEx.checkPrivilege("Charge", (allowed) -> chargePrivilegeResult(receipt, (Boolean) allowed));
    }

    private void chargePrivilegeResult(final Receipt receipt, final Boolean allowed) {
        // A denied Charge privilege goes through elevation with request code 2, which calls
        // startCharge on return; an allowed one charges at once.
        if (!allowed) {
            final Intent intent = PermissionElevationActivity.createIntent(OngoingReceiptsActivity.this, "Charge", "Charge receipt. Receipt: " + receipt.clientRef, receipt);
            startActivityForResult(intent, 2);
        }
        else {
            startCharge(receipt);
        }
    }

    private void checkSplitPrivilege(final Receipt receipt) {
        // Uses checkingDialog, so it is safe to call again while a previous check's dialog is
        // still showing.
        this.dismissChecking();

        this.checkingDialog = PosHelper.showProgressDialog(this, getString(R.string.checking_privileges), getString(R.string.please_wait), true);
        ApplicationEx.checkPrivilege("Split Orders", (allowed) -> splitPrivilegeResult(receipt, (Boolean) allowed));
    }

    private void splitPrivilegeResult(final Receipt receipt, final Boolean allowed) {
        this.dismissChecking();
        if (allowed) {
            splitReceipt(receipt);
        }
        else {
            // A denied split goes through elevation with request code 9, which calls splitReceipt
            // on return.
            final Intent intent = PermissionElevationActivity.createIntent(OngoingReceiptsActivity.this, "Split Orders", "Split oder. Order: " + receipt.clientRef, receipt);
            startActivityForResult(intent, 9);
        }
    }

    private void setupVoidDialog(final AlertDialog dialog, final AutoCompleteTextView reasonText, final Receipt receipt, final DialogInterface di) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onVoidReasonEntered(reasonText, dialog, receipt, view));
    }

    private void onVoidReasonEntered(final AutoCompleteTextView reasonText, final AlertDialog dialog, final Receipt receipt, final View view) {
        // Only an empty field is rejected; a reason made only of spaces is not empty and is
        // accepted.
        final Editable reason = reasonText.getText();
        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(this, getString(R.string.enter_reason), Toast.LENGTH_SHORT).show();
        }
        else {
            dialog.dismiss();
            voidReceipt(receipt, reason.toString());
        }
    }

    private void returnCompleted() {
        final Intent result = new Intent();
        // The list is sent even when it is empty, so the caller always receives RESULT_OK with
        // this extra.
        result.putExtra("COMPLETED_RECEIPTS", this.completedReceiptRefs);
        setResult(RESULT_OK, result);
        finish();
    }

}
