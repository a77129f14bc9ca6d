/*
 * Plain holder pairing a card type with a count and a double total.
 */
package com.alrirel.pos.data;

public class CardPaymentSummary {
	public String cardType;
	public int count;
	public double total;
}
