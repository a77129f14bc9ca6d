/*
 * Android print adapter that passes the bytes of one InputStream, unchanged, to the print
 * framework's destination file. onLayout reports a single document of unknown page count. onWrite
 * copies the stream to the destination in 16 KB chunks, then reports finished, cancelled or
 * failed. The adapter owns the stream and closes it at the end of onWrite, so its content is
 * available for one write.
 */
package app.printing2;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamPrintAdapter extends PrintDocumentAdapter {

    private static final Logger log = LoggerFactory.getLogger(StreamPrintAdapter.class);

    private final InputStream input;

    public StreamPrintAdapter(InputStream input) {
        this.input = input;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The page count is left unknown because the stream is never parsed.
        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(" file name")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build();

        // The second argument is true when the attributes differ, which also covers a null
        // oldAttributes on the first layout. This tells the framework the content changed and must
        // be written again.
        callback.onLayoutFinished(pdi, !newAttributes.equals(oldAttributes));

    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {

        OutputStream output = null;

        try {
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[16384];
            int size;

            // The copy stops when read returns -1 at end of stream or when cancellation is seen.
            // Bytes already written stay in the destination.
            while ((size = input.read(buf)) >= 0
                && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, size);
            }

            // Cancellation is checked again because it can be the reason the copy loop ended.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // ALL_PAGES is reported because the real page count of the copied bytes is never
                // known.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            // Any exception, including one from reading or writing, is reported to the framework
            // with its message.
            callback.onWriteFailed(e.getMessage());

            log.warn("Exception occurred. {}", e.getLocalizedMessage(), e);

        } finally {
            try {
                // The input is closed whatever the outcome, so a later onWrite on this adapter
                // would read a closed stream.
                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                log.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
            }
        }
    }
}
