/*
 * Simulates printing a daily summary. The document is cast to DailySummary, and a timer waits two
 * seconds before passing the preset success flag and message to onPrintComplete. The print and
 * autoPrint flags are not used.
 */
package app.printing.dummy;

import android.content.Context;

import com.alrirel.pos.data.DailySummary;

import java.util.Timer;
import java.util.TimerTask;

public class DummyDailySummaryPrinter extends DummyBasePrinter {

	public DummyDailySummaryPrinter(Context context) {
		this(context, true, null);
	}

	public DummyDailySummaryPrinter(Context context, boolean succeed, String errorMessage) {
		super(context, succeed, errorMessage);
	}

	@Override
	protected void performPrint(Object document, boolean print, boolean autoPrint) {
		sendDailySummary((DailySummary) document, print, autoPrint);
	}

	protected void sendDailySummary(DailySummary dailySummary, boolean print, boolean autoPrint) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Cancelling inside the task stops the timer's thread once the one callback has
				// run.
				timer.cancel();
				onPrintComplete(succeed, errorMessage);
			}
		}, 2000);
	}
}
