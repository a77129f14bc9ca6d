/*
 * Stands in for a kitchen order dispatcher by overriding the two start methods of
 * PrintJobDispatcher. Neither prints. Each schedules a one-shot two-second timer that logs and
 * then calls the inherited onPrintComplete with a success flag and error text fixed at
 * construction. The two-argument constructor succeeds with no error.
 */
package app.printing.dummy;

import android.content.Context;

import com.alrirel.pos.data.Printer;
import com.alrirel.pos.data.Receipt;

import print.PrintJobDispatcher;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyKitchenOrderPrinter extends PrintJobDispatcher {
	private static final Logger LOG = LoggerFactory.getLogger(DummyKitchenOrderPrinter.class);

	private boolean succeedKitchenOrder;
	private String kitchenOrderPrintError;

	public DummyKitchenOrderPrinter(Context context, Printer printer) {
		this(context, printer, true, null);
	}

	public DummyKitchenOrderPrinter(Context context, Printer printer, boolean succeedKitchenOrder, String kitchenOrderPrintError) {
		super(context, printer);
		this.succeedKitchenOrder = succeedKitchenOrder;
		this.kitchenOrderPrintError = kitchenOrderPrintError;
	}

	@Override
	protected void startCommandPrint(Receipt orderToPrint, String queueId, boolean autoPrint) {
		LOG.info("DummyKitchenOrderPrinter:performCommandPrint - scheduling a timer in place of printing");
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Cancelling here ends the timer thread after this single task, so each call
				// leaves no thread running.
				timer.cancel();
				LOG.info("DummyKitchenOrderPrinter:performCommandPrint - timer fired. calling print complete. succeedKitchenOrder {}, kitchenOrderPrintError: {}", succeedKitchenOrder, kitchenOrderPrintError);
				onPrintComplete(succeedKitchenOrder, kitchenOrderPrintError);
			}
		}, 2000);
	}

	@Override
	protected void startOrderPrint(boolean reprint) {
		LOG.info("DummyKitchenOrderPrinter:performKotPrint - scheduling a timer in place of printing");
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				LOG.info("DummyKitchenOrderPrinter:performKotPrint - timer fired. calling print complete. succeedKitchenOrder {}, kitchenOrderPrintError: {}", succeedKitchenOrder, kitchenOrderPrintError);
				onPrintComplete(succeedKitchenOrder, kitchenOrderPrintError);
			}
		}, 2000);
	}

}
