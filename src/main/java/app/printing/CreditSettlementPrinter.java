/*
 * Prints an untyped document on a background task and reports the result on the main thread,
 * without any receipt bookkeeping. print() stores the flags and callback, shows a progress dialog
 * and runs SettlementPrintTask, which calls the subclass's performPrint off the UI thread. The
 * subclass calls onPrintComplete. That method posts onPrintFinished to the main looper, which
 * dismisses the progress dialog, optionally shows an alert and invokes the callback.
 */
package app.printing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog.Builder;

import app.callback.BackendApi.SingleCallback;

import app.util.PosHelper;

import com.flexi.pos.steward.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CreditSettlementPrinter {
	private static final Logger LOG = LoggerFactory.getLogger(CreditSettlementPrinter.class);

	private ProgressDialog progressDialog;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean printFlag;
	private boolean secondCopy;
	private SingleCallback resultCallback;
	private boolean showDialog = true;

	protected Context context;

	/**
	 * The document arrives as Object; each subclass casts it to its own type, so passing the wrong
	 * type fails with a ClassCastException on the background thread.
	 */
	protected abstract void performPrint(Object document, boolean printFlag, boolean secondCopy);

	public CreditSettlementPrinter(Context context) {
		this.context = context;
	}

	private class SettlementPrintTask extends AsyncTask<Object, Integer, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// Flags come from fields set in print() before execute().
			performPrint(params[0], printFlag, secondCopy);

			return null;
		}
	}

	private void onPrintFinished(boolean success, String message) {
		if (progressDialog != null) {
			PosHelper.dismissDialogSafely(progressDialog);
			progressDialog = null;
		}
		if (showDialog) {
			// On success the alert shows the receipt_printed string; on failure it shows the
			// message passed to onPrintComplete.
			Builder builder = new Builder(context, R.style.CustomAlertDialog)
					.setMessage(success ? context.getString(R.string.receipt_printed) : message)
					.setPositiveButton(android.R.string.ok, null);
			if (!success) {
				builder.setIconAttribute(android.R.attr.alertDialogIcon);
			}
			PosHelper.showBuilderDialogSafely(builder);
		}

		if (resultCallback != null) {
			// null signals success to the callback; on failure the error message, possibly null,
			// is passed.
			resultCallback.accept(success ? null : message);
		}
	}

	protected void onPrintComplete(boolean success, String message) {
		LOG.info("Credit settlement print complete. Successful: {}, error message: {}", success, message);
		// Posting moves completion from the caller's thread onto the main thread where the dialogs
		// are handled.
		handler.postDelayed(() -> onPrintFinished(success, message), 0);
	}

	public void print(Object document, boolean print, boolean secondCopy, SingleCallback resultCallback) {
		progressDialog = PosHelper.showProgressDialog(context, context.getString(R.string.printing_receipt), context.getString(R.string.please_wait), true);
		this.printFlag = print;
		this.secondCopy = secondCopy;
		this.resultCallback = resultCallback;
		new SettlementPrintTask().execute(document);
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}
}
