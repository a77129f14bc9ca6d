/*
 * Callback through which printers report a code, a status and a job id.
 */
package printing;

public interface StatusCallback {
    void onStatus(int code, PrinterStatus2 status, String jobId);
}
