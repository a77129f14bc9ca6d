/*
 * Records a stock reduction for the user's branch. The user picks an item by barcode or by name,
 * picks a cause from a fixed list and enters a positive quantity, and OK sends one stock movement
 * to the backend. The barcode and name fields fill each other in by looking up the two item maps
 * passed to PosHelper.createItemAdapter. Two flag arrays stop each update from echoing back into
 * the other field. On success the activity returns RESULT_OK and closes; on failure it shows the
 * error and stays open for a retry.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.util.PosHelper;
import app.util.StringConstants;
import app.util.TextChangeListener;
import app.util.TextWatcherDefaults;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Item;
import com.alrirel.pos.ui.widget.InstantAutoComplete;

import app.callback.BackendApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryDebitActivity extends AppCompatActivity {
	private final static Logger logger = LoggerFactory.getLogger(InventoryDebitActivity.class);
	
	private AppCompatEditText barcodeText;
	private InstantAutoComplete itemNameText;
	private AppCompatAutoCompleteTextView causeText;
	private AppCompatEditText quantityText;
	private View okButton;
	
	private Branch branch;
	
	/**
	 * Bound to the main looper, so the delayed barcode lookup runs on the UI thread and may touch
	 * views. The barcode listener is the only code that posts to it, so clearing all of its
	 * callbacks cancels just the pending lookup.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Keyed by the exact text the item name field holds; values are cast to Item on lookup.
	 */
	private final Map itemsByName = new HashMap<>();
	/**
	 * Keyed by barcode text; read only by the debounced barcode lookup.
	 */
	private final Map itemsByBarcode = new HashMap<>();
	
	/**
	 * Set when elevation returns RESULT_OK, and saved in the instance state so a recreated
	 * activity does not ask again.
	 */
	private boolean permissionElevated = false;
	
	public static Intent createIntent(final Context context) {
		return new Intent(context, InventoryDebitActivity.class);
	}
	
	/**
	 * Kept so it can be closed on success, on failure, on an unknown item and in onDestroy; null
	 * means no dialog is showing.
	 */
	private ProgressDialog progressDialog;
	
	private void dismissProgressDialog() {
		if (this.progressDialog != null) {
			PosHelper.dismissDialogSafely(this.progressDialog);
			this.progressDialog = null;
		}
	}
	
	/**
	 * Finishes with RESULT_OK and an empty intent, so the caller learns only that the debit
	 * succeeded.
	 */
	private Object onDebitSuccess(final Object response) {
		this.dismissProgressDialog();
		Toast.makeText(this, this.getString(R.string.inventory_debited), Toast.LENGTH_SHORT).show();
		this.setResult(Activity.RESULT_OK, new Intent());
		this.finish();
		return 0;
	}
	
	/**
	 * The activity stays open, so the user can correct the input and press OK again.
	 */
	private void onDebitFailure(final Object error) {
		this.dismissProgressDialog();
		logger.warn("Failed to add inventory. error: {}", error);
		Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
	}
	
	private void onOkClicked(final View v) {
		this.debitInventory();
	}
	
	/**
	 * Checks run in this order: branch present, quantity not empty, quantity parsable, quantity
	 * positive. For example "abc" fails parsing, "0" and "-2" parse but are rejected, and "2.5"
	 * passes.
	 */
	private void debitInventory() {
		if (this.branch == null) {
			Toast.makeText(this, R.string.user_should_have_branch_to_debit_inventory, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String quantityString = PosHelper.toStringOrEmpty(quantityText.getText());
		if (TextUtils.isEmpty(quantityString)) {
			Toast.makeText(this, R.string.enter_quantity, Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		final double quantity;
		try {
			quantity = Double.parseDouble(quantityString);
		} catch (final Exception ignored) {
			Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (quantity <= 0) {
			Toast.makeText(this, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog is shown before the item lookup, so the unknown-item branch below has to
		// dismiss it again.
		this.progressDialog = PosHelper.showProgressDialog(this, this.getString(R.string.action_in_progress), this.getString(R.string.please_wait), true);
		final String itemName = PosHelper.toStringOrEmpty(itemNameText.getText());
		// Only an exact key match resolves; a partly typed name gives null.
		final Item item = (Item) itemsByName.get(itemName);
		if (item == null) {
			this.dismissProgressDialog();
			Toast.makeText(this, R.string.invalid_item, Toast.LENGTH_SHORT).show();
			return;
		}
		
		logger.info("Debiting stock. item: {}, quantity: {}", item.name, quantity);
		
		// Sends the branch name, item name, quantity and the raw cause text; the success and
		// failure handlers above close the dialog.
		BackendApi.getInstance()
			.addStockMovement(branch.name, item.name, false, quantity, null, null, null, PosHelper.toStringOrEmpty(causeText.getText()), null, false, false, null, false)
			.then(this::onDebitSuccess)
			.fail(this::onDebitFailure);
		
	}
	
	private void setupListeners() {
		
		// Guards against the two fields updating each other in a loop
		final boolean[] itemNameChanging = new boolean[]{false};
		final boolean[] barcodeChanging = new boolean[]{false};
		
		this.barcodeText.addTextChangedListener(new TextChangeListener() {
			@Override
			public void afterTextChanged(final Editable s) {
				
				// True while the name listener is writing the barcode, so that write does not
				// schedule a lookup that would overwrite the name.
				if (barcodeChanging[0]) {
					return;
				}
				
				// Look up the item only after typing has paused
				handler.removeCallbacksAndMessages(null);
				// Every change cancels the previous post, so the lookup runs once, 700 ms after
				// the last change; a fast scan of several digits triggers a single lookup. An
				// unknown barcode empties the name field.
				handler.postDelayed(() -> {
					final Item item = (Item) itemsByBarcode.get(PosHelper.toStringOrEmpty(barcodeText.getText()));
					// Raised so the name listener does not write the barcode back while this
					// update runs.
					itemNameChanging[0] = true;
					itemNameText.setText(item == null ? "" : item.displayName);
					itemNameChanging[0] = false;
				}, 700);
			}
			
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
			}
			
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				TextWatcherDefaults.onTextChanged(this, s, start, before, count);
			}
		});
		
		this.itemNameText.addTextChangedListener(new TextChangeListener() {
			@Override
			public void afterTextChanged(final Editable s) {
				final String itemName = PosHelper.toStringOrEmpty(itemNameText.getText());
				// If the text equals the clear-input marker, the field is emptied. That setText
				// re-enters this listener with an empty name, which then empties the barcode
				// unless the flag below is set.
				if (TextUtils.equals(StringConstants.getClearInputText(), itemName) && !TextUtils.isEmpty(itemName)) {
					itemNameText.setText("");
					return;
				}
				
				if (itemNameChanging[0]) {
					return;
				}
				// An unknown name, or an item without a barcode, empties the barcode field; the
				// flag stops that write from scheduling a lookup.
				final Item item = (Item) itemsByName.get(itemName);
				barcodeChanging[0] = true;
				barcodeText.setText(item == null || item.barcode == null ? "" : item.barcode);
				barcodeChanging[0] = false;
				
			}
			
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
			}
			
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				TextWatcherDefaults.onTextChanged(this, s, start, before, count);
			}
		});
		
		this.okButton.setOnClickListener(this::onOkClicked);
	}
	
	private void setupItemAdapter() {
		this.itemNameText.setAdapter(
			PosHelper.createItemAdapter(
				this, this.itemsByName, this.itemsByBarcode, true, false
			)
		);
	}
	
	private void setupCauseDropdown(final AppCompatAutoCompleteTextView causeDropdown) {
		// Defaults to SALE. debitInventory sends whatever text the field holds.
		causeDropdown.setText("SALE");
		final List causes = Arrays.asList("SALE", "BREAKAGE", "EXPIRY", "SUPPLIER_RETURN");
		final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, causes);
		causeDropdown.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// When PosHelper.isActivityGone reports true, only the base class handles the result.
		if (PosHelper.isActivityGone(this)) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// 1: permission elevation request
		if (requestCode == 1) {
			// Any result other than RESULT_OK closes the screen, because the user has no privilege
			// to debit.
			if (resultCode == RESULT_OK) {
				this.permissionElevated = true;
			} else {
				this.finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PosHelper.logOnCreate(this);
		this.setContentView(R.layout.activity_inventory_debit);
		
		final Toolbar toolbar = this.findViewById(R.id.toolbar);
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);
		}
		
		final ActionBar supportActionBar = this.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		this.barcodeText = this.findViewById(R.id.barcodeText);
		this.itemNameText = this.findViewById(R.id.itemNameText);
		this.causeText = this.findViewById(R.id.causeText);
		this.quantityText = this.findViewById(R.id.quantityText);
		this.okButton = this.findViewById(R.id.okButton);
		
		// Read once at creation; a null branch is only rejected when OK is pressed.
		this.branch = ApplicationEx.getBranch();
		
		this.setupCauseDropdown(this.causeText);
		this.setupItemAdapter();
		// Runs after the adapter is set up, so the listeners only ever see the configured fields.
		this.setupListeners();
		
		PosHelper.setupDropdownField(this.causeText);
		
		// Restored before the privilege check, so a recreation after a successful elevation does
		// not launch the elevation screen again.
		if (savedInstanceState != null) {
			this.permissionElevated = savedInstanceState.getBoolean("PERMISSION_ELEVATED");
		}
		
		if (!this.permissionElevated && !ApplicationEx.hasPrivilege("Manage Inventory")) {
			// Request code 1 is the case handled in onActivityResult.
			this.startActivityForResult(PermissionElevationActivity.createIntent(this, "Manage Inventory", "Debit inventory", null), 1);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes any dialog still showing before the window is destroyed.
		this.dismissProgressDialog();
		super.onDestroy();
		PosHelper.logOnDestroy(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The Up button closes the screen without setting a result.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("PERMISSION_ELEVATED", this.permissionElevated);
	}
}
