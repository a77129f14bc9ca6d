// Stands in for the Zebra Link-OS SDK's PrinterStatus: the fields the app reads.
package com.zebra.sdk.printer;

public class PrinterStatus {
    public boolean isReadyToPrint;
    public boolean isHeadCold;
    public boolean isHeadOpen;
    public boolean isHeadTooHot;
    public boolean isPaperOut;
    public boolean isPartialFormatInProgress;
    public boolean isPaused;
    public boolean isReceiveBufferFull;
    public boolean isRibbonOut;
    public ZplPrintMode printMode;
    public int labelLengthInDots;
    public int labelsRemainingInBatch;
    public int numberOfFormatsInReceiveBuffer;
}
