/*
 * Turns each edit of a PaymentCard's method field back into a payment type key, refreshes that
 * card's field visibility, and reports the edit as a type change.
 */
package app.cards;

import android.text.Editable;

import app.util.PosHelper;
import app.util.TextChangeListener;

class PaymentTypeWatcher implements TextChangeListener {
    final PaymentCard paymentCard;

    PaymentTypeWatcher(PaymentCard paymentCard) {
        this.paymentCard = paymentCard;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        paymentCard.payment.type = PosHelper.toPaymentTypeKey(PosHelper.toStringOrEmpty(paymentCard.paymentMethodInput.getText()));
        paymentCard.updateVisibility();

        paymentCard.notifyChanged(true);
    }
}
