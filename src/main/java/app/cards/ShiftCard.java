/*
 * Shows a shift as a card with its start and end times and users, and buttons to print its summary
 * or its card payment summary. setupView fills a new or recycled row and binds both print buttons.
 * Their handlers check the listener and whether the shift has ended, then pass this card to the
 * ShiftListener. An endTime above zero counts as ended for display; otherwise the end line reads
 * ongoing.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Shift;

import java.text.DateFormat;
import java.util.Date;

public class ShiftCard implements AbstractCard {

    protected Shift shift;
    protected View cardView;
    protected ShiftListener listener;

    public ShiftCard(Shift shift, ShiftListener listener) {
        this.shift = shift;
        this.listener = listener;
    }

    private View setupView(ViewGroup parent, View convertView) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_shift, parent, false);

        TextView shiftStartText = (TextView) convertView.findViewById(R.id.shiftStartText);
        TextView shiftStartUserText = (TextView) convertView.findViewById(R.id.shiftStartUserText);
        TextView shiftEndText = (TextView) convertView.findViewById(R.id.shiftEndText);
        TextView shiftEndUserText = (TextView) convertView.findViewById(R.id.shiftEndUserText);

        // The lambdas below need an effectively final variable, and convertView is reassigned
        // above, so it is copied here.
        View rootView = convertView;

        View printSummaryButton = convertView.findViewById(R.id.printSummaryButton);
        printSummaryButton.setOnClickListener(v -> onPrintSummaryClick(rootView, v));

        View printCardPaymentSummaryButton = convertView.findViewById(R.id.printCardPaymentSummaryButton);
        printCardPaymentSummaryButton.setOnClickListener(v -> onPrintCardSummaryClick(rootView, v));
        // The card payment summary button appears only when PosHelper reports a non-empty card
        // integration type for this context.
        printCardPaymentSummaryButton.setVisibility(TextUtils.isEmpty(PosHelper.getCardIntegrationType(parent.getContext())) ? View.GONE : View.VISIBLE);

        // startTime is used as epoch milliseconds and formatted in the default locale's short date
        // and time style.
        shiftStartText.setText(convertView.getContext().getResources().getString(R.string.start) + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(shift.startTime)));
        shiftStartUserText.setText(shift.startedBy);

        boolean isShiftEnded = shift.endTime > 0;

        if (isShiftEnded) {
            shiftEndText.setText(convertView.getContext().getResources().getString(R.string.end) + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(shift.endTime)));
            shiftEndUserText.setText(shift.endedBy);
        } else
            shiftEndText.setText(R.string.ongoing);

        // While the shift is ongoing the end user is not written, only hidden here.
        shiftEndUserText.setVisibility(isShiftEnded ? View.VISIBLE : View.GONE);
        // The lightest theme colour marks a shift still running.
        convertView.setBackgroundColor(convertView.getContext().getResources().getColor(isShiftEnded ? android.R.color.background_light : R.color.theme_primary_lightest));

        return convertView;
    }

    private void onPrintSummaryClick(View convertView, View v) {
        // With no listener the button does nothing, not even the toast. An endTime of exactly zero
        // shows the not-ended toast instead of printing.
        if (listener != null)
            if (shift.endTime == 0)
                Toast.makeText(convertView.getContext(), R.string.shift_is_not_ended, Toast.LENGTH_SHORT).show();
            else
                listener.onPrintSummary(this);
    }

    private void onPrintCardSummaryClick(View convertView, View v) {
        if (listener != null)
            if (shift.endTime == 0)
                Toast.makeText(convertView.getContext(), R.string.shift_is_not_ended, Toast.LENGTH_SHORT).show();
            else
                listener.onPrintCardPaymentSummary(this);
    }

    public Shift getShift() {
        return shift;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        return cardView = setupView(parent, convertView);
    }

    public interface ShiftListener {
        void onPrintSummary(ShiftCard shiftCard);
        void onPrintCardPaymentSummary(ShiftCard shiftCard);
    }
}
