/*
 * Declares the operations every printer back end offers PrinterController: connection and
 * transaction lifecycle, formatting and content calls, print to send the job, getStatus and
 * release. The controller learns a job's outcome through the StatusCallback passed to setListener.
 * Most methods may throw the SDK's Epos2Exception.
 */
package printing;

import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

@SuppressWarnings("AbbreviationAsWordInName")
public interface PrinterWrapper {

    void setNoCutter(boolean flag);
    void beginTransaction() throws Epos2Exception;
    void setListener(StatusCallback cb);
    void setSmallFont(boolean flag) throws Epos2Exception;
    void feedLines(int lines) throws Epos2Exception;
    void setTextAlign(int align) throws Epos2Exception;

    /**
     * PrinterController passes -2 here and to print; the USB implementation ignores it in connect
     * and maps it to 15000 ms when sending.
     */
    void connect(int timeout) throws Epos2Exception;

    void disconnect() throws Epos2Exception;
    void endTransaction() throws Epos2Exception;

    void printText(String data) throws Epos2Exception;
    void printImage(Bitmap image, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress);
    void setTextSize(int width, int height) throws Epos2Exception;
    void printBarcode(String data, int type, int hri, int font, int width, int height) throws Epos2Exception;
    void pulseDrawer(int drawer, int time) throws Epos2Exception;
    void print(int timeout) throws Epos2Exception;
    void cutPaper(int cutType) throws Epos2Exception;

    PrinterStatus2 getStatus();

    void release();
}
