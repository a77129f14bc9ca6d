/*
 * Adapts an Epson ePOS2 SDK printer to the PrinterWrapper interface so receipt code can drive it
 * like any other printer. Formatting and content calls queue commands in the SDK object through
 * its add methods, and the content-bearing ones also append to a plain-text transcript. print
 * sends the queued commands with sendData, then logs the transcript and empties it, while release
 * clears the SDK command buffer. The network target comes from the Printer record passed to the
 * constructor, and the cutter setting changes how later cutPaper calls behave.
 */
package printing;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.alrirel.pos.data.Printer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpsonPrinterWrapper implements PrinterWrapper {
    /**
     * Used for the creation notice, image failures and the per-job transcript dump.
     */
    private static final Logger LOG = LoggerFactory.getLogger(EpsonPrinterWrapper.class);

    /**
     * SDK printer object that every command call is forwarded to; created once in the constructor.
     */
    private com.epson.epos2.printer.Printer epsonPrinter;
    /**
     * When true, cutPaper feeds blank lines instead of issuing a cut; set through setNoCutter.
     */
    private boolean cutAsFeed = false;
    /**
     * Kept so connect can read the IP address after construction.
     */
    private Printer printerInfo;
    /**
     * Readable copy of text, barcodes and markers for cuts, images and pulses; alignment, font and
     * size changes are not recorded. It is emptied only after sendData returns normally.
     */
    private StringBuilder transcript = new StringBuilder();

    public EpsonPrinterWrapper(Printer printer, Context context) throws Epos2Exception {
        this.printerInfo = printer;
        // Unknown model names map to -1 and fall back to the TM-T82 code; a null model throws
        // NullPointerException here, because switching on a null String does.
        int code = modelToCode(printer.model);
        if(code < 0) {
            code = com.epson.epos2.printer.Printer.TM_T82;
        }

        // The same MODEL_ANK value is passed for every model.
        epsonPrinter = new com.epson.epos2.printer.Printer(code, com.epson.epos2.printer.Printer.MODEL_ANK, context);
        LOG.info("EpsonPrinterWrapper created. ip: {}, port: {}", printer.ipAddress, printer.port);
    }

    /**
     * Matches the display name exactly and case-sensitively, for example "TM-m30 Series" gives
     * TM_M30; any other text, including different spacing, returns -1.
     */
    public static int modelToCode(String model) {
        switch (model) {
            case "TM-m10 Series":
                return com.epson.epos2.printer.Printer.TM_M10;
            case "TM-m30 Series":
                return com.epson.epos2.printer.Printer.TM_M30;
            case "TM-P20 Series":
                return com.epson.epos2.printer.Printer.TM_P20;
            case "TM-P60 Series":
                return com.epson.epos2.printer.Printer.TM_P60;
            case "TM-P60II Series":
                return com.epson.epos2.printer.Printer.TM_P60II;
            case "TM-P80 Series":
                return com.epson.epos2.printer.Printer.TM_P80;
            case "TM-T20 Series":
                return com.epson.epos2.printer.Printer.TM_T20;
            case "TM-T60 Series":
                return com.epson.epos2.printer.Printer.TM_T60;
            case "TM-T70 Series":
                return com.epson.epos2.printer.Printer.TM_T70;
            case "TM-T81 Series":
                return com.epson.epos2.printer.Printer.TM_T81;
            case "TM-T82 Series":
                return com.epson.epos2.printer.Printer.TM_T82;
            case "TM-T83 Series":
                return com.epson.epos2.printer.Printer.TM_T83;
            case "TM-T88 Series":
                return com.epson.epos2.printer.Printer.TM_T88;
            case "TM-T90 Series":
                return com.epson.epos2.printer.Printer.TM_T90;
            case "TM-T90KP Series":
                return com.epson.epos2.printer.Printer.TM_T90KP;
            case "TM-U220 Series":
                return com.epson.epos2.printer.Printer.TM_U220;
            case "TM-U330 Series":
                return com.epson.epos2.printer.Printer.TM_U330;
            case "TM-L90 Series":
                return com.epson.epos2.printer.Printer.TM_L90;
            case "TM-H6000 Series":
                return com.epson.epos2.printer.Printer.TM_H6000;
            case "TM-T83III Series":
                return com.epson.epos2.printer.Printer.TM_T83III;
            case "TM-T100 Series":
                return com.epson.epos2.printer.Printer.TM_T100;
            default:
                return -1;
        }
    }

    @Override
    public void cutPaper(int cutType) throws Epos2Exception {
        // Nine line feeds advance the paper in place of a cut, and the transcript records a CUT
        // marker either way.
        if (cutAsFeed) {
            epsonPrinter.addText("\n\n\n\n\n\n\n\n\n");
        } else {
            // cutType goes to the SDK unchanged.
            epsonPrinter.addCut(cutType);
        }
        transcript.append("------CUT------\n");
    }

    @Override
    public void printText(String text) throws Epos2Exception {
        epsonPrinter.addText(text);
        transcript.append(text);
    }

    @Override
    public void beginTransaction() throws Epos2Exception {
        epsonPrinter.beginTransaction();
    }

    @Override
    public void setListener(StatusCallback l) {
        if (l == null) {
            epsonPrinter.setReceiveEventListener(null);
        } else {
            // Wraps the caller's callback so each SDK receive event reaches it with the status
            // converted to PrinterStatus2; passing null removes the current listener.
            epsonPrinter.setReceiveEventListener((printerObject, code, status, printJobId) ->
                    dispatchReceiveEvent(l, printerObject, code, status, printJobId));
        }
    }

    /**
     * The SDK printer argument is dropped; only the result code, converted status and job id are
     * forwarded.
     */
    private static void dispatchReceiveEvent(StatusCallback l,
                                             com.epson.epos2.printer.Printer printerObject,
                                             int code,
                                             PrinterStatusInfo status,
                                             String printJobId) {
        l.onStatus(code, new PrinterStatus2(status), printJobId);
    }

    @Override
    public void feedLines(int amount) throws Epos2Exception {
        epsonPrinter.addFeedLine(amount);
        // One transcript newline per fed line; a zero or negative amount adds none.
        for(int i = 0; i < amount; i++)
        {
            transcript.append("\n");
        }
    }

    @Override
    public void disconnect() throws Epos2Exception {
        epsonPrinter.disconnect();
    }

    @Override
    public void setTextAlign(int align) throws Epos2Exception {
        epsonPrinter.addTextAlign(align);
    }

    @Override
    public void endTransaction() throws Epos2Exception {
        epsonPrinter.endTransaction();
    }

    @Override
    public void setSmallFont(boolean narrow) throws Epos2Exception {
        // true selects FONT_B and false FONT_A.
        epsonPrinter.addTextFont(narrow ?
                com.epson.epos2.printer.Printer.FONT_B :
                com.epson.epos2.printer.Printer.FONT_A);
    }

    @Override
    public void setNoCutter(boolean noCutter) {
        // Only stored here; it affects cutPaper calls made afterwards.
        this.cutAsFeed = noCutter;
    }

    @Override
    public PrinterStatus2 getStatus() {
        // Reads the SDK status on each call and wraps it; nothing is cached.
        return new PrinterStatus2(epsonPrinter.getStatus());
    }

    @Override
    public void printBarcode(String data, int type, int hri, int font,
                             int width, int height) throws Epos2Exception {
        epsonPrinter.addBarcode(data, type, hri, font, width, height);
        // Records the barcode data between arrows rather than its rendering.
        transcript.append("BARCODE->").append(data).append("<-BARCODE\n");
    }

    @Override
    public void printImage(Bitmap data, int x, int y, int width, int height, int color_type, int mode, int halftone, double brightness, int compress) {
        // Unlike the other add calls, a failure here is logged and swallowed, so the job continues
        // without the image and no IMAGE marker is recorded.
        try {
            epsonPrinter.addImage(data, x, y, width, height, color_type, mode, halftone, brightness, compress);
            transcript.append("------IMAGE------\n");
        } catch (Epos2Exception e) {
            LOG.error("addImage failed", e);
        }
    }

    /**
     * Sets the text size.
     * @param width The width
     * @param height The height
     */
    @Override
    public void setTextSize(int width, int height) throws Epos2Exception {
        // Size values go to the SDK unchanged; they are not checked here.
        epsonPrinter.addTextSize(width, height);
    }

    @Override
    public void pulseDrawer(int drawer, int time) throws Epos2Exception {
        // Sends a pulse of the given time to the given drawer. It does not feed paper.
        epsonPrinter.addPulse(drawer, time);
        transcript.append("------PULSE------\n");
    }

    @Override
    public void connect(int timeout) throws Epos2Exception {
        // The target is "TCP:" followed by the stored IP address; the port field is not part of
        // it.
        String target = "TCP:" + printerInfo.ipAddress;
        epsonPrinter.connect(target, timeout);
    }

    @Override
    public void release() {
        // Drops queued commands but leaves the transcript as it is.
        epsonPrinter.clearCommandBuffer();
    }

    @Override
    public void print(int timeout) throws Epos2Exception {
        // If sendData throws, the transcript is neither logged nor cleared, so it carries into the
        // next job.
        epsonPrinter.sendData(timeout);
        LOG.info("\n{}", transcript);
        // Cleared after logging so the next job's transcript starts empty.
        transcript.setLength(0);
    }
}
