/*
 * Base for printers driven by raw ESC/POS bytes: each call appends command bytes to an in-memory
 * buffer and mirrors content into a text transcript. Subclasses read the buffer through getBuffer,
 * and release resets it. The font choice and cutter mode are flags that only shape commands
 * written later.
 */
package printing;

import android.graphics.Bitmap;

import com.google.android.gms.common.util.ArrayUtils;

import app.printing.BitmapCodec;

public abstract class EscPosPrinter implements PrinterWrapper {
    /**
     * Protected so subclasses can log or clear it; release does not reset it.
     */
    protected StringBuilder transcript = new StringBuilder();
    /**
     * Replaced on every append by the concatenation of the old bytes and the new ones.
     */
    private byte[] buffer = new byte[0];
    private boolean feedOnCut = false;
    private boolean smallFont = false;

    private void appendBytes(byte... data) {
        buffer = ArrayUtils.concatByteArrays(buffer, data);
    }

    /**
     * Returns the field itself, not a copy.
     */
    protected byte[] getBuffer() {
        return buffer;
    }

    @Override
    public void cutPaper(int ignored) {
        //Cut paper
        byte[] cut = {10, 10, 10, 10, 0x1B, 0x69};
        byte[] feed = {10, 10, 10, 10, 10, 10, 10, 10, 10};
        // With feedOnCut set, nine line feeds are written and the cut bytes are skipped; otherwise
        // four line feeds come before the two cut bytes. The cutType argument is never used.
        appendBytes(feedOnCut ? feed : cut);
        transcript.append("------CUT------\n");
    }

    @Override
    public void printText(String text) {
        // getBytes without a charset encodes with the platform default charset.
        appendBytes(text.getBytes());
        transcript.append(text);
    }

    @Override
    public void feedLines(int lines) {
        for(int i = 0; i < lines; i++)
        {
            appendBytes((byte)0x0A);
            transcript.append("\n");
        }
    }

    @Override
    public void setTextAlign(int align) {
        appendBytes((byte)0x1B, (byte)0x61);
        // align 1 and 2 are written as is; any other value, including negatives, writes 0.
        switch(align)
        {
            case 1:
                appendBytes((byte)0x01);
                break;
            case 2:
                appendBytes((byte)0x02);
                break;
            default:
                appendBytes((byte)0x00);
        }
    }

    @Override
    public void setSmallFont(boolean smallFont) {
        // Stores the flag only. It takes effect at the next setTextSize, so call this first.
        this.smallFont = smallFont;
    }

    @Override
    public void setNoCutter(boolean noCutter) {
        feedOnCut = noCutter;
    }

    @Override
    public void printBarcode(String data, int ignored, int ignored1, int ignored2, int ignored3, int ignored4) {
        //barcode settings: 50 dot high, HRI (Human Readable Interpretation) below barcode, print as CODE39
        appendBytes((byte) 0x1D, (byte) 0x68, (byte) 50, (byte) 0x1D, (byte) 0x48, (byte) 2, (byte) 0x1D, (byte) 0x6B, (byte) 4);
        // Data follows the fixed header and is ended by a zero byte; the type, HRI, font and size
        // arguments are ignored.
        appendBytes(data.getBytes());
        appendBytes((byte) 0x00);
        transcript.append("BARCODE->").append(data).append("<-BARCODE\n");
    }

    @Override
    public void printImage(Bitmap data, int ignored, int ignored1, int ignored2, int ignored3,
                           int ignored4, int ignored5, int ignored6, double ignored7, int ignored8) {
        // Only the bitmap is used; position, size, colour and compression arguments are ignored.
        byte[] bitmapData = BitmapCodec.encode(data);
        appendBytes(bitmapData);
        transcript.append("------IMAGE------\n");
    }

    @Override
    public void setTextSize(int width, int height) {
        // 2x2 writes mode '0' or '1' (0x30 or 0x31) and 1x1 writes 0 or 1, the low bit coming from
        // the small-font flag; any other pair, such as 2x1, throws.
        if(width == 2 && height == 2) {
            byte mode = (byte)('0' + (smallFont ? 1 : 0));
            appendBytes((byte)0x1B, (byte)0x21, mode);
        } else if(width == 1 && height == 1) {
            byte mode = (byte)(smallFont ? 1 : 0);
            appendBytes((byte)0x1B, (byte)0x21, mode);
        } else {
            throw new UnsupportedOperationException("Only 1 and 2 width height sizes currently supported");
        }
    }

    @Override
    public void pulseDrawer(int drawer, int time) {
        //Drawer Kick
        appendBytes((byte)0x1B, (byte)0x70);
        // Both values are cast to byte, so only their low eight bits are sent; time is written
        // twice.
        byte[] data = {(byte) drawer, (byte) time, (byte) time};
        appendBytes(data);
        transcript.append("------PULSE------\n");
    }

    @Override
    public void release() {
        // Clears queued bytes only; the transcript is left for subclasses.
        buffer = new byte[0];
    }
}
