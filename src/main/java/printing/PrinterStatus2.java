/*
 * Holds printer status as plain integer fields. The values are either copied from an Epson
 * PrinterStatusInfo or built by defaultStatus for printers that do not report one. The Bluetooth
 * and PAX printers start from defaultStatus, change only the connection or error status, and then
 * pass the object to a StatusCallback.
 */
package printing;

import com.epson.epos2.printer.PrinterStatusInfo;

public class PrinterStatus2 {
    private int connection;
    private int online;
    private int coverOpen;
    private int paper;
    private int paperFeed;
    private int panelSwitch;
    private int drawer;
    private int errorStatus;
    private int autoRecoverError;
    private int adapter;
    private int batteryLevel;

    private int waitOnline;
    private int buzzer;

    /**
     * Sets online and connection to 1, battery level to 6 and the listed flags to 0. Drawer,
     * adapter, waitOnline and buzzer keep Java's default of 0.
     */
    public static PrinterStatus2 defaultStatus() {
        PrinterStatus2 status = new PrinterStatus2();
        status.online = 1;
        status.connection = 1;
        status.coverOpen = 0;
        status.paper = 0;
        status.paperFeed = 0;
        status.panelSwitch = 0;
        status.errorStatus = 0;
        status.autoRecoverError = 0;
        status.batteryLevel = 6;

        return status;
    }

    /**
     * Copies every field from the Epson status into primitive ints, so this object does not change
     * when that status object changes.
     */
    public PrinterStatus2(PrinterStatusInfo status) {
        this.connection = status.getConnection();
        this.online = status.getOnline();
        this.coverOpen = status.getCoverOpen();
        this.paper = status.getPaper();
        this.paperFeed = status.getPaperFeed();
        this.panelSwitch = status.getPanelSwitch();
        this.waitOnline = status.getWaitOnline();
        this.drawer = status.getDrawer();
        this.errorStatus = status.getErrorStatus();
        this.autoRecoverError = status.getAutoRecoverError();
        this.buzzer = status.getBuzzer();
        this.adapter = status.getAdapter();
        this.batteryLevel = status.getBatteryLevel();
    }

    /**
     * Leaves every field at 0. defaultStatus uses it before filling in its values.
     */
    public PrinterStatus2() {
    }

    public int getAutoRecoverError() {
        return autoRecoverError;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getConnection() {
        return connection;
    }

    public int getCoverOpen() {
        return coverOpen;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public int getOnline() {
        return online;
    }

    public int getPanelSwitch() {
        return panelSwitch;
    }

    public int getPaper() {
        return paper;
    }

    public int getPaperFeed() {
        return paperFeed;
    }

    public void setConnection(int connection) {
        this.connection = connection;
    }

    public void setCoverOpen(int coverOpen) {
        this.coverOpen = coverOpen;
    }

    public void setErrorStatus(int error) {
        this.errorStatus = error;
    }

    public void setPaper(int paper) {
        this.paper = paper;
    }

    public void setPaperFeed(int paperFeed) {
        this.paperFeed = paperFeed;
    }
}
