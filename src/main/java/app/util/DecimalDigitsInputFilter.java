package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only while the text stays a number with at most before digits before the point
 * and after digits after it.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsInputFilter(int before, int after) {
        pattern = Pattern.compile("\\d{0," + before + "}" + (after > 0 ? "(\\.\\d{0," + after + "})?" : ""));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String newString = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return pattern.matcher(newString).matches() ? null : "";
    }
}
