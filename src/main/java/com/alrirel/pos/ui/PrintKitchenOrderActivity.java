/*
 * Lets the user choose which kitchen (or job-ticket) and bar orders of a receipt to print, then
 * shows per-location print progress and returns the receipt to the caller. createIntent returns
 * null when the receipt has no kitchen or bar items, so callers must check it. onCreate scans the
 * receipt's items and voided items into four flags that drive the checkboxes through
 * refreshCheckBoxes. OK prints at once, or, when nothing is left unprinted, first checks the "Re
 * Print KOT/BOT" privilege and falls back to PermissionElevationActivity with request code 1.
 * KotPrinter reports job statuses to onPrintStatusUpdate, which updates one LocationStatusHolder
 * per collect location and closes by itself two seconds after a clean finish.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.gms.common.util.ArrayUtils;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import print.KotPrinter;
import print.PrintJob;

public class PrintKitchenOrderActivity extends AppCompatActivity
{
    private final static Logger log = LoggerFactory.getLogger(PrintKitchenOrderActivity.class);

    private CheckBox kitchenCheckBox;
    private CheckBox barCheckBox;
    private Button okButton;
    private Button cancelButton;
    private TextView titleText;
    private Switch newlyAddedSwitch;
    private Receipt receipt;
    private LinearLayout printPromptLayout;
    private LinearLayout printingProgressLayout;
    private TextView errorText;
    private LinearLayout bottomButtonBar;
    private LinearLayout printCompleteButtonBar;
    private Button printCompleteOkButton;
    private ProgressDialog progressDialog;

    /**
     * Set only in onCreate: the has*Items flags are true when any item needs that kind of print,
     * and the hasUnprinted* flags are true when such an item has printedQuantity below quantity.
     */
    private boolean hasBotItems = false;
    private boolean hasUnprintedBot = false;
    private boolean hasKotItems = false;
    private boolean hasUnprintedKot = false;

    /**
     * Read when the activity is constructed; used only to decide whether status labels get a
     * number.
     */
    private int kitchenCount = PosHelper.getKitchenCount();
    private int barCount = PosHelper.getBarCount();

    /**
     * With the newly-added switch on, a box is checked only if that kind has unprinted items;
     * otherwise it is checked if any such items exist. An unchecked box means nothing to print, so
     * it is disabled and gets a "no items" suffix. For example, with the switch on, hasKotItems
     * true and hasUnprintedKot false, the kitchen box ends up unchecked and disabled. In
     * non-restaurant mode an empty bar box is hidden instead, and a checked one is made visible
     * again.
     */
    private void refreshCheckBoxes() {
        kitchenCheckBox.setChecked(newlyAddedSwitch.isChecked()
                ? this.hasUnprintedKot : this.hasKotItems);

        barCheckBox.setChecked(newlyAddedSwitch.isChecked()
                ? this.hasUnprintedBot : this.hasBotItems);

        if (!kitchenCheckBox.isChecked()) {
            kitchenCheckBox.setText(getString(ApplicationEx.isRestaurant() ?
                    R.string.kitchen_order : R.string.job_ticket) +
                    getString(ApplicationEx.isRestaurant() ?
                            R.string.no_kitchen_items : R.string.no_job_items));
            kitchenCheckBox.setEnabled(false);
        }
        else {
            kitchenCheckBox.setText(ApplicationEx.isRestaurant() ?
                    R.string.kitchen_order : R.string.job_ticket);
            kitchenCheckBox.setEnabled(!PosHelper.isKotBotEnforced());
        }

        if (!barCheckBox.isChecked()) {
            if (ApplicationEx.isRestaurant()) {
                barCheckBox.setText(getString(R.string.bar_order) + getString(R.string.no_bar_items));
                barCheckBox.setEnabled(false);
            }
            else {
                barCheckBox.setVisibility(View.GONE);
            }
        }
        else {
            barCheckBox.setText(R.string.bar_order);
            barCheckBox.setEnabled(!PosHelper.isKotBotEnforced());
            barCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Depends on isPrintingInProgress, which reads the progress layout's visibility, so it must
     * run after that visibility changes.
     */
    private void updateTitle() {
        if (isPrintingInProgress()) {
            titleText.setText(ApplicationEx.isRestaurant() ?
                    R.string.printing_kot_bot : R.string.printing_kot_bot_non_restaurant);
        }
        else {
            titleText.setText(ApplicationEx.isRestaurant() ?
                    R.string.print_kitchen_bar_order : R.string.print_job_ticket);
        }
    }

    private void bindClickListeners() {
        cancelButton.setOnClickListener(this::onPromptDismissed);
        okButton.setOnClickListener(this::onOkClick);
        printCompleteOkButton.setOnClickListener(this::onPrintCompleteOkClick);
    }

    /**
     * Keys are Item.CollectLocation values and values are LocationStatusHolder rows. onCreate
     * fills six entries, and every location reported by the printer must be among them.
     */
    private Map statusViews = new HashMap();

    /**
     * allPrinted mirrors the latest status update; hasError is only ever set to true, never reset,
     * and decides the result code in finishWithResult.
     */
    private boolean allPrinted = false;
    private boolean hasError = false;

    /**
     * Receipts with a non-empty integrator get their collect locations stamped before the item
     * check, which changes the passed receipt. When there is nothing to print the method returns
     * null, and shows a toast only when performOkClick is false. performOkClick is passed on as
     * NO_PROMPT.
     */
    public static Intent createIntent(Context context, Receipt receipt, String message, boolean performOkClick) {
        if (!TextUtils.isEmpty(receipt.integrator)) {
            receipt.stampCollectLocations();
        }

        if (!receipt.hasKitchenOrBarItems(true)) {
            if (!performOkClick) {
                Toast.makeText(context,
                        context.getString(
                                ApplicationEx.isRestaurant() ? R.string.no_kitchen_bar_items :
                                        R.string.no_job_items_found), Toast.LENGTH_SHORT).show();
            }

            return null;
        }

        Intent intent = new Intent(context, PrintKitchenOrderActivity.class);
        intent.putExtra("RECEIPT", receipt);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("NO_PROMPT", performOkClick);

        return intent;
    }

    private void performOkClick() {
        this.okButton.performClick();
    }

    private void performPrintCompleteOkClick() {
        this.printCompleteOkButton.performClick();
    }

    /**
     * Treats each list as the full set of jobs: it switches the screen into progress mode and
     * hides every row whose location is absent. For example, statuses for KITCHEN and BAR show
     * those two rows and hide the other four. An empty list counts as all complete.
     */
    private void onPrintStatusUpdate(List printStatuses) {
        log.info("onPrintStatusUpdate. {}. Result: {}", receipt.clientRef, printStatuses);

        printPromptLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        bottomButtonBar.setVisibility(View.GONE);
        this.printingProgressLayout.setVisibility(View.VISIBLE);

        Set locationsWithStatuses = new HashSet();

        boolean allComplete = true;
        for (Object it : printStatuses) {
            PrintJob printStatus = (PrintJob)it;

            locationsWithStatuses.add(printStatus.getCollectLocation());

            LocationStatusHolder statusHolder = (LocationStatusHolder)
                    statusViews.get(printStatus.getCollectLocation());

            // Fails with NullPointerException if a status names a location with no holder in
            // statusViews.
            Objects.requireNonNull(statusHolder);

            statusHolder.view.setVisibility(View.VISIBLE);

            statusHolder.updateStatus(printStatus);

            if (!printStatus.isComplete()) {
                allComplete = false;
            }

            // A single error in any update marks the whole run as failed for the result code.
            if (!TextUtils.isEmpty(printStatus.getErrorMessage())) {
                this.hasError = true;
            }
        }

        this.allPrinted = allComplete;

        // Hide statuses for not included locations
        Iterator viewsIt = this.statusViews.entrySet().iterator();
        while (viewsIt.hasNext()) {
            Map.Entry entry = (Map.Entry)viewsIt.next();

            if (!locationsWithStatuses.contains(entry.getKey())) {
                log.info("onPrintStatusUpdate - location {} not included", entry.getKey());

                ((LocationStatusHolder)entry.getValue()).view.setVisibility(View.GONE);
            }
        }

        // INVISIBLE keeps the bar's layout space while it is hidden, unlike GONE.
        this.printCompleteButtonBar.setVisibility(allComplete ? View.VISIBLE : View.INVISIBLE);

        updateTitle();

        // On a clean finish the completion OK button is clicked after 2000 ms, which returns
        // RESULT_OK; after any error the user must press it themselves.
        if (allComplete && !this.hasError) {
            this.printCompleteOkButton.postDelayed(this::performPrintCompleteOkClick, 2000);
        }
    }

    /**
     * Start actual printing jobs of the selected kitchen and bar orders.
     */
    private void startPrint(boolean printKitchen, boolean printBar) {
        // A non-empty string returned by printKot means printing failed before any status arrived.
        // In that case the prompt and progress views are replaced by the error text and the
        // completion bar, so the user can only close. The newly-added switch state is passed
        // through to the printer.
        log.info("Printing KOT/BOT. {}", this.receipt.clientRef);

        KotPrinter kotPrinter = new KotPrinter();
        String errorMessage = kotPrinter.printKot(this, receipt,
                newlyAddedSwitch.isChecked(), printKitchen, printBar,
                PosHelper.isKotTrueCopyEnabled(), printStatuses -> onPrintStatusUpdate((List) printStatuses));

        if (!TextUtils.isEmpty(errorMessage)) {
            log.info("KOT/BOT print error occurred. {}. Error: {}",
                    this.receipt.clientRef, errorMessage);

            this.hasError = true;

            this.printPromptLayout.setVisibility(View.GONE);
            this.printingProgressLayout.setVisibility(View.GONE);
            this.bottomButtonBar.setVisibility(View.GONE);
            this.printCompleteButtonBar.setVisibility(View.VISIBLE);

            this.errorText.setText(errorMessage);
            this.errorText.setVisibility(View.VISIBLE);
        }
        else {
            updateTitle();
        }
    }

    /**
     * Also true when the receipt has neither kind of item, since both unprinted flags then stay
     * false.
     */
    private boolean isAlreadyPrinted() {
        return !this.hasUnprintedKot && !this.hasUnprintedBot;
    }

    private boolean isPrintingInProgress() {
        return this.printingProgressLayout.getVisibility() == View.VISIBLE && !this.allPrinted;
    }

    /**
     * There are three cases: nothing selected shows a toast; a fully printed receipt needs the
     * re-print privilege; anything else prints at once. The privilege check runs asynchronously
     * behind a progress dialog, which checkPrivilegeThenPrint dismisses.
     */
    private void onOkClick(View view) {
        boolean printKitchen = kitchenCheckBox.isChecked();
        boolean printBar = barCheckBox.isChecked();

        if (!printKitchen && !printBar) {
            Toast.makeText(this, R.string.select_necessary_orders_to_print,
                    Toast.LENGTH_LONG).show();
        }
        else if (isAlreadyPrinted()) {
            log.info("Re-printing KOT/BOT of already completely printed order {}", receipt);

            this.progressDialog = PosHelper.showProgressDialog(this,
                    getString(R.string.checking_privileges), getString(R.string.please_wait), true);

            ApplicationEx.checkPrivilege("Re Print KOT/BOT", (hasPrivilege) -> {
                checkPrivilegeThenPrint(printKitchen, printBar, (Boolean) hasPrivilege);
            });
        }
        else {
            log.info("User clicked ok button to print KOT/BOT. {}", this.receipt.clientRef);

            startPrint(printKitchen, printBar);
        }
    }

    private void onPrintCompleteOkClick(View view) {
        finishWithResult();
    }

    /**
     * Returns the receipt held by this activity under "RECEIPT", with RESULT_CANCELED if any print
     * error was recorded.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("RECEIPT", receipt);

        setResult(this.hasError ? RESULT_CANCELED : RESULT_OK, intent);

        finish();
    }

    /**
     * Request code 1 is the one onActivityResult matches to resume printing after elevation.
     */
    private void checkPrivilegeThenPrint(boolean printKitchen, boolean printBar, Boolean hasPrivilege) {
        dismissProgressDialog();

        if (!hasPrivilege) {
            log.info("User doesn't have re-print privilege. Starting permission elevation activity.");

            startActivityForResult(
                    PermissionElevationActivity.createIntent(this,
                            "Re Print KOT/BOT", "Re print KOT/BOT. Receipt: " +receipt.clientRef, null),
                    1);
        }
        else {
            startPrint(printKitchen, printBar);
        }
    }

    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            PosHelper.dismissDialogSafely(this.progressDialog);
            this.progressDialog = null;
        }
    }

    /**
     * Finishes without setResult, so the caller gets RESULT_CANCELED with no data, unlike back or
     * the completion button.
     */
    private void onPromptDismissed(View view) {
        log.info("KOT/BOT print dialog was dismissed without printing. {}", this.receipt.clientRef);

        finish();
    }

    private void onNewlyAddedClick(View view) {
        refreshCheckBoxes();
    }

    /**
     * Inner rather than static because it reads kitchenCount, barCount and resources from the
     * activity.
     */
    private class LocationStatusHolder
    {
        View view;
        TextView nameText;
        ProgressBar progressBar;
        ImageView successImage;
        ImageView failedImage;
        String label;

        /**
         * The label gets a number only when more than one kitchen or bar is configured. With
         * kitchenCount 3 and index 2 it is the kitchen string plus " 2"; with kitchenCount
         * 1 it is the kitchen string alone.
         */
        LocationStatusHolder(View view, boolean isKitchen, int index) {
            this.view = view;
            this.nameText = view.findViewById(R.id.kitchenNameText);
            this.progressBar = view.findViewById(R.id.progressBar);
            this.successImage = view.findViewById(R.id.printSuccessImage);
            this.failedImage = view.findViewById(R.id.printFailedImage);

            this.label = getString(isKitchen ? R.string.kitchen : R.string.bar);

            // Append order only if there is more than one of kitchens/bars being used
            if ((isKitchen && kitchenCount > 1) || (!isKitchen && barCount > 1)) {
                this.label += " " + index;
            }

            this.nameText.setText(this.label);
        }

        /**
         * Shows the spinner until the job completes, then the success or failure icon. An error
         * message is appended to the label and turns it red even before completion, for example
         * label + ": " + message.
         */
        void updateStatus(PrintJob printStatus) {
            this.progressBar.setVisibility(printStatus.isComplete() ? View.GONE : View.VISIBLE);

            boolean successful = TextUtils.isEmpty(printStatus.getErrorMessage());

            this.successImage.setVisibility(printStatus.isComplete() && successful ?
                    View.VISIBLE : View.GONE);

            this.failedImage.setVisibility(printStatus.isComplete() && !successful ?
                    View.VISIBLE : View.GONE);

            this.nameText.setText(this.label +
                    (successful ? "" : ": " + printStatus.getErrorMessage()));

            this.nameText.setTextColor(getResources()
                    .getColor(successful ? R.color.text_color : R.color.red));
        }
    }

    /**
     * Show "No"/"Yes" prompt only if already printed receipt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        PosHelper.setOrientation(this, true);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_print_kitchen_order);

        // The receipt is read back from the parcel, so the object returned in finishWithResult is
        // this copy, not the caller's.
        this.receipt = getIntent().getParcelableExtra("RECEIPT");
        String message = getIntent().getStringExtra("MESSAGE");
        boolean noPrompt = getIntent().getBooleanExtra("NO_PROMPT", false);

        kitchenCheckBox = findViewById(R.id.kitchenOrderCheckbox);
        barCheckBox = findViewById(R.id.barOrderCheckbox);
        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);

        TextView msgTextView = findViewById(R.id.messageLabel);
        this.titleText = findViewById(R.id.titleMessage);

        newlyAddedSwitch = findViewById(R.id.newlyAddedOnlySwitch);

        this.printPromptLayout = findViewById(R.id.printPromptControlsLayout);
        this.printingProgressLayout = findViewById(R.id.printingProgressLayout);
        this.errorText = findViewById(R.id.generalErrorText);

        this.bottomButtonBar = findViewById(R.id.bottomButtonBar);
        this.printCompleteButtonBar = findViewById(R.id.printCompleteBottomButtonBar);

        this.printCompleteOkButton = findViewById(R.id.printCompleteOkButton);

        // Initialize status holders for up to 3 kitchen
        this.statusViews.put(Item.CollectLocation.KITCHEN, new LocationStatusHolder(
                findViewById(R.id.kitchen1StatusLayout), true, 1));

        this.statusViews.put(Item.CollectLocation.KITCHEN_2, new LocationStatusHolder(
                findViewById(R.id.kitchen2StatusLayout), true, 2));

        this.statusViews.put(Item.CollectLocation.KITCHEN_3, new LocationStatusHolder(
                findViewById(R.id.kitchen3StatusLayout), true, 3));

        // Initialize for up to 3 bars
        this.statusViews.put(Item.CollectLocation.BAR, new LocationStatusHolder(
                findViewById(R.id.bar1StatusLayout), false, 1));

        this.statusViews.put(Item.CollectLocation.BAR_2, new LocationStatusHolder(
                findViewById(R.id.bar2StatusLayout), false, 2));

        this.statusViews.put(Item.CollectLocation.BAR_3, new LocationStatusHolder(
                findViewById(R.id.bar3StatusLayout), false, 3));

        msgTextView.setText(message);
        msgTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        if (!ApplicationEx.isRestaurant()) {
            kitchenCheckBox.setText(R.string.job_ticket);
        }

        updateTitle();

        // Voided items are merged in so that they also count toward the need for a kitchen or bar
        // print.
        ReceiptItem[] receiptItems = receipt.items;

        if (receipt.voidItems != null && receipt.voidItems.length > 0) {
            receiptItems = ArrayUtils.concat(receiptItems, receipt.voidItems);
        }

        boolean hasAlreadyPrintedItem = false;

        // Get BOT/KOT items not printed yet. Avoid iterating another time to find printed quantity.
        for (ReceiptItem item : receiptItems) {
            if (item.printedQuantity > 0) {
                hasAlreadyPrintedItem = true;
            }

            if (Item.CollectLocation.needBotPrint(item, true)) {
                this.hasBotItems = true;

                // A partially printed line counts as unprinted: quantity 3 with printedQuantity 1
                // sets the flag.
                if (item.printedQuantity < item.quantity) {
                    this.hasUnprintedBot = true;
                }
            }

            if (Item.CollectLocation.needKotPrint(item, true)) {
                this.hasKotItems = true;

                if (item.printedQuantity < item.quantity) {
                    this.hasUnprintedKot = true;
                }
            }
        }

        boolean isAlreadyPrinted = isAlreadyPrinted();

        // The confirmation appears only for interactive use. "Yes" just closes the dialog and
        // leaves the prompt open, while "No" finishes the activity.
        if (!noPrompt) {
            if (isAlreadyPrinted) {
                PosHelper.showBuilderDialogSafely(
                        new AlertDialog.Builder(this,
                                R.style.CustomAlertDialog)
                                .setTitle(R.string.already_completely_printed)
                                .setMessage(R.string.print_again_confirmation)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton(android.R.string.yes, null)
                                .setNegativeButton(android.R.string.no, this::onAlertNoClick)
                );
            }
        }

        // Check the "newly added items" switch by default only if at least one item has
        // previously been printed and something is still unprinted. Do not select it for first prints.
        newlyAddedSwitch.setChecked(hasAlreadyPrintedItem && !isAlreadyPrinted);

        // Must run after the switch is set, because the checkbox states depend on it.
        refreshCheckBoxes();

        newlyAddedSwitch.setOnClickListener(this::onNewlyAddedClick);

        // When enforced, the selection cannot be changed and the prompt cannot be cancelled,
        // whatever refreshCheckBoxes decided.
        if (PosHelper.isKotBotEnforced()) {
            kitchenCheckBox.setEnabled(false);
            barCheckBox.setEnabled(false);
            cancelButton.setEnabled(false);
        }

        bindClickListeners();

        if (noPrompt) {
            // Posted so the click runs after onCreate returns and the listeners are bound. It
            // still goes through onOkClick, including the privilege check for fully printed
            // receipts.
            okButton.post(this::performOkClick);
        }
    }

    private void onAlertNoClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes any privilege-check dialog still showing before the window goes away.
        dismissProgressDialog();
        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }

    /**
     * Handle result from Permission Elevation activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results that arrive after the activity is finishing or gone.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Printing resumes only for request 1 with RESULT_OK and the matching PRIVILEGE extra,
        // using the checkbox states as they are now.
        if (requestCode == 1 && RESULT_OK == resultCode) {
            if ("Re Print KOT/BOT".equals(data.getStringExtra("PRIVILEGE"))) {
                startPrint(this.kitchenCheckBox.isChecked(), this.barCheckBox.isChecked());
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while printing is in progress; otherwise it returns the receipt just
        // like the completion button.
        if (!isPrintingInProgress()) {
            finishWithResult();
        }
    }
}
