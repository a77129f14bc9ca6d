/*
 * Serializable holder for a label's item name, barcode, price and count.
 */
package com.alrirel.pos.data;

import java.io.Serializable;

public class LabelPrintItem implements Serializable {
    public String itemName;
    public String barcode;
    public double price;
    public int quantity;
}
