// Stands in for the Zebra Link-OS SDK's ZebraPrinter.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import java.util.Map;

public interface ZebraPrinter {
    void printStoredFormat(String formatPath, Map<Integer, String> vars) throws ConnectionException;

    PrinterStatus getCurrentStatus() throws ConnectionException;
}
