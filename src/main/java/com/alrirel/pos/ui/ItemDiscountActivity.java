/*
 * Dialog-styled screen that sets a discount on one receipt item, passed in the intent under
 * "RECEIPT_ITEM", either as a percentage or as an amount off the item price. Switching the
 * discount type calls applyDiscountFilters, which clears any value out of range for the new type,
 * installs matching filters and an input type, and refreshes the discounted price preview. Typing
 * refreshes the preview through updateDiscountedPrice. OK returns the same item together with the
 * parsed discount and the percentage flag; Cancel or a touch outside finishes without setting a
 * result.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.util.RangeInputFilter;
import app.util.TextChangeListener;
import app.util.TextWatcherDefaults;
import app.util.PosHelper;
import app.util.DecimalDigitsInputFilter;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.ReceiptItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemDiscountActivity extends AppCompatActivity {
	private final static Logger logger = LoggerFactory.getLogger(ItemDiscountActivity.class);
	
	private TextView itemNameTextView;
	private TextView originalPriceTextView;
	private RadioButton percentageRadio;
	private RadioButton amountRadio;
	private AppCompatEditText discountEdit;
	private TextView discountedPriceTextView;
	private Button cancelButton;
	private Button okButton;
	private ReceiptItem receiptItem;
	
	private boolean permissionElevated = false;
	
	/**
	 * onCreate reads this extra back and uses it at once, so callers must supply a receipt item.
	 */
	public static Intent createIntent(final Context context, final ReceiptItem receiptItem) {
		final Intent intent = new Intent(context, ItemDiscountActivity.class);
		intent.putExtra("RECEIPT_ITEM", receiptItem);
		return intent;
	}
	
	private void onCancelClicked(final View v) {
		this.finish();
	}
	
	private void onOkClicked(final View v) {
		final Intent intent = new Intent();
		// Empty or unparsable text leaves the discount at 0, and the result is still RESULT_OK.
		double discount = 0;
		try {
			discount = Double.parseDouble(PosHelper.toStringOrEmpty(this.discountEdit.getText()));
		} catch (final Exception ignored) {
		}
		
		intent.putExtra("RECEIPT_ITEM", this.receiptItem);
		intent.putExtra("DISCOUNT", discount);
		intent.putExtra("IS_PERCENTAGE", this.percentageRadio.isChecked());
		
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	private void onPercentageToggled(final View v) {
		this.applyDiscountFilters();
	}
	
	/**
	 * Called from the checkPrivilege callback. If the privilege is missing it starts elevation
	 * with request code 1 and a description naming the item; a refusal closes the screen in
	 * onActivityResult.
	 */
	private void handlePermissionCheck(final ProgressDialog progressDialog, final Boolean hasPrivilege) {
		PosHelper.dismissDialogSafely(progressDialog);
		if (!hasPrivilege) {
			this.startActivityForResult(PermissionElevationActivity.createIntent(this, "Discount", "Discount item. Item: " + this.receiptItem.itemDisplayName, null), 1);
		}
	}
	
	private void applyDiscountFilters() {
		// Clear a value that is out of range for the selected discount type
		try {
			final double discount = Double.parseDouble(PosHelper.toStringOrEmpty(this.discountEdit.getText()));
			if (this.percentageRadio.isChecked()) {
				// For example, switching to percentage with 150 entered clears the field. In
				// amount mode with a price of 20, an entry of 25 clears it. Empty text fails
				// parsing and is set to empty again.
				if (discount > 100) {
					this.discountEdit.setText("");
				}
			} else if (discount > this.receiptItem.itemPrice) {
				this.discountEdit.setText("");
			}
		} catch (final Exception ignored) {
			this.discountEdit.setText("");
		}
		
		if (this.percentageRadio.isChecked()) {
			// Percentage mode allows whole numbers from 0 to 100 only. Each call replaces the
			// earlier filters instead of adding to them.
			this.discountEdit.setFilters(new InputFilter[]{
				new RangeInputFilter(0, 100)
			});
			this.discountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			// Amount mode caps the value at the item price and limits digits through
			// DecimalDigitsInputFilter using the price decimal setting.
			this.discountEdit.setFilters(new InputFilter[]{
				new RangeInputFilter(0, this.receiptItem.itemPrice),
				new DecimalDigitsInputFilter(8, PosHelper.getPriceDecimalPoints())
			});
			this.discountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		
		this.updateDiscountedPrice();
	}
	
	/**
	 * With a price of 20, a 25 percent discount gives 20 * (1 - 0.25) = 15, and an amount of 5
	 * also gives 15. Text that does not parse shows the original price.
	 */
	private void updateDiscountedPrice() {
		try {
			final double discount = Double.parseDouble(PosHelper.toStringOrEmpty(this.discountEdit.getText()));
			if (this.percentageRadio.isChecked()) {
				this.discountedPriceTextView.setText(
					PosHelper.formatPrice(
						this.receiptItem.itemPrice * (1 - discount / 100)
					)
				);
			} else {
				this.discountedPriceTextView.setText(
					PosHelper.formatPrice(
						this.receiptItem.itemPrice - discount
					)
				);
			}
		} catch (final Exception ignored) {
			this.discountedPriceTextView.setText(
				PosHelper.formatPrice(
					this.receiptItem.itemPrice
				)
			);
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (PosHelper.isActivityGone(this)) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// 1: permission elevation request
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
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
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_item_discount);
		
		this.setFinishOnTouchOutside(true);
		
		// Narrow the dialog on small portrait screens
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
			// Width in dp. For example 720 px at density 2.5 is 288 dp, which is under 320, so the
			// root becomes 720 - 100 = 620 px wide, leaving 40 dp of margin in total.
			final float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
			if (screenWidth < 320) {
				final LinearLayout layout = this.findViewById(R.id.discountRoot);
				final ViewGroup.LayoutParams params = layout.getLayoutParams();
				params.width = displayMetrics.widthPixels - (int) (40 * displayMetrics.density);
				layout.setLayoutParams(params);
				layout.requestLayout();
			}
		}
		
		this.receiptItem = this.getIntent().getParcelableExtra("RECEIPT_ITEM");
		this.itemNameTextView = this.findViewById(R.id.itemNameTextView);
		this.originalPriceTextView = this.findViewById(R.id.originalPriceTextView);
		this.percentageRadio = this.findViewById(R.id.radioPercentage);
		this.amountRadio = this.findViewById(R.id.radioAmount);
		this.discountEdit = this.findViewById(R.id.discountEditText);
		this.discountedPriceTextView = this.findViewById(R.id.discountedPriceTextView);
		this.cancelButton = this.findViewById(R.id.cancelButton);
		this.okButton = this.findViewById(R.id.okButton);
		
		
		this.originalPriceTextView.setText(
			PosHelper.formatPrice(this.receiptItem.itemPrice)
		);
		this.itemNameTextView.setText(this.receiptItem.itemDisplayName);
		// The small_two_pane resource decides whether the two radio buttons stack or sit side by
		// side.
		final boolean vertical = !this.getResources().getBoolean(R.bool.small_two_pane);
		((RadioGroup) this.findViewById(R.id.discountTypeRadioGroup)).setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		
		// Because performClick below selects percentage mode, a prefilled value above 100 is
		// cleared by applyDiscountFilters.
		if (this.receiptItem.discount > 0) {
			discountEdit.setText(this.receiptItem.getDiscountText());
		}
		
		this.cancelButton.setOnClickListener(this::onCancelClicked);
		this.okButton.setOnClickListener(this::onOkClicked);
		
		this.percentageRadio.setOnClickListener(this::onPercentageToggled);
		this.amountRadio.setOnClickListener(this::onPercentageToggled);
		
		this.discountEdit.addTextChangedListener(new TextChangeListener() {
			@Override
			public void afterTextChanged(final Editable s) {
				TextWatcherDefaults.afterTextChanged(this, s);
			}
			
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
			}
			
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Refreshes the preview on every edit, including text set by code.
				updateDiscountedPrice();
			}
		});
		
		// Checks the percentage radio and runs its click listener, which sets the initial filters
		// and preview; it has to come after the listeners are registered.
		this.percentageRadio.performClick();
		
		// Restored before the check below, so a recreation after elevation skips the privilege
		// check.
		if (savedInstanceState != null) {
			this.permissionElevated = savedInstanceState.getBoolean("PERMISSION_ELEVATED");
		}
		
		if (!this.permissionElevated) {
			// The dialog is passed to the callback, which dismisses it once the answer arrives.
			final ProgressDialog progressDialog = PosHelper.showProgressDialog(this, this.getString(R.string.gathering_information), this.getString(R.string.please_wait), true);
			ApplicationEx.checkPrivilege("Discount", output -> this.handlePermissionCheck(progressDialog, (Boolean) output));
		}
		
		PosHelper.showKeyboardOnFocus(this.discountEdit, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PosHelper.logOnDestroy(this);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("PERMISSION_ELEVATED", this.permissionElevated);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// The restored text is set through the field's filters, so the percentage ones set in
		// onCreate would clear an amount above 100.
		this.discountEdit.setFilters(new InputFilter[0]);
		super.onRestoreInstanceState(savedInstanceState);
		// The restored radio selection may differ from the one set in onCreate.
		this.applyDiscountFilters();
	}
}
