package com.alrirel.pos.data;

/** One addition picked for a receipt item: its name, quantity and unit price. */
public class ReceiptItemAddition {
    public String name;
    public Double quantity;
    public double price;

    public ReceiptItemAddition(String name, double quantity, double price) {
        this.name = name;
        this.quantity = quantity;
        this.price = price;
    }
}
