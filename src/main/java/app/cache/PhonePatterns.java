/*
 * Holds one precompiled pattern for a string of exactly ten digits that begins with 0.
 */
package app.cache;

import java.util.regex.Pattern;

public abstract class PhonePatterns {
	public final static Pattern phonePattern = Pattern.compile("^0\\d{9}$");
}
