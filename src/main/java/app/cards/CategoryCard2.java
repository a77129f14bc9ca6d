/*
 * Renders a category tile for a grid. getView inflates the category layout or reuses the view
 * passed in, fills it with the stored name and colour, and caches the result so getCurrentView
 * returns the last view produced.
 */
package app.cards;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryCard2 implements AbstractCard {

    private static final Logger log = LoggerFactory.getLogger(CategoryCard2.class);

    protected String categoryName;
    protected String colorHex;

    protected View cardView;

    public CategoryCard2(String categoryName, String colorHex) {
        this.categoryName = categoryName;
        this.colorHex = colorHex;
    }

    /**
     * A recycled view is reused as it stands, so the name and colour must be set again on every
     * call, or the tile would keep the previous category's values.
     */
    private View bindView(ViewGroup parent, View convertView) {
        if (convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(R.layout.card_grid_category, parent, false);
        }

        TextView categoryNameText = (TextView) convertView.findViewById(R.id.categoryNameText);

        View categoryColorCircle = convertView.findViewById(R.id.categoryColorCircle);

        categoryNameText.setText(categoryName);

        // A null or empty colour falls back to a fixed hex value. A string Color.parseColor cannot
        // read throws, is logged, and leaves the circle's existing background in place.
        try {
            categoryColorCircle.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(colorHex) ? "#9e9e9e" : colorHex));
        } catch (Exception e) {
            log.warn("Unable to set color " + colorHex + ". category: " + categoryName + ". Error: " + e.getLocalizedMessage(), e);
        }

        return convertView;
    }

    @Override
    public View getCurrentView() {
        return this.cardView;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        // One expression both caches the bound view for getCurrentView and returns it.
        return cardView = bindView(viewGroup, view);
    }


    //region Getters & Setters
    public String getCategoryName() {
        return categoryName;
    }
    //endregion
}
