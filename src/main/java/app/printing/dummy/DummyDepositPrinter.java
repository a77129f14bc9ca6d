/*
 * Simulates printing a deposit. After casting the document, a one-shot timer calls onPrintComplete
 * two seconds later with the outcome set at construction. The default constructor reports success.
 */
package app.printing.dummy;

import android.content.Context;

import com.alrirel.pos.data.Deposit;

import java.util.Timer;
import java.util.TimerTask;

public class DummyDepositPrinter extends DummyBasePrinter {

	public DummyDepositPrinter(Context context) {
		this(context, true, null);
	}

	public DummyDepositPrinter(Context context, boolean succeed, String errorMessage) {
		super(context, succeed, errorMessage);
	}

	@Override
	protected void performPrint(Object document, boolean print, boolean autoPrint) {
		sendDeposit((Deposit) document, print, autoPrint);
	}

	protected void sendDeposit(Deposit deposit, boolean print, boolean autoPrint) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Stops the timer thread after its only task.
				timer.cancel();
				onPrintComplete(succeed, errorMessage);
			}
		}, 2000);
	}
}
