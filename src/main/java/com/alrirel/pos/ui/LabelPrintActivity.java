/*
 * Rows arrive as a serialized list in the intent and become numbered cards. Their check changes
 * keep a running selected count that drives the print button. Roll types are shown as separate
 * cards whose radio buttons this activity keeps mutually exclusive, and each choice is saved as
 * the ZPL template name that printing later reads. Printing gathers the selected rows with a
 * positive quantity, reconnects a remembered USB label printer when none is held, then sends the
 * rows with the saved template to LabelPrinter.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.cards.LabelPrintItemCard;
import app.cards.RollTypeCard;
import app.labels.LabelFormats;
import app.labels.LabelPrinter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.LabelPrintItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints item labels on the USB label printer: the selected rows with their quantities, on the
 * chosen label roll type, which is kept as the ZPL template setting.
 */
public class LabelPrintActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(LabelPrintActivity.class);

    private CardsView cardsView;
    private Button printButton;
    private final List<RollTypeCard> rollTypeCards = new ArrayList<>();
    /**
     * Must match the number of selected cards: onCreate seeds it from the cards' starting state,
     * and each check change then moves it by one.
     */
    private int selectedCount;
    private ProgressDialog progressDialog;

    /**
     * With selectAll, every row starts selected; otherwise only rows with a quantity do.
     */
    public static Intent createIntent(Context context, ArrayList<LabelPrintItem> items, boolean selectAll) {
        Intent intent = new Intent(context, LabelPrintActivity.class);
        intent.putExtra("ITEMS", items);
        intent.putExtra("SELECT_ALL", selectAll);
        return intent;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    private void onItemChecked(boolean checked) {
        // E.g. three rows start selected and one is unchecked: the count drops to 2 and the button
        // shows 2.
        selectedCount += checked ? 1 : -1;
        updatePrintButton();
    }

    private void updatePrintButton() {
        printButton.setText(getString(R.string.label_print_count, selectedCount));
        // With nothing selected, the button is disabled.
        printButton.setEnabled(selectedCount > 0);
    }

    private void onRollTypeSelected(RollTypeCard selected) {
        for (RollTypeCard card : rollTypeCards) {
            // The radio buttons sit in separate cards rather than one RadioGroup, so the others
            // are unchecked by hand; their listeners ignore unchecked changes, so this does not
            // loop.
            if (card != selected) {
                card.getRadioButton().setChecked(false);
            }
        }
        // The choice is stored at once, so it holds for later prints and the next visit.
        PosHelper.saveZplLabelTemplateName(this, selected.getRollType().name);
    }

    private void onPrintClicked() {
        final List<LabelPrintItem> items = new ArrayList<>();
        for (AbstractCard card : cardsView.getCards()) {
            LabelPrintItemCard itemCard = (LabelPrintItemCard) card;
            // A selected row with quantity 0 is skipped without notice; the invalid-quantity
            // message appears only when no row is left.
            if (itemCard.isSelected() && itemCard.getLabelItem().quantity > 0) {
                items.add(itemCard.getLabelItem());
            }
        }
        if (items.isEmpty()) {
            Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
            return;
        }

        // A label printer chosen earlier is connected first when this run has not loaded it yet.
        String labelPrinterName = PreferenceManager.getDefaultSharedPreferences(this).getString("USB_LABEL_PRINTER_KEY", "");
        if (ApplicationEx.getLabelUsbDevice() == null && !TextUtils.isEmpty(labelPrinterName)) {
            // The saved receipt printer name, if any, is put in the ignored set passed to the
            // request.
            Set<String> ignored = new HashSet<>();
            String receiptPrinterName = PreferenceManager.getDefaultSharedPreferences(this).getString("USB_PRINTER_KEY", "");
            if (!TextUtils.isEmpty(receiptPrinterName)) {
                ignored.add(receiptPrinterName);
            }
            PosHelper.requestUsbPrinterPermission(this, "USB_LABEL_PRINTER_KEY", false, ignored, Collections.emptySet(), false)
                    .then(device -> {
                        // The device found is kept in ApplicationEx, so later prints in this run
                        // skip this step.
                        ApplicationEx.setLabelUsbDevice((UsbDevice) device);
                        print(items);
                        return null;
                    })
                    .fail(error -> Toast.makeText(this, R.string.label_printer_not_found, Toast.LENGTH_SHORT).show());
            // Returns here because printing continues in the callback.
            return;
        }
        print(items);
    }

    private void print(List<LabelPrintItem> items) {
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.label_printing), getString(R.string.please_wait), true);
        // The template is read at print time, so the latest roll choice applies.
        LabelPrinter.print(items, PosHelper.getZplLabelTemplate(this))
                .then(result -> {
                    dismissProgressDialog();
                    Toast.makeText(this, R.string.action_successful, Toast.LENGTH_SHORT).show();
                    return null;
                })
                .fail(error -> {
                    dismissProgressDialog();
                    log.warn("Label printing failed. {}", error);
                    // String errors are shown as they are; other errors get the generic message.
                    Toast.makeText(this, error instanceof String ? (String) error : getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_label_print);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.print_barcodes);

        cardsView = findViewById(R.id.labelItemCardsView);
        cardsView.setEmptyLabel(getString(R.string.no_items));
        cardsView.setSwipeDismissEnabled(false);
        printButton = findViewById(R.id.printButton);
        printButton.setOnClickListener(v -> onPrintClicked());

        // A missing extra leaves the list empty and the button disabled.
        ArrayList<LabelPrintItem> items = (ArrayList<LabelPrintItem>) getIntent().getSerializableExtra("ITEMS");
        boolean selectAll = getIntent().getBooleanExtra("SELECT_ALL", false);
        if (items != null) {
            int index = 1;
            for (LabelPrintItem item : items) {
                // Rows are numbered from 1 in list order.
                LabelPrintItemCard card = new LabelPrintItemCard(item, index++, checked -> onItemChecked((Boolean) checked));
                if (selectAll) {
                    // Selection is forced before the count below, so the cards and selectedCount
                    // agree.
                    card.setSelected(true);
                }
                if (card.isSelected()) {
                    selectedCount++;
                }
                cardsView.addCard(card, false);
            }
        }
        updatePrintButton();

        // Each roll type is a card with its own radio button; checking one unchecks the others.
        LinearLayout rollTypeLayout = findViewById(R.id.rollTypeLayout);
        String savedTemplate = PosHelper.getZplLabelTemplateName(this);
        // Format names are sorted so the cards come in a fixed order.
        List<String> formatNames = new ArrayList<>(LabelFormats.formats.keySet());
        Collections.sort(formatNames);
        for (String formatName : formatNames) {
            RollTypeCard card = new RollTypeCard(LabelFormats.getFormat(formatName));
            rollTypeLayout.addView(card.getView(rollTypeLayout, null));
            // The saved template is checked before the listener is attached, so this setup does
            // not save it again.
            card.getRadioButton().setChecked(formatName.equals(savedTemplate));
            card.getRadioButton().setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    onRollTypeSelected(card);
                }
            });
            rollTypeCards.add(card);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the window.
        dismissProgressDialog();
        LabelPrintItemCard.clearWatchers();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
