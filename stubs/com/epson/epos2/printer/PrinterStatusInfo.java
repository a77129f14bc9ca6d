// Stands in for the Epson ePOS2 SDK's PrinterStatusInfo. Every field is 0: no connection, offline.
package com.epson.epos2.printer;

/**
 * No code here sets any field, so each getter returns 0, unlike the ePOS2 SDK, whose objects hold
 * the status a printer reported.
 */
public class PrinterStatusInfo {
    private int connection;
    private int online;
    private int coverOpen;
    private int paper;
    private int paperFeed;
    private int panelSwitch;
    private int waitOnline;
    private int drawer;
    private int errorStatus;
    private int autoRecoverError;
    private int buzzer;
    private int adapter;
    private int batteryLevel;

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    public int getCoverOpen() {
        return coverOpen;
    }

    public int getPaper() {
        return paper;
    }

    public int getPaperFeed() {
        return paperFeed;
    }

    public int getPanelSwitch() {
        return panelSwitch;
    }

    public int getWaitOnline() {
        return waitOnline;
    }

    public int getDrawer() {
        return drawer;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public int getAutoRecoverError() {
        return autoRecoverError;
    }

    public int getBuzzer() {
        return buzzer;
    }

    public int getAdapter() {
        return adapter;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
}
