/*
 * Lists the categories stored in the local database as cards and opens EditCategoryActivity to add
 * or edit one, reloading the list when the editor returns OK. Unless authorizer credentials were
 * restored, onCreate checks the "Manage Categories" privilege behind a progress dialog. If the
 * privilege is denied, it opens PermissionElevationActivity. An OK result there supplies a
 * username and password that are passed along with every later editor launch, while any other
 * result closes the screen. Adding is refused when the database reports a newer schema or there is
 * no network.
 */
package com.alrirel.pos.ui;

import app.cards.CategoryCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Category;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoriesActivity extends AppCompatActivity implements CardsView.CardsViewActionListener {

    private static final Logger log = LoggerFactory.getLogger(CategoriesActivity.class);

    /**
     * The request codes let onActivityResult tell an editor return apart from an elevation return.
     */
    private static final int REQUEST_ADD_CATEGORY = 1;
    private static final int REQUEST_EDIT_CATEGORY = 2;
    private static final int REQUEST_ELEVATION = 3;

    /**
     * Filled only from an OK elevation result and handed to each EditCategoryActivity launch; they
     * stay null when the user's own privilege passed.
     */
    private String authorizerUsername;
    private String authorizerPassword;

    private CardsView cardsView;

    /**
     * The schema check runs before the network check, so an outdated app shows the update dialog
     * even when offline.
     */
    private void onAddClicked(View view) {

        // sanity check - update required?
        if (ApplicationEx.getDatabase().hasNewSchema()) {
            PosHelper.showUpdateDialog(CategoriesActivity.this, getString(R.string.update_app_to_modify_categories));
            return;
        }

        // sanity check - network connection
        if (!ApplicationEx.isNetworkConnected()) {
            Toast.makeText(CategoriesActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null category asks the editor to create a new one.
        startActivityForResult(EditCategoryActivity.createIntent(CategoriesActivity.this,
                null, authorizerUsername, authorizerPassword, null), REQUEST_ADD_CATEGORY);
    }

    /**
     * The dialog arrives as a parameter because, unlike the other dialogs, it is not kept in a
     * field.
     */
    private void onPermissionResult(ProgressDialog dialog, Boolean result) {

        PosHelper.dismissDialogSafely(dialog);

        if (!result) {
            // no permission
            startActivityForResult(PermissionElevationActivity.createIntent(CategoriesActivity.this,
                    "Manage Categories", "Manage categories", null), REQUEST_ELEVATION);
        }
    }

    /**
     * Clears before adding so that each reload replaces the list rather than appending to it.
     */
    private void loadCategories() {
        cardsView.clearCards();

        // category from database
        for (Category category : ApplicationEx.getDatabase().getCategories()) {
            cardsView.addCard(new CategoryCard(category), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (PosHelper.isActivityGone(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Only OK results reload the list or store credentials.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case REQUEST_ADD_CATEGORY:
                case REQUEST_EDIT_CATEGORY:

                    // reload categories
                    loadCategories();

                    break;

                case REQUEST_ELEVATION:

                    // The elevating user's credentials, read from the USERNAME and PASSWORD extras
                    // of the elevation result.
                    authorizerUsername = data.getStringExtra("USERNAME");
                    authorizerPassword = data.getStringExtra("PASSWORD");
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }

        } else {

            // On a non-OK result only a declined elevation closes the screen; a cancelled add or
            // edit leaves the list as it is.
            switch (requestCode) {

                case REQUEST_ELEVATION:

                    // dismiss this activity
                    finish();

                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        // The selected category is passed so that the editor opens it for editing.
        startActivityForResult(EditCategoryActivity.createIntent(CategoriesActivity.this,
                ((CategoryCard) card).getCategory(), authorizerUsername, authorizerPassword, null),
                REQUEST_ADD_CATEGORY);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);
        PosHelper.logActivityOpened(this);

        setContentView(R.layout.activity_categories);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cardsView = findViewById(R.id.categoryCardsView);
        cardsView.setEmptyLabel(getString(R.string.category_list_empty));
        cardsView.setInstructionLabel(getString(R.string.press_category_add_button));
        cardsView.setSwipeDismissEnabled(false);
        cardsView.setActionListener(this);

        loadCategories();

        FloatingActionButton addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(view -> onAddClicked(view));

        // Restored before the emptiness test below so that an elevated session survives
        // recreation.
        if (savedInstanceState != null) {
            authorizerUsername = savedInstanceState.getString("AUTHORIZER");
            authorizerPassword = savedInstanceState.getString("AUTHORIZER_PASSWORD");
        }

        // Empty also when the user's own privilege passed earlier, so recreating the activity
        // repeats the check.
        if (TextUtils.isEmpty(authorizerUsername)) {
            // no elevated privilege
            ProgressDialog dialog = PosHelper.showProgressDialog(CategoriesActivity.this,
                    getString(R.string.gathering_information), getString(R.string.please_wait), true);
            ApplicationEx.checkPrivilege("Manage Categories",
                    result -> onPermissionResult(dialog, (Boolean) result));
        }
    }

    @Override
    protected void onDestroy() {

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
        outState.putString("AUTHORIZER", authorizerUsername);
        // Both values are written under the keys that onCreate reads back.
        outState.putString("AUTHORIZER_PASSWORD", authorizerPassword);
    }
}
