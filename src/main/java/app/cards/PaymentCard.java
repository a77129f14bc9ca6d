/*
 * Edits one payment of a receipt through a payment-method dropdown, an amount, a reference field
 * and a cheque-details button, and writes into the ReceiptPayment as the user types. getView
 * inflates the view once and keeps it. Binding runs later through post, because it reads the view
 * field that getView sets. The amount and method watchers report through
 * PaymentListener.onChanged, with typeChanged true only for method changes, and the remove button
 * calls onRemove. The cheque button and reference field are shown or hidden by the current payment
 * type, both at bind time and on every type change through PaymentTypeWatcher.
 */
package app.cards;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.util.PosHelper;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Cheque;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentCard implements AbstractCard {
    private static final Logger log = LoggerFactory.getLogger(PaymentCard.class);
    protected ReceiptPayment payment;
    /**
     * Payment type labels, separated by '|', that are removed from the dropdown.
     */
    protected String excludedTypes;
    protected PaymentListener listener;
    protected View view;

    protected AppCompatAutoCompleteTextView paymentMethodInput;
    protected EditText amountInput;
    protected EditText referenceInput;
    protected Button chequeDetailsButton;
    protected ImageButton removeButton;
    /**
     * Prefilled from the payment when it is a cheque payment, handed to the cheque dialog, and
     * replaced when the dialog returns a Cheque.
     */
    protected Cheque cheque;

    public PaymentCard(ReceiptPayment payment, String excludedTypes, PaymentListener listener) {
        this.payment = payment;
        this.excludedTypes = excludedTypes;
        this.listener = listener;

        // Copies the stored cheque date and number so the dialog opens prefilled.
        if (Receipt.PaymentType.CHEQUE.name().equals(payment.type)) {
            this.cheque = new Cheque();
            this.cheque.chequeDate = payment.chequeDate;
            this.cheque.chequeNumber = payment.chequeNumber;
        }
    }

    private View inflateView(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_receipt_payment, parent, false);
        v.post(this::bindFields);
        return v;
    }

    /**
     * Cash is always offered. Card, credit and cheque are offered only when PosHelper allows them,
     * followed by any custom types, in that order.
     */
    private List getPaymentTypes(Context context) {
        List paymentTypes = new ArrayList();
        paymentTypes.add(context.getString(R.string.cash));
        if (PosHelper.isCardPaymentAllowed()) {
            paymentTypes.add(context.getString(R.string.card));
        }
        if (PosHelper.isCreditPaymentAllowed()) {
            paymentTypes.add(context.getString(R.string.credit));
        }
        if (PosHelper.isChequePaymentAllowed()) {
            paymentTypes.add(context.getString(R.string.cheque));
        }
        paymentTypes.addAll(PosHelper.getCustomPaymentTypes());
        return paymentTypes;
    }

    private void onRemoveClicked(View view) {
        if (listener != null) {
            listener.onRemove(this);
        }
    }

    /**
     * Runs posted after bindFields, so the initial setText of the method field has already
     * happened and does not trigger the watcher.
     */
    private void attachTypeWatcher() {

        updateVisibility();

        paymentMethodInput.addTextChangedListener(new PaymentTypeWatcher(this));
    }

    /**
     * Only a Cheque result is applied, to both the card and the payment; any other result leaves
     * them unchanged. The callback always returns null.
     */
    private Object onChequeSelected(Object result) {
        if (result instanceof Cheque) {
            Cheque cheque = (Cheque) result;

            this.cheque = cheque;
            payment.chequeDate = cheque.chequeDate;
            payment.chequeNumber = cheque.chequeNumber;
        }
        return null;
    }

    private void openChequeDialog(View view) {
        PosHelper.showChequeDetailsDialog(view.getContext(), cheque).then(this::onChequeSelected);
    }

    /**
     * isTypeChanged is true for method edits and false for amount edits.
     */
    void notifyChanged(boolean isTypeChanged) {
        if (listener != null) {
            listener.onChanged(this, isTypeChanged);
        }
    }

    void updateVisibility() {
        boolean isChequePayment = payment.type.equals(Receipt.PaymentType.CHEQUE.name());
        chequeDetailsButton.setVisibility(isChequePayment ? View.VISIBLE : View.GONE);

        // The reference field shows for card and custom types. The initial pass in bindFields
        // checks the same types.
        boolean showReferenceText = PosHelper.isCustomPaymentType(payment.type) ||
                Receipt.PaymentType.CARD.name().equals(payment.type);
        referenceInput.setVisibility(showReferenceText ? View.VISIBLE : View.GONE);
    }

    private void bindFields() {

        paymentMethodInput = (AppCompatAutoCompleteTextView) view.findViewById(R.id.paymentMethodText);
        List items = getPaymentTypes(view.getContext());
        // excludedTypes holds payment type labels separated by '|'
        if (!TextUtils.isEmpty(excludedTypes)) {
            // Pattern.quote is needed because a bare | in a regex means alternation. For example,
            // "Card|Credit" removes those two labels, and labels that are not in the list are
            // ignored.
            String[] split = excludedTypes.split(Pattern.quote("|"));
            for (String item : split) {
                items.remove(item);
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_spinner_dropdown_item, items);

        amountInput = (EditText) view.findViewById(R.id.amountText);
        chequeDetailsButton = (Button) view.findViewById(R.id.chequeDetailsButton);
        referenceInput = (EditText) view.findViewById(R.id.refText);
        removeButton = (ImageButton) view.findViewById(R.id.removeButton);

        amountInput.setText(PosHelper.formatPrice(payment.amount));
        // A stored type whose label is no longer offered, for example because it is disallowed or
        // excluded, is reset to CASH before it is shown.
        if (arrayAdapter.getPosition(PosHelper.toPaymentTypeLabel(payment.type)) < 0) {
            payment.type = Receipt.PaymentType.CASH.name();
        }

        paymentMethodInput.setText(PosHelper.toPaymentTypeLabel(payment.type));
        paymentMethodInput.setAdapter(arrayAdapter);
        PosHelper.setupDropdownField(paymentMethodInput);

        removeButton.setOnClickListener(this::onRemoveClicked);
        // Added after the initial setText, so binding does not report a change. Empty or
        // unparsable text sets the amount to 0: "12.5" gives 12.5 and "abc" gives 0. Every edit
        // then notifies the listener.
        amountInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = amountInput.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    payment.amount = 0;
                } else {
                    try {
                        payment.amount = Double.parseDouble(text);
                    } catch (Exception ex) {
                        payment.amount = 0;
                    }
                }

                notifyChanged(false);

            }
        });

        paymentMethodInput.post(this::attachTypeWatcher);

        chequeDetailsButton.setOnClickListener(this::openChequeDialog);

        referenceInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text stores null rather than an empty string.
                payment.paymentRef = TextUtils.isEmpty(editable) ? null : editable.toString();
            }
        });

        // Applies the same rule as updateVisibility, once, for the initial type.
        boolean isChequePayment = payment.type.equals(Receipt.PaymentType.CHEQUE.name());
        chequeDetailsButton.setVisibility(isChequePayment ? View.VISIBLE : View.GONE);

        boolean showReferenceText = PosHelper.isCustomPaymentType(payment.type) ||
                Receipt.PaymentType.CARD.name().equals(payment.type);
        referenceInput.setVisibility(showReferenceText ? View.VISIBLE : View.GONE);
        // Only a visible reference field is filled from the payment.
        if (showReferenceText) {
            referenceInput.setText(payment.paymentRef);
        }

    }

    @Override
    public View getCurrentView() {
        return view;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        // The view is built once and reused, ignoring convertView, so typed values survive later
        // getView calls.
        if (this.view == null) {
            this.view = inflateView(viewGroup);
        }
        return this.view;
    }

    public ReceiptPayment getPayment() {
        return payment;
    }

    /**
     * Goes through the amount watcher, so payment.amount is updated and the listener is notified.
     * bindFields must already have run.
     */
    public void setAmount(double amount) {
        amountInput.setText(PosHelper.formatPrice(amount));
    }

    public interface PaymentListener {
        void onRemove(PaymentCard card);

        void onChanged(PaymentCard card, boolean typeChanged);
    }
}
