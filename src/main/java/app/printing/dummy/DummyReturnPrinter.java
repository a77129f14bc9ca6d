/*
 * Simulates printing a return document. The Object is cast to Return, then a timer calls
 * onPrintComplete with the configured outcome after a two-second delay. Without extra arguments it
 * reports success.
 */
package app.printing.dummy;

import android.content.Context;

import com.alrirel.pos.data.Return;

import java.util.Timer;
import java.util.TimerTask;

public class DummyReturnPrinter extends DummyBasePrinter {

	public DummyReturnPrinter(Context context) {
		this(context, true, null);
	}

	public DummyReturnPrinter(Context context, boolean succeed, String errorMessage) {
		super(context, succeed, errorMessage);
	}

	@Override
	protected void performPrint(Object document, boolean print, boolean autoPrint) {
		sendReturn((Return) document, print, autoPrint);
	}

	protected void sendReturn(Return returnDocument, boolean print, boolean autoPrint) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The timer is cancelled from its own task, ending its thread.
				timer.cancel();
				onPrintComplete(succeed, errorMessage);
			}
		}, 2000);
	}
}
