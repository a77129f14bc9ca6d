/*
 * Shows the receipt being built at a point-of-sale screen as a list of item cards and turns taps
 * on cards, the toolbar and the bottom panel into edits of that receipt. All receipt state lives
 * in a ReceiptFragmentContainer supplied by the host activity; DefaultReceiptContainer is an
 * in-memory version of it. Most actions start another activity with a numeric request code, and
 * onActivityResult dispatches on that code to apply the result. Guarded actions first run
 * ApplicationEx.checkPrivilege behind a progress dialog, then either go ahead or open
 * PermissionElevationActivity, whose result comes back through onActivityResult. Items are stored
 * by item key, so any edit to a field in the key must either rekey the entry or merge it into an
 * existing line. After each change, totals are recomputed from a freshly built Receipt.
 */
package com.alrirel.pos.ui;

import app.cards.ReceiptItemCard;

import app.callback.BackendApi;

import app.customerdisplay.CustomerDisplayDispatcher;

import app.util.PosHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import receipt.pricing.AmountCalculator.PriceType;
import receipt.pricing.DefaultAmountCalculator;
import receipt.upload.ReceiptUploader;

import styleables.StyleableIds;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptItemAddition;
import com.alrirel.pos.data.ReceiptPrint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptFragment extends Fragment implements CardsView.CardsViewActionListener, ReceiptItemCard.ReceiptItemCardListener {
    private static final Logger logger = LoggerFactory.getLogger(ReceiptFragment.class);

    private View bottomLayout;
    private View saveView;

    private View chargeView;
    private TextView chargeAmountText;

    private View discountView;
    private TextView discountText;
    private TextView promotionalDiscountText;

    private View promotionalDiscountView;

    private View tableNumberAndCustomerView;
    private TextView tableNumberText;
    private TextView roomNumberText;
    private TextView customerText;

    private View itemCountView;
    private TextView itemCountText;

    private CardsView cardsView;
    /**
     * Set in onAttach to the host activity. Every read and write of receipt data goes through it;
     * the fragment itself only holds the cards that mirror the container's item map.
     */
    private ReceiptFragmentContainer container;

    private ImageButton deleteDiscountButton;
    private ImageButton backButton;

    private Toolbar toolbar;

    /**
     * Shown while a privilege check is running. Each path calls dismissGatheringDialog before
     * assigning a new one, so at most one gathering dialog is held at a time.
     */
    private ProgressDialog gatheringDialog;
    /**
     * Assigned only by the delayed post in saveReceipt, and only if the save has not finished by
     * then. It is dismissed in onReceiptSaved and in onDestroyView.
     */
    private ProgressDialog processingDialog;

    private View bottomLayoutSeparator;
    private TextView saveText;

    /**
     * Clearing the field after dismissal makes repeat calls do nothing, so the callbacks and
     * onDestroyView can all call this without tracking whether a dialog is open.
     */
    private void dismissGatheringDialog() {
        if (gatheringDialog != null) {
            PosHelper.dismissDialogSafely(gatheringDialog);
            gatheringDialog = null;
        }
    }

    private void dismissProcessingDialog() {
        if (processingDialog != null) {
            PosHelper.dismissDialogSafely(processingDialog);
            processingDialog = null;
        }
    }

    /**
     * Does a linear scan that compares item keys rather than object identity, so a parcelled copy
     * of an item still finds its card. Returns null if no card has a matching key.
     */
    private ReceiptItemCard findCard(ReceiptItem item) {
        int cardCount = cardsView.getCardCount();

        for (int i = 0; i < cardCount; i++) {
            ReceiptItemCard card = (ReceiptItemCard) cardsView.getCard(i);
            if (PosHelper.buildItemKey(card.getReceiptItem()).equals(PosHelper.buildItemKey(item))) {
                return card;
            }
        }
        return null;
    }

    /**
     * Puts the currency code and one space in front of the formatted net amount of all items. For
     * example, code "USD" gives "USD " followed by formatPrice's text; an empty or null code gives
     * the price text alone.
     */
    private String formatTotal(Receipt receipt) {
        String currencyCode = PosHelper.getCurrencyCode();
        return (TextUtils.isEmpty(currencyCode) ? "" : (currencyCode + " ")) + PosHelper.formatPrice(receipt.getNetAmount(PriceType.ALL_ITEMS));
    }

    /**
     * Read from the layout in onInflate, which runs before onCreateView. When false, the fragment
     * is display only: the toolbar, bottom panel and discount delete button are hidden, no click
     * listeners are set, and cards get a null listener.
     */
    private boolean actionsVisible = true;

    /**
     * Central dispatcher for every screen this fragment starts. Codes 3, 6 and 10 are acted on
     * whatever the result code is; the switch runs only on RESULT_OK; cancelled results for codes
     * 7 and 4 re-enable the bottom panel that the charge or save path disabled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The bottom panel's enabled flag is the guard against double taps in onCharge and
        // onSaveRequested. Once payment returns, it is re-enabled for any result, and control
        // still falls through so that RESULT_OK clears the receipt in case 3.
        if (requestCode == 3) {
            bottomLayout.setEnabled(true);
        } else if (requestCode == 6) {
            container.onReceiptSaved();
            return;
        }

        // Code 10 comes from the customer print screen. Its result code picks the message in the
        // order-placed dialog rather than deciding whether anything happens.
        if (requestCode == 10) {
            showOrderPlacedDialog(resultCode == Activity.RESULT_OK);
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The discount arrives as entered, for example 10 meaning 10 percent.
                // onItemDiscountSet converts a percentage into a fraction before storing it.
                case 1: { // item discount
                    ReceiptItem receiptItem = data.getParcelableExtra("RECEIPT_ITEM");
                    double discount = data.getDoubleExtra("DISCOUNT", 0.0d);
                    boolean isPercentage = data.getBooleanExtra("IS_PERCENTAGE", true);
                    onItemDiscountSet(receiptItem, discount, isPercentage);
                    break;
                }
                case 2: { // receipt discount
                    double discount = data.getDoubleExtra("DISCOUNT", 0.0d);
                    boolean isPercentage = data.getBooleanExtra("IS_PERCENTAGE", true);
                    onReceiptDiscountSet(discount, isPercentage);
                    break;
                }
                // The receipt is cleared before the container hears about the charge, so the
                // fragment is already empty when the host reacts.
                case 3: { // payment
                    clearReceipt();
                    container.onCharge();
                    break;
                }
                // The elevation screen reports which privilege was granted. Payment starts only
                // when that name matches, so any other returned name leaves the panel disabled.
                case 4: { // permission for charge
                    if (TextUtils.equals("Charge", data.getStringExtra("PRIVILEGE"))) {
                        startPayment();
                    }
                    break;
                }
                case 5: { // permission for price change
                    if (TextUtils.equals("Change Price At Sale", data.getStringExtra("PRIVILEGE"))) {
                        ReceiptItem receiptItem = data.getParcelableExtra("PARCELABLE");
                        startPriceEntry(receiptItem);
                    }
                    break;
                }
                // CUSTOM_BOOLEAN echoes the saveRequested flag that startAdditionalDetails passed
                // in. When it is true, onAdditionalDetailsSet saves the receipt right after
                // storing the details.
                case 7: { // table number, customer and other details
                    int newTableNumber = data.getIntExtra("TABLE_NUMBER", -1);
                    int newRoomNumber = data.getIntExtra("ROOM_NUMBER", -1);
                    String newCustomerName = data.getStringExtra("CUSTOMER_NAME");
                    String newTags = data.getStringExtra("TAGS");
                    String newDeliveryType = data.getStringExtra("DELIVERY_TYPE");
                    double newServiceCharge = data.getDoubleExtra("SERVICE_CHARGE", 0.0d);
                    String newStewardName = data.getStringExtra("STEWARD");
                    boolean saveRequested = data.getBooleanExtra("CUSTOM_BOOLEAN", false);
                    onAdditionalDetailsSet(newTableNumber, newRoomNumber, newCustomerName, newTags, newDeliveryType, newServiceCharge,
                            newStewardName, saveRequested);
                    break;
                }
                // Both privilege names are accepted because onRemoveRequested asks for either one,
                // depending on whether any receipt print exists.
                case 8: { // permission for voiding an item
                    if (TextUtils.equals("Delete Receipts", data.getStringExtra("PRIVILEGE")) ||
                            TextUtils.equals("Void Order Before Receipt Print", data.getStringExtra("PRIVILEGE"))) {
                        ReceiptItem receiptItem = data.getParcelableExtra("PARCELABLE");
                        voidReceiptItem(receiptItem);
                        Toast.makeText(
                                getContext(),
                                getString(R.string.item_removed),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    break;
                }
                // The parcelled item is the temporary copy from setQuantityWithPrivilege, and its
                // quantity is the requested new one. The live entry is looked up again by key,
                // because editing the parcelled copy would not change the receipt.
                case 9: { // permission for reducing quantity
                    if (TextUtils.equals("Delete Receipts", data.getStringExtra("PRIVILEGE")) ||
                            TextUtils.equals("Void Order Before Receipt Print", data.getStringExtra("PRIVILEGE"))) {
                        ReceiptItem targetReceiptItem = data.getParcelableExtra("PARCELABLE");

                        String itemKey = PosHelper.buildItemKey(targetReceiptItem);
                        ReceiptItem receiptItem = (ReceiptItem) container.getReceiptItems().get(itemKey);
                        if (receiptItem != null) {
                            setItemQuantity(receiptItem, targetReceiptItem.quantity);
                            Toast.makeText(
                                    getContext(),
                                    R.string.quantity_set,
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            logger.warn(
                                    "ReceiptFragment - Receipt item not found after privilege check to set quantity. key: {}",
                                    itemKey
                            );
                        }
                    }
                    break;
                }
                // A zero or negative quantity is ignored, so removing an item goes through
                // onRemoveRequested instead.
                case 11: { // quantity entered
                    double newQuantity = data.getDoubleExtra("VALUE", 0.0d);
                    if (newQuantity > 0) {
                        ReceiptItem sourceReceiptItem = data.getParcelableExtra("CONTEXT_DATA");
                        Objects.requireNonNull(sourceReceiptItem);

                        String itemKey = PosHelper.buildItemKey(sourceReceiptItem);
                        ReceiptItem receiptItem = (ReceiptItem) container.getReceiptItems().get(itemKey);

                        if (receiptItem != null) {
                            boolean noReceiptPrints = container.getReceiptPrints().isEmpty();

                            // A change needs no privilege when it does not drop below the printed
                            // quantity and it either raises the quantity or no receipt print
                            // exists. Example: quantity 5, printed 2, no prints: 3 goes through
                            // directly, but 1 needs a privilege. Once a receipt print exists, any
                            // reduction, such as 5 to 4, needs one.
                            if (receiptItem.printedQuantity <= newQuantity && (newQuantity >= receiptItem.quantity || noReceiptPrints)) {
                                setItemQuantity(receiptItem, newQuantity);
                            } else {
                                dismissGatheringDialog();

                                gatheringDialog = PosHelper.showProgressDialog(
                                        getContext(),
                                        getString(R.string.gathering_information),
                                        getString(R.string.please_wait),
                                        true
                                );

                                // The privilege depends on whether a receipt has been printed,
                                // which matches the check in onRemoveRequested.
                                String privilegeName = (noReceiptPrints ? "Void Order Before Receipt Print" : "Delete Receipts");
                                ApplicationEx.checkPrivilege(
                                        privilegeName,
                                        hasVoidItemPrivilege -> setQuantityWithPrivilege(receiptItem, newQuantity, privilegeName, (Boolean) hasVoidItemPrivilege));
                            }
                        } else {
                            logger.warn("ReceiptFragment - Unable to find receipt item of card in receiptItems. Key: {}", itemKey);
                        }
                    }
                    break;
                }
                // A price of zero is allowed and a negative price is ignored.
                case 12: { // price entered
                    double newPrice = data.getDoubleExtra("VALUE", 0d);
                    if (newPrice >= 0) {
                        ReceiptItem sourceReceiptItem = data.getParcelableExtra("CONTEXT_DATA");
                        Objects.requireNonNull(sourceReceiptItem);

                        String targetItemKey = PosHelper.buildItemKey(sourceReceiptItem);
                        ReceiptItem targetReceiptItem = (ReceiptItem) container.getReceiptItems().get(targetItemKey);
                        if (targetReceiptItem != null) {
                            ReceiptItemCard targetCard = null;
                            int n = cardsView.getCardCount();

                            for (int i = 0; i < n; i++) {
                                ReceiptItemCard card = (ReceiptItemCard) cardsView.getCard(i);
                                if (TextUtils.equals(PosHelper.buildItemKey(card.getReceiptItem()), targetItemKey)) {
                                    targetCard = card;
                                    break;
                                }
                            }

                            if (targetCard != null) {
                                // The price is part of the key, so the key the item would have
                                // after the change is rebuilt here from its current fields plus
                                // the new price.
                                String newItemKey = PosHelper.buildItemKeyFromParts(
                                        targetReceiptItem.itemName,
                                        targetReceiptItem.additions,
                                        targetReceiptItem.additionQuantities,
                                        targetReceiptItem.mealCourse,
                                        newPrice,
                                        targetReceiptItem.giftCardCode
                                );

                                ReceiptItem existingReceiptItem = (ReceiptItem) container.getReceiptItems().get(newItemKey);
                                // If another line already uses the new key, the two lines merge.
                                // Example: Tea at 100 with quantity 2 is repriced to 120 while Tea
                                // at 120 with quantity 1 exists; the 120 line becomes 3 and the
                                // 100 line and its card are removed.
                                if (existingReceiptItem != null && !newItemKey.equals(targetItemKey)) {
                                    existingReceiptItem.quantity += targetReceiptItem.quantity;
                                    removeItem(targetReceiptItem);
                                    // removeItem has just removed the target's card, so the card
                                    // to refresh is looked up again from the surviving line.
                                    targetCard = findCard(existingReceiptItem);
                                    if (targetCard != null) {
                                        targetCard.refresh();
                                    }
                                    Toast.makeText(
                                            getContext(),
                                            getString(R.string.item_merged),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    // The merge path never changes targetReceiptItem.itemPrice, so
                                    // the value logged is still the old price.
                                    logger.info(
                                            "ReceiptFragment - setPrice - item merged due to price change. receipt: {}, item key {}, old price: {}",
                                            container.getClientRef(), newItemKey, targetReceiptItem.itemPrice
                                    );
                                } else {
                                    // The price must change before rekeyItem runs, because
                                    // rekeyItem builds the new key from the item's current fields
                                    // and needs the old key only to find the entry.
                                    double previousPrice = targetReceiptItem.itemPrice;
                                    targetReceiptItem.itemPrice = newPrice;
                                    targetCard.setReceiptItem(targetReceiptItem);
                                    container.rekeyItem(targetItemKey);

                                    logger.info(
                                            "ReceiptFragment - setPrice - item price updated. receipt: {}, old item key: {}, old price: {}, new price: {}",
                                            container.getClientRef(), targetItemKey, previousPrice, newPrice
                                    );
                                }

                                refreshTotals();
                            } else {
                                logger.warn("ReceiptFragment - setPrice - failed to find an item card with key {}", targetItemKey);
                            }
                        } else {
                            logger.warn("ReceiptFragment - Unable to find receipt item of card in receiptItems. Key: {}", targetItemKey);
                        }
                    }
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else if (requestCode == 7) {
            if (data == null || data.getBooleanExtra("CUSTOM_BOOLEAN", false)) {
                bottomLayout.setEnabled(true);
            }
        } else if (requestCode == 4) {
            bottomLayout.setEnabled(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAddDiscount(ReceiptItemCard card) {
        Intent intent = ItemDiscountActivity.createIntent(getContext(), card.getReceiptItem());
        startActivityForResult(intent, 1);
    }

    /**
     * Fails fast if the host activity does not implement ReceiptFragmentContainer, because every
     * method depends on the container field set here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(getActivity() instanceof ReceiptFragmentContainer)) {
            throw new IllegalStateException("Parent activity of ReceiptFragment must be a ReceiptFragmentContainer");
        }

        container = (ReceiptFragmentContainer) getActivity();
    }

    /**
     * Swipe dismiss is turned off in onCreateView; card actions arrive through the
     * ReceiptItemCardListener callbacks instead of these generic ones.
     */
    @Override
    public void onCardClicked(AbstractCard card) {
        // Ignore
    }

    @Override
    public void onCardDismissUndone(AbstractCard card) {
        // Ignore
    }

    @Override
    public void onCardDismissed(AbstractCard card) {
        // Ignore
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {
        // Ignore
    }

    /**
     * The item is looked up by name in the local database; if it is not found, nothing happens.
     * The picker starts with the current addition names and quantities selected.
     */
    @Override
    public void onChangeAdditions(ReceiptItemCard card) {
        ReceiptItem receiptItem = card.getReceiptItem();
        Item item = ApplicationEx.getDatabase().getItem(
                receiptItem.itemName);

        if (item != null) {
            Set<String> selectedNames = new HashSet<>(receiptItem.additions.keySet());
            PosHelper.showAdditionPicker(
                    getContext(),
                    item,
                    selectedNames,
                    receiptItem.additionQuantities,
                    additions -> onAdditionsChanged(item, receiptItem, card, (List<ReceiptItemAddition>) additions)
            );
        }
    }

    /**
     * The new maps follow the picker's order; a name that appears twice keeps its last price and
     * quantity. The new key is built from them before any change, so this method can decide
     * between merging and editing in place.
     */
    private void onAdditionsChanged(Item item, ReceiptItem receiptItem, ReceiptItemCard card, List<ReceiptItemAddition> additions) {
        LinkedHashMap<String, Double> additionMap = new LinkedHashMap<>();
        HashMap<String, Double> additionQuantityMap = new HashMap<>();

        for (ReceiptItemAddition addition : additions) {
            additionMap.put(addition.name, addition.price);
            additionQuantityMap.put(addition.name, addition.quantity);
        }

        String newItemKey = PosHelper.buildItemKeyFromParts(
                item.name,
                additionMap,
                additionQuantityMap,
                receiptItem.mealCourse,
                receiptItem.itemPrice,
                receiptItem.giftCardCode
        );

        ReceiptItem existingReceiptItem = (ReceiptItem) container.getReceiptItems().get(newItemKey);
        // Comparing with the current key stops a line from merging into itself when the same
        // additions are chosen again.
        if (existingReceiptItem != null && !newItemKey.equals(PosHelper.buildItemKey(receiptItem))) {
            existingReceiptItem.quantity += receiptItem.quantity;
            removeItem(receiptItem);

            ReceiptItemCard mergedCard = findCard(existingReceiptItem);
            if (mergedCard != null) {
                mergedCard.refresh();
            }

            Toast.makeText(
                    getContext(),
                    getString(R.string.item_merged),
                    Toast.LENGTH_SHORT
            ).show();

            logger.info(
                    "ReceiptFragment - onChangeAdditions - item merged after addition change. receipt: {}, merged item key: {}",
                    container.getClientRef(), newItemKey
            );
        } else {
            // The old key is captured before the additions are replaced, since rekeyItem needs the
            // old key to find the entry.
            String oldItemKey = PosHelper.buildItemKey(receiptItem);

            receiptItem.additions = additionMap;
            receiptItem.additionQuantities = additionQuantityMap;
            receiptItem.updateAdditionCollectLocations(item);

            card.refresh();

            container.rekeyItem(oldItemKey);

            logger.info(
                    "ReceiptFragment - onChangeAdditions - additions changed. receipt: {}, old item key: {}, new additions: {}",
                    container.getClientRef(), oldItemKey, additions
            );
        }

        refreshTotals();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * The parameter named container shadows the field of the same name, so later code uses
     * this.container when it means the receipt container.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receipt, container, false);

        cardsView = view.findViewById(R.id.receiptItemCardView);
        cardsView.setEmptyLabel(getString(R.string.receipt_is_empty));
        // The hint to add items from the left pane only makes sense in the two-pane layout;
        // otherwise the label is blank.
        cardsView.setInstructionLabel(getResources().getBoolean(R.bool.has_two_panes) ? getString(R.string.add_items_from_left_pane) : "");
        // Swipe removal is disabled so that every removal goes through onRemoveRequested and its
        // void and privilege rules.
        cardsView.setSwipeDismissEnabled(false);
        cardsView.setActionListener(this);

        chargeAmountText = view.findViewById(R.id.chargeAmountText);
        discountText = view.findViewById(R.id.discountTextView);
        promotionalDiscountText = view.findViewById(R.id.promotionalDiscountTextView);
        tableNumberText = view.findViewById(R.id.numberText);
        roomNumberText = view.findViewById(R.id.roomNumberText);
        customerText = view.findViewById(R.id.customerText);
        itemCountText = view.findViewById(R.id.itemCountText);

        bottomLayout = view.findViewById(R.id.bottomLayout);
        chargeView = view.findViewById(R.id.chargeView);
        saveView = view.findViewById(R.id.saveView);
        tableNumberAndCustomerView = view.findViewById(R.id.tableNumberAndCustomerView);
        discountView = view.findViewById(R.id.discountView);
        promotionalDiscountView = view.findViewById(R.id.promotionalDiscountView);
        itemCountView = view.findViewById(R.id.itemCountView);
        deleteDiscountButton = view.findViewById(R.id.deleteDiscountButton);
        backButton = view.findViewById(R.id.backButton);

        toolbar = view.findViewById(R.id.toolbar_actionbar);

        bottomLayoutSeparator = view.findViewById(R.id.bottomLayoutSeparator);
        saveText = view.findViewById(R.id.saveText);

        toolbar.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
        deleteDiscountButton.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);

        // Customer users get a different menu resource, so setMenuItemsVisible has to allow for
        // items missing from the inflated menu.
        toolbar.inflateMenu(ApplicationEx.isCustomerUser() ? R.menu.receipt_menu_customer : R.menu.receipt_menu);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        // this.container here is the host activity, not the ViewGroup parameter; only MainActivity
        // hosts get the darker toolbar.
        if (this.container instanceof MainActivity) {
            toolbar.setBackgroundColor(view.getResources().getColor(R.color.theme_primary_less_dark));
        }

        if (actionsVisible) {
            discountView.setOnClickListener(this::onDiscountClicked);
            tableNumberAndCustomerView.setOnClickListener(this::onTableNumberClicked);
            chargeView.setOnClickListener(this::onChargeClicked);
            saveView.setOnClickListener(this::onSaveClicked);
            deleteDiscountButton.setOnClickListener(this::onDeleteDiscountClicked);
        }

        // Menu items start hidden. refreshCards shows them again if the container already holds
        // items, for example after a configuration change.
        setMenuItemsVisible(false);
        refreshCards();
        updateLayoutForMode();

        return view;
    }

    /**
     * Returns true only for the three ids it handles. Clearing the receipt asks for confirmation
     * first; the dialog's negative button has no action.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionTableNumberAndCustomer: {
                startAdditionalDetails(false, false, false, false);
                return true;
            }
            case R.id.actionDiscount: {
                startDiscountEntry();
                return true;
            }
            case R.id.actionDelete: {
                PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(getContext(), R.style.CustomAlertDialog)
                        .setTitle(R.string.clear_receipt)
                        .setMessage(R.string.clear_receipt_confirmation)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(android.R.string.yes, this::onClearConfirmed)
                        .setNegativeButton(android.R.string.no, null));
                return true;
            }
            default: {
                return false;
            }
        }
    }

    private void onDiscountClicked(View view) {
        startDiscountEntry();
    }

    private void onTableNumberClicked(View view) {
        startAdditionalDetails(false, false, false, false);
    }

    private void onChargeClicked(View view) {
        onCharge();
    }

    private void onSaveClicked(View view) {
        onSaveRequested();
    }

    private void onDeleteDiscountClicked(View view) {
        onDeleteDiscount();
    }

    /**
     * The container's onClear runs after the local reset. DefaultReceiptContainer throws
     * UnsupportedOperationException from onClear, so a host using it must override this callback.
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        clearReceipt();
        container.onClear();
    }

    /**
     * Dialogs are dismissed with the view so they do not outlive the window they were shown over.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dismissProcessingDialog();
        dismissGatheringDialog();
    }

    /**
     * Reads index 0 of the styleable array as the actions-visible flag, with true as the default,
     * and recycles the TypedArray as the API requires.
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.RECEIPT_FRAGMENT);
        actionsVisible = a.getBoolean(0, true);
        a.recycle();
    }

    /**
     * Removal is free only when nothing of this item has gone to the kitchen or bar and no receipt
     * print exists. Otherwise it counts as a void and needs a privilege, and the item is recorded
     * in the void items.
     */
    @Override
    public void onRemoveRequested(ReceiptItemCard card) {
        boolean noReceiptPrints = container.getReceiptPrints().isEmpty();
        ReceiptItem receiptItem = card.getReceiptItem();

        if (receiptItem.printedQuantity == 0 && noReceiptPrints) {
            logger.info(
                    "ReceiptFragment - Item removed but no kot/bot/receipt printed. removing without voiding. receipt: {}, item key: {}",
                    container.getClientRef(), PosHelper.buildItemKey(receiptItem)
            );
            removeItem(receiptItem);
        } else {
            logger.info(
                    "ReceiptFragment - Item removed. Need voiding. checking privilege and voiding. receipt: {}, item key: {}",
                    container.getClientRef(), PosHelper.buildItemKey(receiptItem)
            );

            dismissGatheringDialog();

            gatheringDialog = PosHelper.showProgressDialog(
                    getContext(),
                    getString(R.string.gathering_information),
                    getString(R.string.please_wait),
                    true
            );

            String privilegeName = noReceiptPrints ? "Void Order Before Receipt Print" : "Delete Receipts";
            ApplicationEx.checkPrivilege(
                    privilegeName,
                    hasVoidItemPrivilege -> onVoidAuthorized(privilegeName, receiptItem, (Boolean) hasVoidItemPrivilege)
            );
        }
    }

    /**
     * Called from the privilege callback. If the privilege is missing, the elevation screen
     * returns under code 8, which voids the item and shows a toast.
     */
    private void onVoidAuthorized(String privilegeName, ReceiptItem receiptItem, Boolean hasVoidItemPrivilege) {
        dismissGatheringDialog();

        if (!hasVoidItemPrivilege) {
            Intent intent = PermissionElevationActivity.createIntent(
                    getContext(),
                    privilegeName,
                    "Void receipt item",
                    receiptItem
            );

            startActivityForResult(intent, 8);
        } else {
            voidReceiptItem(receiptItem);
        }
    }

    /**
     * The progress dialog covers the asynchronous privilege lookup; onPriceChangeAuthorized
     * dismisses it before branching.
     */
    @Override
    public void onSetPriceRequested(ReceiptItemCard card) {
        dismissGatheringDialog();

        gatheringDialog = PosHelper.showProgressDialog(
                getContext(),
                getString(R.string.gathering_information),
                getString(R.string.please_wait),
                true
        );

        ApplicationEx.checkPrivilege(
                "Change Price At Sale",
                hasChangePrivilege -> onPriceChangeAuthorized(card, (Boolean) hasChangePrivilege)
        );
    }

    /**
     * Without the privilege, the item travels through the elevation screen as PARCELABLE and comes
     * back under code 5, which opens price entry.
     */
    private void onPriceChangeAuthorized(ReceiptItemCard card, Boolean hasChangePrivilege) {
        dismissGatheringDialog();

        if (!hasChangePrivilege) {
            Intent intent = PermissionElevationActivity.createIntent(
                    getContext(),
                    "Change Price At Sale",
                    "Change price at sale",
                    card.getReceiptItem()
            );

            startActivityForResult(intent, 5);
        } else {
            startPriceEntry(card.getReceiptItem());
        }
    }

    /**
     * The item itself is passed as context data and returns as CONTEXT_DATA under code 11. If the
     * item is not in the database, soldBy is passed as null.
     */
    @Override
    public void onSetQuantityRequested(ReceiptItemCard card) {
        ReceiptItem receiptItem = card.getReceiptItem();
        Item item = ApplicationEx.getDatabase().getItem(
                receiptItem.itemName);
        Intent intent = QuantityPickerActivity.createIntent(
                getContext(),
                getString(R.string.enter_quantity),
                receiptItem.itemDisplayName,
                receiptItem.quantity,
                false,
                item == null ? null : item.soldBy,
                receiptItem
        );

        startActivityForResult(intent, 11);
    }

    /**
     * Rebuilds every card from the container's map in its iteration order. An empty map hides the
     * bottom panel, the details row, the menu items and the discount panel.
     */
    public void refreshCards() {
        cardsView.clearCards();

        if (!container.getReceiptItems().isEmpty()) {
            updateCustomerLabels();
            setMenuItemsVisible(true);

            if (actionsVisible) {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            for (ReceiptItem item : (Collection<ReceiptItem>) container.getReceiptItems().values()) {
                cardsView.addCard(
                        new ReceiptItemCard(item, actionsVisible ? this : null, false),
                        false
                );
            }

            updateDiscountLabel();

            discountView.setVisibility(container.getDiscount() > 0 ? View.VISIBLE : View.GONE);

            refreshTotals();
        } else {
            bottomLayout.setVisibility(View.GONE);
            tableNumberAndCustomerView.setVisibility(View.GONE);
            setMenuItemsVisible(false);
            discountView.setVisibility(View.GONE);
        }
    }

    /**
     * Without the privilege, the elevation screen gets a copy with the requested quantity, and the
     * live item stays unchanged until code 9 returns.
     */
    private void setQuantityWithPrivilege(ReceiptItem receiptItem, double quantity, String privilegeName, Boolean hasVoidItemPrivilege) {
        dismissGatheringDialog();

        if (!hasVoidItemPrivilege) {
            ReceiptItem tempVoidItem = new ReceiptItem(receiptItem);
            tempVoidItem.quantity = quantity;

            Intent intent = PermissionElevationActivity.createIntent(
                    getContext(),
                    privilegeName,
                    "Void receipt item",
                    tempVoidItem
            );

            startActivityForResult(intent, 9);
        } else {
            setItemQuantity(receiptItem, quantity);
        }
    }

    /**
     * backButton is bound in onCreateView, so these setters must be called only after the view
     * exists.
     */
    public void setBackClickListener(View.OnClickListener onClickListener) {
        backButton.setOnClickListener(onClickListener);
    }

    public void setBackButtonVisible(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * All details are written to the container before the labels and totals are refreshed, and the
     * save happens last, so the saved receipt includes the new values.
     */
    private void onAdditionalDetailsSet(int newTableNumber, int newRoomNumber, String customerName, String tags, String deliveryType,
                                        double serviceCharge, String stewardName, boolean saveRequested) {
        container.setTableNumber(newTableNumber);
        container.setRoomNumber(newRoomNumber);
        container.setCustomerName(customerName);
        container.setTags(tags);
        container.setDeliveryType(deliveryType);
        container.setServiceCharge(serviceCharge);
        container.setSteward(stewardName);

        logger.info(
                "ReceiptFragment - Receipt additional details selected. receipt: {}, table: {}, room: {}, customer: {}, tags: {}, delivery: {}, service charge: {}, steward: {}",
                container.getClientRef(), newTableNumber, newRoomNumber, customerName, tags, deliveryType, serviceCharge, stewardName
        );

        updateCustomerLabels();
        refreshTotals();

        if (saveRequested) {
            saveReceipt();
        }
    }

    /**
     * The enabled flag makes repeat taps do nothing while a charge is in progress. Code 3, a
     * cancelled code 4 and clearReceipt set it back.
     */
    private void onCharge() {
        logger.info("ReceiptFragment - onCharge: {}", container.getClientRef());

        if (!bottomLayout.isEnabled()) {
            return;
        }

        bottomLayout.setEnabled(false);

        dismissGatheringDialog();

        gatheringDialog = PosHelper.showProgressDialog(
                getContext(),
                getString(R.string.gathering_information),
                getString(R.string.please_wait),
                true
        );

        ApplicationEx.checkPrivilege("Charge", hasChargePrivilege -> onChargeAuthorized((Boolean) hasChargePrivilege));
    }

    private void onChargeAuthorized(final Boolean hasChargePrivilege) {
        dismissGatheringDialog();

        if (!hasChargePrivilege) {
            Intent intent = PermissionElevationActivity.createIntent(getContext(), "Charge", "Charge receipt", null);
            startActivityForResult(intent, 4);
        } else {
            startPayment();
        }
    }

    /**
     * Puts back the same discount defaults that reset() uses: zero, percentage mode.
     */
    private void onDeleteDiscount() {
        logger.info("ReceiptFragment - onDeleteDiscount: {}", container.getClientRef());
        container.setDiscount(0.0);
        container.setPercentageDiscount(true);
        animateDiscountPanel(false);
        refreshTotals();
    }

    /**
     * Percentages are stored as fractions, so 10 becomes 0.1, while fixed amounts are kept as
     * entered. If the key no longer matches a live item, only the totals are refreshed.
     */
    private void onItemDiscountSet(ReceiptItem receiptItem, double discount, boolean isPercentage) {
        String key = PosHelper.buildItemKey(receiptItem);
        ReceiptItem targetReceiptItem = (ReceiptItem) container.getReceiptItems().get(key);

        if (targetReceiptItem != null) {
            targetReceiptItem.isPercentageDiscount = isPercentage;
            targetReceiptItem.discount = isPercentage ? discount / 100 : discount;

            int size = cardsView.getCardCount();

            logger.info("ReceiptFragment - Item discount set. receipt: {}, item key: {}, discount: {}, is percentage: {}",
                    container.getClientRef(), key, targetReceiptItem.discount, targetReceiptItem.isPercentageDiscount);
            for (int i = 0; i < size; i++) {
                ReceiptItemCard card = ((ReceiptItemCard) cardsView.getCard(i));
                if (key.equals(PosHelper.buildItemKey(card.getReceiptItem()))) {
                    card.setReceiptItem(targetReceiptItem);
                    break;
                }
            }
        }
        refreshTotals();
    }

    /**
     * Called when the receipt becomes empty. Totals are refreshed first, so the charge and save
     * labels and the customer display show the empty receipt.
     */
    private void hideBottomPanel() {
        setMenuItemsVisible(false);
        refreshTotals();
        bottomLayout.setVisibility(View.GONE);
        discountView.setVisibility(View.GONE);
        tableNumberAndCustomerView.setVisibility(View.GONE);
    }

    /**
     * Entering 0 hides the panel. The value is stored as a fraction when it is a percentage: 15
     * percent is stored as 0.15, and startDiscountEntry multiplies it by 100 to show 15 again.
     */
    private void onReceiptDiscountSet(double discount, boolean isPercentage) {
        animateDiscountPanel(discount > 0);
        container.setDiscount(isPercentage ? discount / 100 : discount);
        container.setPercentageDiscount(isPercentage);
        updateDiscountLabel();
        refreshTotals();
        logger.info("ReceiptFragment - Receipt discount set. receipt: {}, discount: {}, is percentage: {}",
                container.getClientRef(), container.getDiscount(), container.isPercentageDiscount());
    }

    /**
     * Outside restaurant mode, the table is forced to 0, so only a non-empty customer name is
     * needed to save directly.
     */
    private void onSaveRequested() {
        logger.info("ReceiptFragment - onSaveButtonClicked: {}", container.getClientRef());
        if (!bottomLayout.isEnabled()) {
            return;
        }

        bottomLayout.setEnabled(false);

        if (!ApplicationEx.isRestaurant()) {
            container.setTableNumber(0);
        }

        if (container.getTableNumber() >= 0 && !TextUtils.isEmpty(container.getCustomerName())) {
            saveReceipt();
        } else {
            // Otherwise the details screen is opened. It requires a table unless saving without
            // one is allowed, and it hands the save request back with its result.
            startAdditionalDetails(
                    !PosHelper.allowSavingWithoutTable(),
                    false,
                    true,
                    true
            );
        }
    }

    /**
     * Sends all current details to the details screen; its result comes back under code 7.
     */
    private void startAdditionalDetails(boolean forceTableSelect, boolean forceCustomerSelect, boolean forceSelectAtLeastOneField, boolean saveRequested) {
        Intent intent = ReceiptAdditionalDetailsActivity.createIntent(
                getContext(),
                container.getClientRef(),
                container.getTableNumber(),
                container.getRoomNumber(),
                container.getCustomerName(),
                container.getTags(),
                container.getDeliveryType(),
                container.getServiceCharge(),
                container.getSteward(),
                forceTableSelect,
                forceCustomerSelect,
                forceSelectAtLeastOneField,
                saveRequested,
                null,
                false
        );
        startActivityForResult(intent, 7);
    }

    /**
     * Removes both the card and the map entry by key. When no cards are left, the client ref,
     * discount and table are reset; other fields such as room and customer are left as they are.
     */
    private void removeItem(ReceiptItem item) {
        ReceiptItemCard card = findCard(item);
        if (card != null) {
            cardsView.removeCard(card);
        }

        container.getReceiptItems().remove(PosHelper.buildItemKey(item));

        refreshTotals();

        if (cardsView.getCardCount() == 0) {
            container.setClientRef("0");
            container.setDiscount(0.0);
            container.setPercentageDiscount(true);
            container.setTableNumber(-1L);
            hideBottomPanel();
        }
    }

    /**
     * A one-element array acts as a mutable flag that the lambdas can capture. If the save has not
     * finished 500 ms later, the delayed post shows the processing dialog; a quick save shows
     * none.
     */
    private void saveReceipt() {
        final boolean[] receiptSaveCompleted = {false};

        bottomLayout.postDelayed(() -> showProcessingDialogAfterDelay(receiptSaveCompleted), 500);

        // openedTimestamp is kept for a receipt that was reopened and is set to the creation time
        // for a new one.
        Receipt receipt = container.buildReceipt(Receipt.Status.PREPARING);
        receipt.createdTimestamp = System.currentTimeMillis();
        if (receipt.openedTimestamp == 0) {
            receipt.openedTimestamp = receipt.createdTimestamp;
        }

        if (!TextUtils.isEmpty(receipt.customerName)) {
            Customer customer = ApplicationEx.getDatabase().getCustomer(receipt.customerName);
            if (customer != null) {
                receipt.customerDisplayName = customer.displayName;
            }
        }

        logger.info("ReceiptFragment - Saving receipt: {}\n{}", receipt.clientRef, receipt.toFormattedJsonString());

        // The receipt is stored locally before the upload starts, so a failed upload still leaves
        // it saved and queued for later.
        PosHelper.saveReceiptAndSync(receipt, false);

        Runnable receiptSavedTask = () -> onReceiptSaved(receipt);

        boolean isLazySyncServer = PosHelper.isLazyServerSync();
        ReceiptUploader.uploadPendingReceipts(
                serverSyncSucceeded -> ReceiptFragment.onReceiptAdded(receiptSaveCompleted, isLazySyncServer, receiptSavedTask, (Boolean) serverSyncSucceeded));

        // With lazy sync the save result is shown without waiting for the upload
        if (isLazySyncServer) {
            // The flag is set before the task runs, so the delayed post will not show a processing
            // dialog after the result.
            receiptSaveCompleted[0] = true;
            receiptSavedTask.run();
        }
    }

    private void onSavedDialogDismissed(DialogInterface dialog) {
        container.onReceiptSaved();
    }

    /**
     * Static and driven only by its arguments. In non-lazy mode, the saved task runs after the
     * upload attempt whether or not it succeeded; in lazy mode, saveReceipt has already run it.
     */
    private static void onReceiptAdded(boolean[] receiptSaveCompleted, boolean isLazySyncServer,
                                       Runnable receiptSavedTask, Boolean serverSyncSucceeded) {
        receiptSaveCompleted[0] = true;
        if (!serverSyncSucceeded) {
            logger.info("ReceiptFragment - Failed to add receipt. Uploaded will be re-attempted when re-connected to backend.");
        }

        if (!isLazySyncServer) {
            receiptSavedTask.run();
        }
    }

    private void onOrderPlacedDismissed(DialogInterface dialog) {
        container.onReceiptSaved();
    }

    /**
     * The audit record is written even if the window has closed. Only the UI steps after the
     * activity check are skipped.
     */
    private void onReceiptSaved(Receipt receipt) {
        logger.info("ReceiptFragment - Receipt saved. {}", receipt.clientRef);
        BackendApi.getInstance().addAuditRecord("order_saved", "Order saved. Ref: " + receipt.clientRef + ". total: " + receipt.getNetAmount(PriceType.ALL_ITEMS));

        FragmentActivity activity = getActivity();
        if (activity == null || PosHelper.isActivityGone(activity)) {
            logger.info("ReceiptFragment - Window has been closed before receipt save completed. {}", receipt.clientRef);
            return;
        }

        dismissProcessingDialog();

        clearReceipt();
        MainActivity.clearSearchOnResume = true;

        // Receipts with nothing for the kitchen or bar finish with a toast, and the container is
        // notified at once.
        if (!receipt.hasKitchenOrBarItems(true)) {
            logger.info("ReceiptFragment - Receipt saved, and no KOT/BOT items to print. {}", receipt.clientRef);
            Toast.makeText(
                    activity,
                    ApplicationEx.isCustomerUser() ? R.string.order_placed : R.string.receipt_saved,
                    Toast.LENGTH_LONG
            ).show();
            container.onReceiptSaved();
        } else {
            // Printing uses the cached copy returned by PosHelper.getCachedReceipt, not the
            // receipt built during the save.
            Receipt cachedReceipt = PosHelper.getCachedReceipt(receipt);
            // Customer users go to the print screen under code 10. If no intent is produced, the
            // order-placed dialog is shown directly.
            if (ApplicationEx.isCustomerUser()) {
                Intent intent = PrintKitchenOrderActivity.createIntent(
                        getContext(),
                        cachedReceipt,
                        null,
                        true
                );
                if (intent != null) {
                    logger.info("ReceiptFragment - Receipt saved. Launching customer KOT print dialog. {}", receipt.clientRef);
                    startActivityForResult(intent, 10);
                } else {
                    logger.info("ReceiptFragment - Showing customer order placed notification. {}", receipt.clientRef);
                    showOrderPlacedDialog(true);
                }
            } else if (cachedReceipt.hasUnPrintedItems()) {
                logger.info("ReceiptFragment - Has un printed KOT/BOT items. {}", receipt.clientRef);
                Intent intent = PrintKitchenOrderActivity.createIntent(
                        getContext(),
                        cachedReceipt,
                        getString(R.string.receipt_saved),
                        false
                );
                if (intent != null) {
                    logger.info("ReceiptFragment - Launching KOT/BOT print dialog. {}", receipt.clientRef);
                    startActivityForResult(intent, 6);
                } else {
                    container.onReceiptSaved();
                }
            } else {
                // Nothing is left to print, so only a confirmation is shown; dismissing it
                // notifies the container.
                PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(getContext(), R.style.CustomAlertDialog)
                        .setTitle(R.string.receipt_saved)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(this::onSavedDialogDismissed));
            }
        }
    }

    /**
     * Runs 500 ms after saveReceipt starts. It does nothing if the save is done or the activity
     * has gone.
     */
    private void showProcessingDialogAfterDelay(boolean[] receiptSaveCompleted) {
        FragmentActivity activity = getActivity();
        if (!receiptSaveCompleted[0] && activity != null && !PosHelper.isActivityGone(activity)) {
            processingDialog = PosHelper.showProgressDialog(
                    getContext(),
                    getString(R.string.processing_order),
                    getString(R.string.please_wait),
                    true
            );
        }
    }

    /**
     * The dialog cannot be cancelled, so the OK button is the only way out, and it leads to
     * container.onReceiptSaved. A failed order adds the alert icon.
     */
    private void showOrderPlacedDialog(boolean orderPlaced) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialog)
                .setTitle(R.string.order_placed)
                .setMessage(orderPlaced ? R.string.order_placed_message : R.string.place_order_error)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this::onOrderPlacedDismissed)
                .setCancelable(false);

        if (!orderPlaced) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }

        PosHelper.showBuilderDialogSafely(builder);
    }

    /**
     * Finds the card by key. When a reduction cuts into printed units, or any receipt print
     * exists, the removed units are recorded as a void. Example: quantity 5, printed 3, no prints,
     * new 1: 2 units are voided and printedQuantity becomes 1. Reducing 5 to 4 in the same case
     * voids nothing.
     */
    private void setItemQuantity(ReceiptItem receiptItem, double newQuantity) {
        String key = PosHelper.buildItemKey(receiptItem);
        int cardCount = cardsView.getCardCount();

        for (int i = 0; i < cardCount; i++) {
            ReceiptItemCard card = (ReceiptItemCard) cardsView.getCard(i);
            String cardItemKey = PosHelper.buildItemKey(card.getReceiptItem());
            if (cardItemKey.equals(key)) {
                logger.info(
                        "ReceiptFragment - setQuantity - receipt: {}, item key: {}, current quantity: {}, new quantity: {}",
                        container.getClientRef(), key, receiptItem.quantity, newQuantity
                );

                boolean hasReceiptPrints = !container.getReceiptPrints().isEmpty();

                if (receiptItem.quantity > newQuantity && (receiptItem.printedQuantity > newQuantity || hasReceiptPrints)) {
                    // The void entry is a separate copy, so later edits to the live line do not
                    // change the recorded void.
                    ReceiptItem itemVoided = new ReceiptItem(receiptItem);
                    // With receipt prints, every removed unit is voided; otherwise only the
                    // printed units above the new quantity are voided.
                    itemVoided.quantity = (hasReceiptPrints ? receiptItem.quantity : receiptItem.printedQuantity) - newQuantity;
                    itemVoided.printedQuantity = 0;

                    if (receiptItem.printedQuantity > newQuantity) {
                        receiptItem.printedQuantity = newQuantity;
                    }

                    addVoidItem(itemVoided);

                    logger.info(
                            "ReceiptFragment - setQuantity - Added to void items. voided quantity: {}, original item printed quantity: {}",
                            itemVoided.quantity, receiptItem.printedQuantity
                    );
                }

                receiptItem.quantity = newQuantity;
                card.setReceiptItem(receiptItem);
                refreshTotals();
                return;
            }
        }

        // Reached only if no card shares the item's key; the quantity is then left unchanged.
        logger.warn("ReceiptFragment - setQuantity - card not found with receiptItem: {}", key);
    }

    /**
     * The quantity picker is reused to enter a price. The item returns as CONTEXT_DATA under code
     * 12.
     */
    private void startPriceEntry(ReceiptItem receiptItem) {
        Intent intent = QuantityPickerActivity.createIntent(
                getContext(),
                getString(R.string.enter_price),
                receiptItem.itemDisplayName,
                receiptItem.itemPrice,
                false,
                null,
                receiptItem
        );
        startActivityForResult(intent, 12);
    }

    /**
     * Payment gets a receipt built with COMPLETED status from the current state; the result comes
     * back under code 3.
     */
    private void startPayment() {
        Intent intent = PaymentActivity.createIntent(getContext(), container.buildReceipt(Receipt.Status.COMPLETED));
        startActivityForResult(intent, 3);
    }

    /**
     * Showing makes the panel visible at once so the slide-in can be seen. Hiding sets GONE only
     * when the animation ends, so the panel stays visible while it slides out.
     */
    private void animateDiscountPanel(boolean show) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), show ? R.anim.emerge_from_bottom : R.anim.disappear_to_bottom);
        if (show) {
            discountView.setVisibility(View.VISIBLE);
        } else {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    discountView.setVisibility(View.GONE);
                }
            });
        }
        discountView.startAnimation(anim);
    }

    private void setMenuItemsVisible(boolean visible) {
        Menu menu = toolbar.getMenu();
        if (menu != null) {
            MenuItem deleteMenuItem = menu.findItem(R.id.actionDelete);
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(visible);
            }

            MenuItem discountMenuItem = menu.findItem(R.id.actionDiscount);
            if (discountMenuItem != null) {
                discountMenuItem.setVisible(visible);
            }

            MenuItem tableNumberAndCustomerMenuItem = menu.findItem(R.id.actionTableNumberAndCustomer);
            if (tableNumberAndCustomerMenuItem != null) {
                tableNumberAndCustomerMenuItem.setVisible(visible);
            }
        }
    }

    /**
     * The stored fraction is turned back into the percentage the user typed, for example 0.15 to
     * 15; fixed amounts pass through unchanged.
     */
    private void startDiscountEntry() {
        logger.info("ReceiptFragment - startReceiptDiscountActivity. {}", container.getClientRef());
        double discount = container.getDiscount();
        boolean isPercentage = container.isPercentageDiscount();
        Intent intent = ReceiptDiscountActivity.createIntent(
                getContext(),
                isPercentage ? discount * 100 : discount,
                isPercentage
        );
        startActivityForResult(intent, 2);
    }

    /**
     * Table and room labels show only in restaurant mode and for values above 0, so the -1 reset
     * value hides them. The customer label prefers the database display name, falls back to the
     * raw name, and is hidden when empty.
     */
    private void updateCustomerLabels() {
        long tableNumber = container.getTableNumber();
        long roomNumber = container.getRoomNumber();

        tableNumberText.setText(getString(R.string.table_pre) + tableNumber);
        roomNumberText.setText(getString(R.string.room_number_pre) + roomNumber);

        String customerName = container.getCustomerName();
        Customer customer = TextUtils.isEmpty(customerName) ? null : ApplicationEx.getDatabase().getCustomer(customerName);
        customerText.setText(customer != null ? customer.displayName : customerName);

        tableNumberText.setVisibility(ApplicationEx.isRestaurant() && tableNumber > 0 ? View.VISIBLE : View.GONE);
        roomNumberText.setVisibility(ApplicationEx.isRestaurant() && roomNumber > 0 ? View.VISIBLE : View.GONE);
        customerText.setVisibility(TextUtils.isEmpty(customerText.getText()) ? View.GONE : View.VISIBLE);
        tableNumberAndCustomerView.setVisibility(
                tableNumberText.getVisibility() == View.VISIBLE || customerText.getVisibility() == View.VISIBLE ||
                        roomNumberText.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE
        );
    }

    /**
     * Only writes text when a discount exists; otherwise the old text stays, and callers hide the
     * panel instead. Example: 0.15 as a percentage gives formatDecimal(15) followed by "%
     * Discount".
     */
    private void updateDiscountLabel() {
        double discount = container.getDiscount();
        boolean isPercentage = container.isPercentageDiscount();
        if (discount > 0) {
            discountText.setText((isPercentage ? PosHelper.formatDecimal(discount * 100) + "% Discount" : PosHelper.formatDecimal(discount) + " Discount"));
        }
    }

    /**
     * Each call asks the container for a new Receipt, so totals always come from the current
     * container state rather than from cached figures.
     */
    private void refreshTotals() {
        Receipt receipt = container.buildReceipt(Receipt.Status.PREPARING);
        updateTotalsView(receipt);
    }

    /**
     * Returns early before onCreateView has bound the views, because bottomLayoutSeparator is
     * still null then. Customer users do not get the charge button.
     */
    public void updateLayoutForMode() {
        if (!PosHelper.isFragmentUsable(this) || bottomLayoutSeparator == null) {
            return;
        }

        boolean customerUser = ApplicationEx.isCustomerUser();
        bottomLayoutSeparator.setVisibility(customerUser ? View.GONE : View.VISIBLE);
        chargeView.setVisibility(customerUser ? View.GONE : View.VISIBLE);
        refreshTotals();
    }

    /**
     * The save button shows the total only for customer users. The customer-facing display is
     * updated only when this fragment is in editing mode.
     */
    private void updateTotalsView(Receipt receipt) {
        String amount = formatTotal(receipt);

        chargeAmountText.setText(PosHelper.getChargeLabel(getContext()) + " (" + amount + ")");
        saveText.setText(ApplicationEx.isCustomerUser() ? getString(R.string.place_order) + " (" + amount + ")" : PosHelper.getSaveLabel(getContext()));

        if (actionsVisible) {
            CustomerDisplayDispatcher.show(receipt, false);
        }

        double promotionalDiscount = DefaultAmountCalculator.INSTANCE.promotionalDiscountTotal(receipt, PriceType.ALL_ITEMS);
        promotionalDiscountView.setVisibility(promotionalDiscount > 0 ? View.VISIBLE : View.GONE);
        promotionalDiscountText.setText(getString(R.string.promotional_discount) + ": " + PosHelper.formatPrice(promotionalDiscount));

        int numberOfItems = receipt.getTotalItemCount();
        // The item and unit counts appear only when the shared preference is on and the receipt
        // has at least one item.
        boolean showItemCount = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.show_item_counts_in_order_entry), false);
        itemCountView.setVisibility(showItemCount && numberOfItems > 0 ? View.VISIBLE : View.GONE);
        itemCountText.setText("Total Items: " + numberOfItems + "  Total Units: " + PosHelper.formatDecimal(receipt.getTotalUnitCount()));
    }

    /**
     * addVoidItem runs first and stores this same instance in the void items, changing its
     * quantity and printedQuantity; removeItem then takes it out of the live items.
     */
    private void voidReceiptItem(ReceiptItem receiptItem) {
        addVoidItem(receiptItem);
        removeItem(receiptItem);
        logger.info("ReceiptFragment - Item voided. receipt: {}, item key: {}", container.getClientRef(), PosHelper.buildItemKey(receiptItem));
    }

    /**
     * Voids with the same key are merged by adding quantities. Example: an existing void of 2 and
     * a new void of 3 give one entry of 5. The argument instance replaces the old entry, and it
     * takes the old entry's printed quantity, or 0 if there was none.
     */
    private void addVoidItem(ReceiptItem receiptItem) {
        LinkedHashMap<String, ReceiptItem> voidItems = container.getVoidItems();
        String itemKey = PosHelper.buildItemKey(receiptItem);
        ReceiptItem existingVoidedItem = voidItems.get(itemKey);

        if (existingVoidedItem != null) {
            receiptItem.quantity += existingVoidedItem.quantity;
        }

        receiptItem.printedQuantity = (existingVoidedItem == null ? 0.0 : existingVoidedItem.printedQuantity);
        voidItems.put(itemKey, receiptItem);
    }

    /**
     * clearReceipt runs first, so no cards or state from the previous receipt remain. Full receipt
     * JSON is logged only when asked.
     */
    public void loadReceipt(Receipt receipt, boolean newReceipt, boolean logDetails) {
        if (logDetails) {
            logger.info("ReceiptFragment - Loading receipt {} \n{}", receipt.clientRef, receipt.toFormattedJsonString());
        }

        clearReceipt();
        container.loadFrom(receipt, newReceipt);
        updateCustomerLabels();
        setMenuItemsVisible(true);

        if (actionsVisible) {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        for (ReceiptItem receiptItem : (Collection<ReceiptItem>) container.getReceiptItems().values()) {
            cardsView.addCard(
                    new ReceiptItemCard(receiptItem, actionsVisible ? this : null, false),
                    false
            );
        }

        updateDiscountLabel();

        discountView.setVisibility(container.getDiscount() > 0 ? View.VISIBLE : View.GONE);

        refreshTotals();
    }

    /**
     * The first item of a new receipt changes the "0" client ref into the current time in
     * milliseconds. The bottom panel slides in only if it was hidden.
     */
    public void addItem(Item item, LinkedHashMap<String, Double> selectedAdditions,
                        Map<String, Double> additionQuantities, String mealCourse, double itemPrice,
                        String giftCardCode) {
        if (TextUtils.equals(container.getClientRef(), "0")) {
            container.setClientRef(String.valueOf(System.currentTimeMillis()));
        }

        setMenuItemsVisible(true);

        if (bottomLayout.getVisibility() == View.GONE) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.emerge_from_bottom));
        }

        final ReceiptItem receiptItem = PosHelper.getOrCreateReceiptItem(container, item, selectedAdditions, additionQuantities, mealCourse, itemPrice, giftCardCode);

        // Built after getOrCreateReceiptItem, so the totals shown at the end include the new or
        // increased line.
        Receipt receipt = container.buildReceipt(Receipt.Status.PREPARING);
        boolean found = false;
        int cardCount = cardsView.getCardCount();

        for (int i = 0; i < cardCount; i++) {
            ReceiptItemCard card = (ReceiptItemCard) cardsView.getCard(i);
            String itemKey = PosHelper.buildItemKey(receiptItem);
            if (PosHelper.buildItemKey(card.getReceiptItem()).equals(itemKey)) {
                found = true;
                card.setReceiptItem(receiptItem);
                cardsView.scrollToCard(i);

                // A card already on screen animates after 100 ms; otherwise a 500 ms delay leaves
                // room for scrollToCard to bring it into view.
                long delay = (i >= cardsView.getFirstVisiblePosition() && i <= cardsView.getLastVisiblePosition() ? 100 : 500);

                cardsView.postDelayed(card::playGrowAnimation, delay);

                break;
            }
        }

        if (!found) {
            cardsView.addCard(new ReceiptItemCard(receiptItem, actionsVisible ? this : null, false), true);
        }

        updateTotalsView(receipt);
    }

    /**
     * Resets the container before clearing the cards, and re-enables the bottom panel so that
     * charge and save accept taps again for the next receipt.
     */
    public void clearReceipt() {
        container.reset();
        cardsView.clearCards();
        bottomLayout.setEnabled(true);
        hideBottomPanel();
    }

    /**
     * Contract the host must meet. Map and list types are raw, so the fragment casts values to
     * ReceiptItem where it reads them.
     */
    public interface ReceiptFragmentContainer {
        long getTableNumber();

        void onReceiptSaved();

        void setDeliveryType(String deliveryType);

        String getDeliveryType();

        Receipt buildReceipt(Receipt.Status status);

        void onCharge();

        List getReceiptPrints();

        void setClientRef(String clientRef);

        String getClientRef();

        LinkedHashMap getVoidItems();

        LinkedHashMap getReceiptItems();

        void rekeyItem(String key);

        void onClear();

        void setPercentageDiscount(boolean isPercentageDiscount);

        void setSteward(String s);

        void setTableNumber(long tableNumber);

        String getTags();

        boolean isPercentageDiscount();

        void setDiscount(double discount);

        String getCustomerName();

        double getDiscount();

        void setTags(String tags);

        String getSteward();

        void setCustomerName(String customerName);

        void loadFrom(Receipt receipt, boolean creatingNew);

        void reset();

        double getServiceCharge();

        void setServiceCharge(double newServiceCharge);

        long getRoomNumber();

        void setRoomNumber(long newRoomNumber);
    }

    /**
     * In-memory container. Its onClear, onCharge and onReceiptSaved throw
     * UnsupportedOperationException, so a host has to override them. saveState and restoreState
     * move the whole state through a parcelled Receipt.
     */
    public static class DefaultReceiptContainer implements ReceiptFragmentContainer {
        private double discount = 0.0;
        /**
         * Evaluated when each instance is created and again in reset(), so a changed setting
         * applies to the next receipt.
         */
        private double serviceCharge = defaultServiceCharge();
        private LinkedHashMap<String, ReceiptItem> receiptItems = new LinkedHashMap<>();
        private boolean percentageDiscount = true;
        /**
         * -1 is the unset value set by reset and removeItem; onSaveRequested treats any negative
         * table as missing.
         */
        private long tableNumber = -1L;
        private long roomNumber = -1L;
        private String customerName;
        private String tags;
        private String deliveryType;
        private String steward = ApplicationEx.getUserName();
        private LinkedHashMap<String, ReceiptItem> voidItems = new LinkedHashMap<>();
        private List<ReceiptPrint> receiptPrints = new ArrayList<>();
        /**
         * "0" marks a receipt with no reference yet; addItem replaces it on the first item.
         */
        private String clientRef = "0";

        /**
         * Converts the configured percentage into a fraction, so 10 becomes 0.1. Explicit service
         * charge mode starts at 0.
         */
        public static double defaultServiceCharge() {
            return PosHelper.isExplicitServiceCharge() ? 0.0d : PosHelper.getServiceCharge() / 100.0;
        }

        public double getDiscount() {
            return discount;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        public boolean isPercentageDiscount() {
            return percentageDiscount;
        }

        public void setPercentageDiscount(boolean percentageDiscount) {
            this.percentageDiscount = percentageDiscount;
        }

        public long getTableNumber() {
            return tableNumber;
        }

        public void setTableNumber(long tableNumber) {
            this.tableNumber = tableNumber;
        }

        public String getCustomerName() {
            return customerName;
        }

        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getSteward() {
            return steward;
        }

        public void setSteward(String steward) {
            this.steward = steward;
        }

        @Override
        public double getServiceCharge() {
            return serviceCharge;
        }

        @Override
        public void setServiceCharge(double serviceCharge) {
            this.serviceCharge = serviceCharge;
        }

        @Override
        public long getRoomNumber() {
            return roomNumber;
        }

        @Override
        public void setRoomNumber(long roomNumber) {
            this.roomNumber = roomNumber;
        }

        public long getOpenedTimestamp() {
            return openedTimestamp;
        }

        public void setOpenedTimestamp(long openedTimestamp) {
            this.openedTimestamp = openedTimestamp;
        }

        public String getSplitParent() {
            return splitParent;
        }

        public void setSplitParent(String splitParent) {
            this.splitParent = splitParent;
        }

        private long openedTimestamp;
        private String splitParent;

        /**
         * Builds a new Receipt on every call. The item arrays are new, but they hold the same
         * ReceiptItem instances as the maps, so changing an array element changes the live line.
         */
        public Receipt buildReceipt(Receipt.Status status) {
            Receipt receipt = new Receipt();
            receipt.openedTimestamp = getOpenedTimestamp();
            receipt.clientRef = getClientRef();
            receipt.status = status;
            receipt.discount = getDiscount();
            receipt.tableNumber = getTableNumber();
            receipt.roomNumber = (int) getRoomNumber();
            receipt.customerName = getCustomerName();

            if (!TextUtils.isEmpty(receipt.customerName)) {
                Customer customer = ApplicationEx.getDatabase().getCustomer(receipt.customerName);
                if (customer != null) {
                    receipt.customerDisplayName = customer.displayName;
                    receipt.customerAddress = customer.address;
                    receipt.customerTelephone = customer.contactNumber;
                }
            }

            receipt.splitParent = getSplitParent();
            receipt.tags = getTags();
            receipt.deliveryType = getDeliveryType();
            receipt.serviceCharge = getServiceCharge();
            receipt.isPercentageDiscount = isPercentageDiscount();
            // Tax rates are set up as percentages and stored on the receipt as fractions, the same
            // way as the service charge.
            receipt.tax1 = PosHelper.getTax1() / 100.0;
            receipt.tax2 = PosHelper.getTax2() / 100.0;
            receipt.tax1DisplayName = PosHelper.getTax1DisplayName();
            receipt.tax2DisplayName = PosHelper.getTax2DisplayName();
            receipt.steward = getSteward();
            receipt.smsReceiptRetry = ApplicationEx.hasDialogSms();
            // An empty steward falls back to the current user, so a built receipt has a steward
            // name whenever the user name is set.
            if (TextUtils.isEmpty(receipt.steward)) {
                receipt.steward = ApplicationEx.getUserName();
            }
            receipt.items = getReceiptItems().values().toArray(new ReceiptItem[0]);
            receipt.voidItems = getVoidItems().values().toArray(new ReceiptItem[0]);
            receipt.receiptPrints = getReceiptPrints().toArray(new ReceiptPrint[0]);
            receipt.isPostDiscountServiceCharge = !PosHelper.isServiceChargeBeforeDiscount();
            // Promotions are applied after items and discounts are set, since they depend on them.
            receipt.applyPromotions();

            // For client refs with this prefix, the integration fields are copied from the stored
            // receipt with the same ref, so a rebuild does not lose them.
            if (PosHelper.toStringOrEmpty(receipt.clientRef).startsWith("upiper")) {
                Receipt upiperReceipt = ApplicationEx.getDatabase().getReceipt(receipt.clientRef);
                if (upiperReceipt != null) {
                    receipt.integrator = upiperReceipt.integrator;
                    receipt.aggregator = upiperReceipt.aggregator;
                    receipt.aggregatorId = upiperReceipt.aggregatorId;
                    receipt.integratorStatus = upiperReceipt.integratorStatus;
                    receipt.notes = upiperReceipt.notes;
                }
            }

            return receipt;
        }

        public LinkedHashMap<String, ReceiptItem> getReceiptItems() {
            return receiptItems;
        }

        public String getClientRef() {
            return clientRef;
        }

        public void setClientRef(String clientRef) {
            this.clientRef = clientRef;
        }

        public String getDeliveryType() {
            return deliveryType;
        }

        public void setDeliveryType(String deliveryType) {
            this.deliveryType = deliveryType;
        }

        public LinkedHashMap<String, ReceiptItem> getVoidItems() {
            return voidItems;
        }

        public List<ReceiptPrint> getReceiptPrints() {
            return this.receiptPrints;
        }

        public void onClear() {
            throw new UnsupportedOperationException("Receipt clear callback is not handled");
        }

        /**
         * Does nothing when the old key is absent. The remove and put move the entry to the end of
         * the map's order, so refreshCards will then show that line last.
         */
        public void rekeyItem(String previousKey) {
            ReceiptItem receiptItem = getReceiptItems().get(previousKey);
            if (receiptItem != null) {
                getReceiptItems().remove(previousKey);
                getReceiptItems().put(PosHelper.buildItemKey(receiptItem), receiptItem);
            }
        }

        public void onCharge() {
            throw new UnsupportedOperationException("Charge callback is not handled");
        }

        public void onReceiptSaved() {
            throw new UnsupportedOperationException("Receipt save callback is not handled");
        }

        /**
         * A new receipt gets a fresh ref and copies of the items with printedQuantity reset to 0,
         * and it drops the void items, split parent and opened time. Receipt prints are copied in
         * both cases. Items that share a key collapse into the last one.
         */
        public void loadFrom(Receipt receipt, boolean newReceipt) {
            setOpenedTimestamp(newReceipt ? 0 : receipt.openedTimestamp);
            setClientRef(newReceipt ? String.valueOf(System.currentTimeMillis()) : receipt.clientRef);
            setDiscount(receipt.discount);
            setTableNumber(receipt.tableNumber);
            setRoomNumber(receipt.roomNumber);
            setCustomerName(receipt.customerName);
            setSplitParent(newReceipt ? null : receipt.splitParent);
            setTags(receipt.tags);
            setDeliveryType(receipt.deliveryType);
            setServiceCharge(receipt.serviceCharge);
            setPercentageDiscount(receipt.isPercentageDiscount);
            setSteward(newReceipt ? ApplicationEx.getUserName() : receipt.steward);
            getReceiptItems().clear();
            getVoidItems().clear();
            getReceiptPrints().clear();

            for (ReceiptItem item : receipt.items) {
                if (newReceipt) {
                    item = new ReceiptItem(item);
                    item.printedQuantity = 0;
                }
                getReceiptItems().put(PosHelper.buildItemKey(item), item);
            }

            if (!newReceipt) {
                for (ReceiptItem item : receipt.voidItems) {
                    getVoidItems().put(PosHelper.buildItemKey(item), item);
                }
            }

            // receiptPrints may be absent on a receipt and is skipped then; items and voidItems
            // are iterated without such a check.
            if (receipt.receiptPrints != null) {
                for (ReceiptPrint print : receipt.receiptPrints) {
                    getReceiptPrints().add(print);
                }
            }
        }

        /**
         * Restores the same defaults as a freshly built instance, including a recomputed service
         * charge and the current user as steward.
         */
        public void reset() {
            setOpenedTimestamp(0L);
            setClientRef("0");
            setDiscount(0.0);
            setTableNumber(-1L);
            setRoomNumber(-1L);
            setCustomerName(null);
            setSplitParent(null);
            setTags(null);
            setDeliveryType(null);
            setSteward(ApplicationEx.getUserName());
            setServiceCharge(defaultServiceCharge());
            setPercentageDiscount(true);
            getReceiptItems().clear();
            getVoidItems().clear();
            getReceiptPrints().clear();
        }

        /**
         * Restores with newReceipt false, so the client ref, printed quantities and voids saved by
         * saveState survive the round trip.
         */
        public void restoreState(Bundle savedState) {
            Receipt receipt = savedState.getParcelable("KEY_RECEIPT");
            if (receipt != null) {
                loadFrom(receipt, false);
            }
        }

        /**
         * The state is saved as a PREPARING receipt from buildReceipt, so promotions are applied
         * and customer fields are refreshed on the way out.
         */
        public void saveState(Bundle outState) {
            outState.putParcelable("KEY_RECEIPT", buildReceipt(Receipt.Status.PREPARING));
        }
    }
}
