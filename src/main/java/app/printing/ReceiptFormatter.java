/*
 * Static helpers that build fixed-width plain-text lines into a StringBuilder for receipts, with a
 * line width of 30 characters for the small layout and 40 otherwise. Amount lines place a label on
 * the left and a formatted amount on the right, with rounding and currency prefix taken from
 * PosHelper settings. The other helpers pad, center and wrap text, or draw rows of a repeated
 * character.
 */
package app.printing;

import android.text.TextUtils;

import app.util.PosHelper;

import com.alrirel.pos.data.ReceiptItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ReceiptFormatter {

	/**
	 * maxWidth divides the line width rather than giving a column count: 1 spans the full line, 2
	 * half of it.
	 */
	public static void appendLine(StringBuilder builder, String key, double price, int maxWidth, boolean useSmallLayout) {
		appendAmountLine(builder, key, price, maxWidth, useSmallLayout, false);
	}

	public static void appendAmountLine(StringBuilder builder, String key, double amount, int maxWidth, boolean useSmallLayout, boolean includeCurrencyCode) {
		boolean isRoundedOff = PosHelper.isRoundPrices();
		// When rounding is on, the amount is rounded to a whole number before formatting.
		String priceStr = PosHelper.formatAmount(isRoundedOff ? Math.round(amount) : amount, isRoundedOff);
		if (includeCurrencyCode) {
			String currencyCode = PosHelper.getCurrencyCode();
			if (!TextUtils.isEmpty(currencyCode)) {
				priceStr = currencyCode + " " + priceStr;
			}
		}

		builder.append(key);
		// E.g. large layout, maxWidth 1: width 40; key "Total" (5) and price "12.50" (5) leave 30
		// spaces. If key plus price exceed width, padding is negative, no spaces are added and the
		// line runs long.
		int width = lineWidth(useSmallLayout) / maxWidth;
		int padding = width - key.length() - priceStr.length();
		appendSpaces(builder, padding);
		builder.append(priceStr);
		builder.append("\n");
	}

	public static void appendRepeatedChar(StringBuilder builder, char c, int length, boolean useSmallLayout) {
		// length is also a divisor: large layout with length 2 gives 20 characters; 1 gives a
		// full-width row.
		for (int i = 0; i < lineWidth(useSmallLayout) / length; i++) {
			builder.append(c);
		}
		builder.append("\n");
	}

	public static void appendSeparator(StringBuilder builder, char c, boolean useSmallLayout) {
		appendRepeatedChar(builder, c, 1, useSmallLayout);
	}

	public static void appendDashes(StringBuilder builder, int length, boolean useSmallLayout) {
		appendRepeatedChar(builder, '-', length, useSmallLayout);
	}

	public static void appendDashLine(StringBuilder builder, boolean useSmallLayout) {
		appendRepeatedChar(builder, '-', 1, useSmallLayout);
	}

	/**
	 * Strings already at or over length come back unchanged; shorter ones get trailing spaces up
	 * to length.
	 */
	public static String padRight(String s, int length) {
		if (s.length() > length) {
			return s;
		}
		StringBuilder builder = new StringBuilder(s);
		int padding = length - s.length();
		for (int i = 0; i < padding; i++) {
			builder.append(" ");
		}
		return builder.toString();
	}

	public static void appendSpaces(StringBuilder builder, int spaces) {
		for (int i = 0; i < spaces; i++) {
			builder.append(" ");
		}
	}

	public static int lineWidth(boolean useSmallLayout) {
		return useSmallLayout ? 30 : 40;
	}

	public static String wrapText(String text, boolean useSmallLayout) {
		int charsPerLine = lineWidth(useSmallLayout);
		// Existing newlines are kept as breaks; each paragraph is then cut into chunks of at most
		// charsPerLine.
		String[] parts = text.split("\n");

		List<String> wrap = new ArrayList<>();
		for (String part : parts) {
			wrap.addAll(PosHelper.splitIntoChunks(part, charsPerLine));
		}

		return TextUtils.join("\n", wrap);
	}

	public static String formatGrossAmount(ReceiptItem item, boolean isRoundedOff) {
		double amount = item.getGrossAmount();
		amount = isRoundedOff ? Math.round(amount) : amount;
		return PosHelper.formatAmount(amount, isRoundedOff);
	}

	public static String formatItemPrice(ReceiptItem item, boolean isRoundedOff) {
		double amount = item.itemPrice;
		amount = isRoundedOff ? Math.round(amount) : amount;
		return PosHelper.formatAmount(amount, isRoundedOff);
	}

	public static String padLeft(String s, int length) {
		if (s.length() >= length) {
			return s;
		}

		StringBuilder sb = new StringBuilder();
		int padding = length - s.length();
		for (int i = 0; i < padding; i++) {
			sb.append(" ");
		}

		sb.append(s);
		return sb.toString();
	}

	public static String center(String s, char padding, int size) {
		int padSize = size - s.length();
		if (padSize <= 0) {
			return s;
		}

		// Integer division already truncates. E.g. "AB" at size 7: padSize 5, half 2, giving 6
		// characters, and the check below adds one more padding char on the right to reach 7.
		int half = (int) Math.floor(padSize / 2);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < half; i++) {
			out.append(padding);
		}
		out.append(s);
		for (int i = 0; i < half; i++) {
			out.append(padding);
		}

		if (out.length() < size) {
			out.append(padding);
		}

		return out.toString();
	}

}
