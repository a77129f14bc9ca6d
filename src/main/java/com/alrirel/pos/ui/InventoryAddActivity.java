/*
 * Screen for recording incoming stock, either for an existing item picked by name or barcode or
 * for a new item created in the same step. onCreate binds the views, fills the menu, category,
 * location and cause dropdowns and wires the listeners. If the user lacks the inventory privilege,
 * it asks for elevation and closes when that is refused. The OK button runs submit, which
 * validates the fields and then chains buildRequest, addStockRequest and onAddSucceeded, with
 * onAddFailed handling errors. Success locks the form and shows the print and add-again actions,
 * and the inventoryAdded and permissionElevated flags survive recreation through the saved state.
 */
package com.alrirel.pos.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;
import app.util.StringConstants;
import app.util.TextChangeListener;
import app.util.TextWatcherDefaults;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.LabelPrintItem;
import com.alrirel.pos.data.services.ItemService;
import com.alrirel.pos.ui.widget.InstantAutoComplete;

import app.callback.BackendApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cache.AppDataCache;
import app.cache.PrintResult;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the default shared preferences so the item autocomplete can be rebuilt when items are
 * downloaded again; the listener is registered in onCreate and unregistered in onDestroy.
 */
public class InventoryAddActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(InventoryAddActivity.class);

    /**
     * Set by onAddSucceeded; while true, the form is locked on recreation and both back and up
     * return RESULT_OK.
     */
    private boolean inventoryAdded = false;
    /**
     * Main-thread handler used only to debounce barcode lookups; each barcode edit clears its
     * whole queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while a submit is in flight; dismissProgress sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * True once elevation returned RESULT_OK or was restored from saved state, so recreation does
     * not ask again.
     */
    private boolean permissionElevated = false;

    private TextInputLayout collectLocationContainer;
    private TextInputLayout quantityContainer;
    private TextInputLayout newItemPriceContainer;

    private ExpandableLayout itemCreateLayout;
    private ExpandableLayout itemSelectorLayout;

    private View okButton;
    private CheckBox createNewItemCheckBox;
    private CheckBox directSellCheckBox;
    private CheckBox taxableCheckBox;
    private CheckBox updatePurchasePriceCheckBox;
    private CheckBox updateSellingPriceCheckBox;
    private LinearLayout sellingPriceContainer;
    private AppCompatEditText sellingPriceText;
    private CheckBox addAsPriceHintCheckBox;
    private LinearLayout stockPriceContainer;
    private AppCompatAutoCompleteTextView menuText;
    private AppCompatAutoCompleteTextView categoryText;
    private AppCompatAutoCompleteTextView causeText;
    private AppCompatAutoCompleteTextView collectLocationText;
    private AppCompatEditText barcodeText;
    private InstantAutoComplete itemNameText;
    private AppCompatEditText newBarcodeText;
    private AppCompatEditText newItemNameText;
    private AppCompatEditText newItemPriceText;
    private AppCompatEditText newItemPurchasePriceText;
    private AppCompatEditText quantityText;
    private AppCompatEditText stockPriceText;
    private View afterAddActionsLayout;
    private View printBarcodesButton;
    private View addAgainButton;
    /**
     * Menu names from the cache with the no-menu label inserted at index 0; backs the menu
     * dropdown.
     */
    private List menuList;

    private Branch branch;
    private Item selectedItem;

    /**
     * Lookup maps keyed by the text shown in the item name field and by barcode; both are handed
     * to the item adapter factory and read by submit, printBarcodes and the field watchers.
     */
    private final Map itemsByName = new HashMap<>();
    private final Map itemsByBarcode = new HashMap<>();

    /**
     * Plain explicit intent; a caller that waits for a result gets RESULT_OK only when stock was
     * added before leaving.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, InventoryAddActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_inventory_add);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must be restored before setFormLocked and the after-add visibility below, which both
        // depend on it.
        if (savedInstanceState != null) {
            inventoryAdded = savedInstanceState.getBoolean("INVENTORY_ADDED");
        }

        collectLocationContainer = findViewById(R.id.collectLocationContainer);
        newItemPriceContainer = findViewById(R.id.newItemPriceContainer);

        itemCreateLayout = findViewById(R.id.itemCreateLayout);
        itemSelectorLayout = findViewById(R.id.itemSelectorLayout);

        okButton = findViewById(R.id.okButton);
        createNewItemCheckBox = findViewById(R.id.createNewItemCheckbox);
        directSellCheckBox = findViewById(R.id.directSellCheckbox);
        taxableCheckBox = findViewById(R.id.taxableCheckbox);
        menuText = findViewById(R.id.menuText);
        categoryText = findViewById(R.id.categoryText);
        causeText = findViewById(R.id.causeText);
        collectLocationText = findViewById(R.id.collectLocationText);
        barcodeText = findViewById(R.id.barcodeText);
        itemNameText = findViewById(R.id.itemNameText);
        newBarcodeText = findViewById(R.id.newBarcodeText);
        newItemNameText = findViewById(R.id.newItemNameText);
        newItemPriceText = findViewById(R.id.newItemPriceText);
        newItemPurchasePriceText = findViewById(R.id.newItemPurchasePriceText);
        quantityText = findViewById(R.id.quantityText);
        stockPriceText = findViewById(R.id.stockPriceText);
        afterAddActionsLayout = findViewById(R.id.afterAddActionsLayout);
        printBarcodesButton = findViewById(R.id.printBarcodesButton);
        addAgainButton = findViewById(R.id.addAgainButton);
        quantityContainer = findViewById(R.id.quantityContainer);
        updatePurchasePriceCheckBox = findViewById(R.id.updatePurchasePriceCheckbox);
        updateSellingPriceCheckBox = findViewById(R.id.updateSellingPriceCheckbox);
        sellingPriceContainer = findViewById(R.id.sellingPriceContainer);
        sellingPriceText = findViewById(R.id.sellingPriceText);
        addAsPriceHintCheckBox = findViewById(R.id.addAsPriceHintCheckbox);
        stockPriceContainer = findViewById(R.id.stockPriceContainer);

        // Restores the post-add state after recreation, with the actions shown and the inputs
        // locked.
        afterAddActionsLayout.setVisibility(inventoryAdded ? VISIBLE : GONE);
        setFormLocked(inventoryAdded);

        // Setup menus and categories
        menuList = new ArrayList<>(AppDataCache.getMenus());
        // The container is hidden when the cache has no menus; the check runs before the
        // placeholder is inserted, because afterwards the list is never empty.
        findViewById(R.id.menuContainer).setVisibility(menuList.isEmpty() ? GONE : VISIBLE);
        menuList.add(0, getString(R.string.no_menu)); // Add empty option

        // Menu and category start on their placeholder labels, which getMenuName and
        // refreshCategories treat as no selection.
        menuText.setText(getString(R.string.no_menu));
        refreshMenuAdapter();

        categoryText.setText(getString(R.string.no_category));
        refreshCategories();
        // Attaching the watcher through a post defers it until onCreate has finished its own setup
        // of the menu field.
        menuText.post(() -> registerMenuWatcher());

        // Setup collection location dropdown
        setupLocationDropdown(collectLocationContainer, collectLocationText);

        // Setup cause dropdown
        setupCauseDropdown(causeText);

        // Item autocomplete
        refreshItemAdapter();

        // Tax visibility
        double tax1 = PosHelper.getTax1();
        double tax2 = PosHelper.getTax2();
        // The taxable option is offered only when at least one tax rate is non-zero; with both at
        // zero it is hidden.
        taxableCheckBox.setVisibility((tax1 != 0 || tax2 != 0) ? VISIBLE : GONE);

        PosHelper.setupDropdownField(menuText);
        PosHelper.setupDropdownField(categoryText);
        PosHelper.setupDropdownField(collectLocationText);
        PosHelper.setupDropdownField(causeText);

        setupListeners();
        updatePurchasePriceVisibility();
        updateDirectSellVisibility();
        updateSellingPriceVisibility();

        // May be null; in that case submit refuses to go on and shows a toast.
        branch = ApplicationEx.getBranch();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        if (savedInstanceState != null) {
            permissionElevated = savedInstanceState.getBoolean("PERMISSION_ELEVATED");
        }

        // Request code 1 is the elevation request handled in onActivityResult; a refusal finishes
        // this activity.
        if (!permissionElevated && !ApplicationEx.hasPrivilege("Manage Inventory")) {
            startActivityForResult(PermissionElevationActivity.createIntent(
                    this,
                    "Manage Inventory",
                    "Add inventory",
                    null
            ), 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still shown so it does not outlive the window.
        dismissProgress();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        PosHelper.logOnDestroy(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When PosHelper reports the activity gone, results go only to the superclass.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Any result other than RESULT_OK, including a cancelled elevation, closes the screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                permissionElevated = true;
                return;
            }
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putBoolean("INVENTORY_ADDED", inventoryAdded);
        outState.putBoolean("PERMISSION_ELEVATED", permissionElevated);
    }

    @Override
    public void onBackPressed() {
        // After a successful add, the caller gets RESULT_OK even though the user backs out;
        // otherwise default back handling applies.
        if (inventoryAdded) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Up sets the same result as back after an add, but it always finishes directly instead of
        // deferring to the default handler.
        if (id == android.R.id.home) {
            if (inventoryAdded) {
                setResult(RESULT_OK, new Intent());
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // It is set to null after dismissal, so a later call, such as from onDestroy after a
            // success, does nothing.
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    private void registerMenuWatcher() {
        // Each call adds another watcher; onCreate posts this call once.
        menuText.addTextChangedListener(new CategoryRefreshWatcher(this));
    }

    /**
     * Package-visible so CategoryRefreshWatcher can call it. It loads the category names for the
     * chosen menu, using an empty menu name for the placeholder, then prepends the no-category
     * label. If the current text is not in the new list, the field is reset to that label.
     * Example: switching from a menu that has Drinks to one without it puts the field back on
     * no-category.
     */
    final void refreshCategories() {
        final String selectedMenu = getMenuName();
        final List categories = ApplicationEx.getDatabase().getCategoryNames(selectedMenu);
        // The placeholder at index 0 is the first dropdown choice and always passes the contains
        // check below.
        categories.add(0, getString(R.string.no_category));

        final Editable currentCategory = categoryText.getText();
        // An empty field is left alone; only a non-empty category missing from the new list is
        // replaced.
        if (!TextUtils.isEmpty(currentCategory) && !categories.contains(currentCategory.toString())) {
            categoryText.setText(getString(R.string.no_category));
        }

        final ArrayAdapter adapter =
                new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categories);
        categoryText.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void refreshMenuAdapter() {
        if (menuList != null) {
            final ArrayAdapter adapter =
                    new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, menuList);
            menuText.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshItemAdapter() {
        // The maps are passed by reference, so the lookups in this activity read the same
        // instances the adapter factory received.
        itemNameText.setAdapter(PosHelper.createItemAdapter(this, itemsByName, itemsByBarcode, true, false));
    }

    private String getMenuName() {
        // Maps the placeholder label to an empty string, which stands for no menu; any other text
        // is returned as typed.
        return TextUtils.equals(getString(R.string.no_menu), menuText.getText()) ? "" : menuText.getText().toString();
    }

    private void setupCauseDropdown(AppCompatAutoCompleteTextView view) {
        // Resets the field to PURCHASE on every call, which resetForm relies on to restore the
        // default cause.
        view.setText("PURCHASE");

        // The chosen value is sent as the cause text of the stock movement.
        final List causes = Arrays.asList("PURCHASE", "ADJUSTMENT", "CUSTOMER_RETURN");
        final ArrayAdapter adapter =
                new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, causes);
        view.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupLocationDropdown(TextInputLayout container, AppCompatAutoCompleteTextView view) {
        // The container is hidden unless isLocationEnabled holds, and when hidden no adapter is
        // set.
        final boolean show = isLocationEnabled();
        container.setVisibility(show ? VISIBLE : GONE);

        if (show) {
            final List locations = new ArrayList<>();

            final int kitchenCount = PosHelper.getKitchenCount();
            // A single kitchen is listed as KITCHEN; several are numbered from 1, so three give
            // KITCHEN_1, KITCHEN_2 and KITCHEN_3, and a count of zero adds nothing.
            if (kitchenCount == 1) {
                locations.add("KITCHEN");
            } else {
                for (int i = 0; i < kitchenCount; i++) {
                    locations.add("KITCHEN_" + (i + 1));
                }
            }

            // Bars follow the same naming rule as kitchens, after them in the list.
            final int barCount = PosHelper.getBarCount();
            if (barCount == 1) {
                locations.add("BAR");
            } else {
                for (int i = 0; i < barCount; i++) {
                    locations.add("BAR_" + (i + 1));
                }
            }

            final ArrayAdapter adapter =
                    new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, locations);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void updatePurchasePriceVisibility() {
        // Shows the update-purchase-price option only for an existing item whose entered price
        // differs from its stored purchase price, or that has no stored purchase price.
        final String priceText = PosHelper.toStringOrEmpty(stockPriceText.getText());

        double price = 0;
        // Text that does not parse leaves price at 0. Example: with a stored price of 12.5,
        // entering 15 shows the box and entering 12.5 hides it.
        try {
            price = Double.parseDouble(priceText);
        } catch (Exception ignored) {
        }

        updatePurchasePriceCheckBox.setVisibility(
                selectedItem != null && !TextUtils.isEmpty(priceText) && (selectedItem.purchasePrice == null || price != selectedItem.purchasePrice)
                        ? VISIBLE
                        : GONE
        );
    }

    private void updateDirectSellVisibility() {
        // The update-selling-price box appears only for a selected, direct-sell item; creating a
        // new item or having none selected hides it.
        updateSellingPriceCheckBox.setVisibility(
                (createNewItemCheckBox.isChecked() || selectedItem == null || !selectedItem.directSell) ? GONE : VISIBLE
        );
    }

    private void updateSellingPriceVisibility() {
        // The selling price input shows only when its box is checked, no new item is being created
        // and the selected item is not a non-direct-sell one. With no item selected, the box alone
        // decides.
        sellingPriceContainer.setVisibility(
                (!updateSellingPriceCheckBox.isChecked() || createNewItemCheckBox.isChecked() || (selectedItem != null && !selectedItem.directSell)) ? GONE : VISIBLE
        );
    }

    /**
     * Enables or disables every input and shows the OK button only when unlocked. When locking, it
     * clears focus from the focused view and requests focus on the section that is not in use for
     * the current mode, so a disabled field does not keep focus.
     */
    private void setFormLocked(boolean locked) {
        createNewItemCheckBox.setEnabled(!locked);
        directSellCheckBox.setEnabled(!locked);
        taxableCheckBox.setEnabled(!locked);
        menuText.setEnabled(!locked);
        categoryText.setEnabled(!locked);
        causeText.setEnabled(!locked);
        collectLocationText.setEnabled(!locked);
        barcodeText.setEnabled(!locked);
        itemNameText.setEnabled(!locked);
        newBarcodeText.setEnabled(!locked);
        newItemNameText.setEnabled(!locked);
        newItemPriceText.setEnabled(!locked);
        newItemPurchasePriceText.setEnabled(!locked);
        stockPriceText.setEnabled(!locked);
        quantityText.setEnabled(!locked);
        okButton.setVisibility(!locked ? VISIBLE : GONE);
        updatePurchasePriceCheckBox.setEnabled(!locked);
        updateSellingPriceCheckBox.setEnabled(!locked);
        sellingPriceContainer.setEnabled(!locked);
        sellingPriceText.setEnabled(!locked);
        addAsPriceHintCheckBox.setEnabled(!locked);
        stockPriceContainer.setEnabled(!locked);

        if (locked) {
            final View focused = getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();

                if (createNewItemCheckBox.isChecked()) {
                    itemSelectorLayout.requestFocus();
                } else {
                    itemCreateLayout.requestFocus();
                }
            }
        }
    }

    private void submit() {
        // Checks run in order, and each failure shows a toast and returns, so only the first
        // problem found is reported.
        if (branch == null) {
            Toast.makeText(this, R.string.user_should_have_branch_to_add_inventory, Toast.LENGTH_SHORT).show();
            return;
        }

        final boolean createNewItem = createNewItemCheckBox.isChecked();
        if (!createNewItem) {
            final String itemName = PosHelper.toStringOrEmpty(itemNameText.getText());
            // An empty name with a non-empty barcode means the barcode matched no item, so the
            // message includes that barcode.
            if (TextUtils.isEmpty(itemName)) {
                final String barcode = PosHelper.toStringOrEmpty(barcodeText.getText());
                Toast.makeText(this,
                        TextUtils.isEmpty(barcode) ? getString(R.string.enter_item_name) : getString(R.string.no_item_for_barcode) + " " + barcode,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Text that is not an exact key of the map, such as a partial name, is rejected here.
            final Item item = (Item) itemsByName.get(itemName);
            if (item == null) {
                Toast.makeText(this, getString(R.string.item_not_found), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (ApplicationEx.getDatabase().hasNewSchema()) {
            PosHelper.showUpdateDialog(
                    this,
                    getString(R.string.update_app_to_modify_items)
            );
            return;
        }

        final String quantityTextValue = PosHelper.toStringOrEmpty(quantityText.getText());
        final String priceTextValue = PosHelper.toStringOrEmpty(stockPriceText.getText());
        if (TextUtils.isEmpty(quantityTextValue)) {
            Toast.makeText(this, R.string.enter_quantity, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(priceTextValue)) {
            Toast.makeText(this, R.string.enter_price, Toast.LENGTH_SHORT).show();
            return;
        }

        double quantity;
        try {
            quantity = Double.parseDouble(quantityTextValue);
        } catch (Exception e) {
            Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
            return;
        }

        // Zero and negative quantities are rejected; a fractional value such as 2.5 is accepted
        // here.
        if (quantity <= 0) {
            Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
            return;
        }

        double price;
        try {
            price = Double.parseDouble(priceTextValue);
        } catch (Exception e) {
            Toast.makeText(this, R.string.invalid_price, Toast.LENGTH_SHORT).show();
            return;
        }

        // The purchase price must be strictly positive.
        if (price <= 0) {
            Toast.makeText(this, R.string.invalid_price, Toast.LENGTH_SHORT).show();
            return;
        }

        // The selling price is optional: empty text leaves it null, while text that does not parse
        // stops the submit. It is read whether or not its container is visible.
        final String sellingPriceTextValue = PosHelper.toStringOrEmpty(sellingPriceText.getText());
        Double sellingPrice = null;
        if (!TextUtils.isEmpty(sellingPriceTextValue)) {
            try {
                sellingPrice = Double.parseDouble(sellingPriceTextValue);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.invalid_selling_price), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        boolean producedItem = false;
        // Produced items need an explicit confirmation before stock is added; new items never ask
        // for one.
        if (!createNewItemCheckBox.isChecked()) {
            final Item item = (Item) itemsByName.get(PosHelper.toStringOrEmpty(itemNameText.getText()));
            // produced is a nullable Boolean, so null counts as not produced.
            if (item != null && item.produced != null && item.produced) {
                producedItem = true;
            }
        }

        if (producedItem) {
            // Copied into a final so the dialog lambda can capture it.
            final Double finalSellingPrice = sellingPrice;
            // Submission goes on only from the Yes button; No just closes the dialog.
            PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setTitle(R.string.confirm_action)
                    .setMessage(R.string.confirm_produced_item_inventory_add)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(android.R.string.yes, (dialog, which) ->
                            submitInventory(finalSellingPrice, price, quantity, createNewItem))
                    .setNegativeButton(android.R.string.no, null));
            return;
        }

        submitInventory(sellingPrice, price, quantity, createNewItem);
    }

    private void submitInventory(Double sellingPrice, double price, double quantity, boolean createNewItem) {
        // Shown before the chain starts and dismissed by both the success and the failure handler.
        progressDialog = PosHelper.showProgressDialog(
            this,
            getString(R.string.action_in_progress),
            getString(R.string.please_wait),
            true
        );

        // buildRequest's result is passed to addStockRequest, whose result goes to onAddSucceeded,
        // and errors are passed to onAddFailed. The first result must be the item name as a
        // String, because addStockRequest casts it.
        buildRequest()
                .then(result -> addStockRequest(createNewItem, quantity, price, sellingPrice, result))
                .then(result -> onAddSucceeded(result))
            .fail(error -> onAddFailed(error));
    }

    /**
     * For a new item, saves it through ItemService.updateItem using the create-section fields,
     * with the name passed as both the first and second argument. Otherwise, returns a result that
     * is already resolved with the selected item's name, or rejected when the name field matches
     * no item.
     */
    private PrintResult buildRequest() {
        if (createNewItemCheckBox.isChecked()) {
            return ItemService.updateItem(
                    newItemNameText.getText(),
                    newItemNameText.getText(),
                    newBarcodeText.getText(),
                    menuText.getText(),
                    categoryText.getText(),
                    newItemPriceText.getText(),
                    newItemPurchasePriceText.getText(),
                    collectLocationText.getText(),
                    null,
                    null,
                    false,
                    directSellCheckBox.isChecked(),
                    taxableCheckBox.isChecked(),
                    true,
                    false,
                    null,
                    true
            );
        }

        final PrintResult result = new PrintResult();
        // Looked up again because the name field can change after submit validated it, for example
        // while the produced-item dialog is open.
        final Item item = (Item) itemsByName.get(PosHelper.toStringOrEmpty(itemNameText.getText()));
        if (item == null) {
            result.reject(getString(R.string.invalid_item));
        } else {
            result.resolve(item.name);
        }
        return result;
    }

    /**
     * Sends a stock movement for the current branch and the item name in result, using the cause
     * field text. The purchase price update flag is true only when its box is both visible and
     * checked, so a checked but hidden box has no effect. The price-hint flag is sent as checked,
     * whatever its visibility.
     */
    private Object addStockRequest(boolean createNewItem, double quantity, double price, Double sellingPrice, Object result) {
        logger.info("Item {}. Adding stock.", createNewItem ? "created" : "selected");

        return BackendApi.getInstance().addStockMovement(
                branch.name,
                (String) result,
                true,
                quantity,
                price,
                null,
                null,
                PosHelper.toStringOrEmpty(causeText.getText()),
                null,
                false,
                updatePurchasePriceCheckBox.getVisibility() == VISIBLE && updatePurchasePriceCheckBox.isChecked(),
                sellingPrice,
                addAsPriceHintCheckBox.isChecked()
        );
    }

    /**
     * Marks the add as done, closes the progress dialog, locks the form and shows the print and
     * add-again actions. The returned 0 only continues the chain and is not read here.
     */
    private Object onAddSucceeded(Object result) {
        inventoryAdded = true;
        dismissProgress();

        setFormLocked(true);
        afterAddActionsLayout.setVisibility(VISIBLE);

        Toast.makeText(this, getString(R.string.inventory_added), Toast.LENGTH_SHORT).show();
        return 0;
    }

    /**
     * Closes the progress dialog and shows the error text in a toast; the form stays unlocked so
     * the user can retry.
     */
    private void onAddFailed(Object error) {
        dismissProgress();
        logger.warn("Failed to add inventory. error: {}", error);
        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlocks and clears the form and hides the after-add actions; inventoryAdded stays set, so
     * leaving still reports RESULT_OK.
     */
    private void addAnother() {
        setFormLocked(false);
        resetForm();
        afterAddActionsLayout.setVisibility(GONE);
    }

    /**
     * Restores the defaults: both checkboxes on, placeholder menu and category, PURCHASE as the
     * cause and empty text fields. Clearing the barcode and item name fields fires their watchers,
     * which look up the empty text and update the details.
     */
    private void resetForm() {
        directSellCheckBox.setChecked(true);
        taxableCheckBox.setChecked(true);

        categoryText.setText(getString(R.string.no_category));
        // Setting the menu text also triggers a category refresh through the menu watcher.
        menuText.setText(getString(R.string.no_menu));
        refreshMenuAdapter();

        setupCauseDropdown(causeText);

        collectLocationText.setText("");
        barcodeText.setText("");
        itemNameText.setText("");
        newBarcodeText.setText("");
        newItemNameText.setText("");
        newItemPriceText.setText("");
        newItemPurchasePriceText.setText("");
        quantityText.setText("");
        stockPriceText.setText("");
    }

    /**
     * Records the selection and fills the prices and the quantity hint from it; null clears the
     * selection. The purchase price is copied only when it is positive, so otherwise the previous
     * text stays. Example: an item with purchasePrice 8 and quantityType kg gives a stock price of
     * 8 and the quantity label followed by (kg).
     */
    private void showItemDetails(Item item) {
        selectedItem = item;

        if (item != null && item.purchasePrice != null && item.purchasePrice > 0) {
            stockPriceText.setText(PosHelper.formatDecimalNoTrailing(item.purchasePrice));
        }

        // getPrice(true) decides whether a selling price is shown at all, while the field is
        // filled from getPrice(false); a zero price or a null item leaves it empty.
        final double sellingPrice = item == null ? 0 : item.getPrice(true);
        sellingPriceText.setText(sellingPrice == 0 ? "" : PosHelper.formatDecimalNoTrailing(item.getPrice(false)));
        quantityContainer.setHint(
                getString(R.string.quantity) + (item == null || TextUtils.isEmpty(item.quantityType) ? "" : (" (" + PosHelper.toStringOrEmpty(item.quantityType) + ")"))
        );

        // Visibility is recomputed last, because each rule reads selectedItem and the fields set
        // above.
        updatePurchasePriceVisibility();
        updateDirectSellVisibility();
        updateSellingPriceVisibility();
    }

    /**
     * Builds one label entry, from the new-item fields or from the selected item, and opens label
     * printing with it. The quantity must parse as a whole number, so 3 is accepted while 2.5 is
     * refused with an invalid-quantity toast.
     */
    private void printBarcodes() {
        final LabelPrintItem printItem = new LabelPrintItem();
        final ArrayList items = new ArrayList();

        if (createNewItemCheckBox.isChecked()) {
            printItem.itemName = PosHelper.toStringOrEmpty(newItemNameText.getText());
            printItem.barcode = PosHelper.toStringOrEmpty(newBarcodeText.getText());

            final String priceText = PosHelper.toStringOrEmpty(newItemPriceText.getText());
            printItem.price = TextUtils.isEmpty(priceText) ? 0 : Double.parseDouble(priceText);
        } else {
            final String itemName = PosHelper.toStringOrEmpty(itemNameText.getText());
            final Item item = (Item) itemsByName.get(itemName);
            if (item == null) {
                logger.warn("Item not found with display name {} when trying to print barcode", itemName);
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The typed display name is printed rather than item.name, together with the
                // item's price from getPrice(true).
                printItem.itemName = itemName;
                printItem.barcode = item.barcode;
                printItem.price = item.getPrice(true);
            }
        }

        final String quantityText = PosHelper.toStringOrEmpty(this.quantityText.getText());
        try {
            printItem.quantity = Integer.parseInt(quantityText);
        } catch (Exception e) {
            logger.warn("Failed to parse quantity {} to integer. Error: {}", quantityText, e.getLocalizedMessage(), e);
            Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
            return;
        }

        items.add(printItem);
        startActivity(
                LabelPrintActivity.createIntent(this, items, true)
        );
    }

    private void setupListeners() {
        // Direct sell controls the collect location, still subject to isLocationEnabled, and the
        // new item's selling price input.
        directSellCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            collectLocationContainer.setVisibility(
                    isChecked && isLocationEnabled() ? VISIBLE : GONE
            );
            newItemPriceContainer.setVisibility(!isChecked ? GONE : VISIBLE);
        });

        createNewItemCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Switching to creation clears the existing selection first, so the visibility
                // rules see no item.
                showItemDetails(null);
                itemCreateLayout.expand();
                itemSelectorLayout.collapse();

                // Focus moves to the new barcode field after 900 ms, and the keyboard is hidden.
                newBarcodeText.postDelayed(() -> {
                    newBarcodeText.requestFocus();
                    PosHelper.hideKeyboard(this);
                }, 900);
            } else {
                itemCreateLayout.collapse();
                itemSelectorLayout.expand();

                // Switching back restores the details of the item still named in the field, if
                // there is one.
                final Item item = (Item) itemsByName.get(PosHelper.toStringOrEmpty(itemNameText.getText()));
                if (item != null) {
                    showItemDetails(item);
                }
            }

            // The stock price row is hidden for new items; for them, the purchase price field
            // writes into stockPriceText instead.
            stockPriceContainer.setVisibility(isChecked ? GONE : VISIBLE);
            updatePurchasePriceVisibility();
            updateDirectSellVisibility();
            updateSellingPriceVisibility();
        });

        // Flags that stop the barcode and item name fields from updating each other in a loop
        final boolean[] skipBarcodeUpdate = {false};
        final boolean[] skipItemUpdate = {false};

        barcodeText.addTextChangedListener(new TextChangeListener() {

            // Runs on the handler after the debounce. It sets skipItemUpdate around the name
            // change, so the name watcher does not write the barcode back, and then shows the
            // matched item or clears the selection.
            void applyBarcodeMatch(boolean[] skipItemUpdate) {
                final Item item = (Item) itemsByBarcode.get(PosHelper.toStringOrEmpty(barcodeText.getText()));

                skipItemUpdate[0] = true;
                itemNameText.setText(item == null ? "" : item.displayName);
                skipItemUpdate[0] = false;
                showItemDetails(item);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every barcode edit is copied into the new-item barcode field, including edits
                // made while the skip flag is set.
                newBarcodeText.setText(s);
                if (!skipBarcodeUpdate[0]) {
                    // Each edit cancels the pending lookup, so only text left unchanged for 700 ms
                    // is matched. Typing 1, 2 and 3 quickly runs a single lookup for 123.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> applyBarcodeMatch(skipItemUpdate), 700);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextWatcherDefaults.onTextChanged(this, s, start, before, count);
            }
        });

        itemNameText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                final String itemName = PosHelper.toStringOrEmpty(itemNameText.getText());
                // Choosing the entry equal to getClearInputText empties the field; that setText
                // re-enters this watcher with empty text, which then takes the normal path.
                if (TextUtils.equals(StringConstants.getClearInputText(), itemName) && !TextUtils.isEmpty(itemName)) {
                    itemNameText.setText("");
                    return;
                }

                // The name is copied into the new-item name field before the skip check, so it is
                // copied on every edit.
                newItemNameText.setText(itemName);

                if (!skipItemUpdate[0]) {
                    final Item item = (Item) itemsByName.get(itemName);
                    // skipBarcodeUpdate stops the barcode watcher from scheduling a lookup that
                    // would write the name back. A name with no item, or an item without a
                    // barcode, clears the barcode.
                    skipBarcodeUpdate[0] = true;
                    barcodeText.setText(item == null || item.barcode == null ? "" : item.barcode);
                    skipBarcodeUpdate[0] = false;
                    showItemDetails(item);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextWatcherDefaults.onTextChanged(this, s, start, before, count);
            }
        });

        newItemPurchasePriceText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps stockPriceText, which submit reads as the price, equal to the new item's
                // purchase price.
                stockPriceText.setText(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextWatcherDefaults.onTextChanged(this, s, start, before, count);
            }
        });

        okButton.setOnClickListener(v -> submit());
        addAgainButton.setOnClickListener(v -> addAnother());
        printBarcodesButton.setOnClickListener(v -> printBarcodes());

        stockPriceText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the purchase price option on every edit, since it compares this
                // text with the stored price.
                updatePurchasePriceVisibility();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextWatcherDefaults.onTextChanged(this, s, start, before, count);
            }
        });

        updateSellingPriceCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateSellingPriceVisibility());
    }

    private boolean isLocationEnabled() {
        // True for restaurants or when PosHelper.isKotBotEnabled holds; it decides whether
        // location choices are offered at all.
        return ApplicationEx.isRestaurant() || PosHelper.isKotBotEnabled();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference changes that arrive after the activity is gone are ignored.
        if (PosHelper.isActivityGone(this)) {
            return;
        }

        // Only the item download time key rebuilds the item adapter; all other keys are ignored.
        if ("ITEM_DOWNLOAD_TIME".equals(key)) {
            refreshItemAdapter();
        }
    }
}
