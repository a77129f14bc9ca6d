/*
 * Prompts for a free-text command and prints it to kitchen and/or bar printers for a receipt, then
 * shows per-printer progress. createIntent returns null when the receipt has no kitchen or bar
 * items, so callers have to handle a null intent. onCreate reads the extras, builds six status
 * rows, and derives the checkbox defaults from the receipt items, voided ones included; in
 * no-prompt mode it clicks OK by itself. startPrint hands the job to KitchenCommandPrinter, whose
 * callback drives onPrintStatusUpdate, which swaps the prompt for the progress view and sets
 * allPrinted and hasError. finishWithResult returns the receipt with RESULT_OK, or RESULT_CANCELED
 * once any error was seen.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import print.KitchenCommandPrinter;
import print.PrintJob;

public class PrintKitchenCommandActivity extends AppCompatActivity {
    //region attributes

    private static final Logger logger = LoggerFactory.getLogger(PrintKitchenCommandActivity.class);

    private CheckBox sendToKitchenCheckbox;
    private CheckBox sendToBarCheckbox;
    private Button okButton;
    private Button cancelButton;
    private EditText commandText;
    private LinearLayout promptControlsLayout;
    private TextView generalErrorText;
    private LinearLayout bottomButtonBar;
    private LinearLayout printCompleteButtonBar;
    private Button printCompleteOkButton;
    private LinearLayout printingProgressLayout;
    /**
     * Set in onCreate from the receipt and voided items; they decide which checkboxes start
     * checked and which are disabled.
     */
    private boolean hasBarItems = false;
    private boolean hasKitchenItems = false;
    private Receipt receipt;
    /**
     * Read when the activity object is constructed; LocationStatusHolder adds a number to a row
     * label only when more than one printer of that kind exists.
     */
    private int kitchenCount = PosHelper.getKitchenCount();
    private int barCount = PosHelper.getBarCount();
    /**
     * Filled in onCreate with six rows keyed by collect location; every print job's location must
     * be one of these keys, otherwise requireNonNull in onPrintStatusUpdate throws.
     */
    private Map<Item.CollectLocation, LocationStatusHolder> locationViews = new HashMap<>();
    /**
     * True only after a status update in which every job reported complete; isPrinting uses it to
     * allow back again.
     */
    private boolean allPrinted = false;
    /**
     * Set by a start error or by any job error message, and never reset in this class; it turns
     * the final result into RESULT_CANCELED.
     */
    private boolean hasError = false;

    //endregion

    //region setup

    private void bindClickListeners() {
        cancelButton.setOnClickListener(this::onCancelClicked);
        okButton.setOnClickListener(this::onOkClicked);
        printCompleteOkButton.setOnClickListener(this::onPrintCompleteOkClicked);
    }

    /**
     * When noPrompt is true, the no-items case returns null without the toast as well.
     */
    public static Intent createIntent(Context context, Receipt receipt, String message, String command, boolean noPrompt) {
        if (!receipt.hasKitchenOrBarItems(true)) {
            if (!noPrompt) {
                Toast.makeText(context, context.getString(ApplicationEx.isRestaurant() ?
                        R.string.no_kitchen_bar_items :
                        R.string.no_job_items_found), Toast.LENGTH_SHORT).show();
            }
            return null;
        }

        Intent intent = new Intent(context, PrintKitchenCommandActivity.class);
        intent.putExtra("RECEIPT", receipt);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("COMMAND", command);
        intent.putExtra("NO_PROMPT", noPrompt);
        return intent;
    }

    //endregion

    //region helper methods

    private void finishWithResult() {
        // The receipt is sent back in both outcomes; only the result code differs.
        Intent intent = new Intent();
        intent.putExtra("RECEIPT", receipt);
        setResult(hasError ? RESULT_CANCELED : RESULT_OK, intent);
        finish();
    }

    /**
     * Back is blocked only while the progress layout is visible and some job is unfinished; before
     * printing starts and after completion it is allowed.
     */
    private boolean isPrinting() {
        return printingProgressLayout.getVisibility() == View.VISIBLE && !allPrinted;
    }

    //endregion

    //region callback listeners
    private void onCancelClicked(View view) {
        // Unlike back, cancel sets no result, so the caller gets RESULT_CANCELED with no data
        // intent.
        finish();
    }

    private void onOkClicked(View view) {
        PosHelper.hideKeyboard(this);
        // Trimming makes a whitespace-only command count as empty.
        String command = PosHelper.toStringOrEmpty(commandText.getText()).trim();
        if (TextUtils.isEmpty(command)) {
            Toast.makeText(this, getString(R.string.enter_the_command), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean sendToKitchen = sendToKitchenCheckbox.isChecked();
        boolean sendToBar = sendToBarCheckbox.isChecked();

        // In non-restaurant mode the checkbox container is hidden, but the checkboxes still hold
        // the values set by updateCheckboxes.
        if (!sendToKitchen && !sendToBar) {
            Toast.makeText(this, R.string.select_command_destination, Toast.LENGTH_LONG).show();
            return;
        }

        startPrint(command, sendToKitchen, sendToBar);
    }

    private void onPrintCompleteOkClicked(View view) {
        finishWithResult();
    }

    private void showKeyboard() {
        PosHelper.showKeyboardOnFocus(commandText, this);
    }

    private void clickOkButton() {
        // Posted from onCreate so the click runs after the listeners are bound; it goes through
        // the same empty-command and destination checks as a manual tap.
        okButton.performClick();
    }

    private void clickPrintCompleteOk() {
        printCompleteOkButton.performClick();
    }

    private void onPrintStatusUpdate(List<PrintJob> printJobs) {
        logger.info("onPrintStatusUpdate: {}", printJobs);
        promptControlsLayout.setVisibility(View.GONE);
        generalErrorText.setVisibility(View.GONE);
        bottomButtonBar.setVisibility(View.GONE);
        printingProgressLayout.setVisibility(View.VISIBLE);

        // Starts true, so an empty job list counts as all done: the complete bar appears and,
        // without errors, the activity finishes after the delay.
        boolean allDone = true;
        Set<Item.CollectLocation> locations = new HashSet<>();
        for (PrintJob printJob : printJobs) {
            locations.add(printJob.getCollectLocation());
            LocationStatusHolder view = locationViews.get(printJob.getCollectLocation());
            // Each job's row is revealed and updated; a row stays visible once a job for its
            // location has appeared.
            Objects.requireNonNull(view).statusLayout.setVisibility(View.VISIBLE);
            view.updateStatus(printJob);

            if (!printJob.isComplete()) {
                allDone = false;
            }
            if (!TextUtils.isEmpty(printJob.getErrorMessage())) {
                hasError = true;
            }
        }

        this.allPrinted = allDone;

        // Rows for locations with no job in this update are hidden, so only the printers that were
        // targeted show.
        for (Map.Entry<Item.CollectLocation, LocationStatusHolder> entry : locationViews.entrySet()) {
            if (!locations.contains(entry.getKey())) {
                logger.info("onPrintStatusUpdate - location {} not included", entry.getKey());
                entry.getValue().statusLayout.setVisibility(View.GONE);
            }
        }

        // INVISIBLE instead of GONE keeps the bar's space reserved while printing runs.
        printCompleteButtonBar.setVisibility(allDone ? View.VISIBLE : View.INVISIBLE);

        if (allDone) {
            if (!hasError) {
                // Auto-finish comes 2000 ms after completion, via the same path as a tap; with any
                // error the user has to tap OK to leave.
                printCompleteOkButton.postDelayed(() -> clickPrintCompleteOk(), 2000);
            }
        }
    }

    private void startPrint(String command, boolean sendToKitchen, boolean sendToBar) {
        // A non-empty return value means printing could not start; the job list callback is then
        // not relied on.
        String error = new KitchenCommandPrinter().printKitchenCommand(this, receipt, false,
                sendToKitchen, sendToBar, printJobs -> onPrintStatusUpdate(((List<PrintJob>) printJobs)), command);
        if (!TextUtils.isEmpty(error)) {
            // The error view shows the complete bar, so OK finishes with RESULT_CANCELED because
            // hasError is set below.
            promptControlsLayout.setVisibility(View.GONE);
            printingProgressLayout.setVisibility(View.GONE);
            bottomButtonBar.setVisibility(View.GONE);
            printCompleteButtonBar.setVisibility(View.VISIBLE);
            generalErrorText.setText(error);
            generalErrorText.setVisibility(View.VISIBLE);
            hasError = true;
        }
    }

    /**
     * A destination starts checked only if the receipt has items for it; an unchecked box is
     * disabled and labelled with a suffix. For example, a receipt with only bar items leaves bar
     * checked and kitchen disabled.
     */
    private void updateCheckboxes() {
        sendToKitchenCheckbox.setChecked(hasKitchenItems);
        sendToBarCheckbox.setChecked(hasBarItems);

        if (!sendToKitchenCheckbox.isChecked()) {
            sendToKitchenCheckbox.setText(getString(R.string.send_to_kitchen) + getString(R.string.no_kitchen_items));
            sendToKitchenCheckbox.setEnabled(false);
        }

        if (!sendToBarCheckbox.isChecked()) {
            sendToBarCheckbox.setText(getString(R.string.send_to_bar) + getString(R.string.no_bar_items));
            sendToBarCheckbox.setEnabled(false);
        }
    }

    //endregion

    //region lifecycle methods

    @Override
    public void onBackPressed() {
        // Leaving through back goes through finishWithResult, so the receipt is returned here,
        // unlike with cancel.
        if (!isPrinting()) {
            finishWithResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        PosHelper.setOrientation(this, true);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog window does not close it, so printing cannot be abandoned
        // that way.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_print_kitchen_command);

        receipt = getIntent().getParcelableExtra("RECEIPT");
        String message = getIntent().getStringExtra("MESSAGE");
        String command = getIntent().getStringExtra("COMMAND");
        boolean noPrompt = getIntent().getBooleanExtra("NO_PROMPT", false);

        sendToKitchenCheckbox = findViewById(R.id.sendToKitchenCheckbox);
        sendToBarCheckbox = findViewById(R.id.sendToBarCheckbox);
        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);
        TextView messageLabel = findViewById(R.id.messageLabel);
        commandText = findViewById(R.id.commandText);
        TextView titleMessage = findViewById(R.id.titleMessage);
        promptControlsLayout = findViewById(R.id.printPromptControlsLayout);
        printingProgressLayout = findViewById(R.id.printingProgressLayout);
        generalErrorText = findViewById(R.id.generalErrorText);
        bottomButtonBar = findViewById(R.id.bottomButtonBar);
        printCompleteButtonBar = findViewById(R.id.printCompleteBottomButtonBar);
        printCompleteOkButton = findViewById(R.id.printCompleteOkButton);

        locationViews.put(Item.CollectLocation.KITCHEN, new LocationStatusHolder(findViewById(R.id.kitchen1StatusLayout), true, 1));
        locationViews.put(Item.CollectLocation.KITCHEN_2, new LocationStatusHolder(findViewById(R.id.kitchen2StatusLayout), true, 2));
        locationViews.put(Item.CollectLocation.KITCHEN_3, new LocationStatusHolder(findViewById(R.id.kitchen3StatusLayout), true, 3));

        locationViews.put(Item.CollectLocation.BAR, new LocationStatusHolder(findViewById(R.id.bar1StatusLayout), false, 1));
        locationViews.put(Item.CollectLocation.BAR_2, new LocationStatusHolder(findViewById(R.id.bar2StatusLayout), false, 2));
        locationViews.put(Item.CollectLocation.BAR_3, new LocationStatusHolder(findViewById(R.id.bar3StatusLayout), false, 3));

        if (!TextUtils.isEmpty(command)) {
            commandText.setText(command);
        }

        // The keyboard request is posted so it runs once the view is attached; in no-prompt mode
        // the command field is hidden and only the prefilled command is used.
        if (!noPrompt) {
            commandText.post(this::showKeyboard);
        } else {
            commandText.setVisibility(View.GONE);
        }

        messageLabel.setText(message);
        messageLabel.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        titleMessage.setText(ApplicationEx.isRestaurant() ? R.string.send_kitchen_command :
                R.string.printing_kot_bot_non_restaurant);

        if (!ApplicationEx.isRestaurant()) {
            findViewById(R.id.sendToContainerLayout).setVisibility(View.GONE);
        }

        // Voided items are included so that a command can still go to a location whose only items
        // were voided.
        ReceiptItem[] items = receipt.items;
        if (receipt.voidItems != null && receipt.voidItems.length > 0) {
            items = ArrayUtils.concat(items, receipt.voidItems);
        }

        for (ReceiptItem item : items) {
            if (Item.CollectLocation.needBotPrint(item, true)) {
                hasBarItems = true;
            }
            if (Item.CollectLocation.needKotPrint(item, true)) {
                hasKitchenItems = true;
            }
        }

        updateCheckboxes();

        bindClickListeners();

        if (noPrompt) {
            okButton.post(this::clickOkButton);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    //endregion

    //region classes

    private class LocationStatusHolder {
        View statusLayout;
        TextView nameText;
        ProgressBar progressBar;
        ImageView successImage;
        ImageView failedImage;
        String label;

        /**
         * The kitchen flag picks the label resource and the count to compare; with kitchenCount 3
         * and index 2, the kitchen label gets " 2" appended, while with a single kitchen it stays
         * bare.
         */
        LocationStatusHolder(View view, boolean kitchen, int index) {
            statusLayout = view;
            nameText = view.findViewById(R.id.kitchenNameText);
            progressBar = view.findViewById(R.id.progressBar);
            successImage = view.findViewById(R.id.printSuccessImage);
            failedImage = view.findViewById(R.id.printFailedImage);
            label = getString(kitchen ? R.string.kitchen : R.string.bar);

            if ((kitchen && kitchenCount > 1) || (!kitchen && barCount > 1)) {
                label = label + " " + index;
            }

            nameText.setText(label);
        }

        /**
         * The spinner shows until the job completes, then exactly one of the success or failure
         * icons; an error message is appended to the label in red as soon as it appears, even
         * before completion.
         */
        void updateStatus(PrintJob printJob) {
            progressBar.setVisibility(printJob.isComplete() ? View.GONE : View.VISIBLE);
            boolean success = TextUtils.isEmpty(printJob.getErrorMessage());

            successImage.setVisibility(printJob.isComplete() && success ? View.VISIBLE : View.GONE);
            failedImage.setVisibility(printJob.isComplete() && !success ? View.VISIBLE : View.GONE);

            nameText.setText(label + (success ? "" : ": " + printJob.getErrorMessage()));
            nameText.setTextColor(getResources().getColor(success ? R.color.text_color : R.color.red));
        }
    }

    //endregion
}
