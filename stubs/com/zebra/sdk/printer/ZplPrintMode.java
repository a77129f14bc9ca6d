// Stands in for the Zebra Link-OS SDK's ZplPrintMode (the type of PrinterStatus.printMode).
package com.zebra.sdk.printer;

public enum ZplPrintMode {
}
