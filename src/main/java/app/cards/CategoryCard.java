/*
 * Shows a category as a card with its name and a colored circle. getView inflates a new
 * card_category view on every call, ignoring any view offered for reuse, and stores it for
 * getCurrentView.
 */
package app.cards;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Category;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryCard implements AbstractCard {

    private final static Logger logger = LoggerFactory.getLogger(CategoryCard.class);

    protected View view;
    protected Category category;

    public CategoryCard(Category category) {
        this.category = category;
    }

    private View createView(ViewGroup parent) {
        View currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_category, parent, false);

        TextView categoryNameText = (TextView) currentView.findViewById(R.id.categoryNameText);

        categoryNameText.setText(category.name);

        // The color string comes straight from the category. Any exception here, such as
        // Color.parseColor rejecting that string, is logged with the category name, and the card
        // is still returned with the circle's layout background.
        try {
            View colorView = currentView.findViewById(R.id.categoryColorCircle);
            colorView.getBackground().setColorFilter(Color.parseColor(category.color), PorterDuff.Mode.SRC);
        } catch (Exception e) {
            logger.warn("Unable to set color " + category.color + ". category: " + category.name + ". " +
                    "Error: " + e.getLocalizedMessage(), e);
        }

        return currentView;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public View getCurrentView() {
        return view;
    }

    @Override
    public View getView(ViewGroup parent, View currentView) {
        // currentView is not passed on, so each call inflates a fresh view.
        view = createView(parent);
        return view;
    }
}
