/*
 * Simulates printing a room receipt. The document is cast to RoomReceipt and a one-shot timer
 * reports the constructor's success flag and message two seconds later through onPrintComplete.
 */
package app.printing.dummy;

import android.content.Context;

import com.alrirel.pos.data.RoomReceipt;

import java.util.Timer;
import java.util.TimerTask;

public class DummyRoomReceiptPrinter extends DummyBasePrinter {

	public DummyRoomReceiptPrinter(Context context) {
		this(context, true, null);
	}

	public DummyRoomReceiptPrinter(Context context, boolean succeed, String errorMessage) {
		super(context, succeed, errorMessage);
	}

	@Override
	protected void performPrint(Object document, boolean print, boolean autoPrint) {
		sendRoomReceipt((RoomReceipt) document, print, autoPrint);
	}

	protected void sendRoomReceipt(RoomReceipt receipt, boolean print, boolean autoPrint) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Cancelling in the task releases the timer thread after the single run.
				timer.cancel();
				onPrintComplete(succeed, errorMessage);
			}
		}, 2000);
	}
}
