/*
 * Builds a goods return on screen as a list of ReturnItemCard cards. getReturnItems reads the
 * items back from the cards in order, and every add, remove, quantity or price change rebinds the
 * card and recomputes the button total through updateTotal. Items are picked from an
 * auto-complete; the picked name is looked up in itemsByName. Quantity and price edits go through
 * QuantityPickerActivity, with the ReturnItem sent as context data and matched back by equals.
 * onReturnClicked builds the Return and sends it through BackendApi's PrintResult. The cards'
 * items survive recreation through the saved instance state.
 */
package com.alrirel.pos.ui;

import app.cards.ReturnItemCard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Return;
import com.alrirel.pos.data.ReturnItem;
import com.alrirel.pos.ui.widget.InstantAutoComplete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a goods return from picked items and quantities and sends it to the backend. On success
 * the return slip is printed, the return is given back as the "RETURN" extra and the completion
 * screen is opened.
 */
public class AddReturnActivity extends AppCompatActivity implements ReturnItemCard.ReturnItemListener {

    private static final Logger log = LoggerFactory.getLogger(AddReturnActivity.class);

    /**
     * Request codes that onActivityResult uses to tell a quantity result from a price result.
     */
    private static final int REQ_QUANTITY = 1;
    private static final int REQ_PRICE = 2;

    /**
     * Both maps are passed to PosHelper.createItemAdapter in onCreate.
     */
    private final Map itemsByName = new HashMap();
    private final Map itemsByBarcode = new HashMap();

    private InstantAutoComplete itemNameText;
    private CardsView itemCardsView;
    private Button returnButton;
    private ProgressDialog progressDialog;

    public static Intent newIntent(Context context) {
        return new Intent(context, AddReturnActivity.class);
    }

    private ReturnItem[] getReturnItems() {
        ReturnItem[] items = new ReturnItem[itemCardsView.getCardCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = ((ReturnItemCard) itemCardsView.getCard(i)).getItem();
        }
        return items;
    }

    private void updateTotal() {
        Return ret = new Return();
        ret.items = getReturnItems();
        // The total comes from a throwaway Return holding the current items; with no cards it is
        // the net amount of an empty return.
        returnButton.setText(getString(R.string.add_return_button) + " (" + PosHelper.formatPrice(ret.getNetAmount()) + ")");
    }

    private void onItemPicked(String displayName) {
        Item item = (Item) itemsByName.get(displayName);
        // The field is cleared before the lookup, so a failed pick also empties it.
        itemNameText.setText("");
        if (item == null) {
            Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // Picking an item already listed adds one to its quantity.
        for (AbstractCard card : itemCardsView.getCards()) {
            ReturnItemCard itemCard = (ReturnItemCard) card;
            // Cards are matched by itemName, not by display name: picking the same item twice
            // gives one card with quantity 2.
            if (TextUtils.equals(itemCard.getItem().itemName, item.name)) {
                itemCard.getItem().quantity += 1;
                itemCard.bindItem();
                itemCard.animateQuantity();
                updateTotal();
                return;
            }
        }
        ReturnItem returnItem = new ReturnItem();
        returnItem.itemName = item.name;
        returnItem.itemDisplayName = item.displayName;
        returnItem.categoryName = item.category;
        returnItem.categoryName2 = item.category2;
        returnItem.categoryName3 = item.category3;
        returnItem.menu = item.menu;
        returnItem.itemPrice = item.getPrice(true);
        // A missing purchase price is stored as 0.
        returnItem.itemPurchasePrice = item.purchasePrice == null ? 0 : item.purchasePrice;
        returnItem.quantity = 1;
        addItemCard(returnItem);
    }

    private void addItemCard(ReturnItem returnItem) {
        itemCardsView.addCard(new ReturnItemCard(returnItem, this), true);
        updateTotal();
    }

    private ReturnItemCard findCard(ReturnItem item) {
        for (AbstractCard card : itemCardsView.getCards()) {
            // The item that comes back in the result Intent has been parceled, so it is a new
            // instance. Matching therefore depends on ReturnItem.equals: with identity equality no
            // card would match and the result would be dropped. If two cards hold equal items, the
            // first one wins.
            if (((ReturnItemCard) card).getItem().equals(item)) return (ReturnItemCard) card;
        }
        return null;
    }

    private void onReturnClicked() {
        if (itemCardsView.getCardCount() == 0) {
            Toast.makeText(this, R.string.select_item, Toast.LENGTH_SHORT).show();
            return;
        }
        Branch branch = ApplicationEx.getBranch();
        final Return ret = new Return();
        ret.clientCreatedTime = System.currentTimeMillis();
        ret.branch = branch == null ? null : branch.name;
        ret.user = ApplicationEx.getUserName();
        // A sequence number is taken on every tap that gets this far, including taps whose request
        // later fails.
        ret.clientRef = PosHelper.nextReturnSequenceNumber();
        ret.items = getReturnItems();
        ret.stampCode();

        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        // fail is attached to the result of then, so it receives a backend rejection and also the
        // message of a RuntimeException thrown inside onReturnAdded. Because PrintResult runs
        // these callbacks on the main looper, they may touch the views.
        BackendApi.getInstance().addReturn(ret)
                .then(o -> onReturnAdded(ret))
                .fail(this::onReturnFailed);
    }

    private Object onReturnAdded(Return ret) {
        dismissProgressDialog();
        log.info("Return added. {}", ret);
        // The result is set before finish() so the calling screen receives the return.
        setResult(RESULT_OK, new Intent().putExtra("RETURN", ret));
        // The slip carries the code a later sale redeems; the completion screen only reprints it.
        ret.printCustomerReceipt(this, PosHelper.isReceiptTrueCopy(), false, null);
        // The completion screen is opened before this one finishes, so Back from it doesn't land
        // on this form again.
        startActivity(ReturnCompleteActivity.createIntent(this, ret));
        finish();
        return null;
    }

    private void onReturnFailed(Object error) {
        dismissProgressDialog();
        // The dialog is dismissed before the isActivityGone check, so it is closed even when no
        // toast can be shown.
        if (PosHelper.isActivityGone(this)) return;
        log.warn("Failed to add return. {}", error);
        // String errors, such as backend messages, are shown as they are; anything else shows the
        // generic text.
        Toast.makeText(this, error instanceof String ? (String) error : getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    @Override
    public void onRemove(ReturnItemCard returnItemCard) {
        itemCardsView.removeCard(returnItemCard);
        updateTotal();
    }

    @Override
    public void onSetQuantity(ReturnItemCard returnItemCard) {
        ReturnItem returnItem = returnItemCard.getItem();
        // If the item is no longer in the database, the picker gets a null soldBy.
        Item item = ApplicationEx.getDatabase().getItem(returnItem.itemName);
        startActivityForResult(QuantityPickerActivity.createIntent(this, getString(R.string.enter_quantity),
                returnItem.itemDisplayName, returnItem.quantity, false, item == null ? null : item.soldBy, returnItem), REQ_QUANTITY);
    }

    @Override
    public void onSetPrice(ReturnItemCard returnItemCard) {
        ReturnItem returnItem = returnItemCard.getItem();
        startActivityForResult(QuantityPickerActivity.createIntent(this, getString(R.string.enter_price),
                returnItem.itemDisplayName, returnItem.itemPrice, false, null, returnItem), REQ_PRICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes go to super untouched.
        if (PosHelper.isActivityGone(this) || resultCode != RESULT_OK || (requestCode != REQ_QUANTITY && requestCode != REQ_PRICE)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A missing VALUE reads as 0, which the quantity check rejects and the price check
        // accepts, giving a price of 0.
        double value = data.getDoubleExtra("VALUE", 0d);
        ReturnItemCard card = findCard(data.getParcelableExtra("CONTEXT_DATA"));
        // A card removed while the picker was open makes the result a no-op.
        if (card == null) return;
        if (requestCode == REQ_QUANTITY) {
            if (value <= 0) {
                Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
                return;
            }
            card.getItem().quantity = value;
        } else {
            if (value < 0) {
                Toast.makeText(this, R.string.invalid_price, Toast.LENGTH_SHORT).show();
                return;
            }
            card.getItem().itemPrice = value;
        }
        card.bindItem();
        updateTotal();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_add_return);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        itemNameText = findViewById(R.id.itemNameText);
        itemCardsView = findViewById(R.id.itemCardsView);
        returnButton = findViewById(R.id.returnButton);

        itemCardsView.setEmptyLabel(getString(R.string.no_items));
        itemCardsView.setInstructionLabel(getString(R.string.add_return_instruction));
        // Rows are removed only through the card's onRemove callback, not by swiping.
        itemCardsView.setSwipeDismissEnabled(false);

        itemNameText.setAdapter(PosHelper.createItemAdapter(this, itemsByName, itemsByBarcode, false, false));
        itemNameText.setOnItemClickListener((parent, view, position, id) -> onItemPicked(String.valueOf(parent.getItemAtPosition(position))));
        returnButton.setOnClickListener(v -> onReturnClicked());

        // Each restored item goes through addItemCard, which updates the total; the call below
        // covers a fresh or empty list.
        if (savedInstanceState != null) {
            ArrayList<ReturnItem> items = savedInstanceState.getParcelableArrayList("RETURN_ITEMS");
            if (items != null) {
                for (ReturnItem item : items) addItemCard(item);
            }
        }
        updateTotal();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<ReturnItem> items = new ArrayList<>();
        // The items are stored in card order, so restoring them rebuilds the list in the same
        // order.
        for (ReturnItem item : getReturnItems()) items.add(item);
        outState.putParcelableArrayList("RETURN_ITEMS", items);
    }
}
