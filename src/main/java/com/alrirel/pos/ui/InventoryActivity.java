/*
 * One activity switches between four modes, and each mode shows one of its card lists: the stock
 * snapshots, the stock-take list, or a stock take being edited or viewed. Snapshots are loaded
 * from the backend into a list and a per-item map. Both the stock view and stock-take counting
 * read them, so an editable stock take is opened only after a fresh snapshot load. Editing changes
 * the held StockTake in place and redraws the whole mode after each change; saving sends it
 * through StockTakeService and returns to the list. Opening an editable stock take or the item
 * editor first passes a privilege check, which may go through an elevation screen and come back in
 * onActivityResult.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import app.cards.StockMovementCard;
import app.cards.StockTakeCard;
import app.cards.StockTakeItemCard;
import app.cards.StockTakeMissingCard;
import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.StockSnapshot;
import com.alrirel.pos.data.StockSnapshotCollection;
import com.alrirel.pos.data.StockTake;
import com.alrirel.pos.data.StockTakeItem;
import com.alrirel.pos.data.services.StockTakeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inventory hub: ways into adding and debiting stock, item editing and categories; the stock
 * on hand from the stock snapshots, which can be printed; and stock takes, listed from Firestore
 * "stock_adjustments" and counted here, saved for later or completed (which applies them to the
 * inventory).
 */
public class InventoryActivity extends AppCompatActivity implements CardsView.CardsViewActionListener,
        StockTakeItemCard.StockTakeItemCardListener {

    private static final Logger log = LoggerFactory.getLogger(InventoryActivity.class);

    /**
     * Request codes for the elevation screen; onPrivilegeGranted branches on them whether the
     * grant came directly or came back through onActivityResult.
     */
    private static final int REQUEST_EDIT_ITEM = 1;
    private static final int REQUEST_STOCK_TAKE = 2;

    /**
     * Modes chosen by setMode; the mode decides which card list, the stock-take controls and the
     * print button are live.
     */
    private static final int MODE_STOCK = 0;
    private static final int MODE_STOCK_TAKES = 1;
    private static final int MODE_STOCK_TAKE_EDIT = 2;
    private static final int MODE_STOCK_TAKE_VIEW = 3;

    private CardsView stockCardsView;
    private CardsView stockTakesCardsView;
    private CardsView countedCardsView;
    private CardsView missingCardsView;
    private View stockTakeLayout;
    private View printStockButton;
    private ProgressDialog progressDialog;

    private int mode = MODE_STOCK;
    private final List<StockSnapshot> snapshots = new ArrayList<>();
    /**
     * Keyed by the snapshot's item name; when two snapshots share an item, the later one wins here
     * while both stay in snapshots.
     */
    private final Map<String, StockSnapshot> snapshotsByItem = new HashMap<>();
    /**
     * Links each missing card to the item name it stands for, since the card is built only from
     * the display name and quantity; setMode clears it on every switch.
     */
    private final Map<AbstractCard, String> missingItemByCard = new HashMap<>();
    /**
     * Raw maps that are only passed to PosHelper.createItemAdapter and read in findItem, so item
     * lookups depend on what that helper puts in them.
     */
    private final Map itemsByName = new HashMap();
    private final Map itemsByBarcode = new HashMap();
    /**
     * The stock take being edited; openStockTake sets it, and setCount, onRemoveRequested and
     * saveStockTake change or send it in place.
     */
    private StockTake stockTake;
    /**
     * The take chosen before the privilege check, or null for a new one; it survives the round
     * trip through the elevation screen so onPrivilegeGranted can open it.
     */
    private StockTake pendingStockTake;

    /**
     * Null when no branch is set, and onPrivilegeGranted refuses to open a stock take in that
     * case.
     */
    private static String getBranchName() {
        Branch branch = ApplicationEx.getBranch();
        return branch == null ? null : branch.name;
    }

    /**
     * Nulls the field after dismissal so a second call does nothing; callers dismiss before
     * showing a new dialog, so at most one is held.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Strings from the backend are shown as they are; any other error object, including null, gets
     * the generic message.
     */
    private void showMessage(Object error) {
        if (!PosHelper.isActivityGone(this)) {
            Toast.makeText(this, error instanceof String ? (String) error : getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each list holds one kind of card, since the lists reuse card views of one layout.
     */
    private void setMode(int newMode) {
        mode = newMode;
        // Every switch clears all lists and the card map, so callers must add the cards for the
        // new mode after this call.
        missingItemByCard.clear();
        for (CardsView view : new CardsView[]{stockCardsView, stockTakesCardsView, countedCardsView, missingCardsView}) {
            view.clearCards();
        }
        stockCardsView.setVisibility(mode == MODE_STOCK ? View.VISIBLE : View.GONE);
        stockTakesCardsView.setVisibility(mode == MODE_STOCK_TAKES ? View.VISIBLE : View.GONE);
        countedCardsView.setVisibility(mode == MODE_STOCK_TAKE_EDIT || mode == MODE_STOCK_TAKE_VIEW ? View.VISIBLE : View.GONE);
        missingCardsView.setVisibility(mode == MODE_STOCK_TAKE_EDIT ? View.VISIBLE : View.GONE);
        stockTakeLayout.setVisibility(mode == MODE_STOCK_TAKE_EDIT ? View.VISIBLE : View.GONE);
        // Printing reads the held snapshots, so it is only offered while the stock list is
        // showing.
        printStockButton.setEnabled(mode == MODE_STOCK);
    }

    /**
     * Runs whenDone once the branch's snapshots have replaced the ones held.
     */
    private void loadStock(Runnable whenDone) {
        // A dialog left from an earlier load is dismissed before the new one is shown.
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
        // The response is read as a JSON array of snapshot objects.
        BackendApi.getInstance().getStockSnapshots(getBranchName(), null, null, (response, error) -> {
            dismissProgressDialog();
            // The callback can arrive after the activity is finished, and nothing is touched then.
            if (PosHelper.isActivityGone(this)) {
                return;
            }
            // On failure the previous snapshots are kept and whenDone does not run, so the screen
            // stays in its current mode.
            if (error != null) {
                log.warn("Failed to load stock snapshots. {}", error);
                showMessage(error);
                return;
            }
            // The list and the map are rebuilt together so they never mix entries from two loads.
            snapshots.clear();
            snapshotsByItem.clear();
            JSONArray array = (JSONArray) response;
            for (int i = 0; i < array.length(); i++) {
                try {
                    StockSnapshot snapshot = StockSnapshot.fromJson(array.getJSONObject(i));
                    snapshot.setItemDisplayName();
                    snapshots.add(snapshot);
                    snapshotsByItem.put(snapshot.item, snapshot);
                } catch (JSONException e) {
                    // An unreadable entry is dropped and the rest still load.
                    log.warn("Skipping unreadable stock snapshot. {}", e.getLocalizedMessage(), e);
                }
            }
            whenDone.run();
        });
    }

    /**
     * Shows the snapshots already held without loading; the stock button calls loadStock first.
     */
    private void showStock() {
        setMode(MODE_STOCK);
        for (StockSnapshot snapshot : snapshots) {
            stockCardsView.addCard(new StockMovementCard(snapshot), false);
        }
    }

    /**
     * Uses the held snapshots without reloading; an empty list only shows a message.
     */
    private void printStock() {
        if (snapshots.isEmpty()) {
            Toast.makeText(this, R.string.no_items, Toast.LENGTH_SHORT).show();
            return;
        }
        // The print call works on a collection, so the held list is copied into its array.
        StockSnapshotCollection collection = new StockSnapshotCollection();
        collection.stockSnapshots = snapshots.toArray(new StockSnapshot[0]);
        collection.printStockSnapshot(this, true, null);
    }

    private void loadStockTakes() {
        // The mode is switched first so the old list is cleared and the stock-take list shows
        // while the query runs.
        setMode(MODE_STOCK_TAKES);
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
        // Asks for this branch's stock takes, highest id first, at most 30 of them.
        PosHelper.getClientCollection("stock_adjustments")
                .whereEqualTo("branch", getBranchName())
                .orderBy("id", Query.Direction.DESCENDING)
                .limit(30)
                .get()
                .addOnSuccessListener(result -> {
                    dismissProgressDialog();
                    // If the user left the list mode while the query ran, the results are dropped
                    // so they don't land in another mode's view.
                    if (PosHelper.isActivityGone(this) || mode != MODE_STOCK_TAKES) {
                        return;
                    }
                    for (QueryDocumentSnapshot doc : result) {
                        try {
                            // A document that fails to map to StockTake is logged and skipped, and
                            // the rest still load.
                            stockTakesCardsView.addCard(new StockTakeCard(doc.toObject(StockTake.class)), false);
                        } catch (Exception e) {
                            log.warn("Failed to read stock take {}. {}", doc.getId(), e.getLocalizedMessage(), e);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    dismissProgressDialog();
                    log.warn("Failed to load stock takes. {}", e.getLocalizedMessage(), e);
                    // Null makes showMessage fall back to the generic error text.
                    showMessage(null);
                });
    }

    /**
     * A null stock take starts a new one. A completed one only shows its lines.
     */
    private void openStockTake(StockTake take) {
        // Completed takes are shown read-only without loading stock, and their cards get no
        // listener.
        if (take != null && take.status == StockTake.StockTakeStatus.COMPLETE) {
            setMode(MODE_STOCK_TAKE_VIEW);
            for (StockTakeItem item : take.items) {
                countedCardsView.addCard(new StockTakeItemCard(item, null), false);
            }
            return;
        }
        if (take == null) {
            take = new StockTake();
            take.branch = getBranchName();
            take.user = ApplicationEx.getUserName();
        }
        // The take is held before the async load so that showStockTake can read it once the
        // snapshots arrive.
        stockTake = take;
        loadStock(this::showStockTake);
    }

    /**
     * The counted lines first, then the items with stock on record that are not counted yet.
     */
    private void showStockTake() {
        setMode(MODE_STOCK_TAKE_EDIT);
        List<String> counted = new ArrayList<>();
        // Each counted card gets this activity as its listener, so its remove and set-quantity
        // actions come back here.
        for (StockTakeItem item : stockTake.items) {
            countedCardsView.addCard(new StockTakeItemCard(item, this), false);
            counted.add(item.itemName);
        }
        for (StockSnapshot snapshot : snapshots) {
            // Items with zero on record are left out, but negative quantities still count as
            // missing. E.g. snapshots A=5, B=0, C=-2 with A counted list only C.
            if (snapshot.quantity != 0 && !counted.contains(snapshot.item)) {
                StockTakeMissingCard card = new StockTakeMissingCard(snapshot.itemDisplayName, snapshot.quantity);
                missingItemByCard.put(card, snapshot.item);
                missingCardsView.addCard(card, false);
            }
        }
    }

    /**
     * Asks for the counted quantity of the item; with a null item name, the item is picked first.
     */
    private void promptCount(String itemName) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The picker is built in both cases so the click handler can always refer to it, but it is
        // added to the layout only when no item was given.
        AppCompatAutoCompleteTextView itemText = createItemPicker(true);
        if (itemName == null) {
            layout.addView(itemText);
        }
        EditText quantityText = new EditText(this);
        // Signed decimals are allowed, so a negative count can be entered.
        quantityText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        quantityText.setHint(R.string.enter_quantity);
        layout.addView(quantityText);

        // The title uses the item's display name when the database knows the item, and the raw
        // name otherwise.
        Item known = itemName == null ? null : ApplicationEx.getDatabase().getItem(itemName);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(itemName == null ? getString(R.string.select_item) : known != null ? known.displayName : itemName)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK handler is attached after the dialog shows and replaces the default one, so a bad
        // item or quantity keeps the dialog open.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = itemName;
            if (name == null) {
                Item item = findItem(itemText);
                if (item == null) {
                    Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                name = item.name;
            }
            double quantity;
            try {
                // An empty or non-numeric entry throws NumberFormatException and keeps the dialog
                // open.
                quantity = Double.parseDouble(PosHelper.toStringOrEmpty(quantityText.getText()).trim());
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            // setCount redraws the edit mode, so the new count shows at once.
            setCount(name, quantity);
        }));
        PosHelper.showDialogSafely(dialog);
    }

    /**
     * The adjustment is the counted quantity less the one on record, valued at the item's unit
     * cost.
     */
    private void setCount(String itemName, double quantity) {
        StockTakeItem line = null;
        // There is no break: if two lines share an item name, the last one is updated.
        for (StockTakeItem item : stockTake.items) {
            if (TextUtils.equals(item.itemName, itemName)) {
                line = item;
            }
        }
        // A first count for an item takes its record quantity from the loaded snapshots (0 when
        // there is none) and its cost from the item database (0 when the item is unknown).
        if (line == null) {
            line = new StockTakeItem();
            Item item = ApplicationEx.getDatabase().getItem(itemName);
            StockSnapshot snapshot = snapshotsByItem.get(itemName);
            line.itemName = itemName;
            line.itemDisplayName = item != null ? item.displayName : itemName;
            line.currentQuantity = snapshot == null ? 0 : snapshot.quantity;
            line.purchasePrice = item == null ? 0 : item.getUnitCost();
            stockTake.items.add(line);
        }
        line.newQuantity = quantity;
        // E.g. 10 on record, 7 counted, unit cost 2.5: adjustment -3, value variance -7.5. A
        // re-count keeps the stored record quantity and cost and only recomputes these two values.
        line.adjustment = line.newQuantity - line.currentQuantity;
        line.valueVariance = line.adjustment * line.purchasePrice;
        showStockTake();
    }

    private void saveStockTake(StockTake.StockTakeStatus status) {
        // The status is set on the held take before sending, so it stays set even if the save
        // fails.
        stockTake.status = status;
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        // The second argument is true only while the take has no id (0).
        StockTakeService.save(stockTake, stockTake.id == 0)
                .then(result -> {
                    dismissProgressDialog();
                    if (!PosHelper.isActivityGone(this)) {
                        Toast.makeText(this, R.string.action_successful, Toast.LENGTH_SHORT).show();
                        // A successful save leaves the edit mode and shows the refreshed list.
                        loadStockTakes();
                    }
                    return null;
                })
                .fail(error -> {
                    dismissProgressDialog();
                    log.warn("Failed to save stock take. {}", error);
                    showMessage(error);
                });
    }

    private void confirmComplete() {
        // Completion is saved only after a yes here; no does nothing.
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(R.string.confirm_action)
                .setMessage(R.string.inventory_complete_stock_take_question)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> saveStockTake(StockTake.StockTakeStatus.COMPLETE))
                .setNegativeButton(android.R.string.no, null));
    }

    private AppCompatAutoCompleteTextView createItemPicker(boolean onlyWithValuation) {
        AppCompatAutoCompleteTextView itemText = new AppCompatAutoCompleteTextView(this);
        itemText.setHint(R.string.enter_item_name);
        // Suggestions start after one typed character.
        itemText.setThreshold(1);
        itemText.setAdapter(PosHelper.createItemAdapter(this, itemsByName, itemsByBarcode, onlyWithValuation, false));
        return itemText;
    }

    private Item findItem(AppCompatAutoCompleteTextView itemText) {
        // The trimmed text is tried first as a name key, then as a barcode key.
        String text = PosHelper.toStringOrEmpty(itemText.getText()).trim();
        Item item = (Item) itemsByName.get(text);
        return item != null ? item : (Item) itemsByBarcode.get(text);
    }

    /**
     * An empty pick opens the editor to create an item.
     */
    private void pickItemToEdit(String authorizer, String authorizerPassword) {
        AppCompatAutoCompleteTextView itemText = createItemPicker(false);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(R.string.edit_item)
                .setView(itemText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            Item item = findItem(itemText);
            // Text made only of spaces is not empty here, but it trims to nothing, finds no item
            // and is refused.
            if (item == null && !TextUtils.isEmpty(itemText.getText())) {
                Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            // The editor gets the authorizer pair from the elevation screen, or nulls when the
            // user already had the privilege.
            startActivity(EditItemActivity.createIntent(this, item, authorizer, authorizerPassword));
        }));
        PosHelper.showDialogSafely(dialog);
    }

    private void withPrivilege(String privilege, int requestCode) {
        // The callback result is read as a Boolean; when false, the elevation screen starts with
        // this request code and its outcome arrives in onActivityResult.
        ApplicationEx.checkPrivilege(privilege, result -> {
            if ((Boolean) result) {
                onPrivilegeGranted(requestCode, null, null);
            } else {
                startActivityForResult(PermissionElevationActivity.createIntent(this, privilege, privilege, null), requestCode);
            }
        });
    }

    private void onPrivilegeGranted(int requestCode, String authorizer, String authorizerPassword) {
        // Only the item editor gets the authorizer; a stock take is opened from pendingStockTake
        // and needs a branch.
        if (requestCode == REQUEST_EDIT_ITEM) {
            pickItemToEdit(authorizer, authorizerPassword);
        } else if (getBranchName() == null) {
            Toast.makeText(this, R.string.inventory_branch_required, Toast.LENGTH_SHORT).show();
        } else {
            openStockTake(pendingStockTake);
        }
    }

    /**
     * Every list reports clicks to this activity, and onCardClicked tells them apart by card type.
     */
    private CardsView setupCardsView(int id, int emptyLabel) {
        CardsView view = findViewById(id);
        view.setEmptyLabel(getString(emptyLabel));
        view.setSwipeDismissEnabled(false);
        view.setActionListener(this);
        return view;
    }

    @Override
    public void onRemoveRequested(StockTakeItemCard source) {
        // The removed line disappears from the redrawn view, and its item shows again among the
        // missing ones if it has stock on record.
        stockTake.items.remove(source.getStockTakeItem());
        showStockTake();
    }

    @Override
    public void onSetQuantityRequested(StockTakeItemCard source) {
        // Leads to the same prompt as clicking the counted card, with the item already chosen.
        promptCount(source.getStockTakeItem().itemName);
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        // A completed take opens without a privilege check; any other take is held in
        // pendingStockTake while the check runs.
        if (card instanceof StockTakeCard) {
            pendingStockTake = ((StockTakeCard) card).getStockTake();
            if (pendingStockTake.status == StockTake.StockTakeStatus.COMPLETE) {
                openStockTake(pendingStockTake);
            } else {
                withPrivilege("Manage Inventory", REQUEST_STOCK_TAKE);
            }
        } else if (card instanceof StockTakeMissingCard) {
            // The map gives the item name behind the missing card, so the prompt skips item
            // picking.
            promptCount(missingItemByCard.get(card));
        } else if (card instanceof StockTakeItemCard && mode == MODE_STOCK_TAKE_EDIT) {
            promptCount(((StockTakeItemCard) card).getStockTakeItem().itemName);
        }
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {

    }

    @Override
    public void onCardDismissed(AbstractCard card) {

    }

    @Override
    public void onCardDismissUndone(AbstractCard card) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a granted elevation with data on a live activity; a cancel falls through
        // and nothing opens.
        if ((requestCode == REQUEST_EDIT_ITEM || requestCode == REQUEST_STOCK_TAKE) && resultCode == Activity.RESULT_OK
                && data != null && !PosHelper.isActivityGone(this)) {
            // The extras carry the authorizer's credentials on to onPrivilegeGranted.
            onPrivilegeGranted(requestCode, data.getStringExtra("USERNAME"), data.getStringExtra("PASSWORD"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_inventory);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.navdrawer_item_inventory);

        // The views must be looked up before setMode runs, because setMode touches each of them.
        stockCardsView = setupCardsView(R.id.stockCardsView, R.string.inventory_no_stock);
        stockTakesCardsView = setupCardsView(R.id.stockTakesCardsView, R.string.inventory_no_stock_takes);
        countedCardsView = setupCardsView(R.id.countedCardsView, R.string.inventory_stock_take_empty);
        missingCardsView = setupCardsView(R.id.missingCardsView, R.string.no_items);
        stockTakeLayout = findViewById(R.id.stockTakeLayout);
        printStockButton = findViewById(R.id.printStockButton);

        findViewById(R.id.addStockButton).setOnClickListener(v -> startActivity(InventoryAddActivity.createIntent(this)));
        findViewById(R.id.debitStockButton).setOnClickListener(v -> startActivity(InventoryDebitActivity.createIntent(this)));
        findViewById(R.id.editItemButton).setOnClickListener(v -> withPrivilege("Manage Items", REQUEST_EDIT_ITEM));
        findViewById(R.id.categoriesButton).setOnClickListener(v -> startActivity(new Intent(this, CategoriesActivity.class)));
        // Reloads the snapshots each time before showing them.
        findViewById(R.id.stockButton).setOnClickListener(v -> loadStock(this::showStock));
        printStockButton.setOnClickListener(v -> printStock());

        View stockTakesButton = findViewById(R.id.stockTakesButton);
        View newStockTakeButton = findViewById(R.id.newStockTakeButton);
        stockTakesButton.setOnClickListener(v -> loadStockTakes());
        newStockTakeButton.setOnClickListener(v -> {
            // Clears any take picked earlier so the privilege grant starts a new one.
            pendingStockTake = null;
            withPrivilege("Manage Inventory", REQUEST_STOCK_TAKE);
        });

        findViewById(R.id.addCountButton).setOnClickListener(v -> promptCount(null));
        // Saving for later keeps the take editable; completing asks for confirmation first.
        findViewById(R.id.saveStockTakeButton).setOnClickListener(v -> saveStockTake(StockTake.StockTakeStatus.SAVED_FOR_LATER));
        findViewById(R.id.completeStockTakeButton).setOnClickListener(v -> confirmComplete());

        // The initial visibility is set before the load so the stock list shows while it runs.
        setMode(MODE_STOCK);
        loadStock(this::showStock);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the window.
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
}
