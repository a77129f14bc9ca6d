/*
 * Runs the main point-of-sale screen. It shows the available items as cards, narrowed by menu,
 * item group, category and search text, and turns taps, long presses and scanned barcodes into
 * receipt lines. Adding an item goes through addItemWithOptions, which may detour through dialogs
 * or child screens and re-enter itself from onActivityResult with more details filled in. The
 * receipt being built lives in receiptStore, and the activity exposes it to the receipt fragment
 * and the edit screen by forwarding the container interface to it. Preference changes, a remote
 * data-cleaned timestamp, connectivity callbacks and a repeating device status check keep the
 * banners, spinners and cards up to date.
 */
package com.alrirel.pos.ui;

import app.cards.ItemCard;
import app.cards.ItemCard2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;

import app.cache.AppDataCache;
import app.cache.ReceiptCache;
import app.callback.BackendApi;
import app.customerdisplay.CustomerDisplayDispatcher;
import app.util.DebouncedClickListener;
import app.util.PosHelper;
import app.util.PrinterPrefs;

import com.flexi.pos.steward.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.cards.GridCardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.AddItemContext;
import com.alrirel.pos.data.AdditionGroup;
import com.alrirel.pos.data.Category;
import com.alrirel.pos.data.Company;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.data.ItemGroup;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptItemAddition;
import com.alrirel.pos.data.Shift;
import com.alrirel.pos.services.CustomerDisplayService;
import com.alrirel.pos.services.KeepAwakeService;

import receipt.pricing.AmountCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends NavDrawerActivity
        implements ReceiptFragment.ReceiptFragmentContainer, CardsView.CardsViewActionListener, GridCardsView.CardsViewActionListener, ShiftStartFragment.ShiftStartedListener {

    /**
     * Both heartbeat broadcasts are built once and sent again on every run of checkDeviceStatus.
     */
    private static final Intent gtalkHeartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
    private static final Intent mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");

    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Set from outside this class. onPostResume reads it, resets it to false and then clears the
     * search view, so each time it is set the search is cleared at most once.
     */
    public static boolean clearSearchOnResume = false;

    private ReceiptFragment receiptFragment;
    private View receiptButton;
    private TextView receiptButtonText;
    private CardsView itemCardsView;
    private GridCardsView itemGridCardsView;
    private TextView categoryText;
    private TabLayout categoryTabLayout;
    private View integratorOrderAlertLayout;
    private TextView integratorOrderAlertCountText;
    private LinearLayout paymentDueLayout;
    private TextView paymentDueText;
    private LinearLayout negativeStockLayout;
    private TextView negativeStockText;
    private Spinner visibleItemGroupSpinner;
    private LinearLayout noConnectivityLayout;
    private ImageButton checkConnectivityButton;
    private TextView noConnectivityText;
    private View goOnlineButton;
    private View goOfflineButton;
    private View startShiftLayout;
    private DatabaseReference dataCleanedRef;
    private Spinner menuSpinner;
    private SearchView searchView;

    /**
     * Holds the receipt under construction. Every ReceiptFragmentContainer getter and setter below
     * forwards to it, and onCreate and onSaveInstanceState carry it across activity recreation,
     * including rotation.
     */
    private ReceiptFragment.DefaultReceiptContainer receiptStore;
    @Nullable  private ProgressDialog attemptDialog;
    @Nullable private ProgressDialog loadingDialog;

    /**
     * Characters from key-up events collect here while the search view lacks focus, until Enter
     * hands the trimmed text to handleBarcode. Tab presses, search focus changes and non-shift
     * control keys empty it.
     */
    private String barcodeBuffer = "";
    /**
     * Gift card code carried through the price hint and meal course dialogs.
     */
    private String pendingGiftCardCode;
    /**
     * Orientation at creation time. It is saved in onSaveInstanceState so the next onCreate can
     * tell whether the screen rotated between the two.
     */
    private int orientation = -1;
    /**
     * These flags record whether each spinner has been given an adapter. onSharedPreferenceChanged
     * uses them to retry the setup once reference data arrives, rather than rebuilding the
     * spinners on every data change.
     */
    private boolean menuSpinnerInitialized = false;
    private boolean groupSpinnerInitialized = false;
    /**
     * Time in milliseconds of the latest touch event on the item group spinner, whether that touch
     * was acted on or ignored. onVisibleItemGroupTouch compares each new touch against it.
     */
    private long lastClickTime = 0;
    /**
     * Minimum and latest version numbers from the server, compared with the installed version in
     * checkAppVersion. They start at zero, so for any positive installed version no prompt appears
     * until the server has replied.
     */
    private double minFeVersion = 0;
    private double latestFeVersion = 0;
    /**
     * Limits the optional update prompt to one showing. It is kept in the state bundle, so
     * recreation does not show the prompt again. The mandatory prompt ignores this flag.
     */
    private boolean updateDialogShown = false;
    /**
     * Posts the repeating status check on the main thread. onDestroy removes every callback queued
     * on it, which ends the timer.
     */
    private final Handler statusCheckHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays true for five seconds after the first back press. A second press inside that window
     * leaves the screen.
     */
    private boolean exitPending = false;
    /**
     * Opens the edit receipt screen through a debounced listener. The result handler for request
     * 103 calls reset on it first, whatever result comes back.
     */
    private final DebouncedClickListener editReceiptClickListener = new DebouncedClickListener() {
        @Override public void onDebouncedClick(View v) {
            openEditReceipt();
        }
    };
    /**
     * Registered with ApplicationEx in onCreate and removed in onDestroy. Each update shows or
     * hides the no-connectivity banner and refreshes the online and offline controls. When the
     * connection is up, it also asks the server for its time and version numbers.
     */
    private final BackendApi.SingleCallback connectivityListener = new BackendApi.SingleCallback() {
        public void onConnectivityUpdate(Boolean connected) {
            if (connected) {
                refreshRemoteStatus();
            }
            if (noConnectivityLayout != null) {
                noConnectivityLayout.setVisibility(connected ? View.GONE : View.VISIBLE);
            }
            updateConnectivityViews();
        }

        // BackendApi calls this entry point. The value is cast to Boolean, so the caller must pass
        // a Boolean.
        @Override
        public void accept(Object value) {
            onConnectivityUpdate((Boolean) value);
        }
    };
    /**
     * listenDataCleanedAt attaches this to the company's data-cleaned-at node. Firebase calls
     * onDataChange once with the current value when it is attached, and again after each change.
     */
    private final ValueEventListener cleanedAtListener = new ValueEventListener() {
        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            logger.warn("reading data-cleaned-at cancelled. {}", error);
        }

        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            onDataCleanedAtChanged(snapshot);
        }
    };

    @Override
    protected NavItem currentNavItem() {
        return HOME_ITEM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info("MainActivity created");
        FirebaseCrashlytics.getInstance().log("MainActivity created");
        receiptStore = new ReceiptFragment.DefaultReceiptContainer();
        // -1 stands for no saved orientation and cannot equal a real orientation, so a fresh start
        // also ends up passing null to super.onCreate.
        int savedOrientation = -1;
        if (savedInstanceState != null) {
            receiptStore.restoreState(savedInstanceState);
            savedOrientation = savedInstanceState.getInt("ORIENTATION", -1);
            minFeVersion = savedInstanceState.getDouble("MIN_FE_VERSION", 0);
            latestFeVersion = savedInstanceState.getDouble("LATEST_FE_VERSION", 0);
            updateDialogShown = savedInstanceState.getBoolean("UPDATE_DIALOG_SHOWN", false);
        }
        orientation = getResources().getConfiguration().orientation;
        // When the saved orientation differs from the current one, the saved bundle is withheld
        // from super.onCreate. The framework then builds fragments and views fresh for the new
        // layout, while receiptStore and the version fields above were already restored from that
        // same bundle. For example, state saved in portrait and restored in landscape gives null
        // here, yet keeps the receipt lines.
        Bundle activityState = savedOrientation != orientation ? null : savedInstanceState;
        super.onCreate(activityState);
        setContentView(R.layout.activity_main);

        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Finding at least one presentation display at startup starts the customer display
        // service. With no such display, the service is not started here.
        if (displayManager != null) {
            Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays.length > 0) {
                startService(new Intent(MainActivity.this, CustomerDisplayService.class));
            }
        }

        // check whether we can initialize Nitrite properly. If not, prompt user to clear data
        boolean dbInitiated = ApplicationEx.getDatabase().isNitriteReady();
        // If the local database cannot be used, the screen offers only a restart or clearing the
        // app data. The early return skips all view setup, which is why onPostResume checks the
        // same readiness flag before touching those views.
        if (!dbInitiated) {
            FirebaseCrashlytics.getInstance().log("Nitrite initialization failed. Showing clear data dialog.");
            PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setTitle(R.string.app_initialization_failed)
                    .setMessage(R.string.restart_and_check)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setNegativeButton(R.string.restart_app, (dialog, which) -> onRestartAppConfirmed(dialog, which))
                    .setPositiveButton(R.string.clean_app_data, (dialog, which) -> onAppDataCleanConfirmed(dialog, which))
                    .setCancelable(false));
            return;
        }

        itemCardsView = findViewById(R.id.itemCardsView);
        if (itemCardsView != null) {
            itemCardsView.setSwipeDismissEnabled(false);
            itemCardsView.setActionListener(this);
        }

        itemGridCardsView = findViewById(R.id.itemGridCardsView);
        if (itemGridCardsView != null) {
            itemGridCardsView.setItemAspectRatio(1.25);
            itemGridCardsView.setActionListener(this);
            // Spacing comes from a dimension resource in pixels. updateThumbnailSize then sets the
            // column width from the user's thumbnail preference.
            int spacing = (int) getResources().getDimension(R.dimen.grid_item_spacing);
            itemGridCardsView.setItemSpacing(spacing);
            updateThumbnailSize();
        }

        updateEmptyLabels();

        receiptFragment = (ReceiptFragment) getSupportFragmentManager().findFragmentById(R.id.receiptFragment);

        receiptButton = findViewById(R.id.receiptButton);
        receiptButtonText = findViewById(R.id.receiptButtonText);
        if (receiptButton != null) {
            receiptButton.setOnClickListener(editReceiptClickListener);
            // A receipt restored from saved state shows its total on the button at once. An empty
            // receipt keeps the layout's own label.
            if (!receiptStore.getReceiptItems().isEmpty()) {
                refreshReceiptButton();
            }
        }
        categoryText = findViewById(R.id.categoryTextView);
        if (categoryText != null) {
            setTitle("");
            // Tapping the category label opens the category picker, whose answer comes back as
            // request 104.
            categoryText.setOnClickListener(this::onCategoryTextClicked);
        }
        menuSpinner = findViewById(R.id.menuSpinner);
        if (menuSpinner != null) {
            // With menus enabled, the title is blanked so the menu spinner takes its place in the
            // bar. Otherwise the spinner is hidden.
            if (PosHelper.isMenusEnabled()) {
                setTitle("");
                setupMenuSpinner();
            }
            else {
                menuSpinner.setVisibility(View.GONE);
            }
        }

        // The first value of the pair is the screen width in dp. The group spinner is bound only
        // on screens at least 600 dp wide, so narrower screens leave the field null and skip its
        // setup and touch handling.
        int widthDp = (Integer) PosHelper.getScreenSizeDp(this).first;
        if (widthDp >= 600) {
            visibleItemGroupSpinner = findViewById(R.id.visibleItemGroupSpinner);
        }
        if (visibleItemGroupSpinner != null) {
            visibleItemGroupSpinner.setOnTouchListener((v, m) -> onVisibleItemGroupTouch(v, m));
            setupItemGroupSpinner();
        }

        integratorOrderAlertLayout = findViewById(R.id.integratorOrderAlertLayout);
        if (integratorOrderAlertLayout != null) {
            integratorOrderAlertCountText = findViewById(R.id.integratorOrderAlertCountText);
            integratorOrderAlertLayout.setOnClickListener(this::openOngoingReceipts);
        }
        View drawerButton = findViewById(R.id.drawerOpenButton);
        if (drawerButton != null) {
            drawerButton.setOnClickListener(this::onDrawerOpenClicked);
        }
        checkConnectivityButton = findViewById(R.id.checkConnectivityButton);
        noConnectivityText = findViewById(R.id.noConnectivityText);
        goOnlineButton = findViewById(R.id.goOnlineButton);
        goOfflineButton = findViewById(R.id.goOfflineButton);
        if (goOnlineButton != null && goOfflineButton != null) {
            goOnlineButton.setOnClickListener(this::goOnline);
            goOfflineButton.setOnClickListener(this::goOffline);
        }
        // This runs before noConnectivityLayout is looked up, which is fine because
        // updateConnectivityViews only touches the buttons and the text fetched just above.
        updateConnectivityViews();
        noConnectivityLayout = findViewById(R.id.noConnectivityLayout);
        // In offline mode the banner check waits 1 ms, so the offline notice appears at once.
        // Otherwise it waits 5000 ms before reading whether the server is unreachable.
        noConnectivityLayout.postDelayed(this::showConnectivityBanner, ApplicationEx.isOfflineMode() ? 1 : 5000);
        paymentDueLayout = findViewById(R.id.paymentDueLayout);
        paymentDueText = findViewById(R.id.paymenDueText);
        negativeStockLayout = findViewById(R.id.negativeStockLayout);
        negativeStockText = findViewById(R.id.negativeStockText);
        findViewById(R.id.closeNegativeStockNotificationButton).setOnClickListener(this::hideNegativeStockBanner);

        // Customer users lose both connectivity mode buttons and the cash drawer button.
        if (ApplicationEx.isCustomerUser()) {
            if (goOfflineButton != null) {
                goOfflineButton.setVisibility(View.GONE);
            }
            if (goOnlineButton != null) {
                goOnlineButton.setVisibility(View.GONE);
            }
            if (drawerButton != null) {
                drawerButton.setVisibility(View.GONE);
            }
        }

        // Paired with removeConnectivityListener in onDestroy, so the listener is not left
        // attached after the activity is gone.
        ApplicationEx.addConnectivityListener(connectivityListener);
        checkConnectivityButton.setOnClickListener(this::onCheckConnectivityClicked);
        startShiftLayout = findViewById(R.id.startShiftLayout);

        categoryTabLayout = findViewById(R.id.categoryTabLayout);
        // When the tab layout is present it replaces the category text view, which stays in place
        // but hidden.
        if (categoryTabLayout != null) {
            if (categoryText != null) {
                categoryText.setVisibility(View.GONE);
            }
            categoryTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override public void onTabSelected(TabLayout.Tab tab) {
                    if (categoryText != null) {
                        // getSelectedCategory reads the text view before the tabs, so the tab
                        // label must be copied into it before reloadItemView runs. Otherwise the
                        // hidden text would still name the previous category.
                        categoryText.setText(tab.getText());
                    }
                    reloadItemView();
                }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
        }

        View categoryButton = findViewById(R.id.openCategorySelectorButton);
        if (categoryButton != null) {
            categoryButton.setOnClickListener(this::onCategorySelectorClicked);
        }

        SwitchCompat priceSwitch = findViewById(R.id.aggregatorPriceSwitch);
        if (priceSwitch != null) {
            // The switch is shown only when the aggregator integration flag is set. Toggling it
            // switches Item to aggregator prices and rebuilds the cards.
            priceSwitch.setVisibility(ApplicationEx.hasUrbanPiper() ? View.VISIBLE : View.GONE);
            priceSwitch.setOnCheckedChangeListener(this::onAggregatorPriceChanged);
        }

        // Adding the first tab to an empty TabLayout selects it, so rebuilding fires the tab
        // listener and loads the "All Categories" cards. The reloadItemView call below covers
        // layouts that have no tabs.
        reloadCategoryTabs();

        // Work that needs a logged-in user runs here only if a user name exists. Otherwise the
        // login result, request 101, runs the same steps later.
        boolean userLoggedIn = !TextUtils.isEmpty(ApplicationEx.getUserName());
        if (userLoggedIn) {
            loadUsbPrinter();
            ApplicationEx.loadBluetoothPrinter();
            listenDataCleanedAt();
            startStatusCheckTimer();
            PosHelper.requestReviewIfDue(this);
        }

        reloadItemView();
        updatePaymentDueBanner();

        // The negative stock count is fetched once, at creation.
        if (PosHelper.isNegativeStockAlertEnabled()) {
            watchNegativeStock();
        }

        // Passing false means no fade at startup. onShiftStarted passes true so the cards fade in
        // once a shift begins.
        updateReceiptVisibility(false);

        if (ApplicationEx.hasUrbanPiper()) {
            PosHelper.refreshOngoingReceiptCount(true);
            updateIntegratorOrderAlert();
        }

        // A failure to start the keep-awake service is only logged. The screen carries on without
        // it, and onDestroy stops the service the same way.
        try {
            startService(new Intent(MainActivity.this, KeepAwakeService.class));
        }
        catch (Exception ex) {
            logger.warn("Failed to start keep awake service. " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * This and the container methods that follow forward unchanged to receiptStore. The receipt
     * fragment and the edit screen therefore read and write the same receipt object that this
     * activity saves and restores.
     */
    @Nullable
    @Override
    public String getDeliveryType() {
        return receiptStore.getDeliveryType();
    }

    @Override
    public void onShiftStarted(Shift shift) {
        // Starting a shift clears the shift-required condition, so the receipt and cards reappear
        // with an 800 ms fade-in.
        updateReceiptVisibility(true);
    }

    @Override
    public double getServiceCharge() {
        return receiptStore.getServiceCharge();
    }

    @Override
    public void setServiceCharge(double charge) {
        receiptStore.setServiceCharge(charge);
    }

    @Nullable
    @Override
    public String getTags() {
        return receiptStore.getTags();
    }

    @Override
    public void setTags(String tags) {
        receiptStore.setTags(tags);
    }

    @Override
    public boolean isPercentageDiscount() {
        return receiptStore.isPercentageDiscount();
    }

    @Override
    public double getDiscount() {
        return receiptStore.getDiscount();
    }

    @Override
    public void setDiscount(double discount) {
        receiptStore.setDiscount(discount);
    }

    @Override
    public LinkedHashMap getReceiptItems() {
        return receiptStore.getReceiptItems();
    }

    @Override
    public LinkedHashMap getVoidItems() {
        return receiptStore.getVoidItems();
    }

    @Nullable
    @Override
    public List getReceiptPrints() {
        return receiptStore.getReceiptPrints();
    }

    @Override
    public void onClear() {
        // nothing to do
    }

    @Override
    public void onCharge() {
        // nothing to do
    }

    @Override
    public void setPercentageDiscount(boolean percentage) {
        receiptStore.setPercentageDiscount(percentage);
    }

    @Nullable
    @Override
    public String getClientRef() {
        return receiptStore.getClientRef();
    }

    @Override
    public void loadFrom(Receipt receipt, boolean cloned) {
        receiptStore.loadFrom(receipt, cloned);
    }

    @Override
    public Receipt buildReceipt(Receipt.Status status) {
        return receiptStore.buildReceipt(status);
    }

    @Override
    public void reset() {
        receiptStore.reset();
    }

    @Override
    public void rekeyItem(String sequenceStr) {
        receiptStore.rekeyItem(sequenceStr);
    }

    @Override
    public String getSteward() {
        return receiptStore.getSteward();
    }

    @Override
    public void setSteward(String userName) {
        receiptStore.setSteward(userName);
    }

    @Override
    public void setDeliveryType(String deliveryType) {
        receiptStore.setDeliveryType(deliveryType);
    }

    @Override
    public void onReceiptSaved() {
        // nothing to do
    }

    @Override
    public void setClientRef(String ref) {
        receiptStore.setClientRef(ref);
    }

    @Override
    public void setTableNumber(long tableNumber) {
        receiptStore.setTableNumber(tableNumber);
    }

    @Override
    public long getTableNumber() {
        return receiptStore.getTableNumber();
    }

    @Override
    public long getRoomNumber() {
        return receiptStore.getRoomNumber();
    }

    @Override
    public void setRoomNumber(long number) {
        receiptStore.setRoomNumber(number);
    }

    @Override
    public String getCustomerName() {
        return receiptStore.getCustomerName();
    }

    @Override
    public void setCustomerName(String name) {
        receiptStore.setCustomerName(name);
    }

    /**
     * A shift is required when a user is logged in, shifts are enabled and no shift is current.
     * The start-shift panel then replaces the item cards and the receipt, in both the wide layout
     * (receipt fragment plus grid) and the narrow one (receipt button plus list). The fade from
     * alpha 0 to 1 over 800 ms runs only when animate is true and content is being revealed.
     */
    private void updateReceiptVisibility(boolean animate) {
        boolean userLoggedIn = !TextUtils.isEmpty(ApplicationEx.getUserName());
        boolean shiftRequired = userLoggedIn && PosHelper.isShiftsEnabled() && PosHelper.getCurrentShift() == null;
        startShiftLayout.setVisibility(shiftRequired ? View.VISIBLE : View.GONE);
        if (isReceiptFragmentInLayout()) {
            View fragmentView = receiptFragment.getView();
            if (fragmentView != null) {
                fragmentView.setVisibility(shiftRequired ? View.GONE : View.VISIBLE);
                if (animate && !shiftRequired) {
                    fragmentView.setAlpha(0);
                    fragmentView.animate().alpha(1).setDuration(800);
                }
            }
            // In the layout that holds the receipt fragment, the grid view is the card view to
            // show or hide.
            itemGridCardsView.setVisibility(shiftRequired ? View.GONE : View.VISIBLE);
            if (animate && !shiftRequired) {
                itemGridCardsView.setAlpha(0);
                itemGridCardsView.animate().alpha(1).setDuration(800);
            }
        }
        else {
            receiptButton.setVisibility(shiftRequired ? View.GONE : View.VISIBLE);
            itemCardsView.setVisibility(shiftRequired ? View.GONE : View.VISIBLE);
            if (animate && !shiftRequired) {
                itemCardsView.setAlpha(0);
                receiptButton.setAlpha(0);
                itemCardsView.animate().alpha(1).setDuration(800);
                receiptButton.animate().alpha(1).setDuration(800);
            }
        }
    }

    /**
     * Fills the menu spinner from the cached menu list and selects the active menu. It returns
     * early without a spinner or a logged-in user, and it runs again after login and whenever the
     * active menu preference changes.
     */
    private void setupMenuSpinner() {
        if (menuSpinner == null || TextUtils.isEmpty(ApplicationEx.getUserName())) {
            return;
        }

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    // Child 0 is the view showing the current selection in the closed spinner. It
                    // is restyled with the on-primary color and bold text to suit the toolbar.
                    View child = parent.getChildAt(0);
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        textView.setTextColor(getResources().getColor(R.color.text_on_primary));
                        textView.setTypeface(null, Typeface.BOLD);
                    }
                }
                // Posting defers the read until after the selection callback finishes. The
                // preference is written only when the value differs, so reselecting the same menu
                // triggers nothing. A real change reaches onSharedPreferenceChanged under the
                // active menu key, which rebuilds this spinner and the cards and may clear the
                // receipt.
                menuSpinner.post(() -> {
                    String menu = menuSpinner.getSelectedItem() == null ? "" : menuSpinner.getSelectedItem().toString();
                    // The placeholder entry is stored as an empty string, which means no active
                    // menu.
                    if (getString(R.string.no_menu).equals(menu)) {
                        menu = "";
                    }
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    if (!TextUtils.equals(preferences.getString(getString(R.string.active_menu), ""), menu)) {
                        preferences.edit().putString(getString(R.string.active_menu), menu).apply();
                    }
                    reloadCategoryTabs();
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // add menu names to Menu Spinner
        List<String> menus = new ArrayList<>(AppDataCache.getMenus());
        // The spinner is filled and shown only when there are at least two menus. That count is
        // taken before customer-hidden menus are removed: with three menus of which two are
        // hidden, a customer sees the placeholder plus one menu.
        if (menus.size() > 1) {
            if (ApplicationEx.isCustomerUser()) {
                List<String> removedMenus = PosHelper.getHiddenMenusFromCustomer();
                for (String rm : removedMenus) {
                    logger.info("Customer hidden menu removed: {}", rm);
                    menus.remove(rm);
                }
            }
            menus.add(0, getString(R.string.no_menu));
            ArrayAdapter<String> menuAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, menus);
            menuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            menuSpinner.setAdapter(menuAdapter);

            String activeMenu = ApplicationEx.getActiveMenu();
            // An empty active menu, or one no longer in the filtered list, falls back to the
            // placeholder. For example, a customer whose saved menu is now hidden lands on "no
            // menu".
            if (TextUtils.isEmpty(activeMenu) || !menus.contains(activeMenu)) {
                activeMenu = getString(R.string.no_menu);
            }
            menuSpinner.setSelection(((ArrayAdapter) menuSpinner.getAdapter()).getPosition(activeMenu));
            menuSpinner.setOnItemSelectedListener(listener);
            menuSpinner.setVisibility(View.VISIBLE);
            menuSpinnerInitialized = true;
        }
        else {
            logger.info("No multiple menus. Not showing menu spinner. Menu count: " + menus.size());
        }
    }

    /**
     * Fills the visible item group spinner from the database's item groups and selects the saved
     * group. The chosen group is written to the VISIBLE_ITEM_GROUP preference, whose change
     * reloads the categories and cards in onSharedPreferenceChanged.
     */
    private void setupItemGroupSpinner() {
        if (visibleItemGroupSpinner == null || TextUtils.isEmpty(ApplicationEx.getUserName())) {
            return;
        }

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    View child = parent.getChildAt(0);
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        textView.setTextColor(getResources().getColor(R.color.text_on_primary));
                        textView.setTypeface(null, Typeface.BOLD);
                    }
                }
                visibleItemGroupSpinner.post(() -> {
                    String visibleItemGroup = visibleItemGroupSpinner.getSelectedItem() == null ? ""
                            : visibleItemGroupSpinner.getSelectedItem().toString();
                    // As with menus, the "all items" entry is stored as an empty string.
                    if (getString(R.string.all_items).equals(visibleItemGroup)) {
                        visibleItemGroup = "";
                    }
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                    if (!TextUtils.equals(preferences.getString("VISIBLE_ITEM_GROUP", ""), visibleItemGroup)) {
                        preferences.edit().putString("VISIBLE_ITEM_GROUP", visibleItemGroup).apply();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // add item group names to the spinner
        List<ItemGroup> groups = ApplicationEx.getDatabase().getItemGroups();
        // The spinner is hidden when there are no item groups, and groupSpinnerInitialized stays
        // false so a later data change retries the setup.
        visibleItemGroupSpinner.setVisibility(groups.isEmpty() ? View.GONE : View.VISIBLE);
        if (!groups.isEmpty()) {
            List<String> groupNames = new ArrayList<>();
            for (ItemGroup group : groups) {
                groupNames.add(group.name);
            }
            groupNames.add(0, getString(R.string.all_items));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, groupNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            visibleItemGroupSpinner.setAdapter(adapter);
            String visibleItemGroup = ApplicationEx.getVisibleItemGroup();
            if (TextUtils.isEmpty(visibleItemGroup)) {
                visibleItemGroup = getString(R.string.all_items);
            }
            int selectionPosition = ((ArrayAdapter) visibleItemGroupSpinner.getAdapter()).getPosition(visibleItemGroup);
            // getPosition returns -1 when the saved group is no longer listed. The max clamps that
            // to 0, the "all items" entry.
            visibleItemGroupSpinner.setSelection(Math.max(selectionPosition, 0));
            visibleItemGroupSpinner.setOnItemSelectedListener(listener);
            groupSpinnerInitialized = true;
        }
    }

    /**
     * Selects the tab whose label equals the name. An already-selected tab is left alone, so its
     * listener does not reload items twice. A name with no matching tab leaves the selection
     * unchanged.
     */
    private void selectCategoryTab(String name) {
        if (categoryTabLayout == null) {
            return;
        }
        for (int i = 0; i < categoryTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = categoryTabLayout.getTabAt(i);
            if (tab != null && TextUtils.equals(tab.getText(), name)) {
                if (!tab.isSelected()) {
                    tab.select();
                }
                break;
            }
        }
    }

    private void reloadCategoryTabs() {
        if (categoryTabLayout == null) {
            return;
        }
        // Tabs are rebuilt from the filtered categories on every call. The first tab is the "All
        // Categories" sentinel, which reloadItemView treats as no filter.
        categoryTabLayout.removeAllTabs();
        // This literal is also compared in reloadItemView and onSharedPreferenceChanged. All three
        // must match for the "no category filter" case to work.
        categoryTabLayout.addTab(categoryTabLayout.newTab().setText("All Categories"));
        for (Category category : (List<Category>) PosHelper.getFilteredCategories()) {
            categoryTabLayout.addTab(categoryTabLayout.newTab().setText(category.name));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // The search view only exists when a SearchManager is available. Code elsewhere checks
            // searchView for null before using it.
            searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
            // The IME flags keep the keyboard from opening its full-screen editor and show a
            // search action key. clearSearchField applies them again after collapsing the view.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            View searchClose = searchView.findViewById(R.id.search_close_btn);
            if (searchClose != null) {
                searchClose.setOnClickListener(this::onSearchCloseClicked);
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filterCards(newText);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Clearing statusCheckHandler stops the status check timer. The connectivity and Firebase
     * listeners are detached so they don't call into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        statusCheckHandler.removeCallbacksAndMessages(null);
        dismissAttemptDialog();
        dismissLoadingDialog();
        ApplicationEx.removeConnectivityListener(connectivityListener);
        if (dataCleanedRef != null) {
            dataCleanedRef.removeEventListener(cleanedAtListener);
        }
        try {
            stopService(new Intent(MainActivity.this, KeepAwakeService.class));
        }
        catch (Exception e) {
            logger.warn("Exception occurred when stopping keep awake service. " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tab toggles the search view. Opening it expands the field, and closing it clicks the
        // close button so onSearchCloseClicked also clears the text. Both key-down and key-up for
        // tab are consumed.
        if (keyCode == KeyEvent.KEYCODE_TAB && searchView != null) {
            // tab key toggles the search view
            boolean iconified = searchView.isIconified();
            try {
                if (iconified) {
                    searchView.setIconified(false);
                }
                else {
                    View searchClose = searchView.findViewById(R.id.search_close_btn);
                    if (searchClose != null) {
                        searchClose.performClick();
                    }
                }
                // The buffer is emptied so characters typed before the tab are not later read as
                // part of a barcode.
                barcodeBuffer = "";
            }
            catch (Exception e) {
                logger.warn("Failed to " + (iconified ? "open" : "close") + " search view on tab press. " + e.getLocalizedMessage(), e);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumed to match onKeyDown, so tab's key-up does not reach the barcode buffer or the
        // framework.
        if (keyCode == KeyEvent.KEYCODE_TAB && searchView != null) {
            return true;
        }
        // While the search field has focus, keys go to normal typing and are not collected as a
        // barcode.
        if (searchView != null && searchView.hasFocus()) {
            return super.onKeyUp(keyCode, event);
        }
        // characters typed outside the search view are collected as a scanned barcode until enter
        if (keyCode == KeyEvent.KEYCODE_ENTER && !TextUtils.isEmpty(barcodeBuffer)) {
            String barcode = barcodeBuffer;
            barcodeBuffer = "";
            handleBarcode(barcode.trim());
            return true;
        }
        // Keys with no printable character report 0, which counts as an ISO control character and
        // so is not appended.
        char c = (char) event.getUnicodeChar();
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (!Character.isISOControl(c) && block != null && block != Character.UnicodeBlock.SPECIALS) {
            barcodeBuffer = barcodeBuffer + c;
            return true;
        }
        // Shift is skipped so scanners that press shift for capital letters do not lose the
        // characters gathered so far. Any other non-printable key empties the buffer.
        if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
            barcodeBuffer = "";
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Every step below depends on views set up in onCreate, so nothing runs if the activity is
        // already gone or the database never became ready.
        if (PosHelper.isActivityGone(this)) {
            logger.warn("Activity has been destroyed when onPostResume is called");
            return;
        }

        if (ApplicationEx.getDatabase().isNitriteReady()) { // only if app is properly initiated
            // The login check comes first. loadInitialData does nothing without a user name, so
            // before login only the login screen is started.
            ensureLoggedIn();

            // While SwitchUserActivity reports that a user switch is in progress, each resume
            // locks the screen.
            if (SwitchUserActivity.isSwitchingUser()) {
                lockScreen();
            }

            loadInitialData();
            checkAppVersion();

            // The clear happens through the close button's click, which runs clearSearchField.
            // Failures are logged and do not stop the resume.
            if (clearSearchOnResume) {
                clearSearchOnResume = false;
                try {
                    View searchClose = searchView.findViewById(R.id.search_close_btn);
                    if (searchClose != null) {
                        searchClose.performClick();
                    }
                }
                catch (Exception e) {
                    logger.warn("Failed to clear search. {}", e.getLocalizedMessage(), e);
                }
            }

            // The device clock is compared with a fixed epoch-millisecond constant. A clock
            // earlier than it shows the incorrect-time dialog.
            long buildTime = 1730211199006L;
            if (System.currentTimeMillis() < buildTime) {
                logger.info("System time is less than APK build time. system: {}, apk: {}", System.currentTimeMillis(), buildTime);
                PosHelper.showTimeIncorrectDialog(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code: 101 login, 102 ongoing receipts, 103 edit receipt,
        // 104 category picker, 105 privilege elevation, 106 past receipts, 107 gift card code, 108
        // duplicate barcode choice, 109 quantity, 110 price. If the activity is gone, everything
        // goes to super.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // After a successful login, this repeats the logged-in setup that onCreate skipped:
            // menus, item groups, categories, printers, the data-cleaned listener, the status
            // timer, the server status check and the receipt cache timer.
            PosHelper.subscribeToNotifications();
            if (PosHelper.isMenusEnabled()) {
                setupMenuSpinner();
            }
            setupItemGroupSpinner();
            reloadCategoryTabs();
            if (isReceiptFragmentInLayout()) {
                receiptFragment.updateLayoutForMode();
            }
            loadUsbPrinter();
            ApplicationEx.loadBluetoothPrinter();
            listenDataCleanedAt();
            startStatusCheckTimer();
            refreshRemoteStatus();
            ReceiptCache.getInstance().startCacheTimer();
        }
        else if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            Receipt loadedReceipt = data.getParcelableExtra("EDIT_RECEIPT");
            Receipt cloneReceipt = data.getParcelableExtra("CLONE_RECEIPT");
            // If the result holds both extras, the clone wins, and the receipt is loaded as a copy
            // rather than reopened for editing.
            if (loadedReceipt != null || cloneReceipt != null) {
                boolean cloning = cloneReceipt != null;
                if (cloning) {
                    loadedReceipt = cloneReceipt;
                }
                logger.info("Loading saved ongoing receipt: {}. Clone: {}", loadedReceipt.getLogString(), cloning);
                if (isReceiptFragmentInLayout()) {
                    receiptFragment.loadReceipt(loadedReceipt, cloning, true);
                }
                else {
                    loadFrom(loadedReceipt, cloning);
                    refreshReceiptButton();
                }
            }
            else {
                // With no receipt to load, the result may list client refs completed on the other
                // screen. If the receipt open here is among them, it is cleared so it cannot be
                // completed twice.
                ArrayList<String> completedRefs = (ArrayList<String>) data.getSerializableExtra("COMPLETED_RECEIPTS");
                if (completedRefs != null && completedRefs.contains(getClientRef())) {
                    logger.info("Currently loaded ongoing receipt has been completed. Clearing receipt. Client ref: {}, table number: {}", getClientRef(), getTableNumber());
                    if (isReceiptFragmentInLayout()) {
                        receiptFragment.clearReceipt();
                    }
                    else {
                        reset();
                        refreshReceiptButton();
                    }
                }
            }
        }
        else if (requestCode == 103) {
            // reset runs before the result check, so cancelling the edit screen also lets the next
            // tap reopen it.
            editReceiptClickListener.reset();
            if (resultCode == Activity.RESULT_OK && data != null) {
                Receipt changedReceipt = data.getParcelableExtra("RECEIPT");
                // The edited receipt replaces receiptStore's contents as a non-clone. Only the
                // view that shows the receipt in this layout is refreshed.
                receiptStore.loadFrom(changedReceipt, false);
                if (isReceiptFragmentInLayout()) {
                    receiptFragment.refreshCards();
                }
                else {
                    refreshReceiptButton();
                }
            }
        }
        else if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The chosen category name is pushed into whichever category views exist before
                // the items reload, because getSelectedCategory reads it back from them.
                String category = data.getStringExtra("SELECTED_CATEGORY");
                if (categoryText != null) {
                    categoryText.setText(category);
                }
                if (categoryTabLayout != null) {
                    selectCategoryTab(category);
                }
                if (categoryText != null || categoryTabLayout != null) {
                    reloadItemView();
                }
            }
        }
        else if (requestCode == 105 && resultCode == Activity.RESULT_OK && data != null) {
            // user successfully authenticated during elevation
            String privilege = data.getStringExtra("PRIVILEGE");
            // Once elevation succeeds, the action that asked for the privilege is repeated:
            // reopening the group spinner, or opening the cash drawer.
            if ("Change Visible Item Group".equals(privilege) && visibleItemGroupSpinner != null) {
                try {
                    visibleItemGroupSpinner.performClick();
                }
                catch (Exception e) {
                    logger.warn("Exception occurred when opening item group spinner popup on privilege elevation. {}", e.getLocalizedMessage(), e);
                }
            }
            else if ("Open Cash Drawer".equals(privilege)) {
                openCashDrawer();
            }
        }
        else if (requestCode == 106 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("CLONE_RECEIPT")) {
            if (isReceiptFragmentInLayout()) {
                receiptFragment.loadReceipt(data.getParcelableExtra("CLONE_RECEIPT"), true, true);
            }
            else {
                loadFrom(data.getParcelableExtra("CLONE_RECEIPT"), true);
                refreshReceiptButton();
            }
        }
        else if (requestCode == 107 && resultCode == Activity.RESULT_OK && data != null) {
            Item itemWithGiftCard = data.getParcelableExtra("ITEM");
            String giftCardCode = data.getStringExtra("GIFT_CARD_CODE");
            Objects.requireNonNull(itemWithGiftCard);
            // The returned non-empty code passes the gift card gate. A quantity of 1 is passed so
            // the quantity prompt is skipped, and meal course and price are still asked for if
            // needed.
            if (addItemWithOptions(itemWithGiftCard, new LinkedHashMap(), new HashMap(), null, 1d, false, giftCardCode)) {
                highlightCard(itemWithGiftCard);
            }
        }
        else if (requestCode == 108 && resultCode == Activity.RESULT_OK && data != null) {
            Item itemFromBarcode = data.getParcelableExtra("SELECTED_ITEM");
            double quantity = data.getDoubleExtra("SELECTED_ITEM_QUANTITY", 1);
            Objects.requireNonNull(itemFromBarcode);
            // A weight quantity, or the default of 1 when the picker sets none, is passed
            // explicitly so the quantity prompt is not shown again.
            if (addItemWithOptions(itemFromBarcode, new LinkedHashMap(), new HashMap(), null, quantity, false, null)) {
                highlightCard(itemFromBarcode);
            }
        }
        else if (requestCode == 109 && resultCode == Activity.RESULT_OK && data != null) {
            // quantity picker returned a quantity; a barcode scanned from the picker is handled next

            double qty = data.getDoubleExtra("VALUE", 0);
            // Zero, or a missing value, adds nothing. The saved add context carries every option
            // chosen so far, so only the quantity is new on re-entry.
            if (qty > 0) {
                AddItemContext context = data.getParcelableExtra("CONTEXT_DATA");
                Objects.requireNonNull(context);
                final String nextBarcode = data.getStringExtra("NEXT_BARCODE");
                if (addItemWithOptions(context.item, context.additions, context.additionQuantities, context.mealCourse,
                        qty, context.pricePicked, context.giftCardCode)) {
                    highlightCard(context.item);
                    // A barcode scanned while the picker was open is handled only after the
                    // current item has been added, so the two lines keep their order.
                    if (!TextUtils.isEmpty(nextBarcode)) {
                        handleBarcode(nextBarcode);
                    }
                }
                else if (!TextUtils.isEmpty(nextBarcode)) {
                    logger.warn("Next barcode scanned from quantity picker, but couldn't complete adding current item. barcode: {}, item: {}", nextBarcode, context.item.displayName);
                    PosHelper.playBarcodeNotFoundTone();
                }
            }
        }
        else if (requestCode == 110 && resultCode == Activity.RESULT_OK && data != null) {
            // user returned from price picker for item with price of 0
            double price = data.getDoubleExtra("VALUE", 0);
            // Zero is accepted here. pricePicked is passed as true, so a price of 0 does not
            // reopen the price picker. A copy of the item takes the price, leaving the shared item
            // unchanged.
            if (price >= 0) {
                AddItemContext context = data.getParcelableExtra("CONTEXT_DATA");
                Objects.requireNonNull(context);
                Item clonedItem = new Item(context.item);
                clonedItem.setPrice(price);
                if (addItemWithOptions(clonedItem, context.additions, context.additionQuantities, context.mealCourse,
                        context.quantity, true, context.giftCardCode)) {
                    highlightCard(context.item);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Example: press at t=0 shows the toast, press at t=3 s exits, while a press at t=6 s
        // starts the five-second window again.
        if (exitPending) {
            super.onBackPressed();
        }
        else {
            exitPending = true;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(this::resetExitPending, 5000);
        }
    }

    private void resetExitPending() {
        exitPending = false;
    }

    @Override
    protected boolean handleCustomNavItem(NavItem navItem) {
        // Returning true tells NavDrawerActivity the item was handled here. Whether the receipt
        // has lines goes to the ongoing receipts screen with the intent.
        if (navItem.equals(ONGOING_RECEIPTS_ITEM)) {
            startActivityForResult(OngoingReceiptsActivity.createIntent(this, !receiptStore.getReceiptItems().isEmpty(), null), 102);
            return true;
        }
        else if (navItem.equals(RECEIPTS_ITEM)) {
            startActivityForResult(new Intent(this, ReceiptsActivity.class), 106);
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are read back in onCreate, and the names must match on both sides.
        receiptStore.saveState(outState);
        outState.putInt("ORIENTATION", orientation);
        outState.putDouble("MIN_FE_VERSION", minFeVersion);
        outState.putDouble("LATEST_FE_VERSION", latestFeVersion);
        outState.putBoolean("UPDATE_DIALOG_SHOWN", updateDialogShown);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Checked after super so the base class still sees every change, but nothing here touches
        // views once the activity is gone.
        if (PosHelper.isActivityGone(this)) {
            return;
        }

        boolean menuChanged = getString(R.string.active_menu).equals(key);
        // These keys change reference data or the card layout: downloads, the visible item group,
        // the active menu or name wrapping. Each of them rebuilds spinners, tabs and cards.
        if ("ITEM_DOWNLOAD_TIME".equals(key)
                || "LAST_REFD_UPDATED_TIME".equals(key)
                || "VISIBLE_ITEM_GROUP".equals(key)
                || menuChanged // menu changed. may affect visible cards
                || getString(R.string.wrap_item_name_when_long).equals(key) // layout changes required
        ) {
            // The menu spinner is rebuilt when it was never filled or when the menu itself
            // changed. The group spinner is rebuilt only until it has been filled once.
            if ((!menuSpinnerInitialized || menuChanged) && PosHelper.isMenusEnabled()) {
                setupMenuSpinner();
            }
            if (!groupSpinnerInitialized) {
                setupItemGroupSpinner();
            }
            // The category is read before the tabs are rebuilt, because the rebuild selects "All
            // Categories" and would lose the previous choice.
            String previousCategory = getSelectedCategory();
            reloadCategoryTabs();

            if (categoryText != null || categoryTabLayout != null) {
                // if existing category was removed, switch to all categories
                List<Category> categories = PosHelper.getFilteredCategories();
                String existingCategory = previousCategory;
                boolean found = false;
                for (Category c : categories) {
                    if (TextUtils.equals(existingCategory, c.name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    existingCategory = "All Categories";
                }

                if (categoryText != null) {
                    categoryText.setText(existingCategory);
                }
                if (categoryTabLayout != null) {
                    selectCategoryTab(existingCategory);
                }
            }

            FirebaseCrashlytics.getInstance().log("MainActivity - ref data changed. refreshing item view.");
            reloadItemView();
            // When ordering across menus is disabled, switching menus empties the receipt so it
            // holds items from only one menu.
            if (menuChanged && PosHelper.isAcrossMenuOrderingDisabled()) {
                if (isReceiptFragmentInLayout()) {
                    receiptFragment.clearReceipt();
                }
                else {
                    reset();
                    refreshReceiptButton();
                }
            }
        }
        else if ("FORCE_LOGOUT_MESSAGE".equals(key)) {
            // Only a non-empty message shows the forced logout dialog, so clearing the preference
            // shows nothing.
            String message = sharedPreferences.getString(key, "");
            if (!TextUtils.isEmpty(message)) {
                showForceLogoutDialog(message);
            }
        }
        else if (getString(R.string.item_thumbnail_size_key).equals(key)) {
            updateThumbnailSize();
        }
        else if (getString(R.string.show_go_offline_button).equals(key)) {
            updateConnectivityViews();
        }
        else if ("SETTINGS".equals(key)) {
            if (ApplicationEx.isCustomerUser() && PosHelper.isMenusEnabled()) {
                setupMenuSpinner();
            }
            // The default service charge is applied only while the receipt is empty, so a settings
            // change does not alter a charge on a receipt in progress.
            if (getReceiptItems().isEmpty()) {
                setServiceCharge(ReceiptFragment.DefaultReceiptContainer.defaultServiceCharge());
            }
            updateReceiptVisibility(false);
        }
        else if ("BLUETOOTH_PRINTER_ADDRESS_KEY".equals(key)) {
            logger.info("{} preference changed. Loading bluetooth printer.", key);
            ApplicationEx.loadBluetoothPrinter();
        }
        else if ("CLIENT_BILL_OVERDUE".equals(key)) {
            logger.info("{} preference changed", key);
            updatePaymentDueBanner();
        }
        else if ("CURRENT_SHIFT".equals(key)) {
            updateReceiptVisibility(false);
        }
        else if ("ITEM_DOWNLOAD_ATTEMPT_END_TIME".equals(key)) {
            updateEmptyLabels();
        }
        else if ("USER_NAME".equals(key)) {
            // clear receipt on user switch
            if (isReceiptFragmentInLayout()) {
                receiptFragment.clearReceipt();
            }
            else {
                reset();
                refreshReceiptButton();
            }
        }
        else if ("aggregator_ongoing_order_count".equals(key)) {
            updateIntegratorOrderAlert();
        }
    }

    /**
     * Until items have been downloaded, the card views show the loading text with no instruction.
     * Afterwards, an empty list shows the no-items text with instructions.
     */
    private void updateEmptyLabels() {
        String emptyLabel;
        String instructionLabel;
        if (ApplicationEx.getDatabase().isItemsDownloaded()) {
            emptyLabel = getString(R.string.no_items);
            instructionLabel = getString(R.string.add_items_instruction);
        }
        else {
            emptyLabel = getString(R.string.loading);
            instructionLabel = "";
        }
        if (itemCardsView != null) {
            itemCardsView.setEmptyLabel(emptyLabel);
            itemCardsView.setInstructionLabel(instructionLabel);
        }
        if (itemGridCardsView != null) {
            itemGridCardsView.setEmptyLabel(emptyLabel);
            itemGridCardsView.setInstructionLabel(instructionLabel);
        }
    }

    /**
     * Only one view is filtered: the list if it exists, otherwise the grid. Empty text sets a null
     * filter, which shows every card again.
     */
    private void filterCards(String text) {
        if (itemCardsView != null) {
            itemCardsView.setFilter(TextUtils.isEmpty(text) ? null : (c) -> matchesCardFilter(text, c));
        }
        else if (itemGridCardsView != null) {
            itemGridCardsView.setFilter(TextUtils.isEmpty(text) ? null : (c) -> matchesGridCardFilter(text, c));
        }
    }

    private boolean matchesCardFilter(String text, AbstractCard card) {
        Item item = ((ItemCard2) card).getItem();
        return matchesSearch(item, text);
    }

    private boolean matchesGridCardFilter(String text, AbstractCard card) {
        Item item = ((ItemCard) card).getItem();
        return matchesSearch(item, text);
    }

    /**
     * The match is a case-insensitive substring test across display name, barcode, SKU and
     * description. For example, "cola" upper-cases to "COLA" and matches an item named "Diet
     * Cola". Empty optional fields are skipped.
     */
    private boolean matchesSearch(Item item, String text) {
        text = text.toUpperCase();
        return item.displayName.toUpperCase().contains(text)
                || (!TextUtils.isEmpty(item.barcode) && item.barcode.toUpperCase().contains(text))
                || (!TextUtils.isEmpty(item.sku) && item.sku.toUpperCase().contains(text))
                || (!TextUtils.isEmpty(item.description) && item.description.toUpperCase().contains(text));
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        Item item = getCardItem(card);
        // Depending on a setting, picking an item also clears and collapses the search.
        if (PosHelper.clearSearchOnItemPick()) {
            clearSearchField();
        }

        // If any addition group requires at least one selection, the tap is treated as a long
        // press, so the addition picker opens before the item can be added.
        for (AdditionGroup ag : item.additionGroups) {
            if (ag.minSelection != null && ag.minSelection > 0) {
                onCardLongClicked(card);
                return;
            }
        }

        boolean added = addItemToReceipt(item);

        // The fly-to-button animation applies only to list cards in the narrow layout, where the
        // receipt button exists.
        if (added && receiptButton != null && card instanceof ItemCard2) {
            animateAddItem((ItemCard2) card);
        }
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {
        Item item = getCardItem(card);
        // Gift card items get no addition picker, so a long press on them does nothing.
        if (item.giftCard == null || !item.giftCard) {
            PosHelper.showAdditionPicker(this, item, null, null, selected -> addItemWithAdditions(item, card, (List) selected));
        }
    }

    @Override
    public void onCardDismissed(AbstractCard card) {

    }

    @Override
    public void onCardDismissUndone(AbstractCard card) {

    }

    private void openOngoingReceipts(View view) {
        startActivityForResult(OngoingReceiptsActivity.createIntent(this, !receiptStore.getReceiptItems().isEmpty(), null), 102);
    }

    private void refreshReceiptButton() {
        // The total comes from a receipt built with PREPARING status. The net amount is clamped to
        // zero before formatting, and the currency code is prefixed with a space when set.
        // Example: code "USD" and net 12.5 show the order label followed by " (USD 12.50)"; an
        // empty receipt shows the label alone. Each refresh also sends the receipt to the customer
        // display.
        Receipt newOrder = buildReceipt(Receipt.Status.PREPARING);
        String currency = PosHelper.getCurrencyCode();
        currency = TextUtils.isEmpty(currency) ? "" : (currency + " ");
        String billAmount = currency + PosHelper.formatPrice(Math.max(newOrder.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS), 0));
        receiptButtonText.setText(receiptStore.getReceiptItems().isEmpty()
                ? getString(R.string.order)
                : (getString(R.string.order) + " (" + billAmount + ")"));
        CustomerDisplayDispatcher.show(newOrder, false);
    }

    private boolean isReceiptFragmentInLayout() {
        return receiptFragment != null && receiptFragment.isInLayout();
    }

    /**
     * Offers "no meal course" plus every configured course as radio buttons. The confirmed choice
     * goes back into addItemWithOptions together with the options gathered so far.
     */
    private void showMealCourseDialog(Item item, LinkedHashMap additions, Map additionQuantities, Double quantity, boolean pricePicked) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_meal_course, null);

        // setup dialog
        LinearLayout radioButtonContainer = dialogView.findViewById(R.id.radioButtonContainer);
        TextView nameText = dialogView.findViewById(R.id.itemNameText);

        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        // add default 'no meal course' radio button
        String defaultText = getString(R.string.no_meal_course);
        RadioButton defaultRadioButton = new RadioButton(this);
        defaultRadioButton.setText(defaultText);
        radioGroup.addView(defaultRadioButton);
        // The default button starts checked, so confirming always finds a checked button.
        defaultRadioButton.setChecked(true);

        // add radio button for each meal course
        List<String> courses = PosHelper.getMealCourses();
        for (String c : courses) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(c);
            radioGroup.addView(radioButton);
        }

        radioButtonContainer.addView(radioGroup);
        nameText.setText(item.displayName);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button only exists once the dialog is shown, so its click handler is
        // replaced in the show listener.
        dialog.setOnShowListener(di -> setMealCourseConfirmListener(radioGroup, item, additions, additionQuantities, defaultText, quantity, pricePicked, di));
        PosHelper.showDialogSafely(dialog);
    }

    private void setMealCourseConfirmListener(RadioGroup radioGroup, Item item, LinkedHashMap additions, Map additionQuantities, String defaultText, Double quantity, boolean pricePicked, DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setOnClickListener(btn -> {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View v = radioGroup.getChildAt(i);
                if (v instanceof RadioButton) {
                    RadioButton rb = (RadioButton) v;
                    if (rb.isChecked()) {
                        dialog.dismiss();
                        String mealCourse = rb.getText().toString();
                        // Choosing the default text becomes an empty string rather than null. That
                        // is how addItemWithOptions tells "asked, no course" apart from "not asked
                        // yet".
                        if (defaultText.equals(mealCourse)) {
                            mealCourse = "";
                        }
                        // The gift card code comes from pendingGiftCardCode, which was set just
                        // before this dialog opened.
                        if (addItemWithOptions(item, additions, additionQuantities, mealCourse, quantity, pricePicked, pendingGiftCardCode)) {
                            highlightCard(item);
                        }
                        break;
                    }
                }
            }
        });
    }

    private void openEditReceipt() {
        Intent intent = EditReceiptActivity.createIntent(this, this);
        startActivityForResult(intent, 103);
    }

    private boolean addItemToReceipt(Item item) {
        // Null meal course and quantity mean not asked yet, so the add pipeline may prompt for
        // them.
        return addItemWithOptions(item, new LinkedHashMap(), new HashMap(), null, null, false, null);
    }


    /**
     * Adds the item or first collects missing details, in this order: order limit, gift card code,
     * price hints, zero price, meal course and quantity. Each gate that opens a dialog or screen
     * returns false, and its answer re-enters here with that detail filled in. Example: a 0-priced
     * item sold by "Kg", with meal courses configured, goes to the price picker (110), then the
     * course dialog, then the quantity picker (109), and only then is added. True means a line was
     * added.
     */
    private boolean addItemWithOptions(Item item, LinkedHashMap additions, Map additionQuantities, String mealCourse, Double quantity, boolean pricePicked, final String giftCardCode) {
        boolean orderLimitReached = PosHelper.isReceiptLimitReached();
        if (orderLimitReached) {
            new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setTitle(R.string.order_count_limit_reached)
                    .setMessage(R.string.order_count_limit_reached_message)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }

        // A gift card item without a code goes to the code picker. Its result, request 107,
        // re-enters with the code.
        if (item.giftCard != null && item.giftCard && TextUtils.isEmpty(giftCardCode)) {
            openGiftCardPicker(item);
            return false;
        }

        // Price hints are shown before any other prompt. The gift card code waits in
        // pendingGiftCardCode because the dialog callback cannot receive it directly.
        if (!item.priceHintsList.isEmpty()) {
            pendingGiftCardCode = giftCardCode;
            showPriceHintDialog(item, additions, additionQuantities, mealCourse, quantity);
            return false;
        }

        // A zero price that was not picked opens the price picker. The price of the last receipt
        // line with the same item name is offered as a starting value.
        if (PosHelper.doublesEqual(item.getPrice(true), 0.0) && !pricePicked) {
            ReceiptItem listedItem = null;
            Collection<ReceiptItem> existingItems = getReceiptItems().values();
            for (ReceiptItem ri : existingItems) {
                if (TextUtils.equals(ri.itemName, item.name)) {
                    listedItem = ri;
                }
            }
            startActivityForResult(QuantityPickerActivity.createIntent(this, getString(R.string.enter_price), item.displayName,
                    listedItem != null ? listedItem.itemPrice : null, false, null, new AddItemContext(item, additions, additionQuantities, mealCourse, quantity, pricePicked, giftCardCode)), 110);
            return false;
        }

        List<String> mealCourses = PosHelper.getMealCourses();
        // Only null triggers the course dialog. An empty string means "no course" was already
        // chosen.
        if (!mealCourses.isEmpty() && mealCourse == null) {
            pendingGiftCardCode = giftCardCode;
            showMealCourseDialog(item, additions, additionQuantities, quantity, pricePicked);
            return false;
        }

        // The quantity is asked only when none was given and either the setting says so or the
        // item is sold by something other than "Unit". For example, soldBy "Kg" prompts, while an
        // empty soldBy does not.
        if (quantity == null && (PosHelper.promptQuantityOnItemAdd() || (!TextUtils.isEmpty(item.soldBy) && !TextUtils.equals(item.soldBy, "Unit")))) {
            startActivityForResult(QuantityPickerActivity.createIntent(this, getString(R.string.enter_quantity), item.displayName,
                    1d, true, item.soldBy, new AddItemContext(item, additions, additionQuantities, mealCourse, quantity, pricePicked, giftCardCode)), 109);
            return false;
        }

        if (isReceiptFragmentInLayout()) {
            // A missing quantity defaults to 1 on both paths.
            receiptFragment.addItem(item, additions, additionQuantities, mealCourse, quantity != null ? quantity : 1, giftCardCode);
            return true;
        }
        else if (receiptButton != null) {
            // A client ref of "0" marks a receipt without a reference. The first item gives it the
            // current time in milliseconds.
            if (TextUtils.equals(getClientRef(), "0")) {
                setClientRef(String.valueOf(System.currentTimeMillis()));
            }

            PosHelper.getOrCreateReceiptItem(this, item, additions, additionQuantities, mealCourse,
                    quantity != null ? quantity : 1, giftCardCode);
            refreshReceiptButton();
            return true;
        }
        else {
            logger.warn("Both receiptFragment and receiptButton not found");
            return false;
        }
    }

    private void openGiftCardPicker(Item item) {
        // The current receipt, built as PREPARING, goes to the picker with the item.
        startActivityForResult(PickGiftCardCodeActivity.createIntent(this, item, buildReceipt(Receipt.Status.PREPARING), false), 107);
    }

    /**
     * Builds one radio button per price hint. The item's own price is added first when it is
     * positive and not already among the hints. Example: price 5.0 with hints [4.0, 6.0] lists
     * 5.0, 4.0, 6.0; with hints [5.0, 6.0] only the hints are listed. The first button starts
     * checked.
     */
    private void showPriceHintDialog(Item item, LinkedHashMap additions, Map additionQuantities, String mealCourse, Double quantity) {
        // Set up custom layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_price_hint_prompt,
                findViewById(R.id.main_content), false);
        RadioGroup rbGroup = dialogView.findViewById(R.id.priceHintsRadioGroup);

        double originalPrice = item.getPrice(true);
        if (originalPrice > 0 && !item.priceHintsList.contains(originalPrice)) {
            RadioButton originalRadioBtn = new RadioButton(this);
            originalRadioBtn.setTag(originalPrice);
            originalRadioBtn.setText(PosHelper.formatPrice(originalPrice));
            rbGroup.addView(originalRadioBtn);
        }

        for (Double hint : item.priceHintsList) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setTag(hint);
            radioButton.setText(PosHelper.formatPrice(hint));
            rbGroup.addView(radioButton);
        }
        // Each button gets a bottom margin from the price_hint_spacing dimension so the options
        // don't crowd together.
        for (int i = 0; i < rbGroup.getChildCount(); i++) {
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            int spacingMargin = (int) getResources().getDimension(R.dimen.price_hint_spacing);
            params.setMargins(0, 0, 0, spacingMargin);
            rbGroup.getChildAt(i).setLayoutParams(params);
        }

        ((RadioButton) rbGroup.getChildAt(0)).setChecked(true);

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(getString(R.string.select_price))
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null) // We will override the button click later
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set in the show listener because only a shown AlertDialog has buttons to attach a
        // handler to.
        dialog.setOnShowListener(di -> setPriceHintConfirmListener(rbGroup, item, additions, additionQuantities, mealCourse, quantity, di));

        PosHelper.showDialogSafely(dialog);
    }

    private void setPriceHintConfirmListener(RadioGroup radioGroup, Item item, LinkedHashMap additions, Map additionQuantities, String mealCourse, Double quantity, DialogInterface dialogInterface) {
        // Override the positive button click to prevent dialog dismiss
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setOnClickListener(v -> {
            // Get the selected hint
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View view = radioGroup.getChildAt(i);
                if (view instanceof RadioButton) {
                    RadioButton rb = (RadioButton) view;
                    if (rb.isChecked()) {
                        dialog.dismiss(); // Dismiss the dialog
                        // The chosen price goes onto a copy whose hints are cleared, so re-entry
                        // passes the hint gate. pricePicked is true, so even a hint of 0 skips the
                        // zero-price gate.
                        Item selectedItem = new Item(item);
                        selectedItem.setPrice((Double) rb.getTag());
                        selectedItem.priceHints = null;
                        selectedItem.priceHintsList.clear();
                        if (addItemWithOptions(selectedItem, additions, additionQuantities, mealCourse, quantity, true, pendingGiftCardCode)) {
                            // The original item is highlighted, and cards are matched by name,
                            // which the copy shares.
                            highlightCard(item);
                        }
                        return;
                    }
                }
            }
            // With no button checked, the dialog closes without adding anything.
            dialog.dismiss();
        });
    }

    private void onCardDetailsRequested(Item item, ItemCard2 card) {
        showItemDetails(item);
    }

    private void onGridCardDetailsRequested(Item item, ItemCard card) {
        showItemDetails(item);
    }

    private void highlightCard(Item item) {
        // Only the narrow layout with the receipt button and list view animates. The first list
        // card whose item name matches is used.
        if (receiptButton == null) {
            // no receipt button to animate towards
            return;
        }
        // animate card
        for (int i = 0; i < itemCardsView.getCardCount(); i++) {
            ItemCard2 c = (ItemCard2) itemCardsView.getCard(i);
            if (TextUtils.equals(c.getItem().name, item.name)) {
                animateAddItem(c);
                return;
            }
        }
    }

    private void animateAddItem(ItemCard2 card) {
        View animateView = card.getAnimateLayout();
        View currentView = card.getCurrentView();
        if (currentView == null || animateView == null) {
            logger.info("animateAddItem - animate view or current view not found. Animate view: {}, current view: {}", animateView, currentView);
            return;
        }
        Rect scrollBounds = new Rect();
        itemCardsView.getHitRect(scrollBounds);

        // The card's visible part is measured against the list's bounds. A card scrolled fully out
        // of view is not animated.
        if (!currentView.getLocalVisibleRect(scrollBounds)) {
            logger.info("animateAddItem - Card view is not in visible bounds");
            return;
        }

        View clipContainer = findViewById(R.id.cardViewContainer);
        // Parent clipping is adjusted up to the card container so the moving view can be drawn
        // outside its card.
        PosHelper.setClipChildrenRecursive(animateView, true, clipContainer);
        animateView.setVisibility(View.VISIBLE);

        int[] animateViewCoordinates = new int[2];
        int[] buttonCoordinates = new int[2];


        animateView.getLocationInWindow(animateViewCoordinates);

        itemCardsView.invalidate();
        receiptButton.getLocationInWindow(buttonCoordinates);
        // The view moves horizontally by half the button width minus its own x position, and
        // vertically by the distance down to the button's top. Example: a view at (340, 500) with
        // a 200 px wide button at y 1800 moves by (-240, 1300), fading to 0.3 alpha over 500 ms.
        TranslateAnimation anim = new TranslateAnimation(0, receiptButton.getWidth() / 2 - animateViewCoordinates[0], 0, buttonCoordinates[1] - animateViewCoordinates[1]);

        AlphaAnimation animAlpha = new AlphaAnimation(1, 0.3f);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim);
        animSet.addAnimation(animAlpha);
        animSet.setDuration(500);
        animateView.startAnimation(animSet);
    }

    private void onCategorySelectorClicked(View view) {
        openCategorySelector();
    }

    private void addItemWithAdditions(Item item, AbstractCard card, List<ReceiptItemAddition> additions) {
        // Additions are keyed by name: one map holds prices, the other quantities. A repeated name
        // keeps the values of the last entry.
        LinkedHashMap additionMap = new LinkedHashMap();
        HashMap qtyMap = new HashMap();
        for (ReceiptItemAddition a : additions) {
            additionMap.put(a.name, a.price);
            qtyMap.put(a.name, a.quantity);
        }
        boolean added = addItemWithOptions(item, additionMap, qtyMap, null, null, false, null);
        if (added && receiptButton != null && card instanceof ItemCard2) {
            animateAddItem((ItemCard2) card);
        }
    }

    private void onDrawerOpenClicked(View v) {
        // Without the privilege, the elevation screen is opened. Its result, request 105, then
        // opens the drawer.
        ApplicationEx.checkPrivilege("Open Cash Drawer", permitted -> openCashDrawerIfPermitted((Boolean) permitted));
    }

    private void openCashDrawerIfPermitted(Boolean permitted) {
        if (!PosHelper.isActivityGone(this)) {
            if (permitted) {
                openCashDrawer();
            }
            else {
                startActivityForResult(PermissionElevationActivity.createIntent(this, "Open Cash Drawer", "Open cash drawer", null), 105);
            }
        }
    }

    private void openCashDrawer() {
        PosHelper.openCashDrawer(this);
        Toast.makeText(this, R.string.cash_drawer_opened, Toast.LENGTH_SHORT).show();
        logger.info("Cash drawer opened");
    }

    /**
     * Any earlier listener is detached first, so calling this again after login does not stack a
     * second listener. keepSynced keeps the node cached locally.
     */
    private void listenDataCleanedAt() {
        if (dataCleanedRef != null) {
            dataCleanedRef.removeEventListener(cleanedAtListener);
        }
        dataCleanedRef = FirebaseDatabase.getInstance().getReference("clients/" + ApplicationEx.getCompanyName() + "/data-cleaned-at");
        dataCleanedRef.addValueEventListener(cleanedAtListener);
        dataCleanedRef.keepSynced(true);
    }

    private void onDataCleanedAtChanged(DataSnapshot snapshot) {
        if (PosHelper.isActivityGone(this)) {
            logger.info("back-office data cleaned time changed but main activity is destroyed");
        }
        else {
            Object value = snapshot.getValue();
            // Only a numeric value is compared. A device that never stored a time reads the
            // default 0, so any positive remote time prompts a data clean. The prompt cannot be
            // dismissed, and the local time is not updated on that path, so it appears again until
            // the data is cleared.
            if (value instanceof Long) {
                long firebaseValue = (long) value;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                long localValue = preferences.getLong("BACK_OFFICE_DATA_CLEANED_TIME", 0);

                logger.info("back-office data cleaned time changed. firebase time: {}, local cached time: {}", value, localValue);

                if (localValue < firebaseValue) {
                    logger.info("back-office data cleaned. prompting data clean dialog.");
                    PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setTitle(getString(R.string.data_cleanup))
                            .setMessage(R.string.backoffice_data_cleaned)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> onDataCleanedConfirmed(dialog, which))
                            .setCancelable(false)
                    );
                }
                else {
                    // When the local time is equal or newer, the remote time is stored so later
                    // updates compare against it.
                    preferences.edit().putLong("BACK_OFFICE_DATA_CLEANED_TIME", firebaseValue).apply();
                }
            }
            else if (value != null) {
                logger.warn("back-office data cleaned time changed and value is not a long. value: {}", value);
            }
        }
    }

    private void goOffline(View view) {
        ApplicationEx.setOfflineMode(true);
        updateConnectivityViews();
    }

    private void goOnline(View view) {
        ApplicationEx.setOfflineMode(false);
        updateConnectivityViews();
    }

    private void updateConnectivityViews() {
        boolean offline = ApplicationEx.isOfflineMode();
        if (goOnlineButton != null && goOfflineButton != null) {
            // The online and offline buttons stay hidden unless the show-go-offline preference is
            // on. Then exactly one of them shows: go online while offline, go offline while
            // online. The connectivity check button is hidden in offline mode.
            boolean showOfflineButton = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.show_go_offline_button), false);
            goOnlineButton.setVisibility(offline && showOfflineButton ? View.VISIBLE : View.GONE);
            goOfflineButton.setVisibility(!offline && showOfflineButton ? View.VISIBLE : View.GONE);
        }
        checkConnectivityButton.setVisibility(offline ? View.GONE : View.VISIBLE);
        noConnectivityText.setText(getString(offline ? R.string.offline_mode : R.string.unable_to_connect_to_server));
    }

    private void refreshRemoteStatus() {
        // The server is asked only until one time check has succeeded, and only with a logged-in
        // user.
        if (!ApplicationEx.isServerTimeChecked() && !TextUtils.isEmpty(ApplicationEx.getUserName())) {
            BackendApi.getInstance().fetchCurrentTime((serverTime, versions) -> onServerStatusReceived((Long) serverTime, (Pair) versions));
        }
    }

    /**
     * A server time more than 300000 ms (five minutes) away from the device clock shows the
     * incorrect-time dialog instead of checking versions. The versions pair carries the minimum
     * version first and the latest second, both as Doubles.
     */
    private void onServerStatusReceived(Long serverTime, Pair versions) {
        if (PosHelper.isActivityGone(this)) {
            return;
        }
        if (serverTime != null) {
            ApplicationEx.setServerTimeChecked(true);
            // device clock more than 5 minutes off the server time
            if (Math.abs(System.currentTimeMillis() - serverTime) > 300000L) {
                PosHelper.showTimeIncorrectDialog(this);
            }
            else if (versions != null) {
                minFeVersion = (Double) versions.first;
                latestFeVersion = (Double) versions.second;
                checkAppVersion();
            }
        }
    }

    /**
     * The Runnable[] lets the lambda refer to itself, so runStatusCheck can repost the same
     * runnable. Clearing statusCheckHandler first keeps a second call, such as the one after
     * login, from running two timers side by side.
     */
    private void startStatusCheckTimer() {
        statusCheckHandler.removeCallbacksAndMessages(null);
        Runnable[] runnables = new Runnable[1];
        runnables[0] = () -> runStatusCheck(runnables);

        // check first after 1 minute, then repeat every 5 minutes
        statusCheckHandler.postDelayed(runnables[0], 1000 * 60);
    }

    private void runStatusCheck(Runnable[] runnables) {
        // The next run is scheduled only when checkDeviceStatus calls back. When a storage dialog
        // is shown, that happens after the dialog is dismissed.
        checkDeviceStatus(() -> rescheduleStatusCheck(runnables));
    }

    private void rescheduleStatusCheck(Runnable[] runnables) {
        // The interval is measured from the end of each check, so a dialog left open delays the
        // next check.
        statusCheckHandler.postDelayed(runnables[0], 1000 * 60 * 5);
    }

    /**
     * Sends both heartbeats, then checks free storage. Below 10 MiB (10485760 bytes), the app data
     * is cleared and the callback is not run, so no further check is scheduled. Below 200 MiB, the
     * backend is told and a dialog is shown; the dialog offers a data clean only when the app
     * itself uses more than 250 MiB. Otherwise the callback runs straight away.
     */
    private void checkDeviceStatus(Runnable callback) {
        logger.info("onStatusCheckTimer");

        // Returning without the callback ends the timer for a destroyed activity.
        if (PosHelper.isActivityGone(this)) {
            logger.info("Main activity destroyed. Stopping status check timer");
            return;
        }

        try {
            sendBroadcast(gtalkHeartbeatIntent);
            sendBroadcast(mcsHeartbeatIntent);
        }
        catch (Exception e) {
            logger.warn("Failed to send messaging heartbeat. {}", e.getLocalizedMessage(), e);
        }

        Pair<Long, Long> storageInfo = PosHelper.getStorageInfo();
        Pair<Long, Long> memoryInfo = PosHelper.getMemoryInfo();


        boolean callbackInvoked = false;
        if (storageInfo != null) {
            logger.info("Storage - available: {}, total: {}", PosHelper.formatFileSize(storageInfo.first), PosHelper.formatFileSize(storageInfo.second));
            if (storageInfo.first < 1024 * 1024 * 10) { // no sufficient storage space left to do ANY operation
                PosHelper.clearAppData(this);
                return; // no need to run anything else
            }
            else if (storageInfo.first < 1024L * 1024 * 200) {
                // time to notify backend and prompt user
                logger.info("Showing storage running out dialog");

                long appStorage = ApplicationEx.logStorageUsage(null);
                BackendApi.getInstance().sendStatus("Storage space is running out. Occupied: " +
                        PosHelper.formatDecimal((double) appStorage / (1024 * 1024)) +
                        " MB, remaining: " +
                        PosHelper.formatDecimal((double) storageInfo.first / (1024 * 1024)) +
                        " MB.", false);

                if (appStorage > 1024L * 1024 * 250) {
                    PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setTitle(R.string.storage_space_running_out)
                            .setMessage(R.string.clean_app_data_warning)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.clean_app_data, (dialog, which) -> onStorageCleanConfirmed(dialog, which))
                            .setOnDismissListener(d -> runAfterDialogDismiss(callback, d)));
                }
                else {
                    PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setTitle(R.string.storage_space_running_out)
                            .setMessage(R.string.clean_files)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(d -> runAfterFilesDialogDismiss(callback, d)));
                }

                // The dismiss listener will run the callback, so it must not also run below.
                callbackInvoked = true;
            }
        }
        if (memoryInfo != null) {
            logger.info("Memory - available: {}, total: {}", PosHelper.formatFileSize(memoryInfo.first), PosHelper.formatFileSize(memoryInfo.second));
        }

        if (!callbackInvoked) {
            callback.run();
        }
    }

    private void onSearchFocusChanged(View view, boolean focused) {
        resetBarcodeBuffer(focused);
    }

    private void onSearchCloseClicked(View view) {
        clearSearchField();
    }

    private void onRestartAppConfirmed(DialogInterface dialog, int which) {
        PosHelper.restartApp(this);
    }

    private void onAppDataCleanConfirmed(DialogInterface dialog, int which) {
        PosHelper.clearAppData(MainActivity.this);
    }

    private void onDataCleanedConfirmed(DialogInterface dialog, int which) {
        PosHelper.clearAppData(this);
    }

    private void onStorageCleanConfirmed(DialogInterface dialog, int which) {
        PosHelper.clearAppData(this);
    }

    private void onAggregatorPriceChanged(CompoundButton buttonView, boolean checked) {
        Item.setUseAggregatorPrice(checked);
        reloadItemView();
    }

    private void onCategoryTextClicked(View view) {
        openCategorySelector();
    }

    /**
     * The focus value is ignored: gaining or losing search focus both empty the barcode buffer.
     */
    private void resetBarcodeBuffer(boolean focused) {
        barcodeBuffer = "";
    }

    private void clearSearchField() {
        // The search text is emptied before the view collapses. Collapsing may reset the IME
        // options, so they are applied again.
        EditText searchEditText = findViewById(R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setText("");
        }
        if (searchView != null) {
            searchView.onActionViewCollapsed(); // close search view
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        }
    }

    /**
     * Every touch event is consumed, so the spinner never opens straight from a touch. Only the
     * first event after more than a second asks for the privilege. Because lastClickTime updates
     * on every event, the down and up events of one tap count as one. Example: events at 5000 ms
     * and 5150 ms trigger one check; a touch at 6300 ms triggers another.
     */
    private boolean onVisibleItemGroupTouch(View view, MotionEvent motionEvent) {
        // ignore repeated touches within a second
        long oldClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        if (lastClickTime > oldClickTime + 1000) {
            ApplicationEx.checkPrivilege("Change Visible Item Group", permitted -> onVisibleItemGroupPrivilege(view, (Boolean) permitted));
        }
        return true;
    }

    private void hideNegativeStockBanner(View view) {
        negativeStockLayout.setVisibility(View.GONE);
    }

    private void showConnectivityBanner() {
        // The delayed banner check reads the server reachability flag directly, so a recovered
        // connection leaves the banner hidden.
        noConnectivityLayout.setVisibility(ApplicationEx.isServerUnreachable() ? View.VISIBLE : View.GONE);
    }

    private void onVisibleItemGroupPrivilege(View view, Boolean permitted) {
        // Without the privilege, the elevation screen is opened. Its result, request 105, clicks
        // the spinner again. With it, the click is performed only while the view is still
        // attached.
        if (!permitted) {
            startActivityForResult(PermissionElevationActivity.createIntent(this, "Change Visible Item Group",
                    "Change visible item group", null), 105);
        }
        else if (!PosHelper.isActivityGone(this) && view.isAttachedToWindow()) {
            view.performClick();
        }
    }

    private static void runAfterFilesDialogDismiss(Runnable callback, DialogInterface dialogInterface) {
        callback.run();
    }

    private static void runAfterDialogDismiss(Runnable callback, DialogInterface dialogInterface) {
        callback.run();
    }

    private void updatePaymentDueBanner() {
        // The overdue pair holds days first and amount second. The banner and the notification
        // appear only past 10 days. Example: 12 days shows the banner, 10 days hides it and
        // cancels the notification.
        Pair<Integer, Float> overdue = PosHelper.getClientBillOverdue();

        paymentDueText.setText(String.format(getString(R.string.please_settle_your_spicepos_invoice), PosHelper.formatPrice(overdue.second)));
        boolean showOverdue = overdue.first > 10; // suppress minor overdues <= 10 days
        paymentDueLayout.setVisibility(showOverdue ? View.VISIBLE : View.GONE);

        if (showOverdue) {
            ApplicationEx.showInvoiceNotification(overdue.second);
            logger.info("Client bill overdue of {} found. Overdue days: {}", overdue.second, overdue.first);
        }
        else {
            logger.info("No client bill overdue. Overdue: {}", overdue.second);
            ApplicationEx.cancelInvoiceNotification();
        }
    }

    private void watchNegativeStock() {
        BackendApi.getInstance().getNegativeStockCount()
                .then(this::onNegativeStockCount)
                .fail(error -> logNegativeStockFailure(error));
    }

    /**
     * A numeric count above zero shows the banner with that count.
     */
    private Object onNegativeStockCount(Object response) {
        if (response instanceof Number) {
            int count = ((Number) response).intValue();
            negativeStockLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            negativeStockText.setText(count + " items found with negative stock");
        }
        else {
            negativeStockText.setVisibility(View.GONE);
        }
        return null;
    }

    private static void logNegativeStockFailure(Object error) {
        logger.warn("Failed to fetch negative stock count. {}", error);
    }

    private void ensureLoggedIn() {
        // Without a user name, the login screen opens as request 101.
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing login screen forward instead of
        // stacking another. With a user, only the drawer header is refreshed.
        synchronized (this) {
            if (TextUtils.isEmpty(ApplicationEx.getUserName())) {
                logger.info("Login activity started");
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(loginIntent, 101);
            }
            else {
                updateNavDrawerHeader();
            }
        }
    }

    private void loadInitialData() {
        if (!TextUtils.isEmpty(ApplicationEx.getUserName())) {
            if (!AppDataCache.isCompanyLoaded()) {
                logger.info("Downloading initial mandatory data");
                // No cached users means no earlier data. Only then does a blocking progress dialog
                // appear, and a failure offers a retry. With cached data, a failure is just logged
                // and the screen keeps working.
                boolean firstRetry = AppDataCache.getUsers().isEmpty();
                if (firstRetry) {
                    loadingDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
                }
                BackendApi.getInstance().getCompany((company, error) -> onInitialDataLoaded(firstRetry, (Company) company, (String) error));
            }
        }
    }

    private void onInitialDataLoaded(boolean firstRetry, Company company, String error) {
        dismissLoadingDialog();
        if (!TextUtils.isEmpty(error)) {
            logger.warn("Initial mandatory data loadup failed. Failed to load settings. Error: {}.", error);
            if (firstRetry) {
                logger.warn("Initial data loadup failed and no cached data. showing retry prompt.");
                showInitFailedDialog(error);
            }
        }
        else {
            // On success, the nav items are rebuilt from the loaded data and the previous auth
            // token is deleted.
            refreshNavItems();
            BackendApi.getInstance().deletePreviousAuthToken();
            logger.info("Initial mandatory data loadup complete. User can now work in main activity.");
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            PosHelper.dismissDialogSafely(loadingDialog);
            loadingDialog = null;
        }
    }

    private void showInitFailedDialog(String error) {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.initialization_failed)
                .setMessage(error)
                .setPositiveButton(R.string.retry, (dialog, which) -> onInitRetryConfirmed(dialog, which))
                .setCancelable(false));
    }

    /**
     * A retry runs the whole load again and works out firstRetry afresh.
     */
    private void onInitRetryConfirmed(DialogInterface dialog, int which) {
        loadInitialData();
    }

    private void loadUsbPrinter() {
        logger.info("loading usb printer");
        // A device detected as PAX skips USB printer loading entirely.
        if (PosHelper.isPaxDevice()) {
            logger.info("Detected PAX printer. Not loading usb printer.");
        }
        else {
            UsbDevice savedDevice = ApplicationEx.getReceiptUsbDevice();
            if (savedDevice != null) {
                // Opening the saved device tests that it is still attached and permitted. The
                // connection is closed at once, and no new permission request is made.
                UsbDeviceConnection deviceConnection = ((UsbManager) ApplicationEx.getInstance().getSystemService(Context.USB_SERVICE)).openDevice(savedDevice);
                if (deviceConnection != null) {
                    deviceConnection.close();
                    logger.info("USB printer already loaded");
                    return;
                }
            }

            final Set<String> allPrinters = PosHelper.unionOf(PrinterPrefs.BUILT_IN_PRINTER_NAMES, PrinterPrefs.EXTRA_PRINTER_NAMES);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A configured label printer's name is added to the accepted names so its device can
            // also be matched.
            String labelKey = preferences.getString("USB_LABEL_PRINTER_KEY", "");
            if (!TextUtils.isEmpty(labelKey)) {
                allPrinters.add(labelKey);
            }

            PosHelper.requestUsbPrinterPermission(this, "USB_PRINTER_KEY", false, allPrinters, PrinterPrefs.RECEIPT_PRINTER_NAMES, false)
                    .then(this::onUsbPrinterLoaded)
                    .fail(this::onUsbPrinterLoadFailed);
        }
    }

    private Object onUsbPrinterLoaded(Object response) {
        // The granted device becomes the receipt USB device used elsewhere in the app.
        ApplicationEx.setReceiptUsbDevice((UsbDevice) response);
        return 0;
    }

    private void onUsbPrinterLoadFailed(Object error) {
        if (!PosHelper.isActivityGone(this)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String expectedPrinter = preferences.getString("USB_PRINTER_KEY", "");
            // The disconnected-printer warning opens only when a receipt printer key is
            // configured. Without one, the failure is only logged.
            if (!TextUtils.isEmpty(expectedPrinter)) {
                logger.warn("Failed to load USB receipt printer with key {}. {}", expectedPrinter, error);
                startActivity(UsbPrinterDisconnectedWarningActivity.createIntent(this));
            }
            else {
                logger.info("USB printer not loaded. {}", error);
            }
        }
    }

    private void checkAppVersion() {
        try {
            double currentVersion = Double.parseDouble(ApplicationEx.getAppVersion());
            // The prompt shows when the installed version is below the minimum, or below the
            // latest and not yet shown. Example: installed 2.5, min 2.6 gives a prompt that cannot
            // be cancelled on every check. Installed 2.5, min 2.0, latest 2.7 gives one
            // cancellable prompt. A version that won't parse is logged and skipped.
            if (minFeVersion > currentVersion || (latestFeVersion > currentVersion && !updateDialogShown)) {
                updateDialogShown = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.new_version_available_title)
                        .setMessage(R.string.new_version_available_description)
                        .setPositiveButton(R.string.update, (dialog, which) -> openPlayStore(dialog, which))
                        .setCancelable(false);
                if (minFeVersion <= currentVersion) { // give user a choice to cancel. cancel not allowed if newer version beyond min version
                    builder.setNegativeButton(android.R.string.cancel, null);
                }
                logger.info("Showing app upgrade prompt. current: {}, latest: {}, min: {}", currentVersion, latestFeVersion, minFeVersion);
                PosHelper.showBuilderDialogSafely(builder);
            }
        }
        catch (Exception ex) {
            logger.warn("Exception occurred when checking for updates. " + ex.getLocalizedMessage(), ex);
        }
    }

    private void openPlayStore(DialogInterface dialog, int which) {
        try {
            // The market URI opens the store listing for this package. A failure to launch is
            // logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
        }
        catch (Exception playException) {
            logger.warn("Failed to launch GooglePlay ." + playException.getLocalizedMessage(), playException);
        }
    }

    private void openCategorySelector() {
        startActivityForResult(CategorySelectActivity.createIntent(this), 104);
    }

    private Item getCardItem(AbstractCard c) {
        // Any card that is not an ItemCard2 is cast to ItemCard, so the views must hold only these
        // two card types.
        if (c instanceof ItemCard2) {
            return ((ItemCard2) c).getItem();
        }
        else {
            return ((ItemCard) c).getItem();
        }
    }

    private String getSelectedCategory() {
        // The category text view is preferred. The selected tab's label is used only when there is
        // no text view or it is empty. An empty result means no filter in reloadItemView.
        String category = categoryText == null ? "" : categoryText.getText().toString();
        if (TextUtils.isEmpty(category) && categoryTabLayout != null) {
            TabLayout.Tab tab = categoryTabLayout.getTabAt(categoryTabLayout.getSelectedTabPosition());
            if (tab != null) {
                category = PosHelper.toStringOrEmpty(tab.getText());
            }
        }
        return category;
    }

    private void updateIntegratorOrderAlert() {
        if (integratorOrderAlertLayout == null || integratorOrderAlertCountText == null) {
            return;
        }
        // The alert shows only for a positive ongoing aggregator order count. Tapping it opens the
        // ongoing receipts screen.
        int count = PosHelper.getAggregatorOngoingOrderCount();
        integratorOrderAlertLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        integratorOrderAlertCountText.setText(String.valueOf(count));
    }

    private void dismissAttemptDialog() {
        if (attemptDialog != null) {
            PosHelper.dismissDialogSafely(attemptDialog);
            attemptDialog = null;
        }
    }

    private void onConnectResult(Boolean connected) {
        // Closes the dialog opened by onCheckConnectivityClicked. A toast appears only when the
        // ping failed.
        dismissAttemptDialog();
        if (!connected) {
            Toast.makeText(this, R.string.failed_to_connect_to_backend, Toast.LENGTH_LONG).show();
        }
    }

    private void updateThumbnailSize() {
        if (itemGridCardsView == null) {
            return;
        }
        try {
            // Example: the default "110" dp on a screen narrower than 800 dp becomes 90 dp. At
            // densityDpi 320 (density 2), that gives a 180 px column. A preference value that
            // won't parse falls back to the grid_item_card_width dimension.
            Pair<Integer, Integer> screenSizeDp = PosHelper.getScreenSizeDp(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String sizeText = preferences.getString(getString(R.string.item_thumbnail_size_key), "110");
            float sizeDp = Float.parseFloat(sizeText);
            boolean narrowScreen = screenSizeDp.first < 800;
            if (narrowScreen) {
                sizeDp -= 20;
            }

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float density = displayMetrics.densityDpi / 160f;
            float sizePixels = sizeDp * density;
            itemGridCardsView.setGridColumnWidth((int) sizePixels);
        }
        catch (Exception e) {
            logger.warn("Failed to get thumbnail size setting. Setting default size. " + e.getLocalizedMessage(), e);
            itemGridCardsView.setGridColumnWidth((int) getResources().getDimension(R.dimen.grid_item_card_width));
        }
    }

    private void onCheckConnectivityClicked(View view) {
        // The progress dialog is kept in attemptDialog so onConnectResult, or onDestroy, can
        // dismiss it.
        attemptDialog = PosHelper.showProgressDialog(this, getString(R.string.attempting_connect),
                getString(R.string.please_wait), true);
        BackendApi.getInstance().pingIfStale(false, connected -> onConnectResult((Boolean) connected));
    }

    private void reloadItemView() {
        FirebaseCrashlytics.getInstance().log("MainActivity - reloading item view");

        List<Item> items = ApplicationEx.getDatabase().getAvailableItems();
        String selectedCategory = getSelectedCategory();
        // A specific category keeps items whose primary, second or third category equals it. "All
        // Categories" or an empty name keeps every available item.
        if (!TextUtils.isEmpty(selectedCategory) && !"All Categories".equals(selectedCategory)) {
            List<Item> categoryItems = new ArrayList<>();
            for (Item i : items) {
                if (TextUtils.equals(selectedCategory, i.getCategoryName())
                        || TextUtils.equals(selectedCategory, i.category2)
                        || TextUtils.equals(selectedCategory, i.category3)) {
                    categoryItems.add(i);
                }
            }
            items = categoryItems;
        }

        if (itemCardsView != null) {
            // Both card views are cleared and refilled from the same item list. Each card's
            // details request opens the item details dialogs.
            itemCardsView.clearCards();
            for (Item item : items) {
                itemCardsView.addCard(new ItemCard2(item, card -> onCardDetailsRequested(item, card), false), false);
            }
        }
        if (itemGridCardsView != null) {
            itemGridCardsView.clearCards();
            for (Item item : items) {
                itemGridCardsView.addCard(new ItemCard(item, card -> onGridCardDetailsRequested(item, card)));
            }
        }
        FirebaseCrashlytics.getInstance().log("MainActivity - item view reloaded");
    }

    private void showItemDetails(Item item) {
        ItemDetailsDialogs.showItemDetails(this, item);
    }

    @Nullable
    private Pair<String, Double> parseScaleBarcode(String barcode) {
        // Reads weight-embedded barcodes only when the feature is on. A 12-digit code starting
        // with "2" takes digits 1 to 5 as the item barcode and digits 6 to 10 as thousandths.
        // Example: "212345001509" gives ("12345", 0.15). A 13-digit code starting with "02" or "2"
        // uses digits 2 to 6 and 7 to 11: "0212345002507" gives ("12345", 0.25). Any other form
        // gives null.
        if (!PosHelper.isWeightEmbeddedBarcodesEnabled()) {
            return null;
        }

        int length = barcode.length();
        boolean gs1Prefix = barcode.startsWith("2");
        if (length == 12 && gs1Prefix) {
            String quantityText = barcode.substring(6, 11);
            Double quantity = parseQuantity(quantityText);
            if (quantity != null) {
                String actualBarcode = barcode.substring(1, 6);
                return new Pair<>(actualBarcode, quantity / 1000);
            }
        }
        else if (length == 13 && (barcode.startsWith("02") || gs1Prefix)) {
            String quantityText = barcode.substring(7, 12);
            Double quantity = parseQuantity(quantityText);
            if (quantity != null) {
                String actualBarcode = barcode.substring(2, 7);
                return new Pair<>(actualBarcode, quantity / 1000);
            }
        }

        return null;
    }

    private Double parseQuantity(String quantityText) {
        // Returns null when the quantity digits are not a number, so the barcode is not treated as
        // weight-embedded.
        try {
            return Double.parseDouble(quantityText);
        }
        catch (Exception numberParsingException) {
            logger.warn("Failed to parse number from barcode quantity {}. error: {}", quantityText, numberParsingException.getLocalizedMessage(), numberParsingException);
            return null;
        }
    }

    private void handleBarcode(final String barcode) {
        // Collects exact barcode matches, ignoring case, with no quantity. It then adds
        // weight-barcode matches with their parsed quantity, and an item found by both searches
        // keeps the weight quantity. No match shows the not-found notice. One match is added
        // directly. Several matches play the tone and open the picker, whose choice returns as
        // request 108.
        final List<Item> items = ApplicationEx.getDatabase().getAvailableItems();

        HashMap<Item, Double> matchingItems = new HashMap<>();

        // first see if any item has this barcode
        for (Item i : items) {
            if (barcode.equalsIgnoreCase(i.barcode)) { // regular barcode search
                matchingItems.put(i, null);
            }
        }
        Pair<String, Double> itemQuantityPair = parseScaleBarcode(barcode);
        if (itemQuantityPair != null) { // check weight embedded barcode
            // since weight can be specific to each item, put entire item object along with quantity
            String actualBarcode = itemQuantityPair.first;
            for (Item i : items) {
                if (actualBarcode.equals(i.barcode)) {
                    matchingItems.put(i, itemQuantityPair.second);
                }
            }
        }

        if (matchingItems.isEmpty()) {
            PosHelper.showBarcodeNotFound(this, barcode);
        }
        else if (matchingItems.size() == 1) {
            Map.Entry<Item, Double> entry = matchingItems.entrySet().iterator().next();
            // A null quantity lets the quantity prompt appear if the item needs one. A weight
            // quantity skips it.
            addItemWithOptions(entry.getKey(), new LinkedHashMap(), new HashMap(), null,
                    entry.getValue(), false, null);
        }
        else {
            PosHelper.playBarcodeNotFoundTone();
            startActivityForResult(DuplicateBarcodePickerActivity.createIntent(this, barcode, matchingItems), 108);
        }
    }
}
