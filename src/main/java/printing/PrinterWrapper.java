package printing;

import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

/**
 * Common surface for the Epson, TCP, USB, Bluetooth and PAX wrappers. Methods declare
 * Epos2Exception so Epson SDK errors pass through, and PrinterController wraps each call.
 */
@SuppressWarnings("AbbreviationAsWordInName")
public interface PrinterWrapper {

    void setNoCutter(boolean flag);
    void beginTransaction() throws Epos2Exception;
    void setListener(StatusCallback cb);
    void setSmallFont(boolean flag) throws Epos2Exception;
    void setFontSize(int size) throws Epos2Exception;
    void setLineSpacing(int size) throws Epos2Exception;

    /**
     * PrinterController passes -2 to ask for the wrapper's default timeout.
     */
    void connect2(int timeout) throws Epos2Exception;

    void disconnect() throws Epos2Exception;
    void endTransaction() throws Epos2Exception;

    void printText(String data) throws Epos2Exception;
    void printImage(Bitmap image, int x, int y, int size, int color, int mode, int halfToneType, int brightness, double compress, int cutType);
    void setPosition(int x, int y) throws Epos2Exception;
    void printBarcode(String data, int barcodeType, int height, int width, int hri, int font) throws Epos2Exception;
    void feedLines(int time, int interval) throws Epos2Exception;
    void print(int timeout) throws Epos2Exception;
    void setDensity(int width) throws Epos2Exception;

    PrinterStatus2 getStatus();

    /**
     * PrinterController calls this after endTransaction and disconnect, then clears the listener.
     */
    void release();
}
