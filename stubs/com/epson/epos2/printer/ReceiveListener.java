// Stands in for the Epson ePOS2 SDK's ReceiveListener: the print-result callback.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
