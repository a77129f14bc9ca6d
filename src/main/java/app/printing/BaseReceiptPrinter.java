/*
 * Runs a receipt print on a background task and finishes it on the main thread. print() stores the
 * receipt, flags and callback in fields, shows a progress dialog and starts ReceiptPrintTask,
 * which hands the stored values to the subclass's performPrint. The subclass reports back through
 * onPrintComplete. That method logs the result, writes an audit record on success and posts
 * onPrintFinished to the main looper. On success, onPrintFinished records the print, queues an
 * upload, then closes the progress dialog, may show a result alert and calls the callback. Since
 * all per-print state sits in instance fields, each instance carries one print at a time: calling
 * print() again before completion replaces the receipt and callback that completion will use.
 */
package app.printing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog.Builder;

import app.callback.BackendApi;
import app.callback.BackendApi.SingleCallback;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.Receipt.Status;
import com.alrirel.pos.data.ReceiptPrint;

import receipt.pricing.AmountCalculator.PriceType;
import receipt.upload.ReceiptUploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReceiptPrinter {
	private static final Logger LOG = LoggerFactory.getLogger(BaseReceiptPrinter.class);

	private ProgressDialog progressDialog;
	/**
	 * Bound to the main looper so that dialog work in onPrintFinished runs on the UI thread,
	 * whatever thread onPrintComplete is called from.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean reprint;
	private boolean secondCopy;
	private boolean preReceipt;
	private Receipt receipt;
	private SingleCallback completionCallback;
	/**
	 * Only controls the result alert; the progress dialog is shown and dismissed regardless.
	 */
	private boolean showDialog = true;

	protected Context context;

	/**
	 * Called on the AsyncTask background thread. Only onPrintComplete dismisses the progress
	 * dialog and fires the callback, so implementations need to call it once printing ends, from
	 * any thread.
	 */
	protected abstract void performPrint(Receipt receipt, boolean isReprint, boolean secondCopy, boolean preReceipt);

	public BaseReceiptPrinter(Context context) {
		this.context = context;
	}

	private class ReceiptPrintTask extends AsyncTask<Receipt, Integer, Void> {

		@Override
		protected Void doInBackground(Receipt... params) {
			// The flags are read from fields that print() sets before execute(), not passed as
			// task parameters.
			performPrint(params[0], reprint, secondCopy, preReceipt);

			return null;
		}
	}

	/**
	 * Space left on a line after the fixed columns, e.g. large layout 40 - padding 2 - column two
	 * 10 - price 8 = 20; the result can go negative when the columns exceed the line.
	 */
	protected static int padding(boolean useSmallLayout, int priceWidth, int padding, int columnTwoWidth) {
		int lineChars = ReceiptFormatter.lineWidth(useSmallLayout);
		return lineChars - padding - columnTwoWidth - priceWidth;
	}

	private void onPrintFinished(boolean success, String message) {
		if (success) {
			// Only receipts not yet COMPLETED get a print entry appended to their stored copy; the
			// pending print record below is saved for every status.
			if (receipt.status != Status.COMPLETED) {
				updatePrintDetails();
			}

			PosHelper.savePendingReceiptPrint(receipt.clientRef, System.currentTimeMillis(), ApplicationEx.getUserName(), receipt.status);
			ReceiptUploader.requestUpload();
		}

		if (progressDialog != null) {
			PosHelper.dismissDialogSafely(progressDialog);
			progressDialog = null;
		}
		if (showDialog) {
			// Skip the dialog when the hosting activity is going away
			if (!(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
				Builder builder = new Builder(context, R.style.CustomAlertDialog)
						.setMessage(success ? context.getString(R.string.receipt_printed) : message)
						.setPositiveButton(android.R.string.ok, null);
				if (!success) {
					builder.setIconAttribute(android.R.attr.alertDialogIcon);
				}
				PosHelper.showBuilderDialogSafely(builder);
			}
		}

		if (completionCallback != null) {
			// The callback receives null on success and the message on failure, which may itself
			// be null if the printer gave no error text.
			completionCallback.accept(success ? null : message);
		}
	}

	private void updatePrintDetails() {
		LOG.info("Receipt printed for ongoing order. Updating print details. receipt:\n{}", receipt.toFormattedJsonString());

		// Looks up the stored receipt that matches the printed one; the new print entry is added
		// to a copy of that stored version, not to the receipt passed to print().
		Receipt ongoing = PosHelper.findMatchingReceipt(receipt);

		// Normalised to an empty array so Arrays.asList below does not receive null.
		if (ongoing.receiptPrints == null) {
			ongoing.receiptPrints = new ReceiptPrint[0];
		}

		Receipt updatedReceipt = new Receipt(ongoing);
		ReceiptPrint print = new ReceiptPrint();
		print.user = ApplicationEx.getUserName();
		print.timestamp = System.currentTimeMillis();
		// The print entry takes the copy's status name, or PREPARING when the status is null.
		print.status = (updatedReceipt.status != null ? updatedReceipt.status : Status.PREPARING).name();
		List<ReceiptPrint> prints = new ArrayList<>();
		prints.addAll(Arrays.asList(ongoing.receiptPrints));
		prints.add(print);
		updatedReceipt.receiptPrints = prints.toArray(new ReceiptPrint[0]);
		LOG.info("Receipt prints updated in ongoing receipt. After updating: \n{}", updatedReceipt.toFormattedJsonString());
		PosHelper.saveReceiptAndSync(updatedReceipt, false);
	}

	protected void onPrintComplete(boolean success, String message) {
		LOG.info("Receipt print complete. Successful: {}, error message: {}", success, message);
		if (success) {
			// Action and text depend on preReceipt; the logged total is the net amount over all
			// items.
			BackendApi.getInstance().addAuditRecord(preReceipt ? "pre_receipt_print" : "print_receipt", (preReceipt ? "Pre receipt" : "Receipt") + " printed. Ref: " + receipt.clientRef
					+ ". total: " + receipt.getNetAmount(PriceType.ALL_ITEMS));
		}
		// Subclasses may call this from a background or timer thread, so the UI work is posted to
		// the main looper rather than run here.
		handler.postDelayed(() -> onPrintFinished(success, message), 0);
	}

	public void print(Receipt receipt, boolean isReprint, boolean secondCopy, boolean preReceipt, SingleCallback completionCallback) {
		LOG.info("Printing receipt {}", receipt.clientRef);
		// Shows a dialog, so print() is meant to be called from the UI thread; the fields are set
		// before the task starts so the background thread sees them.
		progressDialog = PosHelper.showProgressDialog(context, context.getString(R.string.printing_receipt), context.getString(R.string.please_wait), true);
		this.reprint = isReprint;
		this.secondCopy = secondCopy;
		this.preReceipt = preReceipt;
		this.receipt = receipt;
		this.completionCallback = completionCallback;
		new ReceiptPrintTask().execute(receipt);
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}
}
