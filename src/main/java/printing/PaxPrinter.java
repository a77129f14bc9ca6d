/*
 * Drives a PAX terminal's built-in printer by rendering the whole job as one image. Calls such as
 * printText, feedLines and printImage do not print. Instead they queue commands together with the
 * alignment and text size in effect at that moment. print starts a thread that replays the queue
 * onto a PAX GL page, converts the page to a bitmap and prints it, cuts unless no-cutter mode is
 * on, and reports through the StatusCallback. connect must run first because it creates the
 * printer handle, the page and its typeface, and release empties the queue.
 */
package printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.epson.epos2.Epos2Exception;
import com.alrirel.pos.core.ApplicationEx;
import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.gl.page.IPage;
import com.pax.gl.page.PaxGLPage;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaxPrinter implements PrinterWrapper {
    private static final Logger log = LoggerFactory.getLogger(PaxPrinter.class);

    /**
     * Holds pairs of a command and the LineStyle captured when that command was queued. It is
     * locked on itself while being replayed or cleared.
     */
    private final List buffer = new ArrayList();
    private final Context context;
    /**
     * A readable trace of the job, with markers for cuts, images, pulses and barcodes, that is
     * logged after a successful print.
     */
    private final StringBuilder textLog = new StringBuilder();

    private StatusCallback callback;
    private PaxGLPage glPage;
    private IPage page;
    private IPrinter printer;
    private IPage.EAlign align;
    private int charWidth;
    private boolean feedBeforeCut = false;
    private boolean openDrawerOnComplete = false;

    public PaxPrinter(Context context) {
        this.context = context;
        log.info("PaxPrinterWrapper created");
    }

    private void addCommand(BackendApi.SingleCallback command) {
        log.info("Adding command to buffer");
        // Capturing align and charWidth now means later setTextAlign or setTextSize calls do not
        // change lines that are already queued.
        buffer.add(new Pair(command, new LineStyle(align, charWidth)));
    }

    private void addBlankLine(LineStyle lineStyle) {
        page.addLine().addUnit(" ", lineStyle.width);
    }

    private void addImageLine(Bitmap bitmap, LineStyle lineStyle) {
        page.addLine().addUnit(bitmap, lineStyle.align);
    }

    private void addTextLine(String text, LineStyle lineStyle) {
        // An empty line is replaced by a single space so it still takes up a line. Each text line
        // is followed by a spacer unit of size 6.
        page.addLine().addUnit(text.isEmpty() ? " " : text, lineStyle.width, lineStyle.align);
        page.addLine().addUnit(" ", 6);
        log.info("Added line {}", text);
    }

    private static void openCashDrawer() {
        log.info("Opening cash drawer");
        PosHelper.openCashDrawer(ApplicationEx.getAppContext());
    }

    private void printBuffer() {
        try {
            log.info("print command buffer size: {}", buffer.size());

            synchronized (buffer) {
                for (Iterator i = buffer.iterator(); i.hasNext();) {
                    Pair entry = (Pair) i.next();
                    ((BackendApi.SingleCallback) entry.first).accept(entry.second);
                }
            }

            log.info("Page to bitmap {}, {}", page.hashCode(), printer.hashCode());
            Bitmap bitmap = glPage.pageToBitmap(page, 560);
            log.info("Page line count: {}", page.getLines().size());
            log.info("Bitmap size: {} {}X{}", bitmap.getByteCount(), bitmap.getWidth(), bitmap.getHeight());

            printer.printBitmap(bitmap);
            int startStatus = printer.start();
            // A non-zero result from start is turned into an exception so the catch block reports
            // an error status to the callback.
            if (startStatus != 0) throw new IllegalStateException("PAX printer status " + startStatus);
            log.info("PAX print complete");

            // With feedBeforeCut set, no cut is issued; the feed queued in cutPaper takes its
            // place.
            if (!feedBeforeCut) {
                log.info("PAX cutting paper");
                printer.cutPaper(0);
            }

            // textLog is logged and cleared only when a callback is registered.
            if (callback != null) {
                callback.onStatus(0, getStatus(), null);
                log.info("\n{}", textLog);
                textLog.setLength(0);
            }

            // The drawer opens only after a successful print, 500 ms later on the main thread. The
            // flag is reset so each pulseDrawer call opens it once.
            if (openDrawerOnComplete) {
                log.info("Need to open cash drawer on print complete");
                openDrawerOnComplete = false;
                new Handler(Looper.getMainLooper()).postDelayed(() -> openCashDrawer(), 500L);
            }

        } catch (Exception e) {
            log.warn("Exception occurred. {}", e.getLocalizedMessage(), e);

            // Failures report a fresh default status with error status 3, not the current printer
            // state.
            if (callback != null) {
                PrinterStatus2 status = PrinterStatus2.defaultStatus();
                status.setErrorStatus(3);
                callback.onStatus(0, status, null);
            }
        }
    }

    @Override
    public void cutPaper(int cutType) {
        if (feedBeforeCut) printText("\n\n\n\n\n\n\n\n\n");
        textLog.append("------CUT------\n");
    }

    @Override
    public void printText(String data) {
        // Each newline-separated piece becomes its own queued line. For example, "A\n\nB" queues
        // A, then an empty line printed as a space, then B.
        String[] lines = data.split(Pattern.quote("\n"));
        for (String line : lines) {
            addCommand((style) -> addTextLine(line, (LineStyle) style));
        }

        textLog.append(data);
    }

    @Override
    public void beginTransaction() {
    }

    @Override
    public void setListener(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void feedLines(int lines) {
        for(int i = 0; i < lines; i++) {
            addCommand(style -> addBlankLine((LineStyle) style));
            textLog.append("\n");
        }
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setTextAlign(int alignment) {
        switch (alignment) {
            case 1: align = IPage.EAlign.CENTER; break;
            case 2: align = IPage.EAlign.RIGHT; break;
            default: align = IPage.EAlign.LEFT;
        }
    }

    @Override
    public void endTransaction() {

    }

    @Override
    public void setSmallFont(boolean small) {

    }

    @Override
    public void setNoCutter(boolean noCutter) {
        this.feedBeforeCut = noCutter;
    }

    @Override
    public PrinterStatus2 getStatus() {
        PrinterStatus2 status = PrinterStatus2.defaultStatus();
        if (printer == null) {
            status.setConnection(0);
        }

        return status;
    }


    @Override
    public void printBarcode(String barCodeValue, int barCodeType, int hri, int font, int width, int height) {
        // the barcode value is printed as plain text
        printText(barCodeValue);
        textLog.append("BARCODE->").append(barCodeValue).append("<-BARCODE\n");
    }

    @Override
    public void printImage(Bitmap bitmap, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) {
        addCommand(style -> addImageLine(bitmap, (LineStyle) style));
        textLog.append("------IMAGE------\n");
    }

    @Override
    public void setTextSize(int width, int height) {
        // A size above 1 in either direction selects 46, otherwise 23. For example, setTextSize(2,
        // 1) gives 46 and setTextSize(1, 1) gives 23.
        charWidth = width <= 1 && height <= 1 ? 23 : 46;
    }

    @Override
    public void pulseDrawer(int drawer, int time) {
        // The drawer is not pulsed here. The flag makes printBuffer open it after the job prints.
        this.openDrawerOnComplete = true;
        log.info("add pulse");
        textLog.append("------PULSE------\n");
    }

    /**
     * Failures in getting the device access layer or initialising the printer are rethrown as
     * Epos2Exception, so callers handle them like Epson errors.
     */
    @Override
    public void connect(int timeout) throws Epos2Exception {
        log.info("Connecting to PAX printer");
        IDAL dal;

        try {
            dal = NeptuneLiteUser.getInstance().getDal(ApplicationEx.getInstance().getApplicationContext());
        } catch (Exception e) {
            log.warn("Exception occurred when connecting to PAX printer. {}", e.getLocalizedMessage(), e);
            throw new Epos2Exception(e.getLocalizedMessage(), e);
        }

        printer = dal.getPrinter();

        try {
            log.info("Initializing printer");
            printer.init();
            printer.setGray(10);
        } catch (Throwable t) {
            log.warn("Exception occurred when initializing PAX printer. {}", t.getLocalizedMessage(), t);
            throw new Epos2Exception(t.getLocalizedMessage(), t);
        }

        glPage = PaxGLPage.getInstance(context);
        // The page is created only here, so every later printBuffer draws onto this same page.
        page = glPage.createPage();
        log.info("PAX page created. {}, {}", page.hashCode(), printer.hashCode());
        // The typeface is loaded from the app's assets, so the named font file must be bundled
        // with the app.
        page.setTypefaceObj(Typeface.createFromAsset(context.getAssets(), "Lucida Console Regular.ttf"));
    }

    @Override
    public void release() {
        log.info("Clear command buffer");
        // Locked together with printBuffer so the queue is not cleared while it is being replayed.
        synchronized (buffer) {
            buffer.clear();
        }
    }

    @Override
    public void print(int timeout) {
        log.info("PAX printer send data");
        new Thread(this::printBuffer).start();
    }

    /**
     * A fixed snapshot of the alignment and character size taken when a command is queued.
     */
    private static class LineStyle {
        private final IPage.EAlign align;
        private final int width;

        private LineStyle(IPage.EAlign align, int width) {
            this.align = align;
            this.width = width;
        }
    }
}
