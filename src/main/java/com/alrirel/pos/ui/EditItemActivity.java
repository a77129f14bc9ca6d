/*
 * Creates a sales item, or edits one, on a single form. With no ITEM extra the form starts empty
 * and saving creates an item; with one the form is filled from it, saving updates it, and delete
 * is offered. The item is shown with either an image or a colour, chosen by two radio buttons. An
 * existing item's image is downloaded in the background and shown only if the user has not already
 * picked a new image. The category dropdown depends on the menu field and is rebuilt on each menu
 * change through MenuTextWatcher; CategoryTextWatcher opens the category editor when its special
 * entry is chosen, and the returned category is filled back in. Saving and deleting go through
 * ItemService promises behind a progress dialog, which each result handler dismisses before it
 * closes the screen or shows the error.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.util.DecimalDigitsInputFilter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.StorageReference;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Category;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.services.ItemService;
import com.alrirel.pos.ui.widget.ColorSelector;
import com.alrirel.pos.ui.widget.ImagePicker;

import app.callback.BackendApi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.cache.AppDataCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditItemActivity extends AppCompatActivity
{
    private static final Logger logger = LoggerFactory.getLogger(EditItemActivity.class);

    /**
     * The item being edited, or null in create mode. It is assigned only in onCreate, and that
     * null check decides new-versus-update on save and whether delete is offered.
     */
    private Item item;
    private EditText nameText;
    private ImagePicker imagePicker;
    private RadioButton imageRadio;
    private RadioButton colorRadio;
    private AppCompatAutoCompleteTextView categoryText;
    private AppCompatAutoCompleteTextView menuText;
    private ColorSelector colorSelector;
    /**
     * Colour from saved state or from the item, pushed into colorSelector in onCreate; saveItem
     * reads the selector, not this field.
     */
    private String selectedColor;
    private AppCompatEditText priceText;
    private AppCompatEditText purchasePriceText;
    private EditText barcodeText;
    private Switch directSellSwitch;
    private Switch inventorySwitch;
    private Switch taxableSwitch;
    private Switch serviceChargeSwitch;
    private View colorImageContainer;
    private ProgressBar imageProgress;
    private AppCompatAutoCompleteTextView collectLocationText;
    /**
     * Set when a save or delete starts. dismissProgressDialog closes it and nulls it, so later
     * calls do nothing.
     */
    private ProgressDialog progressDialog;

    /**
     * Menu names from AppDataCache with the no-menu label first; built once in onCreate and reused
     * by refreshMenuOptions.
     */
    private List menuOptions;

    /**
     * Attached only after onCreate's setText calls, so those initial values do not trigger
     * category refreshes; later menu changes, including the one made in onActivityResult, do.
     */
    private void attachMenuWatcher()
    {
        this.menuText.addTextChangedListener(new MenuTextWatcher(this));
    }

    /**
     * Attached after setup for the same reason, so the initial no-category text never reaches
     * onCategoryEntered.
     */
    private void attachCategoryWatcher()
    {
        this.categoryText.addTextChangedListener(new CategoryTextWatcher(this));
    }

    /**
     * performClick runs the radio's click listener, which switches which of image picker and
     * colour selector is visible. Checking the button alone would not do that.
     */
    private void selectImageOption(boolean hasImage)
    {
        if(hasImage)
        {
            this.imageRadio.performClick();
        }
        else
        {
            this.colorRadio.performClick();
        }
    }

    private void onBackOfficeLinkClicked(View v)
    {
        openBackOfficeWebsite();
    }

    /**
     * Success handler for saveItem. The audit record is tagged add_item or update_item by
     * isNewItem and uses the name field as typed. It returns null only to satisfy the callback's
     * return type.
     */
    private Object onItemSaved(boolean isNewItem, Object o)
    {
        this.dismissProgressDialog();

        FirebaseCrashlytics.getInstance().log("Item saved");
        Toast.makeText(EditItemActivity.this, R.string.item_saved, Toast.LENGTH_SHORT).show();

        BackendApi.getInstance().addAuditRecord(isNewItem ? "add_item" : "update_item", "Item added/updated. Item: " + this.nameText.getText());
        finish();

        return null;
    }

    /**
     * The failure value is logged as text and also cast to String for the snackbar message, so
     * ItemService is expected to fail with a String.
     */
    private void onSaveFailed(Object o)
    {
        this.dismissProgressDialog();

        String failureMessage = "Failed to save item. " + o;
        FirebaseCrashlytics.getInstance().log(failureMessage);
        logger.warn(failureMessage);
        PosHelper.showSnackbar(EditItemActivity.this, (String) o, true);
    }

    /**
     * Ignored once the user has changed the image, so a download that finishes late cannot replace
     * a new pick.
     */
    private void showLoadedImage(byte[] b)
    {
        if(!imagePicker.isImageChanged())
        {
            imageProgress.setVisibility(View.GONE);
            colorImageContainer.setVisibility(View.VISIBLE);

            // decodeByteArray gives null for bytes it cannot decode; the picker then stays as it
            // was, while the spinner is already hidden.
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            if(bitmap != null)
            {
                this.imagePicker.setBitmap(bitmap);

                // The image option is selected only when the item is marked as having an image;
                // otherwise the bitmap waits in the picker while colour stays selected.
                if(item.hasImage)
                    imageRadio.performClick();
            }
        }
    }

    /**
     * Does nothing in create mode. The download always starts, but the spinner replaces the
     * colour/image container only when an image is expected.
     */
    private void loadItemImage()
    {
        if(item == null)
            return;

        // The storage path comes from item.name, the same value saveItem and deleteItem pass to
        // ItemService, not from the displayed name.
        StorageReference itemRef = PosHelper.getOriginalItemImageRef(item.name);

        if(item.hasImage)
        {
            colorImageContainer.setVisibility(View.GONE);
            imageProgress.setVisibility(View.VISIBLE);
        }

        // getBytes fails for files above its 5,000,000-byte limit. That failure goes to
        // onImageDownloadFailed like any other, such as a missing file.
        itemRef.getBytes(5000000).addOnSuccessListener((b) -> {
            this.showLoadedImage(b);
        }).addOnFailureListener((e) -> {
            this.onImageDownloadFailed(e);
        });
    }

    /**
     * Only the create-category label triggers anything. The field is cleared first so the label
     * does not stay as the category. The editor is preset with the item's menu, with the no-menu
     * label when the item has none, or with null for a new item. Its result returns under request
     * code 1.
     */
    final void onCategoryEntered(String name)
    {
        if(TextUtils.equals(getString(R.string.create_category), name))
        {
            this.categoryText.setText("");
            Intent categoryIntent = EditCategoryActivity.createIntent(this, null, null,
                    null, item != null ? TextUtils.isEmpty(item.menu) ? getString(R.string.no_menu) : item.menu : null);
            startActivityForResult(categoryIntent, 1);
        }
    }

    /**
     * Called from onCreate, MenuTextWatcher and onActivityResult to rebuild the category dropdown
     * for the current menu.
     */
    final void refreshCategoryOptions()
    {
        String selectedMenu = getSelectedMenu();

        // The returned list gets two entries added below, so getCategoryNames must return a
        // mutable list.
        List categories = ApplicationEx.getDatabase().getCategoryNames(selectedMenu);

        // Inserting at index 0 twice puts no-category first and create-category second; for
        // example [Drinks, Food] becomes [no category, create category, Drinks, Food].
        categories.add(0, getString(R.string.create_category));
        categories.add(0, getString(R.string.no_category));

        Editable categoryTextValue = this.categoryText.getText();
        // A category the newly selected menu lacks is reset to no-category. An empty field is left
        // empty, and the two labels always pass because they are in the list.
        if(!TextUtils.isEmpty(categoryTextValue) && !categories.contains(categoryTextValue.toString()))
        {
            this.categoryText.setText(getString(R.string.no_category));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories);

        this.categoryText.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * In image mode, bytes are sent only when the picker reports a change, so an unchanged
     * existing image is not sent again. Colour mode requires a colour; image mode sends an empty
     * colour string.
     */
    private void saveItem()
    {
        PosHelper.hideKeyboard(this);

        // No item is written while the database reports the newer schema; the user is asked to
        // update instead.
        if(ApplicationEx.getDatabase().hasNewSchema())
        {
            PosHelper.showUpdateDialog(this, getString(R.string.update_app_to_modify_items));
            return;
        }

        Bitmap newBitmap = null;
        byte[] byteArray = null;
        String color = "";

        if(imageRadio.isChecked())
        {
            newBitmap = this.imagePicker.getBitmap();

            if(this.imagePicker.isImageChanged() && newBitmap != null)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byteArray = stream.toByteArray();
            }
        }
        else
        {
            color = this.colorSelector.getSelectedColor();
            // No progress dialog is open yet, so returning here leaves nothing to dismiss.
            if(color == null || color.isEmpty())
            {
                PosHelper.showSnackbarResId(this, R.string.select_a_color, false);
                return;
            }
        }

        this.progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        // sortOrder is carried over on update and left null on create.
        boolean isNewItem = item == null;
        Double sortOrder = (item != null) ? item.sortOrder : null;
        // On update the stored name stays the identifier and the edited text becomes only the
        // display name; on create the typed text is both.
        Editable itemName = isNewItem ? this.nameText.getText() : new SpannableStringBuilder(item.name);

        FirebaseCrashlytics.getInstance().log("saving item " + itemName);

        Editable itemDisplayName = this.nameText.getText();
        Editable barcode = this.barcodeText.getText();
        Editable menu = this.menuText.getText();
        Editable category = this.categoryText.getText();
        Editable price = this.priceText.getText();
        Editable purchasePrice = this.purchasePriceText.getText();
        Editable collectLocation = this.collectLocationText.getText();
        // Also true for an unchanged existing image, because newBitmap holds the picker's current
        // bitmap; byteArray stays null in that case.
        boolean hasImage = imageRadio.isChecked() && newBitmap != null;
        boolean directSell = this.directSellSwitch.isChecked();
        boolean taxable = this.taxableSwitch.isChecked();
        boolean hasInventory = this.inventorySwitch.isChecked();
        // Checked maps directly to noServiceCharge, matching how onCreate loads the switch from
        // item.noServiceCharge.
        boolean noServiceCharge = this.serviceChargeSwitch.isChecked();

        // Every field goes over as its raw Editable text; nothing is parsed here.
        ItemService.updateItem(itemName, itemDisplayName, barcode, menu, category, price, purchasePrice,
                collectLocation, color, byteArray, hasImage, directSell,
                taxable, hasInventory, noServiceCharge, sortOrder, isNewItem)
                .then((o) -> this.onItemSaved(isNewItem, o))
                .fail((o) -> this.onSaveFailed(o));
    }

    /**
     * Does nothing until onCreate has built menuOptions.
     */
    private void refreshMenuOptions()
    {
        if(menuOptions != null)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, menuOptions);
            menuText.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Entries are an empty choice, then kitchens, then bars. A single kitchen is named KITCHEN and
     * several are numbered from 1, and bars follow the same rule; two kitchens and one bar give
     * ['', KITCHEN_1, KITCHEN_2, BAR]. A count of 0 adds no entry of that kind.
     */
    private void populateCollectLocations(TextInputLayout locationContainer, AppCompatAutoCompleteTextView locationText)
    {
        boolean canShowLocations = this.canUseCollectLocations();
        locationContainer.setVisibility(canShowLocations ? View.VISIBLE : View.GONE);

        if(canShowLocations)
        {
            List locations = new ArrayList();
            locations.add("");

            int i;
            int numKitchens = PosHelper.getKitchenCount();
            if(numKitchens == 1)
            {
                locations.add("KITCHEN");
            }
            else
            {
                for(i=0; i<numKitchens; i++)
                {
                    locations.add("KITCHEN_" + (i + 1));
                }
            }

            int numBars = PosHelper.getBarCount();
            if(numBars == 1)
            {
                locations.add("BAR");
            }
            else
            {
                for(i=0; i<numBars; i++)
                {
                    locations.add("BAR_" + (i + 1));
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, locations);
            locationText.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * If the picker fragment has no view, the toggle is skipped and only a warning is logged.
     */
    private void updateColorImageVisibility()
    {
        View imagePickerView = this.imagePicker.getView();

        if(imagePickerView == null)
        {
            logger.warn("Image picker view null. Cannot switch color/image");
            return;
        }

        if(imageRadio.isChecked())
        {
            imagePickerView.setVisibility(View.VISIBLE);
            colorSelector.setVisibility(View.GONE);
        }
        else
        {
            imagePickerView.setVisibility(View.GONE);
            colorSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the back-office items page in whichever app handles VIEW intents.
     */
    private void openBackOfficeWebsite()
    {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse("https://vendor.example/backoffice/#/items"));
        startActivity(webIntent);
    }

    /**
     * Pass a null item to open the form in create mode.
     */
    public static Intent createIntent(Context context, Item item, String authorizer, String
            authorizerPassword)
    {
        Intent intent = new Intent(context, EditItemActivity.class);
        intent.putExtra("ITEM", item);
        intent.putExtra("AUTHORIZER", authorizer);
        intent.putExtra("AUTHORIZER_PASSWORD", authorizerPassword);

        return intent;
    }

    /**
     * Deletion runs only from the dialog's yes button; no just closes the dialog.
     */
    private void confirmDeleteItem()
    {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(EditItemActivity.this, R.style.CustomAlertDialog)
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.confirm_delete_question)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    this.deleteItem(dialog, which);
                })
                .setNegativeButton(android.R.string.no, null)
        );
    }

    /**
     * Nulling the field makes repeat calls do nothing, as when onDestroy follows a finished save.
     */
    private void dismissProgressDialog()
    {
        if(this.progressDialog != null)
        {
            PosHelper.dismissDialogSafely(this.progressDialog);
            this.progressDialog = null;
        }
    }

    /**
     * Maps the no-menu label to an empty string, which is what getCategoryNames receives for items
     * without a menu.
     */
    private String getSelectedMenu()
    {
        return TextUtils.equals(getString(R.string.no_menu), this.menuText.getText())
                ? "" : this.menuText.getText().toString();
    }

    private boolean canUseCollectLocations()
    {
        return ApplicationEx.isRestaurant() || PosHelper.isKotBotEnabled();
    }

    /**
     * Uses item.displayName for the audit record. Only reachable for existing items, because
     * delete is hidden in create mode.
     */
    private Object onItemDeleted(Object o)
    {
        Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_SHORT).show();
        BackendApi.getInstance().addAuditRecord("delete_item", "Item deleted. Name: " + item.displayName);
        dismissProgressDialog();
        finish();

        return null;
    }

    private void onDeleteFailed(Object o)
    {
        logger.warn("Failed to delete item. {}", o);

        this.dismissProgressDialog();
        PosHelper.showSnackbar(this, (String) o, true);
    }

    /**
     * Any open progress dialog is closed before the reference is replaced, so none is left
     * showing.
     */
    private void deleteItem(DialogInterface dialog, int which)
    {
        PosHelper.hideKeyboard(this);

        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);

        ItemService.deleteItem(item.name)
                .then(o -> onItemDeleted(o))
                .fail(o -> onDeleteFailed(o));
    }

    /**
     * Falls back to the colour option unless the user has already picked a new image, matching the
     * guard in showLoadedImage.
     */
    private void onImageDownloadFailed(Exception e)
    {
        logger.info("Item download failed. " + e.getLocalizedMessage(), e);

        if(!imagePicker.isImageChanged())
        {
            imageProgress.setVisibility(View.GONE);
            colorImageContainer.setVisibility(View.VISIBLE);
            colorRadio.performClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When PosHelper.isActivityGone reports true, the result is only passed to super and no
        // views are touched.
        if(PosHelper.isActivityGone(this))
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Request 1 is the category editor started in onCategoryEntered. The menu is set first so
        // the category list is rebuilt for that menu before the returned name is checked against
        // it in the final refresh.
        if(requestCode == 1 && resultCode == RESULT_OK && data != null)
        {
            Category category = data.getParcelableExtra("CATEGORY");
            if(category != null)
            {
                this.menuText.setText(TextUtils.isEmpty(category.menu) ? getString(R.string.no_menu) : category.menu);
                this.refreshMenuOptions();
                this.categoryText.setText(category.name);
                this.refreshCategoryOptions();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        PosHelper.logActivityOpened(this);

        this.setContentView(R.layout.activity_edit_item);

        View backOfficeLink = this.findViewById(R.id.visitBackOfficeLink);
        this.nameText = this.findViewById(R.id.itemNameText);
        colorSelector = this.findViewById(R.id.colorSelector);
        colorRadio =  this.findViewById(R.id.radioColor);
        imageRadio =  this.findViewById(R.id.radioPickImage);
        this.categoryText = this.findViewById(R.id.categoryText);
        this.menuText = this.findViewById(R.id.menuText);
        TextInputLayout collectLocationContainer = this.findViewById(R.id.collectLocationContainer);
        this.collectLocationText = this.findViewById(R.id.collectLocationText);
        this.priceText = this.findViewById(R.id.itemPriceText);
        this.purchasePriceText = this.findViewById(R.id.newItemPurchasePriceText);
        this.barcodeText = this.findViewById(R.id.barcodeText);
        this.directSellSwitch = this.findViewById(R.id.directSellSwitch);
        this.inventorySwitch = this.findViewById(R.id.hasInventorySwitch);
        this.taxableSwitch = this.findViewById(R.id.taxableSwitch);
        this.serviceChargeSwitch = this.findViewById(R.id.noServiceChargeSwitch);
        colorImageContainer = this.findViewById(R.id.colorImageContainer);
        imageProgress = this.findViewById(R.id.imageLoadProgress);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            this.setSupportActionBar(toolbar);
        }

        ActionBar supportActionBar = this.getSupportActionBar();
        if(supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Null when the screen was opened to create an item.
        this.item = getIntent().getParcelableExtra("ITEM");

        String activityStartedText = "EditItemActivity created. updating: " + (item == null ? "no" : item.name);
        logger.info(activityStartedText);
        FirebaseCrashlytics.getInstance().log(activityStartedText);

        this.setTitle(item == null ? R.string.create_item : R.string.edit_item);
        // With menus turned off, an existing item's menu is dropped, so the menu field falls back
        // to the no-menu label below.
        if(item != null && !PosHelper.isMenusEnabled())
        {
            item.menu = null;
        }

        this.imagePicker = (ImagePicker) this.getSupportFragmentManager().findFragmentById(R.id.imagePickerFragment);

        // The number of decimal places comes from PosHelper.getPriceDecimalPoints, so price entry
        // follows the configured precision.
        priceText.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(8, PosHelper.getPriceDecimalPoints())});
        // Defaults for a new item. An existing item overwrites them below, and after recreation
        // the framework's restored view state applies later.
        directSellSwitch.setChecked(true);
        inventorySwitch.setChecked(false);
        taxableSwitch.setChecked(true);
        serviceChargeSwitch.setChecked(false);

        boolean hasImage = false;

        // After recreation, only the color and the image/color choice are restored here, and an
        // existing item's menu stays locked. Item fields are not reloaded, so text the user typed
        // is kept.
        if(savedInstanceState != null)
        {
            this.selectedColor = savedInstanceState.getString("COLOR");
            hasImage = savedInstanceState.getBoolean("IMAGE_CHECKED");
            if(this.item != null)
                this.menuText.setEnabled(false);
        }
        else if(this.item != null)
        {
            this.nameText.setText(item.displayName);

            // getPrice(false) is the price shown for editing; when it is null the field stays
            // empty.
            Double inclusionTaxprice = item.getPrice(false);
            if(inclusionTaxprice != null)
            {
                this.priceText.setText(PosHelper.formatPrice(inclusionTaxprice));
            }

            Double purchasePrice = item.purchasePrice;
            if(purchasePrice != null)
            {
                this.purchasePriceText.setText(PosHelper.formatPrice(purchasePrice));
            }

            String barcode = item.barcode;
            if(barcode != null)
                this.barcodeText.setText(barcode);

            if(!TextUtils.isEmpty(item.menu))
                this.menuText.setText(item.menu);

            if(!TextUtils.isEmpty(item.category))
            {
                this.categoryText.setText(item.category);
            }

            if(!TextUtils.isEmpty(item.collectLocation))
            {
                // A plain location maps to the first numbered one when several exist
                String collectLocation = item.collectLocation;
                if(PosHelper.getKitchenCount() > 1 && TextUtils.equals(collectLocation, "KITCHEN"))
                    collectLocation = "KITCHEN_1";
                else if(PosHelper.getBarCount() > 1 && TextUtils.equals(collectLocation, "BAR"))
                    collectLocation = "BAR_1";

                this.collectLocationText.setText(collectLocation);
            }

            this.selectedColor = item.color;
            // The download result arrives after onCreate and may switch the radio to image or to
            // colour.
            this.loadItemImage();
            // An existing item's menu cannot be changed on this screen.
            this.menuText.setEnabled(false);

            hasImage = item.hasImage;
            this.directSellSwitch.setChecked(item.directSell);
            // Inventory counts as on whenever the item has any valuation method.
            this.inventorySwitch.setChecked(!TextUtils.isEmpty(item.valuationMethod));
            this.taxableSwitch.setChecked(item.taxable);
            this.serviceChargeSwitch.setChecked(item.noServiceCharge);
        }

        this.findViewById(R.id.menuContainer).setVisibility(PosHelper.isMenusEnabled() ? View.VISIBLE : View.GONE);
        // Copied into a new list, so inserting the no-menu label leaves the cached list unchanged.
        menuOptions = new ArrayList(AppDataCache.getMenus());
        menuOptions.add(0, getString(R.string.no_menu));

        // Empty fields get the placeholder labels before the first category refresh, and the
        // no-category label is always in that refresh's list.
        if(TextUtils.isEmpty(categoryText.getText()))
            this.categoryText.setText(getString(R.string.no_category));

        if(TextUtils.isEmpty(menuText.getText()))
        {
            menuText.setText(getString(R.string.no_menu));
        }

        // Runs before the watchers are attached, so it is the only category refresh during setup.
        refreshCategoryOptions();

        this.menuText.post(() -> attachMenuWatcher());

        this.categoryText.post(() -> attachCategoryWatcher());

        this.refreshMenuOptions();

        if(this.selectedColor != null)
        {
            this.colorSelector.setSelectedColor(this.selectedColor);
        }

        imageRadio.setOnClickListener(this::onRadioButtonClicked);
        colorRadio.setOnClickListener(this::onRadioButtonClicked);

        // Applied from a posted runnable, so it runs after onCreate. The same click also sets
        // which of picker and selector is visible.
        final boolean imageChecked = hasImage;
        imageRadio.post(() ->
        {
            this.selectImageOption(imageChecked);
        });

        this.populateCollectLocations(collectLocationContainer, collectLocationText);

        PosHelper.setupDropdownField(menuText);
        PosHelper.setupDropdownField(categoryText);
        PosHelper.setupDropdownField(collectLocationText);

        ((TextInputLayout)this.findViewById(R.id.itemNameContainer)).setHintAnimationEnabled(true);

        // The taxable switch is hidden when neither tax rate is positive; the service-charge
        // switch shows only when a service charge is set.
        taxableSwitch.setVisibility((!(PosHelper.getTax1() > 0) && !(PosHelper.getTax2() > 0))
                ? View.GONE : View.VISIBLE);

        serviceChargeSwitch.setVisibility((PosHelper.getServiceCharge() > 0)
                ? View.VISIBLE : View.GONE);

        backOfficeLink.setOnClickListener(v -> onBackOfficeLinkClicked(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.edit_item_menu, menu);

        // Delete is hidden in create mode, which lets deleteItem and onItemDeleted rely on item
        // being non-null.
        if(this.item == null)
            menu.findItem(R.id.actionDelete).setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Closes a dialog still open from a save or delete, so it does not outlive the activity.
        this.dismissProgressDialog();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        switch (itemId)
        {
            case R.id.actionSave:
            {
                this.saveItem();
                return true;
            }
            case R.id.actionDelete:
            {
                this.confirmDeleteItem();
                return true;
            }
            // Up navigation closes the screen without saving.
            case android.R.id.home:
            {
                PosHelper.hideKeyboard(this);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public void onRadioButtonClicked(View view)
    {
        this.updateColorImageVisibility();
    }

    /**
     * Only the colour and the image choice are saved here; text fields and switches rely on the
     * framework's saved view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("COLOR", this.colorSelector.getSelectedColor());
        outState.putBoolean("IMAGE_CHECKED", this.imageRadio.isChecked());
    }
}
