/*
 * Plain holder pairing a delivery method with a count and a double total.
 */
package com.alrirel.pos.data;

public class DeliveryMethodSummary {
	public String deliveryMethod;
	public int count;
	public double total;
}
