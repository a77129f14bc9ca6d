/*
 * Simulates receipt printing on top of BaseReceiptPrinter. A timer replaces the device call, so
 * success still triggers the base class's print-detail update, pending print save and upload
 * request. The outcome is fixed at construction.
 */
package app.printing.dummy;

import android.content.Context;

import com.alrirel.pos.data.Receipt;

import app.printing.BaseReceiptPrinter;

import java.util.Timer;
import java.util.TimerTask;

public class DummyReceiptPrinter extends BaseReceiptPrinter {
	private boolean succeed;
	private String errorMessage;

	public DummyReceiptPrinter(Context context) {
		this(context, true, null);
	}

	public DummyReceiptPrinter(Context context, boolean succeed, String errorMessage) {
		super(context);
		this.succeed = succeed;
		this.errorMessage = errorMessage;
	}

	@Override
	protected void performPrint(Receipt receipt, boolean isReprint, boolean secondCopy, boolean preReceipt) {
		// The receipt and all flags are ignored; two seconds later the timer reports the preset
		// outcome.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				onPrintComplete(succeed, errorMessage);
			}
		}, 2000);
	}
}
