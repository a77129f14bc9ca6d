// Stands in for the Epson ePOS2 SDK's Printer. There is no Epson driver here: commands are kept in
// a list, every call that needs the device (connect, transactions, sendData) throws Epos2Exception,
// and the status reports no connection.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    public static final int FONT_A = 0;
    public static final int FONT_B = 1;
    public static final int MODEL_ANK = 0;

    public static final int TM_M10 = 0;
    public static final int TM_M30 = 1;
    public static final int TM_P20 = 2;
    public static final int TM_P60 = 3;
    public static final int TM_P60II = 4;
    public static final int TM_P80 = 5;
    public static final int TM_T20 = 6;
    public static final int TM_T60 = 7;
    public static final int TM_T70 = 8;
    public static final int TM_T81 = 9;
    public static final int TM_T82 = 10;
    public static final int TM_T83 = 11;
    public static final int TM_T88 = 12;
    public static final int TM_T90 = 13;
    public static final int TM_T90KP = 14;
    public static final int TM_U220 = 15;
    public static final int TM_U330 = 16;
    public static final int TM_L90 = 17;
    public static final int TM_H6000 = 18;
    public static final int TM_T83III = 19;
    public static final int TM_T100 = 20;

    private final List<String> commands = new ArrayList<>();
    private ReceiveListener listener;

    /**
     * The series, language and context are ignored here, while the SDK builds a printer object for
     * that model and language.
     */
    public Printer(int series, int lang, Context context) {
    }

    private static Epos2Exception noDevice() {
        return new Epos2Exception("No Epson printer driver available", null);
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        throw noDevice();
    }

    public void disconnect() throws Epos2Exception {
        throw noDevice();
    }

    public void beginTransaction() throws Epos2Exception {
        throw noDevice();
    }

    public void endTransaction() throws Epos2Exception {
        throw noDevice();
    }

    public void sendData(int timeout) throws Epos2Exception {
        throw noDevice();
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo();
    }

    /**
     * The listener is stored but never called, because sendData always throws; the SDK calls it
     * with the result of each sent job.
     */
    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void clearCommandBuffer() {
        commands.clear();
    }

    public void addText(String text) {
        commands.add("text " + text);
    }

    public void addTextAlign(int align) {
        commands.add("align " + align);
    }

    public void addTextFont(int font) {
        commands.add("font " + font);
    }

    public void addTextSize(int width, int height) {
        commands.add("size " + width + "x" + height);
    }

    public void addFeedLine(int lines) {
        commands.add("feed " + lines);
    }

    public void addCut(int type) {
        commands.add("cut " + type);
    }

    public void addPulse(int drawer, int time) {
        commands.add("pulse " + drawer + " " + time);
    }

    /**
     * Only the data is recorded, and the type, HRI, font and size are ignored, whereas the SDK
     * encodes the barcode with all of them.
     */
    public void addBarcode(String data, int type, int hri, int font, int width, int height) {
        commands.add("barcode " + data);
    }

    /**
     * The bitmap is dropped and only its size is kept, whereas the SDK turns the image into print
     * data.
     */
    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        commands.add("image " + width + "x" + height);
    }
}
