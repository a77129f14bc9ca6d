/*
 * Shows each customer held in the application's local database as a card, filtered by a
 * case-insensitive search over four text fields. A tap opens CustomerDetailsActivity, a long press
 * opens the edit dialog prefilled with that customer, and the add button opens the same dialog
 * empty. Input that passes the dialog checks becomes a Customer whose fields, plus update time and
 * user, are merged into the client's customers collection under the customer name. On success the
 * local customer cache is reloaded and the matching card is swapped for a new one. The saving
 * dialog is kept in a field so the save callback and onDestroy can both close it.
 */
package com.alrirel.pos.ui;

import app.cards.CustomerCard;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.cache.PhonePatterns;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Customer;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the cached customers with a search filter. Tapping opens the customer's details, a long
 * press edits the customer, and the add button creates one. Customers are saved to Firestore
 * "customers" under their name.
 */
public class CustomersActivity extends AppCompatActivity implements CardsView.CardsViewActionListener {

    private static final Logger log = LoggerFactory.getLogger(CustomersActivity.class);

    protected CardsView cardsView;
    protected SearchView searchView;
    private ProgressDialog savingDialog;

    /**
     * Builds the card both on load and after a save, so overriding it changes the card type in
     * both places.
     */
    protected CustomerCard createCard(Customer customer) {
        return new CustomerCard(customer);
    }

    /**
     * Rebuilds from the local database only, without a network fetch; it runs once from onCreate.
     */
    private void loadCustomers() {
        cardsView.clearCards();
        for (Customer customer : ApplicationEx.getDatabase().getCustomers()) {
            cardsView.addCard(createCard(customer), false);
        }
    }

    private void applyFilter(String query) {
        // The query is trimmed and lowercased once in the default locale, and contains lowercases
        // each field the same way, so a query "Ann " matches a display name "ANNA". An empty or
        // null query sets a null filter instead of one that tests every card.
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        cardsView.setFilter(TextUtils.isEmpty(q) ? null : card -> {
            Customer c = ((CustomerCard) card).getCustomer();
            // A card passes when any of the four fields holds the query.
            return contains(c.displayName, q) || contains(c.name, q) || contains(c.contactNumber, q) || contains(c.email, q);
        });
    }

    private static boolean contains(String value, String query) {
        // A null field counts as no match rather than throwing.
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    /** A null customer adds a new one. */
    private void showCustomerDialog(final Customer customer) {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_customer, null);
        // The dialog builds a new Customer from these fields on save rather than writing to the
        // passed one directly.
        final EditText nameText = view.findViewById(R.id.customerNameText);
        final EditText contactText = view.findViewById(R.id.contactNumberText);
        final EditText emailText = view.findViewById(R.id.emailText);
        final EditText addressText = view.findViewById(R.id.addressText);
        if (customer != null) {
            nameText.setText(customer.displayName);
            contactText.setText(customer.contactNumber);
            emailText.setText(customer.email);
            addressText.setText(customer.address);
        }

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(customer == null ? R.string.customers_add : R.string.customers_edit)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set once shown, so invalid input keeps the dialog open.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Checks run in order and stop at the first failure, each showing a toast and leaving
            // the dialog open: empty name, non-empty contact not matching the phone pattern,
            // non-empty email not matching the platform email pattern, and, only when adding, a
            // name already in the local database.
            String name = PosHelper.toStringOrEmpty(nameText.getText()).trim();
            String contact = PosHelper.toStringOrEmpty(contactText.getText()).trim();
            String email = PosHelper.toStringOrEmpty(emailText.getText()).trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, R.string.customers_enter_name, Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(contact) && !PhonePatterns.phonePattern.matcher(contact).matches()) {
                Toast.makeText(this, R.string.contact_number_invalid, Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, R.string.email_invalid, Toast.LENGTH_SHORT).show();
            } else if (customer == null && ApplicationEx.getDatabase().getCustomer(name) != null) {
                Toast.makeText(this, R.string.customers_exists, Toast.LENGTH_SHORT).show();
            } else {
                Customer saved = customer == null ? new Customer() : new Customer(customer);
                // An existing customer keeps its name, the document key, so editing the text
                // changes only displayName; a new customer uses the entered text for both.
                if (customer == null) saved.name = name;
                saved.displayName = name;
                // A blank contact and email are stored as null, while a blank address stays an
                // empty string.
                saved.contactNumber = TextUtils.isEmpty(contact) ? null : contact;
                saved.email = TextUtils.isEmpty(email) ? null : email;
                saved.address = PosHelper.toStringOrEmpty(addressText.getText()).trim();
                // The dialog closes only once every check has passed.
                dialog.dismiss();
                saveCustomer(saved);
            }
        }));
        PosHelper.showDialogSafely(dialog);
    }

    private void saveCustomer(final Customer customer) {
        log.info("Saving customer {}", customer);
        savingDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        Map<String, Object> values = customer.toValueMap();
        // The server fills in the timestamp at write time rather than the device clock.
        values.put("updatedTime", FieldValue.serverTimestamp());
        values.put("updatedBy", ApplicationEx.getUserName());
        // Merging keeps document fields that the value map leaves out, so fields not edited here
        // survive the write.
        PosHelper.getClientCollection("customers")
                .document(customer.name)
                .set(values, SetOptions.merge())
                .addOnCompleteListener(task -> {
                    // Closed before the activity check so the progress dialog is dismissed even on
                    // a finishing screen.
                    dismissSavingDialog();
                    if (PosHelper.isActivityGone(this)) return;
                    if (task.isSuccessful()) {
                        // Reloads the database's customers from the local cache before the card
                        // list is updated.
                        ApplicationEx.getDatabase().loadCustomersFromLocalCache();
                        onCustomerSaved(customer);
                    } else {
                        Exception e = task.getException();
                        // With the exception as the extra last argument, slf4j also logs its stack
                        // trace after the message.
                        log.warn("Failed to save customer. {}", e == null ? "unknown error" : e.getLocalizedMessage(), e);
                        Toast.makeText(this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Puts the saved customer's card in place of its old one, or adds it. */
    protected void onCustomerSaved(Customer customer) {
        Toast.makeText(this, R.string.action_successful, Toast.LENGTH_SHORT).show();
        // Cards are matched by name, the document key, so an edited customer loses its old card
        // and a new customer matches none; every match is removed before one new card is added.
        for (AbstractCard card : cardsView.getCards()) {
            if (TextUtils.equals(((CustomerCard) card).getCustomer().name, customer.name)) {
                cardsView.removeCard(card);
            }
        }
        cardsView.addCard(createCard(customer), true);
    }

    private void dismissSavingDialog() {
        if (savingDialog != null) {
            PosHelper.dismissDialogSafely(savingDialog);
            savingDialog = null;
        }
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        startActivity(CustomerDetailsActivity.createIntent(this, ((CustomerCard) card).getCustomer()));
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {
        showCustomerDialog(((CustomerCard) card).getCustomer());
    }

    /**
     * Swipe dismissal is turned off in onCreate, so these dismiss callbacks have nothing to do.
     */
    @Override
    public void onCardDismissed(AbstractCard card) {

    }

    @Override
    public void onCardDismissUndone(AbstractCard card) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_customers);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.navdrawer_item_customers);

        cardsView = findViewById(R.id.customerCardsView);
        cardsView.setEmptyLabel(getString(R.string.customers_empty));
        cardsView.setInstructionLabel(getString(R.string.customers_instruction));
        cardsView.setSwipeDismissEnabled(false);
        // Routes card taps and long presses to this activity's handlers.
        cardsView.setActionListener(this);

        searchView = findViewById(R.id.searchView);
        // Each keystroke and each submit filter the same way; returning true marks the event
        // handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyFilter(newText);
                return true;
            }
        });

        FloatingActionButton addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> showCustomerDialog(null));

        loadCustomers();
    }

    @Override
    protected void onDestroy() {
        dismissSavingDialog();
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
