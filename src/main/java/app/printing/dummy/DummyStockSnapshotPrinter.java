/*
 * Simulates printing a stock snapshot collection. performPrint casts the document and schedules a
 * timer that, after two seconds, hands the preset outcome to onPrintComplete. The default
 * constructor succeeds with a null message.
 */
package app.printing.dummy;

import android.content.Context;

import com.alrirel.pos.data.StockSnapshotCollection;

import java.util.Timer;
import java.util.TimerTask;

public class DummyStockSnapshotPrinter extends DummyBasePrinter {

	public DummyStockSnapshotPrinter(Context context) {
		this(context, true, null);
	}

	public DummyStockSnapshotPrinter(Context context, boolean succeed, String errorMessage) {
		super(context, succeed, errorMessage);
	}

	@Override
	protected void performPrint(Object document, boolean print, boolean autoPrint) {
		sendStockSnapshot((StockSnapshotCollection) document, print, autoPrint);
	}

	protected void sendStockSnapshot(StockSnapshotCollection stockSnapshotCollection, boolean print, boolean autoPrint) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Ends the timer thread once this only task has run.
				timer.cancel();
				onPrintComplete(succeed, errorMessage);
			}
		}, 2000);
	}
}
