/*
 * Base activity for screens with a side navigation drawer: it builds the drawer's item list, shows
 * or hides each item by app type, user kind, settings and privileges, and routes a click to the
 * matching screen after the drawer closes. Subclasses call setContentView, which finds the
 * toolbar; onPostCreate then builds the drawer around it, and both need to have run before an item
 * can be clicked. Drawer state lives in two index-aligned fields, navItems and navItemViews, which
 * every visibility and activation update walks together. Changes to shared preferences and the
 * results of the switch-user and shift screens cause the items to be re-evaluated. Logout clears
 * the stored session and returns to MainActivity.
 */
package com.alrirel.pos.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.ui.widget.NavDrawerItemView;
import com.alrirel.pos.ui.widget.ScrimInsetsScrollView;

import app.callback.BackendApi;

import java.util.ArrayList;
import java.util.Set;

import app.cache.AppDataCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NavDrawerActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(NavDrawerActivity.class);

    /**
     * Describes one drawer entry by its title and icon resources and the app build it belongs to.
     * NavItem does not override equals, so entries are compared by identity throughout the
     * activity.
     */
    protected static class NavItem {

        /**
         * Read by isItemVisible: BOTH is shown in either build, KITCHEN_APP only when
         * ApplicationEx.isKitchenApp() is true, and STEWARD_APP only when it is false.
         */
        enum AppTarget {
            STEWARD_APP,
            KITCHEN_APP,
            BOTH
        }

        private final AppTarget target;
        private final int titleRes;
        private final int iconRes;

        public NavItem(int titleRes, int iconRes, AppTarget target) {
            this.target = target;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

    }

    /**
     * NO_ITEM and the two separators hold the same field values (-1, -1, BOTH) and can be told
     * apart only by reference. A subclass that returns NO_ITEM from currentNavItem gets no drawer
     * at all.
     */
    protected static final NavItem NO_ITEM = new NavItem(-1, -1, NavItem.AppTarget.BOTH);
    protected static final NavItem SEPARATOR_TOP = new NavItem(-1, -1, NavItem.AppTarget.BOTH);
    protected static final NavItem SEPARATOR_BOTTOM = new NavItem(-1, -1, NavItem.AppTarget.BOTH);
    protected static final NavItem HOME_ITEM = new NavItem(R.string.navdrawer_item_home, R.drawable.ic_home_black_24dp, NavItem.AppTarget.BOTH);
    protected static final NavItem ONGOING_RECEIPTS_ITEM = new NavItem(R.string.navdrawer_item_ongoing_receipts, R.drawable.ic_play_circle_filled_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem RECEIPTS_ITEM = new NavItem(R.string.navdrawer_item_receipts, R.drawable.ic_receipt_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem SHIFT_ITEM = new NavItem(R.string.shift, R.drawable.ic_update_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem RETURNS_ITEM = new NavItem(R.string.navdrawer_item_returns, R.drawable.ic_keyboard_return_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem TABLES_ITEM = new NavItem(R.string.navdrawer_item_tables, R.drawable.ic_restaurant_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem ROOMS_ITEM = new NavItem(R.string.navdrawer_item_rooms, R.drawable.ic_hotel_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem CUSTOMERS_ITEM = new NavItem(R.string.navdrawer_item_customers, R.drawable.ic_person_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem INVENTORY_ITEM = new NavItem(R.string.navdrawer_item_inventory, R.drawable.ic_shopping_basket_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem SETTINGS_ITEM = new NavItem(R.string.navdrawer_item_settings, R.drawable.ic_settings_black_24dp, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem SWITCH_USER_ITEM = new NavItem(R.string.navdrawer_item_switch_user, R.drawable.ic_lock_black_24dp, NavItem.AppTarget.BOTH);
    protected static final NavItem LOGOUT_ITEM = new NavItem(R.string.navdrawer_item_logout, R.drawable.ic_power_settings_new_black_24dp, NavItem.AppTarget.BOTH);
    protected static final NavItem BACKOFFICE_ITEM = new NavItem(R.string.navdrawer_item_backoffice, R.drawable.ic_baseline_trending_up_24, NavItem.AppTarget.STEWARD_APP);
    protected static final NavItem HELP_ITEM = new NavItem(R.string.navdrawer_item_help, R.drawable.ic_baseline_contact_support_24, NavItem.AppTarget.STEWARD_APP);

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Holds one view per entry in navItems, at the same index, and is filled by populateNavList.
     * It stays null until then, and the lookup methods treat null as "nothing to update".
     */
    private View[] navItemViews = null;
    /**
     * Created in onPostCreate and used by onNavItemSelected to delay navigation until the drawer
     * has closed.
     */
    private Handler handler;
    private ArrayList<NavItem> navItems = new ArrayList<>();
    private Toolbar toolbar;

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Finds the toolbar at this point so that it already exists when onPostCreate calls
     * setupDrawer, which passes it to the drawer toggle.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        initToolbar();
    }

    /**
     * Idempotent: the lookup and setSupportActionBar run only while toolbar is null, so repeated
     * calls return the cached instance. The result is null when the layout has no
     * toolbar_actionbar view.
     */
    protected Toolbar initToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the activity is already going away, the result is passed to the superclass only, so
        // no drawer views are touched.
        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Request code 1 comes from lockScreen (SwitchUserActivity). After a successful switch a
        // different user may be signed in, so the visibility rules for the items are run again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            refreshNavItems();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("NEED_SWITCH_USER", false)) {
                lockScreen();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed does back leave the
        // activity.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is null when the layout has no toolbar or drawer, or when the drawer was
        // removed for NO_ITEM.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate so the status bar is transparent from the
        // first frame; the drawer later paints theme_primary_dark behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }

        super.onCreate(savedInstanceState);
        // The listener is removed again in onDestroy, so it stays active for the whole life of the
        // activity, including while it sits in the background.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Any signed-in user (non-empty user name) whose stored auto-logout version is not "2"
        // sees a dialog that cannot be dismissed. Its only button logs the user out.
        if (!TextUtils.isEmpty(ApplicationEx.getUserName()) && !"2".equals(ApplicationEx.getAutoLogoutVersion())) {
            showForceLogoutDialog(getString(R.string.auto_logout_message));
        }
    }

    private void onForceLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    /**
     * Because setCancelable(false) is set, pressing back or tapping outside does not close the
     * dialog; OK is the only way out, and it always leads to logout.
     */
    protected void showForceLogoutDialog(String message) {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(getString(R.string.force_logout_message))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onForceLogoutConfirmed(dialog, which))
                .setCancelable(false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the toolbar's home/drawer icon tap to open or close the drawer;
        // other menu items fall through to the superclass.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onNavItemClick(NavItem item, View itemView) {
        onNavItemSelected(item);
    }

    /**
     * Running in onPostCreate means the subclass has already set its content view, so the drawer,
     * toolbar and main_content views can be found. syncState matches the toggle icon to the
     * drawer's restored open or closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupDrawer();
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

        handler = new Handler();
        View mainContent = findViewById(R.id.main_content);
        if (mainContent != null) {
            // Fades the main content in from 40% to full opacity over 250 ms. This pairs with the
            // fade-out in onNavItemSelected when the user moves between top-level screens.
            mainContent.setAlpha(0.4f);
            mainContent.animate().alpha(1).setDuration(250L);
        } else {
            LOGGER.warn("No view with ID main_content to fade in");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, covering both the first start and coming back
        // from any screen opened through the drawer.
        BackendApi.getInstance().pingIfStale(true, null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A SETTINGS change can alter app-type, restaurant, room and shift flags, so every item is
        // re-evaluated. A USERS change only affects the inventory privilege check.
        if ("SETTINGS".equals(key)) {
            refreshNavItems();
        } else if ("USERS".equals(key)) {
            updateInventoryVisibility();
        }
    }

    /**
     * The audit record is written before SwitchUserActivity starts, while getUserName still
     * returns the user who is locking. The result comes back to onActivityResult under request
     * code 1.
     */
    protected void lockScreen() {
        BackendApi.getInstance().addAuditRecord("lock_screen", "Screen locked. User: " + ApplicationEx.getUserName());
        startActivityForResult(SwitchUserActivity.createIntent(this), 1);
    }

    private void logout() {
        // The order here matters. The audit entry and the messaging topic both use the current
        // user and company, and the previous token and user names are read, before the preference
        // keys and the cache below are cleared.
        BackendApi.getInstance().addAuditRecord("logout", "User logged out: " + ApplicationEx.getUserName());
        FirebaseMessaging.getInstance().unsubscribeFromTopic(ApplicationEx.getCompanyName());
        String previousAuthToken = ApplicationEx.getAuthToken();
        Set<String> previousLoginUserNames = AppDataCache.getUsers().keySet();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("USER_NAME");
        editor.remove("AUTH_TOKEN");
        editor.remove("SETTINGS");
        editor.remove("FIREBASE_AUTH_TOKEN");
        editor.remove("RECEIPT_PRINTER");
        editor.remove("PRE_RECEIPT_PRINTER");
        editor.remove("KITCHEN_PRINTER");
        editor.remove("KITCHEN_PRINTER_2");
        editor.remove("KITCHEN_PRINTER_3");
        editor.remove("BAR_PRINTER");
        editor.remove("BAR_PRINTER_2");
        editor.remove("BAR_PRINTER_3");
        editor.remove("FORCE_LOGOUT_MESSAGE");
        // The removed keys are the session, settings, printer and force-logout entries. The old
        // token and the user names that had signed in survive under the PREVIOUS_* keys.
        editor.putString("PREVIOUS_AUTH_TOKEN", previousAuthToken);
        editor.putStringSet("PREVIOUS_LOGIN_USERNAMES", previousLoginUserNames);
        editor.apply();
        FirebaseAuth.getInstance().signOut();
        AppDataCache.clearStoredData();
        // Finishing before starting MainActivity removes this screen from the back stack, so back
        // cannot return to it after logout.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Visibility is only set on views that already exist, so calling this before buildNavItems
     * changes nothing. Separators are in navItems as well with target BOTH, so they follow the
     * same rules as the other entries.
     */
    protected void refreshNavItems() {
        boolean isCustomerUser = ApplicationEx.isCustomerUser();
        for (NavItem navItem : navItems) {
            // For a customer user every item except home, ongoing receipts, logout and switch user
            // is hidden. Those four keep whatever visibility they already had rather than being
            // forced visible.
            if (isCustomerUser) {
                if (navItem == HOME_ITEM || navItem == ONGOING_RECEIPTS_ITEM || navItem == LOGOUT_ITEM || navItem == SWITCH_USER_ITEM) {
                    // don't hide
                } else {
                    setItemVisibility(navItem, View.GONE);
                }
            } else {
                setItemVisibility(navItem, isItemVisible(navItem) ? View.VISIBLE : View.GONE);
            }
        }

        // After the base app-type rule, five items get extra conditions. For example, in the
        // steward app with isRestaurant() true but no valid room ranges, TABLES_ITEM is shown and
        // ROOMS_ITEM is hidden.
        if (!isCustomerUser) {
            updateInventoryVisibility();
            updateBackofficeVisibility();
            setItemVisibility(TABLES_ITEM, isItemVisible(TABLES_ITEM) && ApplicationEx.isRestaurant() ? View.VISIBLE : View.GONE);
            setItemVisibility(ROOMS_ITEM, isItemVisible(ROOMS_ITEM) && ApplicationEx.isRestaurant() && !PosHelper.getValidRoomRanges().isEmpty() ? View.VISIBLE : View.GONE);
            setItemVisibility(SHIFT_ITEM, isItemVisible(SHIFT_ITEM) && PosHelper.isShiftsEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike setupDrawer, this also fills in the company name. It does nothing while the drawer is
     * missing or has been removed.
     */
    public void updateNavDrawerHeader() {
        if (drawerLayout != null) {
            ScrimInsetsScrollView navDrawer = drawerLayout.findViewById(R.id.navdrawer);
            if (navDrawer != null) {
                TextView nameText = navDrawer.findViewById(R.id.nameText);
                nameText.setText(ApplicationEx.getUserName());
                nameText.setVisibility(View.VISIBLE);

                TextView companyNameText = navDrawer.findViewById(R.id.companyNameText);
                companyNameText.setText(PosHelper.getCompanyDisplayName(ApplicationEx.getCompanyName()));
                companyNameText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tells the drawer which entry is the current screen. Returning NO_ITEM removes the drawer,
     * and any other item is shown as activated and closes the drawer when clicked again.
     */
    protected abstract NavItem currentNavItem();

    /**
     * Without a drawer_layout view the activity runs with no drawer: drawerLayout stays null and
     * isDrawerOpen, closeDrawer and setItemVisibility all do nothing.
     */
    private void setupDrawer() {
        NavItem navItem = currentNavItem();
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            return;
        }

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.theme_primary_dark));
        ScrimInsetsScrollView navDrawer = drawerLayout.findViewById(R.id.navdrawer);

        if (navDrawer != null) {
            TextView nameText = navDrawer.findViewById(R.id.nameText);
            nameText.setText(ApplicationEx.getUserName());
            nameText.setVisibility(View.VISIBLE);

            TextView versionText = navDrawer.findViewById(R.id.appVersionLabel);
            versionText.setText("Version " + ApplicationEx.getAppVersion());
        }

        // For NO_ITEM the drawer view is removed from its parent and drawerLayout is cleared. The
        // items are then never built, so no click can reach onNavItemSelected, which uses
        // drawerLayout without a null check.
        if (navItem == NO_ITEM) {
            if (navDrawer != null) {
                ((ViewGroup) navDrawer.getParent()).removeView(navDrawer);
            }
            drawerLayout = null;
            return;
        }

        // The toggle is only created when a toolbar exists, so a layout without one has a drawer
        // that can be opened only by swiping.
        if (toolbar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
            drawerLayout.setDrawerListener(drawerToggle);
        }

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerLayout.findViewById(R.id.switchUserButton).setOnClickListener(this::onSwitchUserClicked);
        buildNavItems();
    }

    /**
     * Checks only the app-type rule. Example: SETTINGS_ITEM (STEWARD_APP) returns false in the
     * kitchen app, and LOGOUT_ITEM (BOTH) returns true in either build.
     */
    private boolean isItemVisible(NavItem item) {
        return item.target == NavItem.AppTarget.BOTH ||
                (item.target == NavItem.AppTarget.KITCHEN_APP && ApplicationEx.isKitchenApp()) ||
                (item.target == NavItem.AppTarget.STEWARD_APP && !ApplicationEx.isKitchenApp());
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The order in which items are added here is the top-to-bottom order in the drawer, and it is
     * also the index that maps each item to its view in navItemViews.
     */
    private void buildNavItems() {
        navItems.clear();
        navItems.add(HOME_ITEM);
        navItems.add(ONGOING_RECEIPTS_ITEM);
        navItems.add(RECEIPTS_ITEM);
        navItems.add(SHIFT_ITEM);
        navItems.add(RETURNS_ITEM);
        navItems.add(TABLES_ITEM);
        navItems.add(ROOMS_ITEM);
        navItems.add(CUSTOMERS_ITEM);
        navItems.add(INVENTORY_ITEM);
        navItems.add(SEPARATOR_TOP);
        navItems.add(SETTINGS_ITEM);
        navItems.add(SWITCH_USER_ITEM);
        navItems.add(LOGOUT_ITEM);
        // SEPARATOR_BOTTOM is a distinct separator, so setItemVisibility() can match it on its own.
        navItems.add(SEPARATOR_BOTTOM); // separator before the backoffice and help items
        navItems.add(BACKOFFICE_ITEM);
        navItems.add(HELP_ITEM);

        // The views are created first with the app-type visibility only; refreshNavItems then
        // applies the user, settings and privilege rules.
        populateNavList();
        refreshNavItems();
    }

    private void updateBackofficeVisibility() {
        // The one-element array lets the callback write a result that this method can read. If
        // checkPrivilege calls back before the next line, that result is used directly. Otherwise
        // the item is shown first and hidden later by onBackofficePermissionResult if access is
        // denied.
        final boolean[] success = {true};
        ApplicationEx.checkPrivilege("Backoffice Login", result -> onBackofficePermissionResult(success, (Boolean) result));
        setItemVisibility(BACKOFFICE_ITEM, isItemVisible(BACKOFFICE_ITEM) && success[0] ? View.VISIBLE : View.GONE);
    }

    private void updateInventoryVisibility() {
        // Uses the same pattern as updateBackofficeVisibility. The item also needs the inventory
        // feature, so when hasInventoryFeature() is false it stays hidden whatever the privilege
        // result is.
        final boolean[] success = {true};
        ApplicationEx.checkPrivilege("View Inventory", result -> onInventoryPermissionResult(success, (Boolean) result));
        setItemVisibility(INVENTORY_ITEM, isItemVisible(INVENTORY_ITEM) && ApplicationEx.hasInventoryFeature() && success[0] ? View.VISIBLE : View.GONE);
    }

    /**
     * Only hides the item. A granted result does not make it visible here; that is left to the
     * caller's own setItemVisibility call.
     */
    private void onBackofficePermissionResult(boolean[] success, Boolean result) {
        success[0] = result;
        if (!success[0]) {
            setItemVisibility(BACKOFFICE_ITEM, View.GONE);
        }
    }

    private void onInventoryPermissionResult(boolean[] success, Boolean result) {
        success[0] = result;
        if (!success[0]) {
            setItemVisibility(INVENTORY_ITEM, View.GONE);
        }
    }

    /**
     * Returns before allocating the array when the list container is missing, so navItemViews
     * stays null and all later lookups do nothing.
     */
    private void populateNavList() {
        ViewGroup containerView = findViewById(R.id.navdrawer_items_list);
        if (containerView == null) {
            return;
        }

        navItemViews = new View[navItems.size()];
        containerView.removeAllViews();
        int i = 0;
        for (NavItem item : navItems) {
            navItemViews[i] = createNavItemView(item, containerView);
            containerView.addView(navItemViews[i]);
            ++i;
        }
    }

    /**
     * Finds the item by reference and updates only the first match. An item that is not in
     * navItems is ignored without error.
     */
    private void setItemVisibility(NavItem item, int visibility) {
        if (navItemViews == null) {
            return;
        }

        // The size check keeps the index inside navItems in case the list and the view array ever
        // differ in length.
        for (int i = 0; i < navItemViews.length; ++i) {
            if (i >= navItems.size()) {
                break;
            }

            NavItem thisItem = navItems.get(i);
            if (thisItem == item) {
                navItemViews[i].setVisibility(visibility);
                return;
            }
        }
    }

    /**
     * Activates the matching view and deactivates every other one, so at most one item appears
     * selected.
     */
    private void setActiveItem(NavItem item) {
        if (navItemViews == null) {
            return;
        }

        for (int i = 0; i < navItemViews.length; ++i) {
            if (i >= navItems.size()) {
                break;
            }

            NavItem thisItem = navItems.get(i);
            navItemViews[i].setActivated(item == thisItem);
        }
    }

    private View createNavItemView(NavItem item, ViewGroup container) {
        // Separators get no click listener and are removed from focus and accessibility, so
        // neither touch nor a screen reader can select them.
        if (isSeparator(item)) {
            View separatorView = getLayoutInflater().inflate(R.layout.navdrawer_separator, container, false);
            setAccessibilityIgnore(separatorView);
            return separatorView;
        }

        NavDrawerItemView itemView = (NavDrawerItemView) getLayoutInflater().inflate(R.layout.navdrawer_item, container, false);
        itemView.setIconAndTitle(item.iconRes, item.titleRes);
        itemView.setActivated(currentNavItem() == item);
        itemView.setOnClickListener(view -> onNavItemClick(item, view));
        itemView.setVisibility(isItemVisible(item) ? View.VISIBLE : View.GONE);
        return itemView;
    }

    /**
     * Public and static so other screens can mark decorative views the same way.
     */
    public static void setAccessibilityIgnore(View view) {
        view.setClickable(false);
        view.setFocusable(false);
        view.setContentDescription("");
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private boolean isSeparator(NavItem item) {
        return item == SEPARATOR_TOP || item == SEPARATOR_BOTTOM;
    }

    private void showLogoutConfirm() {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(getString(R.string.confirm_logout))
                .setMessage(getString(R.string.confirm_logout_message))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, null));
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    /**
     * The drawer start animation and the delayed navigation run in parallel: the next screen
     * starts 250 ms later, once the drawer has mostly closed.
     */
    private void onNavItemSelected(NavItem item) {
        if (item == currentNavItem()) {
            // selected the current item; just close the drawer
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // navigate after a short delay
        handler.postDelayed(() -> navigateAfterDelay(item), 250);

        // Of the items that can be clicked, only HOME_ITEM is not secondary. It alone is marked
        // active and fades the content out over 150 ms before MainActivity replaces this screen;
        // the other items open on top and leave this screen as it is.
        if (!isSecondaryItem(item)) {
            // mark the item as selected and fade out the main content
            setActiveItem(item);
            View mainContent = findViewById(R.id.main_content);
            if (mainContent != null) {
                mainContent.animate().alpha(0f).setDuration(150);
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private boolean isSecondaryItem(NavItem item) {
        return item == ONGOING_RECEIPTS_ITEM ||
                item == RECEIPTS_ITEM ||
                item == SHIFT_ITEM ||
                item == RETURNS_ITEM ||
                item == TABLES_ITEM ||
                item == ROOMS_ITEM ||
                item == CUSTOMERS_ITEM ||
                item == INVENTORY_ITEM ||
                item == SETTINGS_ITEM ||
                item == SWITCH_USER_ITEM ||
                item == LOGOUT_ITEM ||
                item == BACKOFFICE_ITEM ||
                item == HELP_ITEM;
    }

    /**
     * The subclass gets the first chance to handle the item. If handleCustomNavItem returns true,
     * none of the built-in routes below run.
     */
    private void navigateTo(NavItem item) {
        if (handleCustomNavItem(item)) {
            return;
        }

        // Home starts MainActivity and finishes this one. The other screens are stacked on top, so
        // back returns here.
        if (item.equals(HOME_ITEM)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (item.equals(ONGOING_RECEIPTS_ITEM)) {
            startActivity(OngoingReceiptsActivity.createIntent(this, false, null));
        } else if (item.equals(RECEIPTS_ITEM)) {
            startActivity(new Intent(this, ReceiptsActivity.class));
        } else if (item.equals(SHIFT_ITEM)) {
            // The shift screen is the only one opened for a result; onActivityResult reads its
            // NEED_SWITCH_USER extra under request code 2.
            startActivityForResult(new Intent(this, ShiftActivity.class), 2);
        } else if (item.equals(RETURNS_ITEM)) {
            startActivity(new Intent(this, ReturnsActivity.class));
        } else if (item.equals(TABLES_ITEM)) {
            startActivity(new Intent(this, TablesActivity.class));
        } else if (item.equals(ROOMS_ITEM)) {
            startActivity(new Intent(this, RoomsActivity.class));
        } else if (item.equals(CUSTOMERS_ITEM)) {
            startActivity(new Intent(this, CustomersActivity.class));
        } else if (item.equals(INVENTORY_ITEM)) {
            startActivity(new Intent(this, InventoryActivity.class));
        } else if (item.equals(SETTINGS_ITEM)) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.equals(SWITCH_USER_ITEM)) {
            lockScreen();
        } else if (item.equals(LOGOUT_ITEM)) {
            // Logout is not immediate. It waits for confirmation, and only onLogoutConfirmed calls
            // logout().
            showLogoutConfirm();
        } else if (item.equals(BACKOFFICE_ITEM)) {
            // Backoffice and help open an external web address in whatever app handles ACTION_VIEW
            // for it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://vendor.example/backoffice"));
            startActivity(intent);
        } else if (item.equals(HELP_ITEM)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://vendor.example"));
            startActivity(intent);
        }
    }

    /**
     * Return true if the subclass has handled the click itself; return false to fall back to the
     * default routing in navigateTo.
     */
    protected abstract boolean handleCustomNavItem(NavItem item);

    private void navigateAfterDelay(NavItem item) {
        navigateTo(item);
    }

    /**
     * Handles the switch-user button in the drawer header. It does the same as SWITCH_USER_ITEM
     * but skips the delayed-navigation path.
     */
    private void onSwitchUserClicked(View view) {
        lockScreen();
        closeDrawer();
    }

}
