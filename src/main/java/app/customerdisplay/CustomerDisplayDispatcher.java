/*
 * Sends one receipt to three customer displays in turn: a serial LED display that shows only the
 * formatted net amount, a display on the local network reached over HTTP, and
 * CustomerDisplayService. The LED step catches every Throwable itself, so a serial failure never
 * stops the other two displays from getting the receipt.
 */
package app.customerdisplay;

import app.elvenix.LanCustomerDisplay;
import app.util.PosHelper;

import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.services.CustomerDisplayService;

import hw.ledcontroller.LedController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import receipt.pricing.AmountCalculator;

public abstract class CustomerDisplayDispatcher {

    private final static Logger log = LoggerFactory.getLogger(CustomerDisplayDispatcher.class);

    /**
     * Opens, writes and closes the port on every call, so nothing stays held between receipts; the
     * amount covers all items.
     */
    private static void showJpowerReceipt(Receipt receipt) {
        try {
            LedController.getInstance().open();
            LedController.getInstance().showNumbers(PosHelper.formatPrice(receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS)));
            LedController.getInstance().close();
        } catch (Throwable e) {
            log.warn("Failed to show receipt in jpower customer display. {}", e.getLocalizedMessage(), e);
        }
    }

    public static void show(Receipt receipt, boolean paymentComplete) {
        showJpowerReceipt(receipt);
        LanCustomerDisplay.showReceipt(receipt, paymentComplete);
        CustomerDisplayService.showReceipt(receipt);
    }

}
