/*
 * Shows one notification as a list card, reusing a recycled view when one is given. getView fills
 * the view from the NotificationData held since construction and keeps it in cardView, so
 * getCurrentView returns null until getView has run. The title falls back to a string picked by
 * the notification's type when its own title is empty. Its colour also follows that type.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.NotificationData;

public class NotificationCard implements AbstractCard {

    protected NotificationData notification;
    protected View cardView;

    /**
     * The notification is held, not copied, so changes made to it later show up the next time
     * getView rebinds.
     */
    public NotificationCard(NotificationData notification) {
        this.notification = notification;
    }

    private View createView(ViewGroup parent, View convertView) {
        // A recycled view is used as it stands and every field below is reset, so nothing from its
        // previous notification survives.
        View result = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.card_notification, parent, false);

        TextView notificationTypeText = (TextView) result.findViewById(R.id.notificationTypeText);
        TextView notificationMessageText = (TextView) result.findViewById(R.id.notificationMessageText);
        TextView notificationTimeText = (TextView) result.findViewById(R.id.notificationTimeText);

        // An empty or null title falls back to the string resource returned by getTypeResId, so
        // every notification still shows a heading.
        notificationTypeText.setText(TextUtils.isEmpty(notification.title) ? result.getContext().getString(notification.getTypeResId()) : notification.title);
        notificationMessageText.setText(notification.message);
        notificationTimeText.setText(notification.getTimeString());

        // Title colour depends on the notification type
        switch (notification.type) {
            // Each type value maps to one colour: 1 is warning, 2 is alert and 3 is error. Any
            // other value, 0 included, uses the normal text colour, so a recycled view never keeps
            // a previous card's colour.
            case 1:
                notificationTypeText.setTextColor(result.getResources().getColor(R.color.warning));
                break;
            case 2:
                notificationTypeText.setTextColor(result.getResources().getColor(R.color.alert));
                break;
            case 3:
                notificationTypeText.setTextColor(result.getResources().getColor(R.color.error));
                break;
            default:
                notificationTypeText.setTextColor(result.getResources().getColor(R.color.text_color));
                break;
        }

        return result;
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        // Each call rebinds and replaces the stored view, so getCurrentView always reflects the
        // most recent getView.
        cardView = createView(parent, convertView);
        return cardView;
    }
}
