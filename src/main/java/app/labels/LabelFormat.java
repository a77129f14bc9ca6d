/*
 * Immutable description of one label layout: its ZPL template, labels per printed row, preview
 * drawable, and maximum printed name length.
 */
package app.labels;

public class LabelFormat {

    public final String name;
    public final String zpl;
    public final int columns;
    public final int drawableRes;
    public final int nameLength;

    public LabelFormat(String name, String zpl, int columns, int drawableRes, int nameLength) {
        this.name = name;
        this.zpl = zpl;
        this.columns = columns;
        this.drawableRes = drawableRes;
        this.nameLength = nameLength;
    }

}
