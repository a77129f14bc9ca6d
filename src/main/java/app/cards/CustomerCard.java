/*
 * Renders one customer as a list card with name, phone, email, address and a blacklist marker,
 * plus call and SMS buttons. getView builds or reuses the row through setupView. setupView caches
 * the child views in fields, fills them through bindCustomer and then wires the buttons, and
 * getView stores the result so getCurrentView can return it. bindCustomer is protected and writes
 * into the cached fields, so it must only run after setupView has looked them up.
 */
package app.cards;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Customer;

public class CustomerCard implements AbstractCard {
    /**
     * Source of every bound value and of the number dialled or texted; it is read when a button is
     * tapped.
     */
    protected Customer customer;

    protected TextView nameText;
    protected TextView phoneText;
    protected TextView emailText;
    protected TextView addressText;
    protected LinearLayout containerLayout;
    protected LinearLayout actionsLayout;
    protected ImageView blacklistedImage;

    protected View cardView;

    public CustomerCard(Customer customer) {
        this.customer = customer;
    }

    /**
     * Inflates the customer layout only when no recycled view is given; otherwise it reuses
     * convertView and looks up its children again, so the fields always point into the view being
     * returned.
     */
    private View setupView(ViewGroup parent, View convertView) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_customer, parent, false);

        actionsLayout = (LinearLayout) convertView.findViewById(R.id.actionsLayout);
        containerLayout = (LinearLayout) convertView.findViewById(R.id.containerLayout);
        nameText = (TextView) convertView.findViewById(R.id.customerNameText);
        phoneText = (TextView) convertView.findViewById(R.id.phoneNumberText);
        emailText = (TextView) convertView.findViewById(R.id.emailAddressText);
        addressText = (TextView) convertView.findViewById(R.id.addressText);
        blacklistedImage = (ImageView) convertView.findViewById(R.id.blacklistedImage);

        ImageButton callButton = (ImageButton) convertView.findViewById(R.id.callButton);
        ImageButton smsButton = (ImageButton) convertView.findViewById(R.id.smsButton);

        // Must follow the lookups above, because bindCustomer writes into those fields.
        bindCustomer();

        callButton.setOnClickListener(this::onCallClick);
        smsButton.setOnClickListener(this::onSmsClick);

        return convertView;
    }

    private void onCallClick(View view) {
        // TextUtils.isEmpty treats null and "" alike, so a customer without a number gets a toast
        // instead of an intent.
        if (TextUtils.isEmpty(customer.contactNumber))
            Toast.makeText(view.getContext(), R.string.no_customer_contact_number, Toast.LENGTH_SHORT).show();
        else
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + customer.contactNumber));
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(view.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
    }

    private void onSmsClick(View view) {
        if (TextUtils.isEmpty(customer.contactNumber))
            Toast.makeText(view.getContext(), R.string.no_customer_contact_number, Toast.LENGTH_SHORT).show();
        else
            try {
                // The smsto: scheme with ACTION_SENDTO opens a messaging app addressed to the
                // number.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + customer.contactNumber));
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(view.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
    }

    public Customer getCustomer() {
        return customer;
    }

    protected void bindCustomer() {
        nameText.setText(customer.displayName);
        phoneText.setText(customer.contactNumber);
        emailText.setText(customer.email);
        addressText.setText(customer.address);
        blacklistedImage.setVisibility(customer.blacklisted ? View.VISIBLE : View.GONE);
        // Red marks a blacklisted customer, or an unpaid fee in a paid-member club. For example,
        // blacklisted false, isPaidMemberClub true and membershipFeePaid false gives red; when
        // isPaidMemberClub is false the fee flag is ignored.
        nameText.setTextColor(nameText.getResources().getColor(customer.blacklisted || (PosHelper.isPaidMemberClub() && !customer.membershipFeePaid) ? R.color.red : R.color.text_color));
    }

    @Override
    public View getCurrentView() {
        return cardView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        // Keeps the returned view so getCurrentView gives the last built row; it is null until the
        // first getView call.
        return cardView = setupView(parent, convertView);
    }
}
