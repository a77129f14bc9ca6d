/*
 * Shows a void that has not yet reached the server, with its receipt reference, user, void time,
 * last sync attempt and failure reason. getView gets a reusable or new view from createView and
 * stores it in the view field. Only then does it call populateViews, which reads that field, so
 * that order must hold.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.PendingVoid;

import java.text.DateFormat;
import java.util.Date;

public class PendingVoidCard implements AbstractCard {

    private View view;
    private PendingVoid pendingVoid;

    public PendingVoidCard(PendingVoid pendingVoid) {
        this.pendingVoid = pendingVoid;
    }

    /**
     * Both branches set the text, the background and the text color, so a reused card drops the
     * red styling left by an earlier rejected void.
     */
    private void populateViews() {
        TextView refNumberText = view.findViewById(R.id.pendingVoidRefNumberText);
        TextView userText = view.findViewById(R.id.userText);
        TextView voidTimeText = view.findViewById(R.id.voidTimeText);
        TextView lastSyncAttemptedTimeText = view.findViewById(R.id.lastSyncAttemptedTimeText);
        TextView syncFailedReasonText = view.findViewById(R.id.syncFailedReasonText);

        refNumberText.setText(refNumberText.getResources().getString(R.string.pending_void) + "#" + pendingVoid.receiptClientRef);
        userText.setText(pendingVoid.doer);
        // Both times are epoch milliseconds formatted in the default locale's date and time style.
        voidTimeText.setText(voidTimeText.getResources().getString(R.string.void_at) + ": " + DateFormat.getDateTimeInstance().format(new Date(pendingVoid.initialAttemptTime)));
        lastSyncAttemptedTimeText.setText(voidTimeText.getResources().getString(R.string.sync_attempted_at) + ": " + DateFormat.getDateTimeInstance().format(new Date(pendingVoid.lastUploadAttemptTime)));
        View containerView = view.findViewById(R.id.container);

        // A permanent failure shows the server_rejected_void text, the reason after
        // PosHelper.stripTrailingDot, then a period, all in red. Otherwise the last failure reason
        // shows on the light background.
        if (!TextUtils.isEmpty(pendingVoid.permanentlyFailedReason)) {
            syncFailedReasonText.setText(view.getResources().getString(R.string.server_rejected_void) + ". " + PosHelper.stripTrailingDot(pendingVoid.permanentlyFailedReason) + ".");
            containerView.setBackgroundColor(view.getResources().getColor(R.color.light_red));
            syncFailedReasonText.setTextColor(view.getResources().getColor(R.color.red));
        } else {
            syncFailedReasonText.setText(pendingVoid.lastFailedReason);
            containerView.setBackgroundColor(view.getResources().getColor(android.R.color.background_light));
            syncFailedReasonText.setTextColor(view.getResources().getColor(R.color.light_text_color));
        }
    }

    protected View createView(ViewGroup parent, View currentView) {
        // Reuse the given view only if it is a pending void card
        boolean hasViews = currentView != null &&
                currentView.findViewById(R.id.pendingVoidRefNumberText) != null;

        return hasViews ? currentView : LayoutInflater.from(parent.getContext()).inflate(R.layout.card_pending_void, parent, false);
    }

    @Override
    public View getCurrentView() {
        return view;
    }

    @Override
    public View getView(ViewGroup parent, View currentView) {
        view = createView(parent, currentView);
        populateViews();

        return view;
    }
}
