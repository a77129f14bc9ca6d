/*
 * Lets a cashier finish and charge an open receipt that arrives as an intent extra. Before
 * charging, the cashier can adjust tip, customer, steward, service charge, tax, delivery type,
 * returns, gift cards and loyalty redemptions. Every edit changes the shared `receipt` field and
 * is then shown again through refreshReceiptViews. A charge runs onChargeClicked,
 * checkCreditTotal, checkCreditBalance and startPayment. If a PAX card payment is needed,
 * startPayment pauses until onActivityResult; after that comes proceedCharge, then chargeBill,
 * which saves and uploads the receipt, and finally completeOrder, which returns the receipt and
 * opens the completion screen. Permission-elevation flags survive recreation through saved state,
 * and a static loyalty-balance cache is cleared on both create and destroy.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.cache.AppDataCache;
import app.customerdisplay.CustomerDisplayDispatcher;
import app.util.PosHelper;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.GiftCardRedeem;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.data.ReceiptReturn;
import com.alrirel.pos.data.Return;
import com.alrirel.pos.data.Room;
import com.alrirel.pos.data.User;
import com.alrirel.pos.paymentintegrations.pax.PaxTerminalPaymentProcessorActivity;
import com.alrirel.pos.ui.widget.CardButton;
import com.alrirel.pos.ui.widget.DeliveryTypePicker;
import com.alrirel.pos.ui.widget.InstantAutoComplete;
import com.alrirel.pos.ui.widget.PaymentTypePicker;
import com.pax.unifiedsdk.factory.ITransAPI;
import com.pax.unifiedsdk.factory.TransAPIFactory;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.SaleMsg;
import com.pax.unifiedsdk.message.TransResponse;

import receipt.pricing.AmountCalculator;
import receipt.upload.ReceiptUploader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives callbacks from the payment-type and delivery-type pickers. Most of the
 * receipt-container interface is handed to an internal DefaultReceiptContainer rather than to the
 * visible receipt fragment.
 */
public class PaymentActivity extends AppCompatActivity implements
        PaymentTypePicker.PaymentCallback,
        DeliveryTypePicker.DeliveryTypeListener,
        ReceiptFragment.ReceiptFragmentContainer{

    private static final Logger LOG = LoggerFactory.getLogger(PaymentActivity.class);

    /**
     * Extra key under which RedeemLoyaltyPointsActivity returns the number of points to redeem; a
     * missing value reads as 0, so nothing is redeemed.
     */
    private static final String LOYALTY_POINTS_KEY = "LOYALTY_POINTS";
    /**
     * The same key carries the incoming receipt, this activity's own result receipt, and the
     * receipt returned from RedeemReturnActivity.
     */
    private static final String PARAM_RECEIPT = "RECEIPT";
    /**
     * Used both for the saved-state bundle and for the customer returned by
     * CustomerPickerActivity.
     */
    private static final String PARAM_CUSTOMER = "CUSTOMER";
    /**
     * Saved-state keys for the three elevation flags, so a permission granted once is not asked
     * for again after the activity is recreated.
     */
    private static final String WAIVE_OFF_SERVICE_CHARGE_PERMISSION_ELEVATED = "WAIVE_OFF_SERVICE_CHARGE_PERMISSION_ELEVATED";
    private static final String MANAGE_GOODS_RETURNS_PERMISSION_ELEVATED = "MANAGE_GOODS_RETURNS_PERMISSION_ELEVATED";
    private static final String CREDIT_LIMIT_EXCEED_PERMISSION_ELEVATED = "CREDIT_LIMIT_EXCEED_PERMISSION_ELEVATED";

    /**
     * Set to true after a successful elevation result; while true, onServiceChargeToggled applies
     * the waiver without any privilege check.
     */
    private boolean waiveOffServiceChargeElevated = false;
    /**
     * Once true, startReturnFlow opens AddReturnActivity directly instead of checking the
     * privilege first.
     */
    private boolean manageGoodsReturnsElevated = false;
    /**
     * Once true, requestCreditOverride goes straight to startPayment when the credit limit would
     * be exceeded.
     */
    private boolean creditLimitElevated = false;
    /**
     * Created in onCreate; startPayment uses it to launch a sale, and onActivityResult gives it
     * the first chance to decode every result.
     */
    private ITransAPI transApi;
    /**
     * Backing object for the delegated container methods near the end of the class; it is separate
     * from receiptFragment, which only displays the receipt.
     */
    private ReceiptFragment.DefaultReceiptContainer fragment;

    /**
     * Each dialog field is dismissed through its matching dismiss helper and then nulled, so a
     * stale dialog is never dismissed twice.
     */
    private ProgressDialog processingDialog;
    private ProgressDialog loadingDialog;
    private ProgressDialog gatheringDialog;

    private PaymentTypePicker paymentTypePicker;
    private DeliveryTypePicker deliveryTypePicker;
    private ReceiptFragment receiptFragment;
    private Customer customer;
    private Receipt receipt;
    private CheckBox waiveOffServiceChargeCheckbox;
    private CheckBox waiveOffTaxCheckbox;
    private CardButton chargeButton;
    private TextInputEditText tipText;
    private TextInputEditText customerText;
    private TextInputEditText redeemCodesText;
    private TextInputEditText giftCardCodesText;
    private ImageButton clearCustomerButton;
    private ImageButton viewCustomerInfoButton;
    private ImageButton redeemLoyaltyPointsButton;
    private AppCompatAutoCompleteTextView stewardText;
    private AppCompatAutoCompleteTextView billCategoryText;
    private TextInputLayout tipContainer;
    /**
     * Static map from customer name to the loyalty balance as a Double, filled by
     * fetchLoyaltyPoints. Because it is static it is shared by every instance, which is why
     * onCreate and onDestroy clear it.
     */
    private static final Map loyaltyPointsCache = new HashMap();

    private TextInputEditText customField1Text;
    private TextInputEditText customField2Text;
    private TextInputEditText customField3Text;
    private TextInputLayout customField1Container;
    private TextInputLayout customField2Container;
    private TextInputLayout customField3Container;
    private InstantAutoComplete orderTagsText;
    /**
     * Increases on every fetchLoyaltyPoints call; a response whose captured id no longer matches
     * was superseded by a newer request and is ignored.
     */
    private int loyaltyRequestId = 0;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * CARD_PAYMENT_REQUEST_CODE is only logged there.
     */
    public static final int SELECT_CUSTOMER_REQUEST_CODE = 1;
    public static final int WAIVE_OFF_SERVICE_CHARGE_REQUEST_CODE = 4;
    public static final int REDEEM_CODE_REQUEST_CODE = 5;
    public static final int ADD_RETURN_REQUEST_CODE = 6;
    public static final int CARD_PAYMENT_REQUEST_CODE = 100;
    private static final int PAX_TERMINAL_PAYMENT_REQUEST_CODE = 11;

    public static final int RETURN_PERMISSION_REQUEST = 7;
    public static final int CREDIT_LIMIT_REQUEST = 8;
    public static final int REDEEM_POINTS_REQUEST = 9;
    public static final int PICK_GIFT_CARD_CODE_REQUEST = 10;

    /**
     * Goes straight to adding a return if the return permission was already elevated. Otherwise it
     * shows a wait dialog while the privilege is checked; onReturnPermission closes that dialog.
     */
    private void startReturnFlow() {
        if (manageGoodsReturnsElevated) {
            startAddReturn();
        } else {
            // Any earlier gathering dialog is dismissed before the field is overwritten, so it is
            // not left on screen without a reference.
            dismissGatheringDialog();
            gatheringDialog = PosHelper.showProgressDialog(this, getString(R.string.gathering_information), getString(R.string.please_wait), true);
            ApplicationEx.checkPrivilege("Manage Goods Returns", success -> onReturnPermission((Boolean) success));
        }
    }

    /**
     * The result arrives under ADD_RETURN_REQUEST_CODE and is appended to receipt.returns in
     * onActivityResult.
     */
    private void startAddReturn() {
        Intent intent = AddReturnActivity.newIntent(this);
        startActivityForResult(intent, ADD_RETURN_REQUEST_CODE);
    }

    /**
     * Must run after every change to the receipt. The total shown on the button and title includes
     * the tip, the picker recomputes its remaining balance, and the customer display and receipt
     * pane are redrawn.
     */
    private void refreshReceiptViews() {
        String charge = PosHelper.getChargeLabel(this);
        String formattedPrice = PosHelper.formatPrice(getTotalAmount());
        chargeButton.setText(charge + " (" + formattedPrice + ")");
        setTitle(charge + " (" + formattedPrice + ")");
        paymentTypePicker.updateBalance();
        CustomerDisplayDispatcher.show(receipt, false);
        receiptFragment.loadReceipt(receipt, false, false);
    }

    private void updateCustomerButtons() {
        // The clear button is hidden while the customer field is disabled, which happens when a
        // room booking has locked the customer; the info button still shows.
        boolean hasCustomer = !TextUtils.isEmpty(customerText.getText());
        clearCustomerButton.setVisibility(hasCustomer && customerText.isEnabled() ? View.VISIBLE : View.GONE);
        viewCustomerInfoButton.setVisibility(hasCustomer ? View.VISIBLE : View.GONE);
        redeemLoyaltyPointsButton.setVisibility(hasCustomer && PosHelper.isLoyaltyEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders every redeemed gift card into the read-only field. For example, two cards A and B
     * become "A (-x), B (-y)", with each amount formatted as a price; a null array shows as empty
     * text.
     */
    private void showGiftCardCodes() {
        GiftCardRedeem[] giftCards = receipt.giftCards != null
                ? receipt.giftCards
                : new GiftCardRedeem[0];

        List display = new ArrayList();
        for (GiftCardRedeem gcr : giftCards) {
            display.add(gcr.code + " (-" + PosHelper.formatPrice(gcr.amount) + ")");
        }

        giftCardCodesText.setText(TextUtils.join(", ", display));
    }

    /**
     * Completes the receipt and saves it. It first checks the clock, then copies every form value
     * onto the receipt, stores it locally, starts the upload, and leaves finishing to
     * completeOrder, either at once or from the upload callback.
     */
    private void chargeBill() {
        if (PosHelper.validateTimeBeforeClosing()) {
            // A stored value of -1, meaning no server time was ever recorded, skips the clock
            // check entirely.
            long lastKnownTime = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext())
                    .getLong("LAST_KNOWN_SERVER_TIME", -1);

            // Refuse to close the bill when the device clock is more than an hour behind the server
            if (lastKnownTime > 0 && lastKnownTime - System.currentTimeMillis() > 60 * 60 * 1000) {
                LOG.warn("Bill close prevented due to time sync issue. Last known server time: {}", DateFormat.getDateTimeInstance().format(new Date(lastKnownTime)));
                PosHelper.showTimeIncorrectDialog(this);
                return;
            }
        }

        // Disabled here so a second tap cannot charge the receipt twice while saving is in
        // progress.
        chargeButton.setEnabled(false);

        // A one-element array lets the delayed dialog lambda and the upload callback share a
        // mutable flag; once it is true the delayed progress dialog is not shown.
        final boolean[] savedFlag = new boolean[]{false};

        showDelayedProgressDialog(savedFlag);

        receipt.status = Receipt.Status.COMPLETED;
        receipt.tip = getTipAmount();

        // An empty customer field always clears the customer. With text but no Customer object, an
        // existing receipt customer name is kept; with a Customer object, its details overwrite
        // the receipt's.
        if (TextUtils.isEmpty(PosHelper.toStringOrEmpty(customerText.getText()))) {
            receipt.clearCustomer();
        } else {
            if (customer == null) {
                if (TextUtils.isEmpty(receipt.customerName))
                    receipt.clearCustomer();
            } else {
                receipt.customerName = customer.name;
                receipt.customerDisplayName = customer.displayName;
                receipt.customerAddress = customer.address;
                receipt.customerTelephone = customer.contactNumber;
            }
        }

        Editable tags = orderTagsText.getText();
        receipt.tags = TextUtils.isEmpty(tags) ? null : tags.toString();
        receipt.cashier = ApplicationEx.getUserName();
        receipt.closedTimestamp = System.currentTimeMillis();
        // The created timestamp is set equal to the closing time, so both hold the same
        // millisecond value.
        receipt.createdTimestamp = receipt.closedTimestamp;
        receipt.terminalId = PosHelper.getDeviceSequenceNumber();

        // Zero means the receipt was never marked as opened, so the creation time is used for it
        // too.
        if (receipt.openedTimestamp == 0) {
            receipt.openedTimestamp = receipt.createdTimestamp;
        }

        double creditCardExcessFeePercent = PosHelper.getCreditCardExcessFeePercent();
        // Stored as a fraction of the configured percent, e.g. 3 becomes 0.03.
        receipt.creditCardExcessDef = creditCardExcessFeePercent / 100d;

        String customField1Value = PosHelper.toStringOrEmpty(customField1Text.getText());
        String customField2Value = PosHelper.toStringOrEmpty(customField2Text.getText());
        String customField3Value = PosHelper.toStringOrEmpty(customField3Text.getText());

        // A custom field is written only when it is non-empty, so an empty box leaves any earlier
        // receipt value alone. Its display name is the hint set in onCreate.
        if (!TextUtils.isEmpty(customField1Value)) {
            receipt.custom1 = customField1Value;
            receipt.custom1DisplayName = PosHelper.toStringOrEmpty(customField1Container.getHint());
        }

        if (!TextUtils.isEmpty(customField2Value)) {
            receipt.custom2 = customField2Value;
            receipt.custom2DisplayName = PosHelper.toStringOrEmpty(customField2Container.getHint());
        }

        if (!TextUtils.isEmpty(customField3Value)) {
            receipt.custom3 = customField3Value;
            receipt.custom3DisplayName = PosHelper.toStringOrEmpty(customField3Container.getHint());
        }

        receipt.roomNumber = paymentTypePicker.getRoomNumber();

        String steward = PosHelper.toStringOrEmpty(stewardText.getText());
        receipt.steward = TextUtils.isEmpty(steward)
                ? null
                : steward;

        // The bill category is written only when categories are enabled, even though the field is
        // filled whenever options exist.
        if (PosHelper.isBillCategoriesEnabled()) {
            String billCategory = PosHelper.toStringOrEmpty(billCategoryText.getText());
            receipt.billCategory = TextUtils.isEmpty(billCategory)
                    ? null
                    : billCategory;
        }

        // Earned points must be recomputed before the new balance is derived from them.
        receipt.updateLoyaltyPointsEarned();

        // The new balance is the cached balance plus the points earned minus the points redeemed;
        // for example 100 + 5 - 20 = 85. Nothing is written if the balance was never loaded.
        if (!TextUtils.isEmpty(receipt.customerName) && PosHelper.isLoyaltyEnabled()) {
            Double balance = (Double) loyaltyPointsCache.get(receipt.customerName);
            if (balance != null) {
                receipt.loyaltyPointBalance = balance + receipt.loyaltyPointsEarned - receipt.loyaltyDiscount;
            }
        }

        if (!TextUtils.isEmpty(receipt.aggregatorId)) {
            receipt.stampCategory();
        }

        // Logs the receipt under its client reference if that reference is valid, and otherwise
        // under the next order sequence number without using it up.
        LOG.info("Charging receipt {}:\n{}", PosHelper.isPaymentReferenceValid(this.receipt.clientRef) ? this.receipt.clientRef : PosHelper.peekOrderSequenceNumber(), receipt.toFormattedJsonString());
        // Saved locally before the upload starts, so the receipt is kept even if the upload fails
        // and is retried later.
        PosHelper.saveReceiptLocally(receipt);

        Runnable completeOrderAction = this::completeOrder;

        boolean lazyServerSync = PosHelper.isLazyServerSync();

        // The callback runs on completion whether or not the upload succeeded; onReceiptAdded
        // decides whether it still has to finish the order.
        ReceiptUploader.uploadPendingReceipts(success -> onReceiptAdded(savedFlag, lazyServerSync, completeOrderAction, (Boolean) success));

        // With lazy sync the screen completes at once without waiting for the upload;
        // onReceiptAdded then skips completeOrder, so the order is finished only once.
        if (lazyServerSync) {
            savedFlag[0] = true;
            completeOrderAction.run();
        }
    }

    /**
     * Shows each applied return as its reference plus the negative amount, joined by commas, in
     * the redeem-codes field; a null array shows as empty text.
     */
    private void showReturns() {
        ReceiptReturn[] returns = receipt.returns != null ? receipt.returns : new ReceiptReturn[0];
        List display = new ArrayList();

        for (ReceiptReturn r : returns) {
            display.add(r.clientRef + " (-" + PosHelper.formatPrice(r.amount) + ")");
        }

        redeemCodesText.setText(TextUtils.join(", ", display));
    }

    /**
     * The only input this activity reads from its intent is the receipt under PARAM_RECEIPT.
     */
    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(PARAM_RECEIPT, receipt);
        return intent;
    }

    /**
     * Does nothing if the picker rejects its input. Otherwise it adds up every CREDIT payment
     * line, e.g. 30 and 20 make 50, and hands the sum to the credit-limit check.
     */
    private void checkCreditTotal() {
        if (paymentTypePicker.validateInput()) {
            ReceiptPayment[] receiptPayments = paymentTypePicker.getReceiptPayments();
            double creditAmount = 0;
            for (ReceiptPayment rp : receiptPayments) {
                if (rp.type.equals(Receipt.PaymentType.CREDIT.name())) {
                    creditAmount += rp.amount;
                }
            }
            checkCreditBalance(creditAmount);
        }
    }

    /**
     * Guarded so it is safe to call when no loading dialog is showing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            PosHelper.dismissDialogSafely(loadingDialog);
            loadingDialog = null;
        }
    }

    /**
     * Credit needs a selected customer. A negative credit limit skips the check; a limit of
     * exactly zero asks at once for an override; a positive limit asks the backend for the
     * customer's outstanding total, and onCreditCheckResult decides.
     */
    private void checkCreditBalance(double creditExpected) {
        if (creditExpected > 0 && !isCustomerSelected()) {
            Toast.makeText(this, R.string.specify_customer_for_credit, Toast.LENGTH_LONG).show();
            return;
        }

        if (creditExpected > 0 && customer != null && customer.getCreditLimit() >= 0) {
            if (PosHelper.doublesEqual(customer.getCreditLimit(), 0.0)) {
                showConfirmDialog(
                        getString(R.string.insufficient_credit),
                        getString(R.string.proceed_sale),
                        this::requestCreditOverride);
            } else {
                BackendApi.getInstance().getTotalCustomerCredit(customer.name, (total, error) -> onCreditCheckResult(creditExpected, (Double) total, (String) error));
            }
        } else {
            // No credit is expected, there is no customer object, or the limit is negative, so no
            // limit applies.
            startPayment();
        }
    }

    private void dismissGatheringDialog() {
        if (gatheringDialog != null) {
            PosHelper.dismissDialogSafely(gatheringDialog);
            gatheringDialog = null;
        }
    }

    private void dismissProcessingDialog() {
        if (processingDialog != null) {
            PosHelper.dismissDialogSafely(processingDialog);
            processingDialog = null;
        }
    }

    /**
     * Also refreshes the customer buttons, because the clear button depends on whether the field
     * is enabled.
     */
    private void setCustomerEditable(boolean editable) {
        customerText.setEnabled(editable);
        updateCustomerButtons();
    }

    /**
     * The request id is captured before the call, so only the latest request may write to the
     * cache. A failure of the latest request is retried once when retry is true; the retry itself
     * passes false and takes a new id.
     */
    private void fetchLoyaltyPoints(String customerName, boolean retry) {
        int requestId = ++loyaltyRequestId;

        BackendApi.getInstance()
                .getCustomerLoyaltyPoints(customerName)
                .then(r -> {
                    if (requestId != loyaltyRequestId) {
                        LOG.info("Newer loyalty point load request is issued. " +
                                "Ignoring this result. requestId: {} current id: {}", requestId, loyaltyRequestId);
                    } else if (!PosHelper.isActivityGone(this)) {
                        // Skipped if the activity is already gone, so no balance is cached after
                        // onDestroy has cleared the map.
                        loyaltyPointsCache.put(customerName, (Double) r);
                    }
                    return null;
                })
                .fail(r -> {
                    if (requestId == loyaltyRequestId && !PosHelper.isActivityGone(this)) {
                        LOG.warn("Failed to fetch customer loyalty points for {}. error: {}. retrying.", customerName, r);
                        if (retry) {
                            fetchLoyaltyPoints(customerName, false);
                        }
                    }
                });
    }

    /**
     * An empty or unparsable tip counts as 0; for example "abc" logs a warning and returns 0, so
     * typing never throws.
     */
    private double getTipAmount() {
        String tip = PosHelper.toStringOrEmpty(tipText.getText());
        if (!TextUtils.isEmpty(tip)) {
            try {
                return Double.parseDouble(tip);
            } catch (Exception e) {
                LOG.warn("Failed to parse tip: {}. {}", tip, e.getLocalizedMessage(), e);
            }
        }
        return 0;
    }

    /**
     * Net amount of all items plus the tip. getAmountDue and refreshReceiptViews both rely on it.
     */
    private double getTotalAmount() {
        return receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS) + getTipAmount();
    }

    /**
     * The action runs only on OK; "no" simply closes the dialog.
     */
    private void showConfirmDialog(String title, String message, Runnable action) {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> action.run())
                .setNegativeButton(android.R.string.no, null));
    }

    /**
     * Waits 500 ms before showing the dialog, so a fast save shows no dialog at all; the field is
     * nulled first so a dialog from an earlier attempt is not dismissed by mistake.
     */
    private void showDelayedProgressDialog(boolean[] savedFlag) {
        processingDialog = null;
        chargeButton.postDelayed(() -> {
            if (!savedFlag[0] && !PosHelper.isActivityGone(this)) {
                processingDialog = PosHelper.showProgressDialog(
                        PaymentActivity.this,
                        getString(R.string.processing_receipts),
                        getString(R.string.please_wait), true);
            }
        }, 500);
    }

    /**
     * The audit record is sent even if the activity is already gone. Only the result, the
     * completion screen and finish() depend on the activity still being alive.
     */
    private void completeOrder() {
        BackendApi.getInstance().addAuditRecord(
                "order_charged",
                "Order completed. Ref: " + receipt.clientRef + ", total: " + receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS));

        if (!PosHelper.isActivityGone(PaymentActivity.this)) {
            dismissProcessingDialog();

            Intent activityResult = new Intent();
            activityResult.putExtra(PARAM_RECEIPT, receipt);
            // The caller receives the completed receipt under PARAM_RECEIPT as an OK result.
            setResult(RESULT_OK, activityResult);

            Intent intent = PaymentCompleteActivity.createIntent(PaymentActivity.this, receipt);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Marks the receipt as saved so the delayed dialog is suppressed, and finishes the order here
     * only when lazy sync has not already done so. A failed upload still finishes the order,
     * because the receipt is kept locally for a later upload.
     */
    private void onReceiptAdded(boolean[] savedFlag, boolean lazyServerSync, Runnable completeOrderAction, Boolean success) {
        savedFlag[0] = true;
        if (!success) {
            LOG.info("Failed to add receipt. Upload will be re-attempted when re-connected to backend.");
        }

        if (!lazyServerSync) {
            completeOrderAction.run();
        }

        ApplicationEx.cancelNotificationFor(receipt.clientRef);

        // The ongoing-order count is refreshed only when aggregator orders are pending.
        if (PosHelper.getAggregatorOngoingOrderCount() > 0) {
            PosHelper.refreshOngoingReceiptCount(true);
        }
    }

    /**
     * Without the privilege, PermissionElevationActivity is opened; its OK result sets
     * manageGoodsReturnsElevated and then opens the return screen.
     */
    private void onReturnPermission(Boolean success) {
        dismissGatheringDialog();

        if (!success) {
            Intent i = PermissionElevationActivity.createIntent(
                    this,
                    "Manage Goods Returns",
                    "Add goods return",
                    null);
            startActivityForResult(i, RETURN_PERMISSION_REQUEST);
        } else {
            startAddReturn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        transApi = TransAPIFactory.createTransAPI();

        // On single-pane layouts the screen is locked to portrait and the receipt pane is hidden.
        boolean twoPane = getResources().getBoolean(R.bool.has_two_panes);

        if (!twoPane) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fragment = new ReceiptFragment.DefaultReceiptContainer();

        setContentView(R.layout.activity_payment);

        // Clears balances left by an earlier instance, since the map is static.
        loyaltyPointsCache.clear();
        receipt = getIntent().getParcelableExtra(PARAM_RECEIPT);
        // Restored from saved state, but replaced further down whenever the receipt already names
        // a customer.
        customer = savedInstanceState != null
                ? savedInstanceState.getParcelable(PARAM_CUSTOMER)
                : null;

        tipText = findViewById(R.id.tipText);
        customerText = findViewById(R.id.customerEditText);
        redeemCodesText = findViewById(R.id.redeemCodesText);
        giftCardCodesText = findViewById(R.id.giftCardCodesText);
        Button addReturnButton = findViewById(R.id.addReturnButton);
        stewardText = findViewById(R.id.stewardText);
        TextInputLayout stewardTextContainer = findViewById(R.id.stewardTextContainer);
        billCategoryText = findViewById(R.id.billCategoryText);
        clearCustomerButton = findViewById(R.id.clearCustomerNameButton);
        viewCustomerInfoButton = findViewById(R.id.viewCustomerInfoButton);
        redeemLoyaltyPointsButton = findViewById(R.id.redeemLoyaltyPointsButton);

        customField1Text = findViewById(R.id.customField1Text);
        customField2Text = findViewById(R.id.customField2Text);
        customField3Text = findViewById(R.id.customField3Text);
        tipContainer = findViewById(R.id.tipContainer);
        customField1Container = findViewById(R.id.customField1Container);
        customField2Container = findViewById(R.id.customField2Container);
        customField3Container = findViewById(R.id.customField3Container);
        orderTagsText = findViewById(R.id.orderTagsText);

        paymentTypePicker = (PaymentTypePicker) getSupportFragmentManager().findFragmentById(R.id.paymentTypePicker);

        // Both picker fragments must be declared in the layout; a missing one fails here instead
        // of later.
        Objects.requireNonNull(paymentTypePicker);

        paymentTypePicker.setCallback(this);

        receiptFragment = (ReceiptFragment) getSupportFragmentManager().findFragmentById(R.id.receiptFragment);

        View receiptContainer = findViewById(R.id.receiptFragmentContainer);
        receiptContainer.setVisibility(twoPane ? View.VISIBLE : View.GONE);

        View deliveryTypePickerContainer = findViewById(R.id.deliveryTypePickerContainer);

        deliveryTypePicker = (DeliveryTypePicker) getSupportFragmentManager().findFragmentById(R.id.deliveryTypePicker);

        Objects.requireNonNull(deliveryTypePicker);

        deliveryTypePicker.setListener(this);

        tipContainer.setVisibility(PosHelper.isTipsEnabled() ? View.VISIBLE : View.GONE);
        // A tip of zero shows as empty text, so the hint stays visible.
        tipText.setText(receipt.tip > 0 ? PosHelper.formatDecimal(receipt.tip) : "");
        // Every tip edit recomputes and redraws the total.
        tipText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                refreshReceiptViews();
            }
        });

        String customField1 = PosHelper.getCustomReceiptField1();
        String customField2 = PosHelper.getCustomReceiptField2();
        String customField3 = PosHelper.getCustomReceiptField3();

        // A custom field is shown only when a label is configured; that label becomes the hint,
        // and chargeBill later copies it as the field's display name.
        customField1Container.setVisibility(TextUtils.isEmpty(customField1) ? View.GONE : View.VISIBLE);
        customField2Container.setVisibility(TextUtils.isEmpty(customField2) ? View.GONE : View.VISIBLE);
        customField3Container.setVisibility(TextUtils.isEmpty(customField3) ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(customField1)) {
            customField1Container.setHint(customField1);
        }

        if (!TextUtils.isEmpty(customField2)) {
            customField2Container.setHint(customField2);
        }

        if (!TextUtils.isEmpty(customField3)) {
            customField3Container.setHint(customField3);
        }

        findViewById(R.id.redeemReturnLayout).setVisibility(PosHelper.isGoodsReturnsSupported() ? View.VISIBLE : View.GONE);
        findViewById(R.id.giftCardCodesContainer).setVisibility(PosHelper.isGiftCardsEnabled() ? View.VISIBLE : View.GONE);

        List orderTagOptions = PosHelper.getOrderTags();

        // Tags stay visible when options exist or the receipt already has tags, so existing tags
        // are never hidden.
        if (!orderTagOptions.isEmpty() || !TextUtils.isEmpty(receipt.tags)) {
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, orderTagOptions);
            orderTagsText.setText(receipt.tags);
            orderTagsText.setAdapter(adapter);
        } else {
            findViewById(R.id.orderTagsContainer).setVisibility(View.GONE);
        }

        stewardTextContainer.setHint(PosHelper.getStewardOrSalespersonLabel());

        // A room number of zero is treated as no room.
        if (receipt.roomNumber > 0) {
            paymentTypePicker.setRoomNumber(receipt.roomNumber);
        }

        chargeButton = findViewById(R.id.chargeButton);

        // The charge button stays disabled for the first 500 ms after creation.
        chargeButton.setEnabled(false);
        chargeButton.postDelayed(this::enableChargeButton, 500);
        chargeButton.setOnClickListener(this::onChargeClicked);

        // Restored before the checkbox listeners are attached, so toggles fired during setup
        // already see the restored elevations.
        if (savedInstanceState != null) {
            waiveOffServiceChargeElevated = savedInstanceState.getBoolean(WAIVE_OFF_SERVICE_CHARGE_PERMISSION_ELEVATED, false);
            manageGoodsReturnsElevated = savedInstanceState.getBoolean(MANAGE_GOODS_RETURNS_PERMISSION_ELEVATED, false);
            creditLimitElevated = savedInstanceState.getBoolean(CREDIT_LIMIT_EXCEED_PERMISSION_ELEVATED, false);
        }

        waiveOffServiceChargeCheckbox = findViewById(R.id.waiveOffServiceChargeCheckbox);
        // The listener is attached before setChecked, so if the initial state changes the checked
        // value, onServiceChargeToggled runs and applies the matching service charge.
        waiveOffServiceChargeCheckbox.setOnCheckedChangeListener(this::onServiceChargeToggled);
        // Counts as already waived when the receipt's service charge is zero and either the
        // explicit mode is on or a positive rate is configured.
        boolean waivedOff = (PosHelper.isExplicitServiceCharge() && receipt.serviceCharge == 0)
                || (PosHelper.getServiceCharge() > 0 && receipt.serviceCharge == 0);
        waiveOffServiceChargeCheckbox.setChecked(waivedOff);
        waiveOffServiceChargeCheckbox.setVisibility(PosHelper.getServiceCharge() > 0 ? View.VISIBLE : View.GONE);
        waiveOffTaxCheckbox = findViewById(R.id.waiveOffTaxCheckbox);
        // As with the service charge, attaching before setChecked means a change to the initial
        // state runs applyTax.
        waiveOffTaxCheckbox.setOnCheckedChangeListener(this::onTaxToggled);

        boolean hasTax1 = PosHelper.getTax1() > 0;
        boolean hasTax2 = PosHelper.getTax2() > 0;
        // Counts as waived when every configured tax is zero on the receipt. For example, with
        // tax1 set to 10 and tax2 set to 0, a receipt with tax1 of 0 is waived. With no taxes
        // configured it is true, but the checkbox is hidden.
        boolean waivedOffTax = (!hasTax1 || receipt.tax1 == 0) && (!hasTax2 || receipt.tax2 == 0);

        waiveOffTaxCheckbox.setChecked(waivedOffTax);
        waiveOffTaxCheckbox.setVisibility(hasTax1 || hasTax2 ? View.VISIBLE : View.GONE);

        String aggregator = PosHelper.toStringOrEmpty(receipt.aggregator);
        boolean hasAggregator = !aggregator.isEmpty();
        boolean hasDeliveryType = !TextUtils.isEmpty(receipt.deliveryType);

        String defaultDeliveryMethod = hasDeliveryType
                ? receipt.deliveryType
                : PosHelper.getDefaultDeliveryMethod();

        // An aggregator order offers only its own delivery type. If it has none, the picker
        // container keeps its layout visibility and no list is set.
        if (hasAggregator) {
            if (hasDeliveryType) {
                deliveryTypePickerContainer.setVisibility(View.VISIBLE);
                deliveryTypePicker.setDeliveryTypes(Collections.singletonList(receipt.deliveryType));
                deliveryTypePicker.selectType(defaultDeliveryMethod);
            }
        } else {
            List deliveryMethods = PosHelper.getDeliveryMethods();
            // Shown when there is a real choice of more than one method, or when the receipt
            // already carries a type that must stay visible.
            deliveryTypePickerContainer.setVisibility(deliveryMethods.size() > 1 || hasDeliveryType
                    ? View.VISIBLE
                    : View.GONE
            );
            deliveryTypePicker.setDeliveryTypes(deliveryMethods);
            deliveryTypePicker.selectType(defaultDeliveryMethod);
        }

        // Only a receipt without a delivery type takes on the default, which also updates the
        // service-charge checkbox.
        if (!hasDeliveryType) {
            onDeliveryTypeSelected(defaultDeliveryMethod);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        refreshReceiptViews();
        showReturns();
        showGiftCardCodes();

        Map allUsers = AppDataCache.getUsers();
        List usernames = new ArrayList<>();
        Branch branch = ApplicationEx.getBranch();
        String currentBranch = branch == null ? null : branch.name;

        // When a branch is set, only stewards of that branch are offered.
        for (Object u : allUsers.values()) {
            User user = ((User) u);
            if (currentBranch != null && !TextUtils.equals(currentBranch, user.branch)) {
                continue;
            }
            usernames.add(user.username);
        }

        // The receipt's existing steward is added if missing, so the current value stays
        // selectable.
        if (!TextUtils.isEmpty(receipt.steward) && !usernames.contains(receipt.steward))
            usernames.add(receipt.steward);

        ArrayAdapter stewardAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, usernames);
        stewardText.setText(receipt.steward);
        stewardText.setAdapter(stewardAdapter);
        PosHelper.setupDropdownField(stewardText);

        findViewById(R.id.billCategoryContainer).setVisibility(PosHelper.isBillCategoriesEnabled() ? View.VISIBLE : View.GONE);
        List billCategoryOptions = AppDataCache.getBillCategories();
        // The first category is always preselected; the receipt's own category is not read back
        // into the field.
        if (!billCategoryOptions.isEmpty()) {
            ArrayAdapter billCategoryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, billCategoryOptions);
            billCategoryText.setText((CharSequence) billCategoryOptions.get(0));
            billCategoryText.setAdapter(billCategoryAdapter);
            PosHelper.setupDropdownField(billCategoryText);
        }

        // Starts the loyalty fetch and looks the customer up locally. If the lookup fails, a
        // Customer is built from the receipt's stored fields so the name and contact details still
        // show.
        if (!TextUtils.isEmpty(receipt.customerName)) {
            fetchLoyaltyPoints(receipt.customerName, true);
            customer = ApplicationEx.getDatabase().getCustomer(receipt.customerName);

            if (customer == null) {
                customer = new Customer();
                customer.name = receipt.customerName;
                customer.displayName = receipt.customerDisplayName;
                customer.contactNumber = receipt.customerTelephone;
                customer.address = receipt.customerAddress;
            }
        }

        // With a null customer this also clears the receipt's customer fields.
        setCustomer(customer);

        customerText.setOnClickListener(this::onCustomerClicked);
        clearCustomerButton.setOnClickListener(this::onClearCustomerClicked);
        viewCustomerInfoButton.setOnClickListener(this::onViewCustomerClicked);
        redeemLoyaltyPointsButton.setOnClickListener(this::onRedeemPointsClicked);
        redeemCodesText.setOnClickListener(this::onRedeemReturnClicked);
        addReturnButton.setOnClickListener(this::onAddReturnClicked);
        giftCardCodesText.setOnClickListener(this::onGiftCardClicked);
        // This handler is used only to debounce room lookups.
        Handler handler = new Handler();

        paymentTypePicker.getRoomNumberInput().addTextChangedListener(new TextChangeListener() {
            private void onDelayedRoomCheck() {
                loadRoom();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce room lookups while the room number is being typed
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this::onDelayedRoomCheck, 1000);
            }
        });

        // A room number already present at start is looked up at once, without the debounce.
        if (!TextUtils.isEmpty(paymentTypePicker.getRoomNumberInput().getText())) {
            loadRoom();
        }

        // A receipt with exactly one payment preselects that type and applies its tax, fee, room
        // and delivery effects.
        if (receipt.payments != null && receipt.payments.length == 1) {
            String paymentType = receipt.payments[0].type;
            paymentTypePicker.setPaymentType(paymentType, true);
            onPaymentTypeChanged(paymentType);
        }

        // An aggregator receipt with no payment lines prompts the cashier to collect the payment.
        if ((receipt.payments == null || receipt.payments.length == 0) && hasAggregator) {
            PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setTitle(receipt.aggregator + getString(R.string.aggregator_payment))
                    .setMessage(R.string.please_collect_the_payment_from_the_customer)
                    .setPositiveButton(android.R.string.ok, PaymentActivity::dismissDialog)
            );
        }
    }
    
    /**
     * The enabled check stops taps during the 500 ms startup delay and after a charge has begun.
     */
    private void onChargeClicked(View view) {
        if (chargeButton.isEnabled()) {
            checkCreditTotal();
        }
    }

    /**
     * Skipped if the activity is finishing or destroyed by the time the delayed call runs.
     */
    private void enableChargeButton() {
        if (!isDestroyed() && !isFinishing()) {
            chargeButton.setEnabled(true);
        }
    }

    /**
     * The privilege check is needed only to waive a non-zero service charge on a dine-in receipt
     * without explicit mode and without an earlier elevation. Unchecking, explicit mode, a zero
     * charge, a delivery type, or an earlier elevation all apply the change directly.
     */
    private void onServiceChargeToggled(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked || PosHelper.isExplicitServiceCharge() || receipt.serviceCharge == 0 || hasDeliveryType() || waiveOffServiceChargeElevated) {
            applyServiceCharge(isChecked);
        } else {
            ApplicationEx.checkPrivilege("Waive Off Service Charge", elevated -> onWaiveServicePermission((Boolean) elevated));
        }
    }

    private void onWaiveServicePermission(Boolean elevated) {
        // Unchecking here runs the listener with false, which restores the charge. On an OK
        // result, onActivityResult sets the flag and checks the box again, which then waives
        // without asking.
        if (!elevated) {
            waiveOffServiceChargeCheckbox.setChecked(false);
            startActivityForResult(PermissionElevationActivity.createIntent(
                    this,
                    "Waive Off Service Charge",
                    "Waive off service charge. Receipt: " + receipt.clientRef,
                    null), WAIVE_OFF_SERVICE_CHARGE_REQUEST_CODE);
        } else {
            applyServiceCharge(true);
        }
    }

    private void onTaxToggled(CompoundButton buttonView, boolean isChecked) {
        applyTax(isChecked);
    }

    /**
     * The picker opens with the current customer preselected, or with an empty selection.
     */
    private void onCustomerClicked(View view) {
        String selected = PosHelper.toStringOrEmpty(customer == null ? "" : customer.name);
        Intent intent = CustomerPickerActivity.newIntent(this, selected);
        startActivityForResult(intent, SELECT_CUSTOMER_REQUEST_CODE);
    }

    private void onClearCustomerClicked(View view) {
        setCustomer(null);
    }

    private void onViewCustomerClicked(View view) {
        openCustomerDetails();
    }

    private void onRedeemPointsClicked(View view) {
        redeemLoyaltyPoints();
    }

    private void onRedeemReturnClicked(View view) {
        startRedeemReturn();
    }

    private void onAddReturnClicked(View view) {
        startReturnFlow();
    }

    private void onGiftCardClicked(View view) {
        startGiftCardPicker();
    }

    /**
     * With the privilege, payment goes ahead; otherwise an OK result under CREDIT_LIMIT_REQUEST
     * sets creditLimitElevated and restarts payment.
     */
    private void onCreditLimitPermission(Boolean elevated) {
        dismissGatheringDialog();
        if (elevated) {
            startPayment();
        } else {
            Intent i = PermissionElevationActivity.createIntent(
                    this,
                    "Exceed Credit Limit",
                    "Exceed customer credit limit. Receipt: " + receipt.clientRef,
                    null);
            startActivityForResult(i, CREDIT_LIMIT_REQUEST);
        }
    }

    /**
     * A room whose current guest is known locally becomes the customer and locks the customer
     * field; any failure, empty guest, or unknown guest leaves the field editable.
     */
    private void onRoomLoaded(Room room, String error) {
        if (PosHelper.isActivityGone(this))
            return;

        dismissLoadingDialog();

        if (error != null || room == null) {
            setCustomerEditable(true);
        } else {
            String customerName = room.getCurrentCustomer();
            if (!TextUtils.isEmpty(customerName)) {
                Customer cust = ApplicationEx.getDatabase().getCustomer(customerName);
                if (cust != null) {
                    setCustomer(cust);
                    setCustomerEditable(false);
                    fetchLoyaltyPoints(cust.name, true);
                    Toast.makeText(this, getString(R.string.customer_selected), Toast.LENGTH_SHORT).show();
                } else {
                    setCustomerEditable(true);
                }
            } else {
                setCustomerEditable(true);
            }
        }
    }

    /**
     * This and the other plain container overrides hand the call straight to the
     * DefaultReceiptContainer.
     */
    @Override
    public long getTableNumber() {
        return fragment.getTableNumber();
    }

    @Override
    public void onReceiptSaved() {
        fragment.onReceiptSaved();
    }

    @Override
    public String getDeliveryType() {
        return fragment.getDeliveryType();
    }

    /**
     * Continuing skips the card terminal, and the charge goes ahead with the card lines as
     * entered.
     */
    private void onManualDialogConfirm(DialogInterface dialog, int which) {
        proceedCharge();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shown when more than one card line would be sent to a PAX integration, which takes one card
     * amount per transaction.
     */
    private void showManualCardPaymentDialog() {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle("Manual Card Payments Required")
                .setMessage("Card payment integration does not support split payments with multiple cards. Please make sure you process the card payments manually.")
                .setPositiveButton("Continue", this::onManualDialogConfirm)
                .setNegativeButton(android.R.string.cancel, null));
    }

    @Override
    public Receipt buildReceipt(Receipt.Status status) {
        return fragment.buildReceipt(status);
    }

    @Override
    public void onCharge() {
        fragment.onCharge();
    }

    /**
     * True with a Customer object, or with a receipt customer name while the customer field is not
     * empty.
     */
    @Override
    public boolean isCustomerSelected() {
        String customerText = PosHelper.toStringOrEmpty(this.customerText.getText());
        return customer != null || (!TextUtils.isEmpty(receipt.customerName) && !TextUtils.isEmpty(customerText));
    }

    /**
     * The customer object is non-null here because only the positive-limit branch makes this call.
     * For example, a limit of 500 with 450 outstanding leaves 50, which is less than an expected
     * 100, so an override is requested.
     */
    private void onCreditCheckResult(double creditExpected, Double total, String error) {
        if (PosHelper.isActivityGone(this))
            return;

        // A failed check does not block the sale; it offers the same override path as an
        // insufficient limit.
        if (error != null) {
            showConfirmDialog(
                    getString(R.string.failed_to_check_credit_balance),
                    getString(R.string.proceed_sale),
                    this::requestCreditOverride);
        } else if (customer.getCreditLimit() - total < creditExpected) {
            showConfirmDialog(
                    getString(R.string.insufficient_credit),
                    getString(R.string.proceed_sale),
                    this::requestCreditOverride);
        } else {
            startPayment();
        }
    }

    /**
     * Called only after the cashier confirms proceeding; a later elevation result restarts payment
     * through onActivityResult.
     */
    private void requestCreditOverride() {
        if (creditLimitElevated) {
            startPayment();
        } else {
            gatheringDialog = PosHelper.showProgressDialog(this, getString(R.string.gathering_information), getString(R.string.please_wait), true);
            ApplicationEx.checkPrivilege(
                    "Exceed Credit Limit",
                    elevated -> onCreditLimitPermission((Boolean) elevated));
        }
    }

    private void startRedeemReturn() {
        // The returned receipt's returns array replaces the current one in onActivityResult.
        startActivityForResult(RedeemReturnActivity.createIntent(this, receipt), REDEEM_CODE_REQUEST_CODE);
    }

    private void startGiftCardPicker() {
        // The picked code and value are appended as a new GiftCardRedeem in onActivityResult.
        startActivityForResult(PickGiftCardCodeActivity.createIntent(this, null, receipt, true), PICK_GIFT_CARD_CODE_REQUEST);
    }

    @Override
    public void setDeliveryType(String deliveryType) {
        fragment.setDeliveryType(deliveryType);
    }

    private void proceedCharge() {
        chargeBill();
    }

    /**
     * Shows a toast when there is no Customer object, even if the receipt has a customer name.
     */
    private void openCustomerDetails() {
        if (customer == null) {
            Toast.makeText(this, R.string.customer_not_found, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = CustomerDetailsActivity.createIntent(this, customer);
            startActivity(intent);
        }
    }

    /**
     * Falls back to the receipt's stored customer when no Customer object is set. The cached
     * balance passed on may be null if loading has not finished.
     */
    private void redeemLoyaltyPoints() {
        String customerName = this.customer != null ? this.customer.name : receipt.customerName;
        String customerDisplayName = this.customer != null ? this.customer.displayName : receipt.customerDisplayName;
        if (TextUtils.isEmpty(customerName)) {
            Toast.makeText(this, R.string.customer_not_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        // A warning is passed along when a percentage discount is already applied; the redemption
        // is refused again when the result comes back.
        String warning = receipt.isPercentageDiscount && receipt.discount > 0 ? getString(R.string.redeem_not_allowed_when_already_discounted) : null;
        Intent intent = RedeemLoyaltyPointsActivity.createIntent(this, customerName, TextUtils.isEmpty(customerDisplayName) ? customerName : customerDisplayName, (Double)loyaltyPointsCache.get(customerName), warning);
        startActivityForResult(intent, REDEEM_POINTS_REQUEST);
    }

    /**
     * A true argument means waive and sets 0; otherwise the configured percent becomes a fraction,
     * e.g. 10 becomes 0.10.
     */
    private void applyServiceCharge(boolean waiveOff) {
        receipt.serviceCharge = waiveOff ? 0 : PosHelper.getServiceCharge() / 100d;
        refreshReceiptViews();
    }

    /**
     * Both taxes follow one flag, each set to zero or to its configured percent as a fraction.
     */
    private void applyTax(boolean waiveOff) {
        receipt.tax1 = waiveOff ? 0 : PosHelper.getTax1() / 100d;
        receipt.tax2 = waiveOff ? 0 : PosHelper.getTax2() / 100d;
        refreshReceiptViews();
    }

    @Override
    public void onPaymentTypeChanged(String paymentType) {
        // Complimentary payments remove both taxes and their names. Other types reload the rates
        // from configuration, unless tax is waived.
        boolean complimentary = TextUtils.equals(Receipt.PaymentType.COMPLEMENTARY.name(), paymentType);
        if (complimentary) {
            receipt.tax1 = 0;
            receipt.tax2 = 0;
            receipt.tax1DisplayName = null;
            receipt.tax2DisplayName = null;
        } else {
            receipt.tax1 = waiveOffTaxCheckbox.isChecked() ? 0 : PosHelper.getTax1() / 100d;
            receipt.tax2 = waiveOffTaxCheckbox.isChecked() ? 0 : PosHelper.getTax2() / 100d;
            receipt.tax1DisplayName = PosHelper.getTax1DisplayName();
            receipt.tax2DisplayName = PosHelper.getTax2DisplayName();
        }

        // The excess fee is changed only when one is configured: card payments get it as a
        // fraction, every other type resets it to zero.
        double creditCardExcessFee = PosHelper.getCreditCardExcessFeePercent();
        boolean cardPayment = TextUtils.equals(Receipt.PaymentType.CARD.name(), paymentType);
        if (creditCardExcessFee > 0) {
            receipt.creditCardExcess = cardPayment ? (creditCardExcessFee / 100d) : 0;

            if (cardPayment) {
                PosHelper.showSnackbarResId(this, R.string.excess_fee_added, true);
            }
        }

        // The room payment type looks up the room's guest; any other type unlocks the customer
        // field.
        if (!TextUtils.equals(Receipt.PaymentType.ROOM.name(), paymentType)) {
            setCustomerEditable(true);
        } else {
            loadRoom();
        }

        // Some payment methods imply a delivery type; selecting it also reapplies the
        // service-charge rule tied to delivery.
        String mappedType = (String) PosHelper.getPaymentMethodDeliveryMapping().get(paymentType);

        if (!TextUtils.isEmpty(mappedType)) {
            deliveryTypePicker.selectType(mappedType);
            onDeliveryTypeSelected(mappedType);
        }

        refreshReceiptViews();
    }

    /**
     * The payment lines are stored on the receipt first, so a terminal result can later write card
     * details into them.
     */
    private void startPayment() {
        receipt.payments = paymentTypePicker.getReceiptPayments();
        boolean paxPayment = TextUtils.equals(
                PosHelper.getCardIntegrationType(this),
                getString(R.string.card_payment_integration_type_pax));

        boolean paxUsbPayment = TextUtils.equals(
                PosHelper.getCardIntegrationType(this),
                getString(R.string.card_payment_integration_type_pax_usb_terminal));

        if (paxPayment) {
            double amount = 0;
            int paxCardPayments = 0;

            for (ReceiptPayment rp : receipt.payments) {
                if (TextUtils.equals(rp.type, Receipt.PaymentType.CARD.name())) {
                    amount += rp.amount;
                    paxCardPayments++;
                }
            }

            // Only one card line can be charged through the terminal; more than one leads to
            // manual processing.
            if (paxCardPayments > 1) {
                showManualCardPaymentDialog();
                return;
            }

            if (amount > 0) {
                SaleMsg.Request saleMsg = new SaleMsg.Request();
                saleMsg.setCategory("android.pax.payment.sale");
                // The amount is sent in minor units, e.g. 25.5 becomes 2550; rounding removes
                // floating-point error such as 12.339999 becoming 1234.
                saleMsg.setAmount(Math.round(amount * 100));

                String currencyCode = PosHelper.getCurrencyCode();
                if (!TextUtils.isEmpty(currencyCode))
                    saleMsg.setCurrencyCode(currencyCode);

                LOG.info("Invoking trans api: {}", saleMsg);

                // Returns here; the charge continues in onActivityResult once the transaction API
                // reports success.
                transApi.startTrans(this, saleMsg);
                return;
            }

        } else if (paxUsbPayment) {
            double amount = 0;
            int ccPayments = 0;

            for (ReceiptPayment rp : receipt.payments) {
                if (TextUtils.equals(rp.type, Receipt.PaymentType.CARD.name())) {
                    amount += rp.amount;
                    ccPayments++;
                }
            }

            if (ccPayments > 1) {
                showManualCardPaymentDialog();
                return;
            }

            if (amount > 0) {
                Intent i = PaxTerminalPaymentProcessorActivity.newIntent(this, amount);
                startActivityForResult(i, PAX_TERMINAL_PAYMENT_REQUEST_CODE);
                // The charge continues when the terminal activity returns OK under
                // PAX_TERMINAL_PAYMENT_REQUEST_CODE.
                return;
            }
        }

        // Reached when there is no PAX integration or no card amount to send.
        proceedCharge();
    }

    /**
     * Looks up the typed room number. Empty or non-numeric input unlocks the customer field
     * without calling the backend; otherwise onRoomLoaded applies the result.
     */
    private void loadRoom() {

        if (isDestroyed() || isFinishing())
            return;

        Editable roomNumber = paymentTypePicker.getRoomNumberInput().getText();

        if (TextUtils.isEmpty(roomNumber)) {
            setCustomerEditable(true);
            return;
        }

        int number;
        try {
            number = Integer.parseInt(roomNumber.toString());
        } catch (Exception e) {
            setCustomerEditable(true);
            LOG.warn("Failed to parse room number to integer. 0, " + e.getLocalizedMessage(), e);
            return;
        }

        // Any earlier loading dialog is dismissed before a new one is shown, so repeated lookups
        // do not stack dialogs.
        dismissLoadingDialog();
        loadingDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);

        BackendApi.getInstance()
                .getSingleRoomInfo(number, (result, error) -> onRoomLoaded((Room) result, (String) error));
    }

    /**
     * Works out the total without the card excess fee by zeroing the rate, computing, and
     * restoring it. For example, with a 3% excess on 100, passing true gives the total as if the
     * rate were 0.
     */
    @Override
    public double getAmountDue(boolean excludingExcess) {
        if (excludingExcess) {
            double excess = receipt.creditCardExcess;
            receipt.creditCardExcess = 0;
            double total = getTotalAmount();
            receipt.creditCardExcess = excess;
            return total;
        } else {
            return getTotalAmount();
        }
    }

    @Override
    public String getSteward() {
        return fragment.getSteward();
    }

    /**
     * Rate set by the payment picker; it feeds every later total.
     */
    @Override
    public void onCreditCardExcess(double percent) {
        receipt.creditCardExcess = percent;
        refreshReceiptViews();
    }

    @Override
    public double getServiceCharge() {
        return fragment.getServiceCharge();
    }

    /**
     * Updates the delegated container, the receipt cards, the customer field and the buttons
     * together so they stay in step.
     */
    @Override
    public void setCustomerName(String customerName) {
        fragment.setCustomerName(customerName);
        receiptFragment.refreshCards();
        customerText.setText(customerName);
        updateCustomerButtons();
    }

    @Override
    public void loadFrom(Receipt receipt, boolean newReceipt) {
        fragment.loadFrom(receipt, newReceipt);
    }

    @Override
    public double getDiscount() {
        return fragment.getDiscount();
    }

    @Override
    public void setClientRef(String ref) {
        fragment.setClientRef(ref);
    }

    @Override
    public void reset() {
        fragment.reset();
    }

    @Override
    public void setPercentageDiscount(boolean percentageDiscount) {
        fragment.setPercentageDiscount(percentageDiscount);
    }

    /**
     * Clearing also wipes the receipt's customer fields; a new customer's details reach the
     * receipt only in chargeBill.
     */
    private void setCustomer(Customer cust) {
        customer = cust;
        setCustomerName(cust == null ? "" : cust.getDisplayNameAndContactNumber());

        if (cust == null) {
            receipt.clearCustomer();
        }
    }

    @Override
    public void setSteward(String steward) {
        fragment.setSteward(steward);
    }

    @Override
    public void setTableNumber(long tableNumber) {
        fragment.setTableNumber(tableNumber);
    }

    @Override
    public String getTags() {
        return fragment.getTags();
    }

    @Override
    public boolean isPercentageDiscount() {
        return fragment.isPercentageDiscount();
    }

    @Override
    public void setDiscount(double discount) {
        fragment.setDiscount(discount);
    }

    @Override
    public String getCustomerName() {
        return fragment.getCustomerName();
    }

    /**
     * The transaction API sees every result first; if it recognises one, handling stops there.
     * Otherwise the request code picks the branch, and only OK results change anything.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        LOG.info("onActivityResult - code: {}, resultCode: {} data: {}", requestCode, resultCode, data == null ? "null" : "not null");

        BaseResponse response = transApi.onResult(requestCode, resultCode, data);

        if (response != null) {
            if (response instanceof TransResponse) {
                TransResponse transResponse = (TransResponse) response;
                LOG.info("TransAPI response received: {}", transResponse);
                // Success needs response code 0 and one of two exact messages; anything else is
                // logged and the charge does not continue.
                if (transResponse.getRspCode() == 0 &&
                        ("Successful".equals(transResponse.getRspMsg())
                        || "Transaction Successful".equals(transResponse.getRspMsg()))) {

                    // Every CARD line gets the terminal details; startPayment allows at most one
                    // card line through the integration.
                    for (ReceiptPayment rp : receipt.payments) {
                        if (Receipt.PaymentType.CARD.name().equals(rp.type)) {
                            rp.cardNumber = transResponse.getCardNo();
                            rp.cardType = transResponse.getIssuerName();
                            rp.paymentRef = transResponse.getRefNo();
                        }
                    }

                    proceedCharge();
                } else {
                    LOG.warn("TransAPI response indicates a failure. code: {}, message: {}", transResponse.getRspCode(), transResponse.getRspMsg());
                }
            } else {
                LOG.info("TransAPI response is not a transaction response. {}", response.getRspMsg());
            }
            return;
        }

        if (requestCode == CARD_PAYMENT_REQUEST_CODE) {
            LOG.warn("Failed to parse PAX response");
        }

        if (requestCode == PAX_TERMINAL_PAYMENT_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // Missing result data does not stop the charge; the card lines keep their entered
                // values.
                for (ReceiptPayment rp : receipt.payments) {
                    if (Receipt.PaymentType.CARD.name().equals(rp.type)) {
                        rp.cardNumber = data.getStringExtra("CARD_NUMBER");
                        rp.cardType = data.getStringExtra("CARD_TYPE");
                        rp.paymentRef = data.getStringExtra("PAYMENT_REF");
                        LOG.info("PAX terminal payment details - card: {}, type: {}, ref: {}", rp.cardNumber, rp.cardType, rp.paymentRef);
                    }
                }

            } else {
                LOG.info("PAX terminal payment completed without any payment data");
            }

            proceedCharge();
        }

        if (requestCode == SELECT_CUSTOMER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The returned customer may be null, which clears it; loyalty points are fetched only
            // for a real customer.
            setCustomer((Customer) data.getParcelableExtra(PARAM_CUSTOMER));
            if (customer != null) {
                fetchLoyaltyPoints(customer.name, true);
            }
        } else if (requestCode == WAIVE_OFF_SERVICE_CHARGE_REQUEST_CODE && resultCode == RESULT_OK) {
            waiveOffServiceChargeElevated = true;
            waiveOffServiceChargeCheckbox.setChecked(true);
        } else if (requestCode == REDEEM_CODE_REQUEST_CODE && resultCode == RESULT_OK) {
            Receipt received = data.getParcelableExtra(PARAM_RECEIPT);
            Objects.requireNonNull(received);
            // The redeem screen returns the full set, so the array is replaced, not merged.
            receipt.returns = received.returns;
            showReturns();
            refreshReceiptViews();
        } else if (requestCode == ADD_RETURN_REQUEST_CODE && resultCode == RESULT_OK) {
            Return returnObject = data.getParcelableExtra("RETURN");
            Objects.requireNonNull(returnObject);
            ReceiptReturn[] returns = receipt.returns != null ? receipt.returns : new ReceiptReturn[0];
            ReceiptReturn rr = new ReceiptReturn();
            rr.clientRef = returnObject.clientRef;
            rr.amount = returnObject.getNetAmount();
            // Each added return is appended; for example a 15.00 return is added as a new line and
            // the total drops by its net amount.
            receipt.returns = (ReceiptReturn[]) PosHelper.appendToArray(returns, rr);
            showReturns();
            refreshReceiptViews();
        } else if (requestCode == RETURN_PERMISSION_REQUEST && resultCode == RESULT_OK) {
            manageGoodsReturnsElevated = true;
            startAddReturn();
        } else if (requestCode == CREDIT_LIMIT_REQUEST && resultCode == RESULT_OK) {
            creditLimitElevated = true;
            startPayment();
        } else if (requestCode == REDEEM_POINTS_REQUEST && resultCode == RESULT_OK) {
            Objects.requireNonNull(data);
            double points = data.getDoubleExtra(LOYALTY_POINTS_KEY, 0);

            // Redemption is refused when a percentage discount is active. Otherwise the discount
            // is capped at the net amount, e.g. 50 points on a 30 net bill apply only 30. It is
            // added to both the fixed discount and the loyalty discount.
            if (points > 0) {
                if (receipt.isPercentageDiscount && receipt.discount > 0) {
                    Toast.makeText(this, getString(R.string.redeem_not_allowed_when_already_discounted), Toast.LENGTH_SHORT).show();
                } else {
                    double discount = Math.min(points, receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS));
                    receipt.discount += discount;
                    receipt.isPercentageDiscount = false;
                    receipt.loyaltyDiscount += discount;
                    refreshReceiptViews();
                    PosHelper.showSnackbar(this, String.format(getString(R.string.loyalty_points_redeemed), PosHelper.formatPrice(discount)), true);
                }
            }
        } else if (requestCode == PICK_GIFT_CARD_CODE_REQUEST && resultCode == RESULT_OK) {
            // Appends one gift card per pick; a missing value counts as 0.
            GiftCardRedeem[] gcrs = receipt.giftCards != null ? receipt.giftCards : new GiftCardRedeem[0];
            GiftCardRedeem gcr = new GiftCardRedeem();
            gcr.code = data.getStringExtra("GIFT_CARD_CODE");
            gcr.amount = data.getDoubleExtra("VALUE", 0);
            receipt.giftCards = (GiftCardRedeem[]) PosHelper.appendToArray(gcrs, gcr);
            showGiftCardCodes();
            refreshReceiptViews();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The static cache is cleared so no balances outlive this screen.
        loyaltyPointsCache.clear();
        dismissProcessingDialog();
        dismissLoadingDialog();
        dismissGatheringDialog();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the customer object and the three elevation flags.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PARAM_CUSTOMER, customer);
        outState.putBoolean(WAIVE_OFF_SERVICE_CHARGE_PERMISSION_ELEVATED, waiveOffServiceChargeElevated);
        outState.putBoolean(MANAGE_GOODS_RETURNS_PERMISSION_ELEVATED, manageGoodsReturnsElevated);
        outState.putBoolean(CREDIT_LIMIT_EXCEED_PERMISSION_ELEVATED, creditLimitElevated);
    }

    @Override
    public void setServiceCharge(double serviceCharge) {
        fragment.setServiceCharge(serviceCharge);
    }

    /**
     * Uses the picker's current selection, not the argument, to decide whether a delivery type
     * exists. Delivery or explicit mode checks the waiver box, which runs the service-charge
     * listener.
     */
    @Override
    public void onDeliveryTypeSelected(String deliveryType) {
        boolean hasDeliveryType = hasDeliveryType();
        receipt.deliveryType = hasDeliveryType ? deliveryType : null;

        if (hasDeliveryType || PosHelper.isExplicitServiceCharge()) {
            waiveOffServiceChargeCheckbox.setChecked(true);
        } else {
            waiveOffServiceChargeCheckbox.setChecked(false);
        }
    }

    @Override
    public void setTags(String tags) {
        fragment.setTags(tags);
    }

    @Override
    public long getRoomNumber() {
        return fragment.getRoomNumber();
    }

    @Override
    public void setRoomNumber(long roomNumber) {
        fragment.setRoomNumber(roomNumber);
    }

    @Override
    public List getReceiptPrints() {
        return fragment.getReceiptPrints();
    }

    @Override
    public String getClientRef() {
        return fragment.getClientRef();
    }

    @Override
    public LinkedHashMap getVoidItems() {
        return fragment.getVoidItems();
    }

    /**
     * The "no delivery" entry counts as no delivery type.
     */
    public boolean hasDeliveryType() {
        String type = deliveryTypePicker.getSelectedType();
        return !TextUtils.isEmpty(type) && !TextUtils.equals(type, getString(R.string.no_delivery));
    }

    @Override
    public LinkedHashMap getReceiptItems() {
        return fragment.getReceiptItems();
    }

    @Override
    public void rekeyItem(String identity) {
        fragment.rekeyItem(identity);
    }

    @Override
    public void onClear() {
        fragment.onClear();
    }
}
