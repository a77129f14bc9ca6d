/*
 * Plain holder pairing a branch with its till balance and creation time, with an empty and an
 * all-fields constructor.
 */
package com.alrirel.pos.data;

public class SummaryPrint {

	public long createdTime;
	public String branch;
	public double tillBalance;

	public SummaryPrint() {
	}

	public SummaryPrint(final long aCreatedTime, final String aBranch,
			final double aTillBalance) {
		createdTime = aCreatedTime;
		branch = aBranch;
		tillBalance = aTillBalance;
	}
}
