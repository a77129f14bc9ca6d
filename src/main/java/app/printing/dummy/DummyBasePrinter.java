/*
 * Holds the fixed outcome, a success flag and error message, that its document-printer subclasses
 * report instead of printing.
 */
package app.printing.dummy;

import android.content.Context;

import app.printing.CreditSettlementPrinter;

public abstract class DummyBasePrinter extends CreditSettlementPrinter {
	protected boolean succeed;
	protected String errorMessage;

	public DummyBasePrinter(Context context, boolean succeed, String errorMessage) {
		super(context);
		this.succeed = succeed;
		this.errorMessage = errorMessage;
	}
}
