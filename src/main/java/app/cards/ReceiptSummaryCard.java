/*
 * Builds a receipt's totals summary: gross, discounts, card excess, service charge, two taxes, tip
 * and net, followed by a breakdown of how it was paid. getView inflates a fresh layout on every
 * call and ignores convertView. createView fills the totals, then bindPaymentDetails fills the
 * payment rows on the same view. Each row is hidden when its amount is zero or less, so only the
 * parts that apply are shown. Every amount is computed over ALL_ITEMS.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;

import static app.util.PosHelper.doublesEqual;
import static app.util.PosHelper.formatDecimal;
import static app.util.PosHelper.formatPrice;
import static receipt.pricing.AmountCalculator.PriceType.ALL_ITEMS;

public class ReceiptSummaryCard implements AbstractCard {

    protected Receipt receipt;
    protected View view;

    public ReceiptSummaryCard(Receipt receipt) {
        this.receipt = receipt;
    }

    /**
     * Always inflates a new layout, so no state is carried over between calls.
     */
    private View createView(ViewGroup parent) {
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_receipt_summary, parent, false);

        TextView grossAmountText = (TextView) result.findViewById(R.id.grossAmountText);
        View discountContainer = result.findViewById(R.id.discountLayout);
        View creditCardExcessContainer = result.findViewById(R.id.creditCardExcessLayout);
        TextView discountsText = (TextView) result.findViewById(R.id.discountsText);
        TextView creditCardExcessText = (TextView) result.findViewById(R.id.creditCardExcessText);
        TextView netAmountText = (TextView) result.findViewById(R.id.netAmountText);
        TextView serviceChargeLabelText = (TextView) result.findViewById(R.id.serviceChargeLabelText);
        TextView serviceChargeText = (TextView) result.findViewById(R.id.serviceChargeText);
        View serviceChargeLayout = result.findViewById(R.id.serviceChargeLayout);
        View tax1Layout = result.findViewById(R.id.tax1Layout);
        View tax2Layout = result.findViewById(R.id.tax2Layout);
        TextView tax1LabelText = (TextView) result.findViewById(R.id.tax1LabelText);
        TextView tax2LabelText = (TextView) result.findViewById(R.id.tax2LabelText);
        TextView tax1Text = (TextView) result.findViewById(R.id.tax1Text);
        TextView tax2Text = (TextView) result.findViewById(R.id.tax2Text);
        View tipLayout = result.findViewById(R.id.tipLayout);
        TextView tipText = (TextView) result.findViewById(R.id.tipText);

        double tax1 = receipt.getTax1(ALL_ITEMS);
        double tax2 = receipt.getTax2(ALL_ITEMS);
        // The tax rows are hidden when doublesEqual treats the tax as zero, not only when it is
        // exactly 0. This keeps rounding leftovers from showing a zero-value tax line.
        tax1Layout.setVisibility(doublesEqual(tax1, 0d) ? View.GONE : View.VISIBLE);
        tax2Layout.setVisibility(doublesEqual(tax2, 0d) ? View.GONE : View.VISIBLE);
        // An empty or null display name falls back to the generic tax1 or tax2 string.
        tax1LabelText.setText(TextUtils.isEmpty(receipt.tax1DisplayName) ? parent.getContext().getString(R.string.tax1) : receipt.tax1DisplayName);
        tax2LabelText.setText(TextUtils.isEmpty(receipt.tax2DisplayName) ? parent.getContext().getString(R.string.tax2) : receipt.tax2DisplayName);
        tax1Text.setText(formatPrice(tax1));
        tax2Text.setText(formatPrice(tax2));
        tipText.setText(formatPrice(receipt.tip));
        // Only a positive tip shows its row. A zero or negative tip keeps the row hidden, although
        // its text is still set.
        tipLayout.setVisibility(receipt.tip > 0 ? View.VISIBLE : View.GONE);

        // The discount row shows regular and promotional discounts added together. For example,
        // 5.00 plus 2.50 shows 7.50.
        double discountAmount = receipt.getTotalDiscountAmount(ALL_ITEMS) + receipt.getTotalPromotionalDiscountAmount(ALL_ITEMS);

        double serviceChargeAmount = receipt.getServiceChargeAmount(ALL_ITEMS);

        grossAmountText.setText(formatPrice(receipt.getGrossAmount(ALL_ITEMS)));
        discountsText.setText(formatPrice(discountAmount));
        creditCardExcessText.setText(formatPrice(receipt.getCreditCardExcessPayment(ALL_ITEMS)));
        netAmountText.setText(formatPrice(receipt.getNetAmount(ALL_ITEMS)));

        // The service charge is stored as a fraction and shown as a percentage. A rate of 0.1
        // becomes 10 before formatDecimal, so the label reads the service charge string followed
        // by (10%).
        serviceChargeLabelText.setText(parent.getContext().getString(R.string.service_charge) + " (" + formatDecimal(receipt.serviceCharge * 100) + "%)");
        serviceChargeText.setText(formatPrice(serviceChargeAmount));

        serviceChargeLayout.setVisibility(serviceChargeAmount > 0 ? View.VISIBLE : View.GONE);
        discountContainer.setVisibility(discountAmount > 0 ? View.VISIBLE : View.GONE);
        // This row's visibility follows the receipt's creditCardExcess field, while its text comes
        // from getCreditCardExcessPayment.
        creditCardExcessContainer.setVisibility(receipt.creditCardExcess > 0 ? View.VISIBLE : View.GONE);

        bindPaymentDetails(result);

        return result;
    }

    /**
     * Totals the original payments by type, then compares credit against the receipt's current
     * payments to split credit into settled and remaining parts. Without original payments, every
     * payment row is hidden.
     */
    private void bindPaymentDetails(View result) {
        TextView cashPaidText = (TextView) result.findViewById(R.id.cashAmountText);
        TextView changeText = (TextView) result.findViewById(R.id.balanceAmountText);
        TextView roomAmountText = (TextView) result.findViewById(R.id.roomAmountText);
        TextView creditCustomerText = (TextView) result.findViewById(R.id.creditAmountText);
        TextView cardPaidText = (TextView) result.findViewById(R.id.cardAmountText);
        TextView cardNumberText = (TextView) result.findViewById(R.id.cardNumberText);
        TextView chequeAmountText = (TextView) result.findViewById(R.id.chequeAmountText);
        TextView settledCreditAmountText = (TextView) result.findViewById(R.id.settledCreditAmountText);
        TextView remainingCreditAmountText = (TextView) result.findViewById(R.id.remainingCreditAmountText);

        View cashPaidLayout = result.findViewById(R.id.cashPaymentLayout);
        View changeLayout = result.findViewById(R.id.cashBalanceLayout);
        View cardPaidLayout = result.findViewById(R.id.cardPaymentLayout);
        View roomPaymentLayout = result.findViewById(R.id.roomPaymentLayout);
        View creditCustomerLayout = result.findViewById(R.id.creditPaymentLayout);
        View chequePaymentLayout = result.findViewById(R.id.chequePaymentLayout);
        View settledCreditLayout = result.findViewById(R.id.creditSettlementLayout);
        View remainingCreditAmountLayout = result.findViewById(R.id.remainingCreditLayout);

        if (receipt.originalPayments != null && receipt.originalPayments.length > 0) {
            double creditCustomerAmount = 0;
            double cardPaidAmount = 0;
            double cashPaidAmount = 0;
            double cashAmount = 0;
            double roomAmount = 0;
            double chequeAmount = 0;

            // Each payment adds to one bucket chosen by matching its type string to a PaymentType
            // name. A type that matches none of the five is ignored.
            for (ReceiptPayment payment : receipt.originalPayments) {
                if (payment.type.equals(Receipt.PaymentType.CARD.name())) {
                    cardPaidAmount += payment.amount;
                } else if (payment.type.equals(Receipt.PaymentType.CASH.name())) {
                    cashPaidAmount += payment.amount;
                    // For cash, amount is the part applied to the bill and cashPaid is what was
                    // tendered. They are kept apart so the change can be worked out below.
                    cashAmount += payment.cashPaid;
                } else if (payment.type.equals(Receipt.PaymentType.CREDIT.name())) {
                    creditCustomerAmount += payment.amount;
                } else if (payment.type.equals(Receipt.PaymentType.ROOM.name())) {
                    roomAmount += payment.amount;
                } else if (payment.type.equals(Receipt.PaymentType.CHEQUE.name())) {
                    chequeAmount += payment.amount;
                }
            }

            double remainingCreditAmount = 0;

            // The remaining credit is read from the current payments, and only when the original
            // payments included credit.
            if (creditCustomerAmount > 0 && receipt.payments != null && receipt.payments.length > 0) {
                for (ReceiptPayment payment : receipt.payments) {
                    if (payment.type.equals(Receipt.PaymentType.CREDIT.name())) {
                        // Only CREDIT entries count here. With original credit 100 and current
                        // credit payments of 30, the remaining amount is 30 and the settled amount
                        // is 70.
                        remainingCreditAmount += payment.amount;
                    }
                }
            }

            // Shows the tendered cash when any was recorded, otherwise the applied cash amount.
            cashPaidText.setText(formatPrice(cashAmount > 0 ? cashAmount : cashPaidAmount));
            // The change is tendered minus applied: tendering 50 on 42.50 shows 7.50. The change
            // row itself is shown only when a tendered amount was recorded.
            changeText.setText(formatPrice(cashAmount - cashPaidAmount));
            cardPaidText.setText(formatPrice(cardPaidAmount));
            roomAmountText.setText(formatPrice(roomAmount));
            creditCustomerText.setText(formatPrice(creditCustomerAmount));
            settledCreditAmountText.setText(formatPrice(creditCustomerAmount - remainingCreditAmount));
            remainingCreditAmountText.setText(formatPrice(remainingCreditAmount));
            chequeAmountText.setText(formatPrice(chequeAmount));
            cashPaidLayout.setVisibility((cashAmount > 0 ? cashAmount : cashPaidAmount) > 0 ? View.VISIBLE : View.GONE);
            changeLayout.setVisibility(cashAmount > 0 ? View.VISIBLE : View.GONE);
            cardPaidLayout.setVisibility(cardPaidAmount > 0 ? View.VISIBLE : View.GONE);
            roomPaymentLayout.setVisibility(roomAmount > 0 ? View.VISIBLE : View.GONE);
            creditCustomerLayout.setVisibility(creditCustomerAmount > 0 ? View.VISIBLE : View.GONE);
            chequePaymentLayout.setVisibility(chequeAmount > 0 ? View.VISIBLE : View.GONE);
            // The settled and remaining credit rows are both shown whenever there was original
            // credit, even when one of them is zero.
            settledCreditLayout.setVisibility(creditCustomerAmount > 0 ? View.VISIBLE : View.GONE);
            remainingCreditAmountLayout.setVisibility(creditCustomerAmount > 0 ? View.VISIBLE : View.GONE);
        } else {
            cashPaidLayout.setVisibility(View.GONE);
            changeLayout.setVisibility(View.GONE);
            cardPaidLayout.setVisibility(View.GONE);
            roomPaymentLayout.setVisibility(View.GONE);
            creditCustomerLayout.setVisibility(View.GONE);
            chequePaymentLayout.setVisibility(View.GONE);
            settledCreditLayout.setVisibility(View.GONE);
            remainingCreditAmountLayout.setVisibility(View.GONE);
        }

        // The card number row is hidden in both branches.
        cardNumberText.setVisibility(View.GONE);
    }

    @Override
    public View getCurrentView() {
        return view;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        // Replaces the stored view each time, so getCurrentView returns the last view built.
        view = createView(parent);
        return view;
    }
}
