/*
 * Builds a fixed registry of the three label layouts, keyed by the same string stored as each
 * format's name, and looks them up by key. Each template begins with ^DF, which stores it on the
 * printer as E:LABEL.ZPL, and numbers its variable fields with ^FN. LabelPrinter later fills those
 * fields by number and prints with printStoredFormat("LABEL.ZPL", ...).
 */
package app.labels;

import com.flexi.pos.steward.R;

import java.util.HashMap;
import java.util.Map;

public abstract class LabelFormats {

    //Label formats by key
    public static final Map<String, LabelFormat> formats = new HashMap<>();

    static {
        // One label per row, so only fields 1 to 3 exist: name, price and barcode. Names are cut
        // to 30 characters.
        formats.put("W100_50X25", new LabelFormat("W100_50X25",
                                                  "^XA^DFE:LABEL.ZPL^FS" +
                                                      "^FT252,48^A0N,28,28^FN1\"Name\"^FS" +
                                                      "^FT252,184^A0N,28,28^FN2\"Price\"^FS" +
                                                      "^FO252,60^BY2^BCN,60,Y,N,N^FN3\"Barcode\"^FS^XZ",
                                                  1, R.drawable.format_w100_50x25, 30
        ));

        // Two labels per row: fields 1 to 3 fill the left label and 4 to 6 the right one. This
        // matches LabelPrinter's column * 3 + n numbering for columns 0 and 1. Names are cut to 24
        // characters.
        formats.put("W100_37X25",
                    new LabelFormat("W100_37X25",
                                    "^XA" +
                                        "^DFE:LABEL.ZPL^FS" +

                                        "^FT118,40^A0N,25,25^FN1\"Name1\"^FS" +
                                        "^FT118,180^A0N,28,28^FN2\"Price1\"^FS" +
                                        "^FO118,55^BY2^BCN,60,Y,N,N^FN3\"Barcode1\"^FS" +

                                        "^FT442,40^A0N,25,25^FN4\"Name2\"^FS" +
                                        "^FT442,180^A0N,28,28^FN5\"Price2\"^FS" +
                                        "^FO442,55^BY2^BCN,60,Y,N,N^FN6\"Barcode2\"^FS^XZ",
                                    2, R.drawable.format_w100_37x25, 24
                    ));

        // Three labels per row use fields 1 to 9. The barcodes here pass N where the other formats
        // pass Y in the third ^BC parameter. Names are cut to 22 characters.
        formats.put("W100_30X15",
                    new LabelFormat("W100_30X15",
                                    "^XA^DFE:LABEL.ZPL^FS" +

                                        "^FT45,35^A0N,22,22^FN1\"Name1\"^FS" +
                                        "^FT45,114^A0N,25,25^FN2\"Price1\"^FS" +
                                        "^FO45,40^BY2^BCN,50,N,N,N^FN3\"Barcode1\"^FS" +

                                        "^FT305,35^A0N,22,22^FN4\"Name2\"^FS" +
                                        "^FT305,114^A0N,25,25^FN5\"Price2\"^FS" +
                                        "^FO305,40^BY2^BCN,50,N,N,N^FN6\"Barcode2\"^FS" +

                                        "^FT573,35^A0N,22,22^FN7\"Name3\"^FS" +
                                        "^FT573,114^A0N,25,25^FN8\"Price3\"^FS" +
                                        "^FO573,40^BY2^BCN,50,N,N,N^FN9\"Barcode3\"^FS^XZ",
                                    3, R.drawable.format_w100_30x15, 22
                    ));
    }

    /**
     * Returns null for an unknown or null key. LabelPrinter.print turns a null format into a
     * rejected result that asks the user to pick a roll type.
     */
    public static LabelFormat getFormat(String key) {
        return formats.get(key);
    }

}
