// Stands in for the Zebra Link-OS SDK's PrinterStatus: the fields the app reads, taken from a ZPL
// printer's host status (~HS) reply.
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

    // String 1: aaa,b(paper out),c(pause),dddd(label length),eee(formats),f(buffer full),g,h(partial format),iii,j,k(under temp),l(over temp)
    // String 2: mmm,n,o(head up),p(ribbon out),q,r,s,t,uuuuuuuu(labels remaining),v,www
    static PrinterStatus fromHostStatus(String reply) {
        String[] strings = reply.replace("\u0002", "").trim().split("\u0003\\s*");
        String[] s1 = strings[0].split(",");
        String[] s2 = strings[1].split(",");
        PrinterStatus status = new PrinterStatus();
        status.isPaperOut = "1".equals(s1[1]);
        status.isPaused = "1".equals(s1[2]);
        status.labelLengthInDots = Integer.parseInt(s1[3]);
        status.numberOfFormatsInReceiveBuffer = Integer.parseInt(s1[4]);
        status.isReceiveBufferFull = "1".equals(s1[5]);
        status.isPartialFormatInProgress = "1".equals(s1[7]);
        status.isHeadCold = "1".equals(s1[10]);
        status.isHeadTooHot = "1".equals(s1[11]);
        status.isHeadOpen = "1".equals(s2[2]);
        status.isRibbonOut = "1".equals(s2[3]);
        status.labelsRemainingInBatch = Integer.parseInt(s2[8]);
        status.isReadyToPrint = !(status.isPaperOut || status.isPaused || status.isReceiveBufferFull || status.isHeadCold
                || status.isHeadTooHot || status.isHeadOpen || status.isRibbonOut);
        return status;
    }
}
