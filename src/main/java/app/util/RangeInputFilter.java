/*
 * Input filter that cancels an edit, by returning an empty replacement, when the resulting text
 * parses as a number outside [minValue, maxValue]. An edit whose result does not parse, such as a
 * lone "-", is kept. MinValueFilter sets only the lower bound.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {

    private double minValue;
    private double maxValue;

    public RangeInputFilter(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String enteredString = source.subSequence(start, end).toString();

        // Builds the text as it would read after the edit: prefix, inserted text, suffix; e.g.
        // dest "12" with "5" inserted at 1 gives "152".
        String newString = dest.subSequence(0, dstart).toString() + enteredString + dest.subSequence(dend, dest.length()).toString();

        try{
            double newValue = Double.parseDouble(newString);
            if (newValue >= minValue && newValue <= maxValue){
                return null;
            }
            return "";
        }catch (Exception ex){
            // text that is not a number yet is accepted
        }

        return null;
    }

    public static class MinValueFilter extends RangeInputFilter{

        public MinValueFilter(double minValue) {
            super(minValue, Double.MAX_VALUE);
        }
    }
}
