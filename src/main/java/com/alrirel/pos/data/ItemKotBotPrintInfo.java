/*
 * Immutable holder that pairs a receipt client reference and one receipt item with a quantity.
 */
package com.alrirel.pos.data;

public class ItemKotBotPrintInfo {
    public final String clientRef;
    public final ReceiptItem receiptItem;
    public final double quantity;

    public ItemKotBotPrintInfo(String clientRef, ReceiptItem receiptItem, double quantity) {
        this.clientRef = clientRef;
        this.receiptItem = receiptItem;
        this.quantity = quantity;
    }
}
