/*
 * Nitrite-stored record keyed by receiptClientRef, so there is one per receipt reference. It holds
 * attempt times, failure reasons, the reason and doer, a stock flag and the receipt.
 */
package com.alrirel.pos.data;

import org.dizitart.no2.objects.Id;

public class PendingVoid {

    @Id
    public String receiptClientRef;

    public long initialAttemptTime;

    public long lastUploadAttemptTime;

    public String initialFailedReason;

    public String lastFailedReason;

    public String permanentlyFailedReason;

    public String reason;

    public String doer;

    public boolean stockCorrect;

    public Receipt receipt;
}
