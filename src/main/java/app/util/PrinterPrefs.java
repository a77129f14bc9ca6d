package app.util;

import java.util.Collections;
import java.util.Set;

/**
 * USB product names for the receipt printer permission request: built-in and extra printers are
 * never offered as the receipt printer, receipt printer names are chosen without asking. No device
 * names are configured, so the sets are empty and the saved choice decides.
 */
public final class PrinterPrefs {
    public static final Set<String> BUILT_IN_PRINTER_NAMES = Collections.emptySet();
    public static final Set<String> EXTRA_PRINTER_NAMES = Collections.emptySet();
    public static final Set<String> RECEIPT_PRINTER_NAMES = Collections.emptySet();

    private PrinterPrefs() {
    }
}
