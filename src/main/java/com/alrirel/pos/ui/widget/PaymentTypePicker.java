/*
 * Lets the user pick how a receipt is paid: cash, card, credit, room, cheque, complementary, or
 * one of up to five custom labels. Each choice can show its own extra inputs, from which one
 * payment for the whole amount due is built. Button visibility comes from PosHelper settings and
 * an exclusion string. The selection lives in paymentType, which updateSelectionUi turns into
 * highlights and input sections, and which is reported through PaymentCallback; that callback also
 * supplies the amount due. A split screen started for result can replace the single payment with a
 * list held in splitPayments. validateInput and getReceiptPayments switch between single and split
 * mode on whether that list is empty, and the state survives recreation through the saved-instance
 * bundle.
 */
package com.alrirel.pos.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import app.util.PosHelper;
import app.util.TextChangeListener;

import com.google.android.material.textfield.TextInputEditText;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.ui.PaymentSplitActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentTypePicker extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger(PaymentTypePicker.class);
    /**
     * Receives selection and split results and supplies the amount due and whether a customer is
     * chosen.
     */
    private PaymentCallback callback;
    /**
     * Defaults to true, and restoring from a bundle that lacks the key gives true as well.
     */
    private boolean applyCreditCardExcess = true;
    /**
     * Valid room ranges, read once when the fragment is constructed. An empty list hides the room
     * button, and validateInput checks entered room numbers against these ranges.
     */
    private List roomNumbers = PosHelper.getValidRoomRanges();
    /**
     * Current selection. For built-in types it holds the enum name; for a custom slot it holds
     * that slot's label text. It starts as cash.
     */
    private String paymentType = Receipt.PaymentType.CASH.name();
    /**
     * Filled by updateButtonVisibility with the type of each button that is VISIBLE at that
     * moment.
     */
    private Set offeredTypes = new HashSet<>();
    /**
     * Null or empty allows every type; otherwise labels are searched for inside this string.
     */
    private String excludedPaymentTypes;
    /**
     * Empty means single-payment mode; a non-empty list means the payment is split and these
     * entries replace the single built payment.
     */
    private ArrayList splitPayments = new ArrayList<>();
    private View singlePaymentLayout;
    private TextView splitDetailsText;
    private Button splitButton1;
    private Button splitButton2;
    /**
     * Tappable button containers, one per type; their visibility decides which types are offered.
     */
    private View cashButton;
    private View cardButton;
    private View creditButton;
    private View roomButton;
    private View chequeButton;
    private View complementaryButton;
    private View custom1Button;
    private View custom2Button;
    private View custom3Button;
    private View custom4Button;
    private View custom5Button;
    /**
     * Separators follow their button's visibility. Cash has no separator.
     */
    private View cardSeparator;
    private View creditSeparator;
    private View roomSeparator;
    private View chequeSeparator;
    private View complementarySeparator;
    private View custom1Separator;
    private View custom2Separator;
    private View custom3Separator;
    private View custom4Separator;
    private View custom5Separator;
    /**
     * Button labels. A custom label is also the value stored in paymentType when that slot is
     * chosen, so changing the label changes what the selection matches.
     */
    private TextView cashText;
    private TextView cardText;
    private TextView creditText;
    private TextView roomText;
    private TextView chequeText;
    private TextView complementaryText;
    private TextView custom1Text;
    private TextView custom2Text;
    private TextView custom3Text;
    private TextView custom4Text;
    private TextView custom5Text;
    /**
     * Per-type input sections; only the selected type's section is shown.
     */
    private View cashExtraLayout;
    private View cardExtraLayout;
    private View creditExtraLayout;
    private View roomExtraLayout;
    private View chequeExtraLayout;
    private View complementaryExtraLayout;
    private View custom1ExtraLayout;
    private View custom2ExtraLayout;
    private View custom3ExtraLayout;
    private View custom4ExtraLayout;
    private View custom5ExtraLayout;
    /**
     * Inputs read by buildReceiptPayment, validateInput, updateBalance and getRoomNumber.
     */
    private TextInputEditText roomNumberInput;
    private AppCompatAutoCompleteTextView cardTypeInput;
    private TextInputEditText cardReferenceInput;
    private TextInputEditText paidCashInput;
    private TextView balanceText;
    private TextInputEditText chequeDateInput;
    private TextInputEditText chequeNumberInput;
    private TextInputEditText custom1RefInput;
    private TextInputEditText custom2RefInput;
    private TextInputEditText custom3RefInput;
    private TextInputEditText custom4RefInput;
    private TextInputEditText custom5RefInput;

    /**
     * A selected button gets the light primary theme colour; all others get the light background.
     */
    private int getBackgroundColor(boolean selected) {
        return getResources().getColor(selected ? com.flexi.pos.steward.R.color.theme_primary_light : android.R.color.background_light);
    }

    /**
     * Inverts the colours: white-on-colour text when selected, dark text otherwise, matching
     * getBackgroundColor.
     */
    private int getTextColor(boolean selected) {
        return getResources().getColor(selected ? android.R.color.background_light : android.R.color.background_dark);
    }

    /**
     * Every type is allowed when no exclusion string is set. Otherwise the type is mapped to its
     * label and rejected if that label occurs anywhere in the exclusion string, as a plain
     * substring search. A null or empty label is searched as the empty string, which every string
     * contains, so with any exclusions set such a type counts as excluded.
     */
    private boolean isAllowedType(String paymentType) {
        String paymentTypeLabel = PosHelper.toPaymentTypeLabel(paymentType);
        return TextUtils.isEmpty(excludedPaymentTypes) || !excludedPaymentTypes.contains(TextUtils.isEmpty(paymentTypeLabel) ? "" : paymentTypeLabel);
    }

    /**
     * True only when the selection equals the enum constant's name; a custom-slot selection holds
     * label text, so it is compared separately.
     */
    private boolean isSelectedType(Receipt.PaymentType paymentType) {
        return TextUtils.equals(this.paymentType, paymentType.name());
    }

    /**
     * The built-in click handlers store the enum name, then repaint and notify through
     * notifySelectionChanged.
     */
    private void selectCash(View view) {
        paymentType = Receipt.PaymentType.CASH.name();
        notifySelectionChanged();
    }

    private void selectCard(View view) {
        paymentType = Receipt.PaymentType.CARD.name();
        notifySelectionChanged();
    }

    /**
     * Custom slots store the label currently shown on the button rather than an enum name.
     */
    private void selectCustom5(View view) {
        paymentType = PosHelper.toStringOrEmpty(custom5Text.getText());
        notifySelectionChanged();

    }

    /**
     * Both split buttons start the same flow; refreshLayout shows only one of them for each
     * orientation.
     */
    private void onSplitButton1Click(View view) {
        startSplitPayment();
    }

    private void onSplitButton2Click(View view) {
        startSplitPayment();
    }

    private void selectCredit(View view) {
        paymentType = Receipt.PaymentType.CREDIT.name();
        notifySelectionChanged();
    }

    private void selectRoom(View view) {
        paymentType = Receipt.PaymentType.ROOM.name();
        notifySelectionChanged();
    }

    private void selectCheque(View view) {
        paymentType = Receipt.PaymentType.CHEQUE.name();
        notifySelectionChanged();
    }

    private void selectComplementary(View view) {
        paymentType = Receipt.PaymentType.COMPLEMENTARY.name();
        notifySelectionChanged();
    }

    private void selectCustom1(View view) {
        paymentType = PosHelper.toStringOrEmpty(custom1Text.getText());
        notifySelectionChanged();
    }

    private void selectCustom2(View view) {
        paymentType = PosHelper.toStringOrEmpty(custom2Text.getText());
        notifySelectionChanged();
    }

    private void selectCustom3(View view) {
        paymentType = PosHelper.toStringOrEmpty(custom3Text.getText());
        notifySelectionChanged();

    }

    private void selectCustom4(View view) {
        paymentType = PosHelper.toStringOrEmpty(custom4Text.getText());
        notifySelectionChanged();

    }

    /**
     * Repaints before notifying, so the listener runs with the view already showing the new
     * choice. Copying the field to a local keeps the null check and the call on the same
     * reference. With no callback set, the UI still updates.
     */
    private void notifySelectionChanged() {
        updateSelectionUi();
        PaymentCallback callback = this.callback;
        if (callback != null) {
            callback.onPaymentTypeChanged(paymentType);
        }
    }

    /**
     * Seeds the split screen with what is already known: the current single payment built from the
     * inputs, or the existing split list if there is one.
     */
    private void startSplitPayment() {
        ArrayList paymentsToSplit = new ArrayList<>();
        if (splitPayments.isEmpty()) {
            paymentsToSplit.add(buildReceiptPayment());
        } else {
            paymentsToSplit.addAll(splitPayments);
        }
        // Request code 1 is the one matched in onActivityResult. The amount is requested with
        // forSplit true here, while every single-payment path passes false. The callback must be
        // set before a split button is pressed.
        startActivityForResult(PaymentSplitActivity.createIntent(getContext(), callback.getAmountDue(true), paymentsToSplit, excludedPaymentTypes, applyCreditCardExcess), 1);
    }

    /**
     * Recomputes the balance line after every edit of the cash-paid field, including clearing it.
     */
    private void addPaidAmountWatcher() {
        paidCashInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateBalance();
            }
        });
    }

    private void populateCardTypes() {
        Context context = getContext();
        // The adapter needs a context, so a detached fragment fails here with a
        // NullPointerException.
        Objects.requireNonNull(context);
        ArrayAdapter adapter = ArrayAdapter.createFromResource(context, com.flexi.pos.steward.R.array.cardTypes, android.R.layout.simple_spinner_dropdown_item);
        cardTypeInput.setAdapter(adapter);
        PosHelper.setupDropdownField(cardTypeInput);
    }

    private void setupChequeDate() {
        // Delegates date entry for the cheque field to PosHelper.
        PosHelper.attachDatePickerNoFuture(chequeDateInput);
    }

    /**
     * Copies up to five configured custom type names onto the slots in order. Names past the fifth
     * are ignored, and with fewer names the remaining slots keep whatever label they had.
     */
    private void setCustomPaymentLabels() {
        List customPaymentTypes = PosHelper.getCustomPaymentTypes();
        int size = customPaymentTypes.size();
        if (size > 0) {
            custom1Text.setText((CharSequence) customPaymentTypes.get(0));
        }
        if (size > 1) {
            custom2Text.setText((CharSequence) customPaymentTypes.get(1));
        }
        if (size > 2) {
            custom3Text.setText((CharSequence) customPaymentTypes.get(2));
        }
        if (size > 3) {
            custom4Text.setText((CharSequence) customPaymentTypes.get(3));
        }
        if (size > 4) {
            custom5Text.setText((CharSequence) customPaymentTypes.get(4));
        }
    }

    /**
     * Each separator copies its button's visibility. Cash is
     * never hidden here. Custom slots read their label text, so setCustomPaymentLabels must run
     * before this.
     */
    private void updateButtonVisibility() {
        // Each type needs both its own PosHelper setting and a pass through isAllowedType to be
        // shown.
        cardButton.setVisibility(PosHelper.isCardPaymentAllowed() && isAllowedType(Receipt.PaymentType.CARD.name()) ? View.VISIBLE : View.GONE);
        cardSeparator.setVisibility(cardButton.getVisibility());
        chequeButton.setVisibility(PosHelper.isChequePaymentAllowed() && isAllowedType(Receipt.PaymentType.CHEQUE.name()) ? View.VISIBLE : View.GONE);
        chequeSeparator.setVisibility(chequeButton.getVisibility());
        // Room is offered only in restaurant mode and only when at least one valid room range is
        // configured.
        roomButton.setVisibility((ApplicationEx.isRestaurant() && !roomNumbers.isEmpty()) && isAllowedType(Receipt.PaymentType.ROOM.name()) ? View.VISIBLE : View.GONE);
        roomSeparator.setVisibility(roomButton.getVisibility());
        creditButton.setVisibility(PosHelper.isCreditPaymentAllowed() && isAllowedType(Receipt.PaymentType.CREDIT.name()) ? View.VISIBLE : View.GONE);
        creditSeparator.setVisibility(creditButton.getVisibility());
        complementaryButton.setVisibility(PosHelper.isComplementaryPaymentAllowed() && isAllowedType(Receipt.PaymentType.COMPLEMENTARY.name()) ? View.VISIBLE : View.GONE);
        complementarySeparator.setVisibility(complementaryButton.getVisibility());
        // The number of configured custom types caps how many slots may appear. With three
        // configured, slots four and five are gone whatever their label says.
        int size = PosHelper.getCustomPaymentTypes().size();
        custom1Button.setVisibility((size > 0 && isAllowedType(PosHelper.toStringOrEmpty(custom1Text.getText()))) ? View.VISIBLE : View.GONE);
        custom1Separator.setVisibility(custom1Button.getVisibility());
        custom2Button.setVisibility((size > 1 && isAllowedType(PosHelper.toStringOrEmpty(custom2Text.getText()))) ? View.VISIBLE : View.GONE);
        custom2Separator.setVisibility(custom2Button.getVisibility());
        custom3Button.setVisibility((size > 2 && isAllowedType(PosHelper.toStringOrEmpty(custom3Text.getText()))) ? View.VISIBLE : View.GONE);
        custom3Separator.setVisibility(custom3Button.getVisibility());
        custom4Button.setVisibility((size > 3 && isAllowedType(PosHelper.toStringOrEmpty(custom4Text.getText()))) ? View.VISIBLE : View.GONE);
        custom4Separator.setVisibility(custom4Button.getVisibility());
        custom5Button.setVisibility((size > 4 && isAllowedType(PosHelper.toStringOrEmpty(custom5Text.getText()))) ? View.VISIBLE : View.GONE);
        custom5Separator.setVisibility(custom5Button.getVisibility());
        // Remember which payment types are currently offered
        offeredTypes.clear();
        // The set is rebuilt from scratch on each call. Cash goes through the same check, so it is
        // in the set whenever its button is visible.
        collectVisibleType(cashButton, Receipt.PaymentType.CASH.name());
        collectVisibleType(cardButton, Receipt.PaymentType.CARD.name());
        collectVisibleType(chequeButton, Receipt.PaymentType.CHEQUE.name());
        collectVisibleType(roomButton, Receipt.PaymentType.ROOM.name());
        collectVisibleType(creditButton, Receipt.PaymentType.CREDIT.name());
        collectVisibleType(complementaryButton, Receipt.PaymentType.COMPLEMENTARY.name());
        collectVisibleType(custom1Button, PosHelper.toStringOrEmpty(custom1Text.getText()));
        collectVisibleType(custom2Button, PosHelper.toStringOrEmpty(custom2Text.getText()));
        collectVisibleType(custom3Button, PosHelper.toStringOrEmpty(custom3Text.getText()));
        collectVisibleType(custom4Button, PosHelper.toStringOrEmpty(custom4Text.getText()));
        collectVisibleType(custom5Button, PosHelper.toStringOrEmpty(custom5Text.getText()));
    }

    /**
     * Rebuilds every visibility-dependent part of the screen. It is called from onCreateView once
     * the views are bound, so it also covers state restored from a bundle.
     */
    private void refreshLayout() {
        // Exactly one of the two split buttons is visible for each orientation.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        splitButton1.setVisibility(landscape ? View.GONE : View.VISIBLE);
        splitButton2.setVisibility(landscape ? View.VISIBLE : View.GONE);
        // Card types come from a string-array resource and are shown as a dropdown on the card
        // type field.
        populateCardTypes();
        setupChequeDate();
        setCustomPaymentLabels();
        // An empty split list shows the per-type inputs; a non-empty one shows the text summary
        // instead.
        singlePaymentLayout.setVisibility(splitPayments.isEmpty() ? View.VISIBLE : View.GONE);
        splitDetailsText.setVisibility(splitPayments.isEmpty() ? View.GONE : View.VISIBLE);
        updateSplitDetails();
        updateButtonVisibility();
    }

    /**
     * A button is highlighted, and its input section shown, only if it matches paymentType.
     * Built-ins match by enum name and custom slots by their current label text. The custom labels
     * therefore have to be set before this runs; onCreateView does that through refreshLayout.
     */
    private void updateSelectionUi() {
        boolean cashSelected = isSelectedType(Receipt.PaymentType.CASH);
        boolean cardSelected = isSelectedType(Receipt.PaymentType.CARD);
        boolean creditSelected = isSelectedType(Receipt.PaymentType.CREDIT);
        boolean roomSelected = isSelectedType(Receipt.PaymentType.ROOM);
        boolean chequeSelected = isSelectedType(Receipt.PaymentType.CHEQUE);
        boolean complementarySelected = isSelectedType(Receipt.PaymentType.COMPLEMENTARY);
        boolean custom1Selected = TextUtils.equals(paymentType, custom1Text.getText());
        boolean custom2Selected = TextUtils.equals(paymentType, custom2Text.getText());
        boolean custom3Selected = TextUtils.equals(paymentType, custom3Text.getText());
        boolean custom4Selected = TextUtils.equals(paymentType, custom4Text.getText());
        boolean custom5Selected = TextUtils.equals(paymentType, custom5Text.getText());
        cashButton.setBackgroundColor(getBackgroundColor(cashSelected));
        cardButton.setBackgroundColor(getBackgroundColor(cardSelected));
        creditButton.setBackgroundColor(getBackgroundColor(creditSelected));
        roomButton.setBackgroundColor(getBackgroundColor(roomSelected));
        chequeButton.setBackgroundColor(getBackgroundColor(chequeSelected));
        complementaryButton.setBackgroundColor(getBackgroundColor(complementarySelected));
        custom1Button.setBackgroundColor(getBackgroundColor(custom1Selected));
        custom2Button.setBackgroundColor(getBackgroundColor(custom2Selected));
        custom3Button.setBackgroundColor(getBackgroundColor(custom3Selected));
        custom4Button.setBackgroundColor(getBackgroundColor(custom4Selected));
        custom5Button.setBackgroundColor(getBackgroundColor(custom5Selected));
        cashText.setTextColor(getTextColor(cashSelected));
        cardText.setTextColor(getTextColor(cardSelected));
        creditText.setTextColor(getTextColor(creditSelected));
        roomText.setTextColor(getTextColor(roomSelected));
        chequeText.setTextColor(getTextColor(chequeSelected));
        complementaryText.setTextColor(getTextColor(complementarySelected));
        custom1Text.setTextColor(getTextColor(custom1Selected));
        custom2Text.setTextColor(getTextColor(custom2Selected));
        custom3Text.setTextColor(getTextColor(custom3Selected));
        custom4Text.setTextColor(getTextColor(custom4Selected));
        custom5Text.setTextColor(getTextColor(custom5Selected));
        cashExtraLayout.setVisibility(cashSelected ? View.VISIBLE : View.GONE);
        cardExtraLayout.setVisibility(cardSelected ? View.VISIBLE : View.GONE);
        creditExtraLayout.setVisibility(creditSelected ? View.VISIBLE : View.GONE);
        roomExtraLayout.setVisibility(roomSelected ? View.VISIBLE : View.GONE);
        chequeExtraLayout.setVisibility(chequeSelected ? View.VISIBLE : View.GONE);
        complementaryExtraLayout.setVisibility(complementarySelected ? View.VISIBLE : View.GONE);
        custom1ExtraLayout.setVisibility(custom1Selected ? View.VISIBLE : View.GONE);
        custom2ExtraLayout.setVisibility(custom2Selected ? View.VISIBLE : View.GONE);
        custom3ExtraLayout.setVisibility(custom3Selected ? View.VISIBLE : View.GONE);
        custom4ExtraLayout.setVisibility(custom4Selected ? View.VISIBLE : View.GONE);
        custom5ExtraLayout.setVisibility(custom5Selected ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one "type:amount" line per split payment, for example a cash part becomes "CASH:"
     * followed by its formatted amount. Lines are joined with newlines, and an empty list gives
     * empty text.
     */
    private void updateSplitDetails() {

        List lines = new ArrayList<>();
        Iterator it = splitPayments.iterator();
        while (it.hasNext()) {
            ReceiptPayment receiptPayment = (ReceiptPayment) it.next();
            StringBuilder line = new StringBuilder();
            line.append(receiptPayment.type);
            line.append(":");
            line.append(PosHelper.formatPrice(receiptPayment.amount));
            lines.add(line.toString());
        }
        splitDetailsText.setText(TextUtils.join("\n", lines));
    }

    private void collectVisibleType(View view, String type) {
        // Only VISIBLE counts; INVISIBLE and GONE buttons are left out.
        if (view.getVisibility() == View.VISIBLE) {
            offeredTypes.add(type);
        }
    }

    /**
     * Wires every type button to its select handler, the cash field to the balance watcher, and
     * both split buttons to the split flow.
     */
    private void setupClickListeners() {
        cashButton.setOnClickListener(view -> selectCash(view));
        cardButton.setOnClickListener(view -> selectCard(view));
        creditButton.setOnClickListener(view -> selectCredit(view));
        roomButton.setOnClickListener(view -> selectRoom(view));
        chequeButton.setOnClickListener(view -> selectCheque(view));
        complementaryButton.setOnClickListener(view -> selectComplementary(view));
        custom1Button.setOnClickListener(view -> selectCustom1(view));
        custom2Button.setOnClickListener(view -> selectCustom2(view));
        custom3Button.setOnClickListener(view -> selectCustom3(view));
        custom4Button.setOnClickListener(view -> selectCustom4(view));
        custom5Button.setOnClickListener(view -> selectCustom5(view));
        addPaidAmountWatcher();
        splitButton1.setOnClickListener(view -> onSplitButton1Click(view));
        splitButton2.setOnClickListener(view -> onSplitButton2Click(view));
    }

    // Shows the built-in button whose label matches the type; an unknown type takes the first free custom slot
    private boolean ensureButtonForType(String type) {
        boolean result = true;
        // Built-in buttons are only ever switched on here. A button whose label does not match
        // keeps its current visibility, so nothing is hidden by this method.
        cashButton.setVisibility(PosHelper.toStringOrEmpty(cashText.getText()).equals(type) ? View.VISIBLE : cashButton.getVisibility());
        cardButton.setVisibility(PosHelper.toStringOrEmpty(cardText.getText()).equals(type) ? View.VISIBLE : cardButton.getVisibility());
        creditButton.setVisibility(PosHelper.toStringOrEmpty(creditText.getText()).equals(type) ? View.VISIBLE : creditButton.getVisibility());
        roomButton.setVisibility(PosHelper.toStringOrEmpty(roomText.getText()).equals(type) ? View.VISIBLE : roomButton.getVisibility());
        chequeButton.setVisibility(PosHelper.toStringOrEmpty(chequeText.getText()).equals(type) ? View.VISIBLE : chequeButton.getVisibility());
        complementaryButton.setVisibility(PosHelper.toStringOrEmpty(complementaryText.getText()).equals(type) ? View.VISIBLE : complementaryButton.getVisibility());
        // A custom slot is claimed only when no label matches at all, custom labels included. A
        // custom slot whose label already matches keeps its visibility unchanged.
        if (!PosHelper.toStringOrEmpty(cashText.getText()).equals(type) && !PosHelper.toStringOrEmpty(cardText.getText()).equals(type) && !PosHelper.toStringOrEmpty(creditText.getText()).equals(type) && !PosHelper.toStringOrEmpty(roomText.getText()).equals(type) && !PosHelper.toStringOrEmpty(chequeText.getText()).equals(type) && !PosHelper.toStringOrEmpty(complementaryText.getText()).equals(type) && !PosHelper.toStringOrEmpty(custom1Text.getText()).equals(type) && !PosHelper.toStringOrEmpty(custom2Text.getText()).equals(type) && !PosHelper.toStringOrEmpty(custom3Text.getText()).equals(type) && !PosHelper.toStringOrEmpty(custom4Text.getText()).equals(type) && !PosHelper.toStringOrEmpty(custom5Text.getText()).equals(type)) {
            // A slot counts as free when it is GONE or INVISIBLE. Its label is overwritten with
            // the type, and the slot and its separator are shown.
            if (custom1Button.getVisibility() != View.VISIBLE) {
                custom1Text.setText(type);
                custom1Button.setVisibility(View.VISIBLE);
                custom1Separator.setVisibility(View.VISIBLE);
            } else if (custom2Button.getVisibility() != View.VISIBLE) {
                custom2Text.setText(type);
                custom2Button.setVisibility(View.VISIBLE);
                custom2Separator.setVisibility(View.VISIBLE);
            } else if (custom3Button.getVisibility() != View.VISIBLE) {
                custom3Text.setText(type);
                custom3Button.setVisibility(View.VISIBLE);
                custom3Separator.setVisibility(View.VISIBLE);
            } else if (custom4Button.getVisibility() != View.VISIBLE) {
                custom4Text.setText(type);
                custom4Button.setVisibility(View.VISIBLE);
                custom4Separator.setVisibility(View.VISIBLE);
            } else if (custom5Button.getVisibility() != View.VISIBLE) {
                custom5Text.setText(type);
                custom5Button.setVisibility(View.VISIBLE);
                custom5Separator.setVisibility(View.VISIBLE);
            } else {
                // All five custom slots are already visible, so nothing can show the type;
                // setPaymentType logs this and keeps the old selection.
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the single payment from whatever inputs belong to the selected type. The amount
     * always comes from the callback, not from the inputs.
     */
    private ReceiptPayment buildReceiptPayment() {
        ReceiptPayment receiptPayment = new ReceiptPayment();
        receiptPayment.type = paymentType;
        Editable text;
        // The branches are exclusive and checked in this order. Room, credit and complementary
        // match none of them and get only type and amount; the room number is read separately
        // through getRoomNumber.
        if (isSelectedType(Receipt.PaymentType.CASH)) {
            String paidCashString = PosHelper.toStringOrEmpty(paidCashInput.getText());
            if (!TextUtils.isEmpty(paidCashString)) {
                try {
                    // An unparsable amount is logged and cashPaid keeps its default; validateInput
                    // rejects such text when it is called first.
                    receiptPayment.cashPaid = Double.parseDouble(paidCashString);
                } catch (Exception e) {
                    LOG.warn("Failed to parse double from paidCashString: {}. Error: {}", paidCashString, e.getLocalizedMessage(), e);
                }
            }
        } else if (isSelectedType(Receipt.PaymentType.CHEQUE)) {
            try {
                // Parsed with the default-locale date format. If parsing fails, the cheque number
                // is not stored either, because it is set after the date inside the same try.
                Date chequeDate = DateFormat.getDateInstance().parse(PosHelper.toStringOrEmpty(chequeDateInput.getText()));
                Objects.requireNonNull(chequeDate);
                receiptPayment.chequeDate = chequeDate.getTime();
                receiptPayment.chequeNumber = PosHelper.toStringOrEmpty(chequeNumberInput.getText());
            } catch (Exception e) {
                LOG.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            }
        } else if (isSelectedType(Receipt.PaymentType.CARD)) {
            text = cardReferenceInput.getText();
            // An empty card reference is stored as null; the card type falls back to an empty
            // string instead.
            receiptPayment.paymentRef = TextUtils.isEmpty(text) ? null : text.toString();
            receiptPayment.cardType = PosHelper.toStringOrEmpty(cardTypeInput.getText());
        } else if (TextUtils.equals(paymentType, custom1Text.getText())) {
            receiptPayment.paymentRef = readReference(custom1RefInput);
        } else if (TextUtils.equals(paymentType, custom2Text.getText())) {
            receiptPayment.paymentRef = readReference(custom2RefInput);
        } else if (TextUtils.equals(paymentType, custom3Text.getText())) {
            receiptPayment.paymentRef = readReference(custom3RefInput);
        } else if (TextUtils.equals(paymentType, custom4Text.getText())) {
            receiptPayment.paymentRef = readReference(custom4RefInput);
        } else if (TextUtils.equals(paymentType, custom5Text.getText())) {
            receiptPayment.paymentRef = readReference(custom5RefInput);
        }
        // The whole amount due (forSplit false) is assigned, since one payment covers the receipt.
        receiptPayment.amount = callback.getAmountDue(false);
        return receiptPayment;
    }

    /**
     * Trims the text and turns blank into null. For example, "  A12 " gives "A12" and "   " gives
     * null.
     */
    private String readReference(AppCompatEditText editText) {
        String reference = PosHelper.toStringOrEmpty(editText.getText()).trim();
        return reference.isEmpty() ? null : reference;
    }

    /**
     * Only passed to the split activity and kept in saved state, so it must be set before a split
     * is started to affect it.
     */
    public void setApplyCreditCardExcess(boolean applyCreditCardExcess) {
        this.applyCreditCardExcess = applyCreditCardExcess;
    }

    /**
     * Implemented by the host. getAmountDue(true) is used only when starting a split and false
     * everywhere else. isCustomerSelected is consulted for cheques. onPaymentTypeChanged follows
     * clicks and single-payment split results, and onCreditCardExcess follows multi-payment split
     * results.
     */
    public interface PaymentCallback {
        boolean isCustomerSelected();

        double getAmountDue(boolean forSplit);

        void onPaymentTypeChanged(String paymentType);

        void onCreditCardExcess(double excess);
    }

    /**
     * The split, validation, balance and payment-building paths call the callback without a null
     * check, so it must be set before any of them run; notifySelectionChanged alone tolerates
     * null.
     */
    public void setCallback(PaymentCallback callback) {
        this.callback = callback;
    }

    /**
     * Recomputes button visibility at once, so the views from onCreateView must already exist. A
     * type that becomes hidden stays selected; only its button disappears.
     */
    public void setExcludedPaymentTypes(String excludedPaymentTypes) {
        this.excludedPaymentTypes = excludedPaymentTypes;
        updateButtonVisibility();
    }

    /**
     * Selects a type by code, adding a custom slot for it if no button shows its label. With
     * hideOtherTypes the picker is locked to that one type.
     */
    public void setPaymentType(String type, boolean hideOtherTypes) {
        // The buttons show labels; the selection keeps the type name.
        String paymentType = PosHelper.toPaymentTypeLabel(type);
        // When no button can show the label, the method returns without touching the selection.
        if (!ensureButtonForType(paymentType)) {
            LOG.warn("Failed to add payment type {}. All payment type placeholders taken.", paymentType);
            return;
        }

        this.paymentType = type;
        // Unlike the click handlers, this path repaints but does not call onPaymentTypeChanged.
        updateSelectionUi();
        // Hides every button whose label differs, cash included, along with both split buttons, so
        // the user can neither pick another type nor split.
        if (hideOtherTypes) {
            cashButton.setVisibility(PosHelper.toStringOrEmpty(cashText.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            cardButton.setVisibility(PosHelper.toStringOrEmpty(cardText.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            creditButton.setVisibility(PosHelper.toStringOrEmpty(creditText.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            roomButton.setVisibility(PosHelper.toStringOrEmpty(roomText.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            chequeButton.setVisibility(PosHelper.toStringOrEmpty(chequeText.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            complementaryButton.setVisibility(PosHelper.toStringOrEmpty(complementaryText.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            custom1Button.setVisibility(PosHelper.toStringOrEmpty(custom1Text.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            custom2Button.setVisibility(PosHelper.toStringOrEmpty(custom2Text.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            custom3Button.setVisibility(PosHelper.toStringOrEmpty(custom3Text.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            custom4Button.setVisibility(PosHelper.toStringOrEmpty(custom4Text.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            custom5Button.setVisibility(PosHelper.toStringOrEmpty(custom5Text.getText()).equals(paymentType) ? View.VISIBLE : View.GONE);
            cardSeparator.setVisibility(cardButton.getVisibility());
            creditSeparator.setVisibility(creditButton.getVisibility());
            roomSeparator.setVisibility(roomButton.getVisibility());
            chequeSeparator.setVisibility(chequeButton.getVisibility());
            complementarySeparator.setVisibility(complementaryButton.getVisibility());
            custom1Separator.setVisibility(custom1Button.getVisibility());
            custom2Separator.setVisibility(custom2Button.getVisibility());
            custom3Separator.setVisibility(custom3Button.getVisibility());
            custom4Separator.setVisibility(custom4Button.getVisibility());
            custom5Separator.setVisibility(custom5Button.getVisibility());
            splitButton1.setVisibility(View.GONE);
            splitButton2.setVisibility(View.GONE);
        }
    }

    /**
     * Zero or negative numbers are ignored. A positive number selects room and fills the input,
     * without notifying the callback.
     */
    public void setRoomNumber(int roomNumber) {
        if (roomNumber > 0) {
            paymentType = Receipt.PaymentType.ROOM.name();
            updateSelectionUi();
            roomNumberInput.setText(String.valueOf(roomNumber));
        }
    }

    /**
     * Shows paid minus due. For example, with 100 typed and 82.5 due the balance is 17.5,
     * formatted by PosHelper. Empty or unparsable text counts as 0 paid.
     */
    public void updateBalance() {
        String paidCashString = PosHelper.toStringOrEmpty(paidCashInput.getText());
        double paid = 0.0d;
        try {
            paid = Double.parseDouble(paidCashString);
        } catch (Exception ignored) {
        }
        double balance = paid - callback.getAmountDue(false);
        // A negative balance shows the label alone with no amount after it.
        balanceText.setText(getString(com.flexi.pos.steward.R.string.balance) + " " + (balance >= 0.0d ? PosHelper.formatPrice(balance) : ""));
    }

    /**
     * Returns false on the first failed rule, after showing a toast for it. The per-type checks
     * run only in single mode. The split-sum check runs only in split mode, and the
     * cheque-customer rule applies in both.
     */
    public boolean validateInput() {
        if (splitPayments.isEmpty()) {
            if (isSelectedType(Receipt.PaymentType.ROOM)) {
                CharSequence text = roomNumberInput.getText();
                // Room needs a number that parses as an int and falls in one of the configured
                // ranges.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(getContext(), com.flexi.pos.steward.R.string.enter_room_number, Toast.LENGTH_LONG).show();
                    return false;
                }
                int roomNumber;
                try {
                    roomNumber = Integer.parseInt(text.toString());
                } catch (Exception e) {
                    LOG.warn("Failed to parse integer from room number " + text + ". " + e.getLocalizedMessage(), e);
                    Toast.makeText(getContext(), com.flexi.pos.steward.R.string.room_number_not_integer_warning, Toast.LENGTH_LONG).show();
                    return false;

                }
                if (!PosHelper.isInAnyRange(roomNumber, roomNumbers)) {
                    // The toast appends the configured range setting so the user sees which
                    // numbers are accepted.
                    Toast.makeText(getContext(), getString(com.flexi.pos.steward.R.string.invalid_room_number) + PosHelper.getRoomRangesSetting(), Toast.LENGTH_LONG).show();
                    return false;
                }

            }

            if (isSelectedType(Receipt.PaymentType.CHEQUE)) {
                String chequeDateString = PosHelper.toStringOrEmpty(chequeDateInput.getText());
                if (TextUtils.isEmpty(chequeDateString)) {
                    Toast.makeText(getContext(), com.flexi.pos.steward.R.string.enter_cheque_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                try {
                    // Parsed with the same default date format buildReceiptPayment uses, so text
                    // that passes here also parses there.
                    if (DateFormat.getDateInstance().parse(chequeDateString) == null) {
                        throw new Exception();
                    }

                } catch (Exception e) {
                    // The log includes today's date in the expected format for comparison with the
                    // rejected text.
                    LOG.warn("Failed to parse date from chequeDateString {}. format: {}, error: {}", chequeDateString, DateFormat.getDateInstance().format(new Date()), e.getLocalizedMessage(), e);
                    Toast.makeText(getContext(), com.flexi.pos.steward.R.string.cheque_date_parse_error, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (isSelectedType(Receipt.PaymentType.CASH)) {
                String paidCashString = PosHelper.toStringOrEmpty(paidCashInput.getText());
                // An empty cash field skips both checks, so leaving it blank is accepted.
                if (!paidCashString.isEmpty()) {
                    double paidCash;
                    try {
                        paidCash = Double.parseDouble(paidCashString);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), com.flexi.pos.steward.R.string.invalid_paid_amount, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // Paying less than due fails; an equal or larger amount passes, and the excess
                    // is the change that updateBalance shows.
                    if (callback.getAmountDue(false) > paidCash) {
                        Toast.makeText(getContext(), com.flexi.pos.steward.R.string.paid_amount_less, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        // Total taken by cheque: the sum of cheque parts when split, or the whole amount due when
        // the single type is cheque.
        double chequeTotal = 0.0d;
        if (!splitPayments.isEmpty()) {
            double splitTotal = 0.0d;
            Iterator it = splitPayments.iterator();
            while (it.hasNext()) {
                ReceiptPayment receiptPayment = (ReceiptPayment) it.next();
                if (receiptPayment.type.equals(Receipt.PaymentType.CHEQUE.name())) {
                    chequeTotal += receiptPayment.amount;
                }
                splitTotal += receiptPayment.amount;
            }
            // Formatted strings are compared rather than doubles, so sums that differ only beyond
            // the precision formatPrice shows, as floating-point addition can produce, count as
            // equal.
            if (!PosHelper.formatPrice(splitTotal).equals(PosHelper.formatPrice(callback.getAmountDue(false)))) {
                Toast.makeText(getContext(), com.flexi.pos.steward.R.string.split_sum_not_equal_to_net_amount, Toast.LENGTH_LONG).show();
                return false;
            }

        } else if (TextUtils.equals(paymentType, Receipt.PaymentType.CHEQUE.name())) {
            chequeTotal = callback.getAmountDue(false);
        }
        // Cheque payments require a customer
        if (chequeTotal > 0.0d && !callback.isCustomerSelected()) {
            // Because the total must be above zero, a zero-due cheque passes without a customer.
            Toast.makeText(getContext(), com.flexi.pos.steward.R.string.specify_customer_for_cheque, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the one startSplitPayment uses. A cancelled split leaves the current
        // state untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A successful result must carry RECEIPT_PAYMENTS; without it requireNonNull throws.
            ArrayList payments = intent.getParcelableArrayListExtra("RECEIPT_PAYMENTS");
            Objects.requireNonNull(payments);
            int size = payments.size();
            // More than one payment switches to the split summary; zero or one keeps the
            // single-payment inputs.
            singlePaymentLayout.setVisibility(size > 1 ? View.GONE : View.VISIBLE);
            splitDetailsText.setVisibility(size > 1 ? View.VISIBLE : View.GONE);
            // A single returned payment folds back into single mode. Its type becomes the
            // selection, and a cheque date and number or a custom reference is copied into the
            // matching input.
            if (size == 1) {
                ReceiptPayment receiptPayment = (ReceiptPayment) payments.get(0);
                paymentType = receiptPayment.type;
                if (isSelectedType(Receipt.PaymentType.CHEQUE)) {
                    chequeDateInput.setText(DateFormat.getDateInstance().format(new Date(receiptPayment.chequeDate)));
                    chequeNumberInput.setText(PosHelper.toStringOrEmpty(receiptPayment.chequeNumber));
                } else if (TextUtils.equals(receiptPayment.type, custom1Text.getText())) {
                    custom1RefInput.setText(receiptPayment.paymentRef);
                } else if (TextUtils.equals(receiptPayment.type, custom2Text.getText())) {
                    custom2RefInput.setText(receiptPayment.paymentRef);
                } else if (TextUtils.equals(receiptPayment.type, custom3Text.getText())) {
                    custom3RefInput.setText(receiptPayment.paymentRef);
                } else if (TextUtils.equals(receiptPayment.type, custom4Text.getText())) {
                    custom4RefInput.setText(receiptPayment.paymentRef);
                } else if (TextUtils.equals(receiptPayment.type, custom5Text.getText())) {
                    custom5RefInput.setText(receiptPayment.paymentRef);
                }

                // Clearing the list is what puts getReceiptPayments, validateInput and
                // getRoomNumber back into single mode.
                splitPayments.clear();
                updateSelectionUi();
                callback.onPaymentTypeChanged(paymentType);
            } else {
                // An empty result also lands here, leaving an empty list, which the rest of the
                // class treats as single mode.
                splitPayments = payments;
                updateSplitDetails();
                // The excess defaults to 0 when the split screen sends none.
                callback.onCreditCardExcess(intent.getDoubleExtra("EFFECTIVE_CREDIT_CARD_EXCESS", 0.0d));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The four saved fields are restored before any view is built, so refreshLayout below sees
        // the restored split list and exclusions.
        if (bundle != null) {
            splitPayments = (ArrayList) bundle.getSerializable("SPLIT_PAYMENTS");
            paymentType = bundle.getString("PAYMENT_TYPE");
            excludedPaymentTypes = bundle.getString("EXCLUDED_PAYMENT_TYPES");
            applyCreditCardExcess = bundle.getBoolean("APPLY_CREDIT_CARD_EXCESS", true);
        }
        View view = layoutInflater.inflate(com.flexi.pos.steward.R.layout.fragment_payment_type_picker, viewGroup, false);
        singlePaymentLayout = view.findViewById(com.flexi.pos.steward.R.id.singlePaymentDetailsLayout);
        splitDetailsText = view.findViewById(com.flexi.pos.steward.R.id.paymentSplitDetailsText);
        splitButton1 = view.findViewById(com.flexi.pos.steward.R.id.splitButton1);
        splitButton2 = view.findViewById(com.flexi.pos.steward.R.id.splitButton2);
        cashButton = view.findViewById(com.flexi.pos.steward.R.id.cashButton);
        cardButton = view.findViewById(com.flexi.pos.steward.R.id.cardButton);
        creditButton = view.findViewById(com.flexi.pos.steward.R.id.creditButton);
        roomButton = view.findViewById(com.flexi.pos.steward.R.id.roomButton);
        chequeButton = view.findViewById(com.flexi.pos.steward.R.id.chequeButton);
        complementaryButton = view.findViewById(com.flexi.pos.steward.R.id.complementaryButton);
        custom1Button = view.findViewById(com.flexi.pos.steward.R.id.custom1Button);
        custom2Button = view.findViewById(com.flexi.pos.steward.R.id.custom2Button);
        custom3Button = view.findViewById(com.flexi.pos.steward.R.id.custom3Button);
        custom4Button = view.findViewById(com.flexi.pos.steward.R.id.custom4Button);
        custom5Button = view.findViewById(com.flexi.pos.steward.R.id.custom5Button);
        cardSeparator = view.findViewById(com.flexi.pos.steward.R.id.cardButtonSeparator);
        creditSeparator = view.findViewById(com.flexi.pos.steward.R.id.creditButtonSeparator);
        roomSeparator = view.findViewById(com.flexi.pos.steward.R.id.roomButtonSeparator);
        chequeSeparator = view.findViewById(com.flexi.pos.steward.R.id.chequeButtonSeparator);
        complementarySeparator = view.findViewById(com.flexi.pos.steward.R.id.complementaryButtonSeparator);
        custom1Separator = view.findViewById(com.flexi.pos.steward.R.id.custom1ButtonSeparator);
        custom2Separator = view.findViewById(com.flexi.pos.steward.R.id.custom2ButtonSeparator);
        custom3Separator = view.findViewById(com.flexi.pos.steward.R.id.custom3ButtonSeparator);
        custom4Separator = view.findViewById(com.flexi.pos.steward.R.id.custom4ButtonSeparator);
        custom5Separator = view.findViewById(com.flexi.pos.steward.R.id.custom5ButtonSeparator);
        cashText = view.findViewById(com.flexi.pos.steward.R.id.cashText);
        cardText = view.findViewById(com.flexi.pos.steward.R.id.cardText);
        creditText = view.findViewById(com.flexi.pos.steward.R.id.creditText);
        roomText = view.findViewById(com.flexi.pos.steward.R.id.roomText);
        chequeText = view.findViewById(com.flexi.pos.steward.R.id.chequeText);
        complementaryText = view.findViewById(com.flexi.pos.steward.R.id.complementaryText);
        custom1Text = view.findViewById(com.flexi.pos.steward.R.id.custom1TextView);
        custom2Text = view.findViewById(com.flexi.pos.steward.R.id.custom2TextView);
        custom3Text = view.findViewById(com.flexi.pos.steward.R.id.custom3TextView);
        custom4Text = view.findViewById(com.flexi.pos.steward.R.id.custom4TextView);
        custom5Text = view.findViewById(com.flexi.pos.steward.R.id.custom5TextView);
        cashExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.cashExtraLayout);
        cardExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.cardExtraLayout);
        creditExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.creditExtraLayout);
        roomExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.roomExtraLayout);
        chequeExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.chequeExtraLayout);
        complementaryExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.complementaryExtraLayout);
        custom1ExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.custom1ExtraLayout);
        custom2ExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.custom2ExtraLayout);
        custom3ExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.custom3ExtraLayout);
        custom4ExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.custom4ExtraLayout);
        custom5ExtraLayout = view.findViewById(com.flexi.pos.steward.R.id.custom5ExtraLayout);
        roomNumberInput = view.findViewById(com.flexi.pos.steward.R.id.roomNumberText);
        cardTypeInput = view.findViewById(com.flexi.pos.steward.R.id.cardTypeText);
        cardReferenceInput = view.findViewById(com.flexi.pos.steward.R.id.cardPaymentRefText);
        paidCashInput = view.findViewById(com.flexi.pos.steward.R.id.paidCacheText);
        balanceText = view.findViewById(com.flexi.pos.steward.R.id.balanceText);
        chequeDateInput = view.findViewById(com.flexi.pos.steward.R.id.chequeDateText);
        chequeNumberInput = view.findViewById(com.flexi.pos.steward.R.id.chequeNumberText);
        custom1RefInput = view.findViewById(com.flexi.pos.steward.R.id.custom1Ref);
        custom2RefInput = view.findViewById(com.flexi.pos.steward.R.id.custom2Ref);
        custom3RefInput = view.findViewById(com.flexi.pos.steward.R.id.custom3Ref);
        custom4RefInput = view.findViewById(com.flexi.pos.steward.R.id.custom4Ref);
        custom5RefInput = view.findViewById(com.flexi.pos.steward.R.id.custom5Ref);
        // Order matters. refreshLayout sets the custom labels and visibility, updateSelectionUi
        // then compares the selection against those labels, and listeners are attached last.
        refreshLayout();
        updateSelectionUi();
        setupClickListeners();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only these four fields are written; the keys must match the ones read back in
        // onCreateView.
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("SPLIT_PAYMENTS", splitPayments);
        bundle.putString("PAYMENT_TYPE", paymentType);
        bundle.putString("EXCLUDED_PAYMENT_TYPES", excludedPaymentTypes);
        bundle.putBoolean("APPLY_CREDIT_CARD_EXCESS", applyCreditCardExcess);
    }

    /**
     * In single mode this builds a fresh payment from the current inputs on every call; in split
     * mode it returns the stored parts.
     */
    public ReceiptPayment[] getReceiptPayments() {
        return splitPayments.isEmpty() ? new ReceiptPayment[]{buildReceiptPayment()} : (ReceiptPayment[]) splitPayments.toArray(new ReceiptPayment[0]);
    }

    /**
     * Returns 0 in split mode, when room is not selected, when the field is blank, or when the
     * text is not an integer.
     */
    public int getRoomNumber() {
        String roomNumberString = PosHelper.toStringOrEmpty(roomNumberInput.getText()).trim();
        if (!splitPayments.isEmpty() || !TextUtils.equals(Receipt.PaymentType.ROOM.name(), paymentType) || TextUtils.isEmpty(roomNumberString)) {
            return 0;
        }
        try {
            return Integer.parseInt(roomNumberString);
        } catch (Exception e) {
            LOG.warn("Failed to parse room number string {} to integer. {}", roomNumberString, e.getLocalizedMessage(), e);
            return 0;
        }
    }

    /**
     * Exposes the live room field; text set on it is what getRoomNumber and validateInput read.
     */
    public AppCompatEditText getRoomNumberInput() {
        return roomNumberInput;
    }

}
