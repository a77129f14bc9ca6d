package styleables;

import com.flexi.pos.steward.R;

/** Styleable arrays declared in res/values/attrs.xml. */
public final class StyleableIds {
    public static final int[] NavDrawerItemView = R.styleable.NavDrawerItemView;
    public static final int[] ScrimInsetsScrollView = R.styleable.ScrimInsetsScrollView;
    public static final int[] cardButtonAttrs = R.styleable.CardButton;
    public static final int[] RECEIPT_FRAGMENT = R.styleable.ReceiptFragment;

    private StyleableIds() {
    }
}
