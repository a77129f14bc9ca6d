/*
 * Adds a category, or edits or deletes the one passed in, through the backend, and mirrors each
 * successful change in the local database. Save checks the name and an optional numeric sort
 * order, then canModify, then calls the backend add or update with the authorizer credentials;
 * onSaved inserts or replaces the local entry and returns the category. Delete asks for
 * confirmation, repeats canModify, and on success removes the local entry. The category from the
 * intent is the key for update, replace and delete, so its original name and menu identify the
 * record even after a rename. The progress dialog field is shared by both requests and onDestroy.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Category;
import com.alrirel.pos.ui.widget.ColorSelector;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a category, or edits or deletes the one given, on the backend and then in the local
 * category store. The authorizer, when given, vouches for "Manage Categories". A saved category is
 * returned as the CATEGORY extra.
 */
public class EditCategoryActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(EditCategoryActivity.class);

    /**
     * Null when adding; many branches below switch on this.
     */
    private Category category;
    private String authorizer;
    private String authorizerPassword;

    private EditText nameText;
    private EditText sortOrderText;
    private Spinner menuSpinner;
    private ColorSelector colorSelector;
    private ProgressDialog progressDialog;

    /**
     * A null category adds a new one. The menu preselects the new category's menu; the "no menu"
     * label or null means none.
     */
    public static Intent createIntent(Context context, Category category, String authorizer, String authorizerPassword, String menu) {
        Intent intent = new Intent(context, EditCategoryActivity.class);
        intent.putExtra("CATEGORY", category);
        intent.putExtra("AUTHORIZER", authorizer);
        intent.putExtra("AUTHORIZER_PASSWORD", authorizerPassword);
        intent.putExtra("MENU", menu);
        return intent;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Null for the "no menu" entry.
     */
    private String getSelectedMenu() {
        Object selected = menuSpinner.getSelectedItem();
        // Matches the localized no-menu label, always the first spinner entry, so that entry maps
        // to null.
        return selected == null || getString(R.string.no_menu).equals(selected) ? null : selected.toString();
    }

    private boolean canModify() {
        // A database on a newer schema blocks changes with an update prompt; otherwise a network
        // connection is required. Save runs this after input checks, so bad input is reported
        // first.
        if (ApplicationEx.getDatabase().hasNewSchema()) {
            PosHelper.showUpdateDialog(this, getString(R.string.update_app_to_modify_categories));
            return false;
        }
        if (!ApplicationEx.isNetworkConnected()) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void onSaveClicked(View view) {
        PosHelper.hideKeyboard(this);
        final String name = PosHelper.toStringOrEmpty(nameText.getText()).trim();
        if (TextUtils.isEmpty(name)) {
            nameText.setError(getString(R.string.category_enter_name));
            return;
        }
        // An empty field leaves the sort order null rather than zero; " 2.5 " becomes 2.5, while
        // "abc" fails parsing and marks the field with an error.
        Double sortOrder = null;
        String sortOrderValue = PosHelper.toStringOrEmpty(sortOrderText.getText()).trim();
        if (!TextUtils.isEmpty(sortOrderValue)) {
            try {
                sortOrder = Double.parseDouble(sortOrderValue);
            } catch (NumberFormatException e) {
                sortOrderText.setError(getString(R.string.enter_value));
                return;
            }
        }
        if (!canModify()) {
            return;
        }

        // A new object is filled instead of changing category, which keeps the original name and
        // menu as the lookup key. An edit keeps the original menu and hidden flag, which this form
        // cannot change.
        final Category saved = new Category();
        saved.name = name;
        saved.menu = category == null ? getSelectedMenu() : category.menu;
        saved.color = colorSelector.getSelectedColor();
        saved.sortOrder = sortOrder;
        saved.hiddenInPosTerminal = category != null && category.hiddenInPosTerminal;

        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        if (category == null) {
            BackendApi.getInstance().addCategory(saved.name, saved.menu, saved.color, authorizer, authorizerPassword,
                    saved.sortOrder, (response, error) -> onSaved(saved, error));
        } else {
            // The original name is passed along with the new values so the backend can find the
            // record after a rename.
            BackendApi.getInstance().updateCategory(category.name, saved.name, saved.menu, saved.color, authorizer,
                    authorizerPassword, saved.sortOrder, (response, error) -> onSaved(saved, error));
        }
    }

    private void onSaved(Category saved, Object error) {
        dismissProgressDialog();
        // Any non-null error aborts with a toast of its text, leaving the form open for another
        // try.
        if (error != null) {
            log.warn("Failed to save category {}. {}", saved.name, error);
            Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (category == null) {
            ApplicationEx.getDatabase().insertCategory(saved);
        } else {
            // The local entry is found by the original name and menu, with a null menu passed as
            // an empty string.
            ApplicationEx.getDatabase().replaceCategory(category.name, category.menu == null ? "" : category.menu, saved);
        }
        // The caller receives the saved category, not the one it passed in.
        setResult(RESULT_OK, new Intent().putExtra("CATEGORY", saved));
        finish();
    }

    private void onDeleteClicked(View view) {
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.confirm_delete_question)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> deleteCategory())
                .setNegativeButton(android.R.string.no, null));
    }

    private void deleteCategory() {
        // Reached only from the confirmation's yes button, and the delete button is shown only
        // when editing, so category is set here.
        if (!canModify()) {
            return;
        }
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
        BackendApi.getInstance().deleteCategory(category.name, category.menu, authorizer, authorizerPassword, (deleted, error) -> {
            dismissProgressDialog();
            if (error != null) {
                log.warn("Failed to delete category {}. {}", category.name, error);
                Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            // Same lookup as in onSaved: original name, and an empty string for a null menu.
            ApplicationEx.getDatabase().removeCategory(category.name, category.menu == null ? "" : category.menu);
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_edit_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        category = getIntent().getParcelableExtra("CATEGORY");
        authorizer = getIntent().getStringExtra("AUTHORIZER");
        authorizerPassword = getIntent().getStringExtra("AUTHORIZER_PASSWORD");
        setTitle(category == null ? R.string.create_category : R.string.category_edit);

        nameText = findViewById(R.id.categoryNameText);
        sortOrderText = findViewById(R.id.sortOrderText);
        menuSpinner = findViewById(R.id.menuSpinner);
        colorSelector = findViewById(R.id.colorSelector);
        View deleteButton = findViewById(R.id.deleteButton);
        findViewById(R.id.saveButton).setOnClickListener(this::onSaveClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        // An edit shows the category's own menu; a new category starts on the menu passed in the
        // intent.
        String menu = category != null ? category.menu : getIntent().getStringExtra("MENU");
        List<String> menus = new ArrayList<>();
        menus.add(getString(R.string.no_menu));
        menus.addAll(PosHelper.getMenus());
        // A menu not among the known menus is appended so it can still be selected; known menus
        // [Food] and menu Bar give [no-menu label, Food, Bar], selecting index 2.
        if (!TextUtils.isEmpty(menu) && !menus.contains(menu)) {
            menus.add(menu);
        }
        menuSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, menus));
        menuSpinner.setSelection(TextUtils.isEmpty(menu) ? 0 : menus.indexOf(menu));
        // The backend finds a category by name and menu, so an existing one keeps its menu.
        menuSpinner.setEnabled(category == null);
        // Hidden when the no-menu label is the only entry.
        menuSpinner.setVisibility(menus.size() > 1 ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(category == null ? View.GONE : View.VISIBLE);

        // Filled only on a fresh start, so a recreated screen does not reset the fields to the
        // stored values.
        if (category != null && savedInstanceState == null) {
            nameText.setText(category.name);
            colorSelector.setSelectedColor(category.color);
            if (category.sortOrder != null) {
                sortOrderText.setText(PosHelper.formatDecimalNoTrailing(category.sortOrder));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any open progress dialog before the window goes away.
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
