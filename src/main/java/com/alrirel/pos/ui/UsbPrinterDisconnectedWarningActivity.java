/*
 * Offers three ways out when the saved USB receipt printer is not available: retry the connection,
 * forget the printer, or cancel. The printer name shown comes from the USB_PRINTER_KEY preference.
 * Retry shows a progress dialog, asks for USB permission across all known printer names, and its
 * success or failure callback dismisses that dialog. On success the device is stored
 * application-wide and the screen closes; removal also closes it, but only after the user
 * confirms.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.util.PrinterPrefs;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import java.util.Set;

public class UsbPrinterDisconnectedWarningActivity extends AppCompatActivity {
	/**
	 * Set by connectPrinter and dismissed by either connection callback or by onDestroy.
	 */
	private ProgressDialog progressDialog;

	public static Intent createIntent(Context context) {
		return new Intent(context, UsbPrinterDisconnectedWarningActivity.class);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			PosHelper.dismissDialogSafely(progressDialog);
			progressDialog = null;
		}
	}

	private void onRetryClicked(View view) {
		connectPrinter();
	}

	private void onRemoveClicked(View view) {
		showRemoveConfirmation();
	}

	private void onCancelClicked(View view) {
		finish();
	}

	private void removePrinter(DialogInterface dialogInterface, int i) {
		// Once the key is removed, this screen would show an empty name because the preference
		// read defaults to "".
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("USB_PRINTER_KEY").apply();
		Toast.makeText(this, R.string.usb_printer_removed, Toast.LENGTH_SHORT).show();
		finish();
	}

	private Object onPrinterConnected(Object device) {
		// The permission callback can arrive after the user has left, so UI work and finishing are
		// skipped for a gone activity.
		if (!PosHelper.isActivityGone(this)) {
			dismissProgressDialog();
			ApplicationEx.setReceiptUsbDevice((UsbDevice)device);
			Toast.makeText(this, R.string.connected_to_usb_printer, Toast.LENGTH_SHORT).show();
			finish();
		}
		// The then callback yields a value, so 0 is returned as that result.
		return 0;
	}

	private void onPrinterConnectFailed(Object error) {
		// As with success, nothing is shown if the activity is already gone; the screen stays open
		// so the user can retry or remove.
		if (!PosHelper.isActivityGone(this)) {
			dismissProgressDialog();
			Toast.makeText(this, R.string.failed_to_connect_usb_printer, Toast.LENGTH_SHORT).show();
		}
	}

	private void showRemoveConfirmation() {
		PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
			.setTitle(getString(R.string.confirm_action))
			.setMessage(getString(R.string.usb_printer_remove_confirmation))
			.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> removePrinter(dialogInterface, i))
			.setNegativeButton(android.R.string.cancel, null));
	}

	private void connectPrinter() {
		// Candidates are the built-in and extra printer names plus the configured label printer;
		// an empty preference value means no label printer, so it is not added.
		Set printerIds = PosHelper.unionOf(PrinterPrefs.BUILT_IN_PRINTER_NAMES, PrinterPrefs.EXTRA_PRINTER_NAMES);
		String labelPrinter = PreferenceManager.getDefaultSharedPreferences(this).getString("USB_LABEL_PRINTER_KEY", "");
		if (!TextUtils.isEmpty(labelPrinter))
			printerIds.add(labelPrinter);
		progressDialog = PosHelper.showProgressDialog(this, getString(R.string.connecting), getString(R.string.please_wait), true);
		PosHelper.requestUsbPrinterPermission(this, "USB_PRINTER_KEY", false, printerIds, PrinterPrefs.RECEIPT_PRINTER_NAMES, false)
			.then(device -> onPrinterConnected(device))
			.fail(error -> onPrinterConnectFailed(error));
	}

	// --- ACTIVITY ----------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which Android requires for window features.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		PosHelper.logOnCreate(this);
		setContentView(R.layout.activity_usb_printer_disconnected_warning);
		// The user must choose Retry, Remove or Cancel; tapping outside the dialog-style window
		// does not close it.
		setFinishOnTouchOutside(false);

		TextView printerNameText = findViewById(R.id.printerNameText);
		Button retryButton = findViewById(R.id.retryButton);
		Button removeButton = findViewById(R.id.removeDeviceButton);
		Button cancelButton = findViewById(R.id.cancelButton);

		printerNameText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("USB_PRINTER_KEY", ""));
		retryButton.setOnClickListener(view -> onRetryClicked(view));
		removeButton.setOnClickListener(view -> onRemoveClicked(view));
		cancelButton.setOnClickListener(view -> onCancelClicked(view));
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
		PosHelper.logOnDestroy(this);
	}
}
