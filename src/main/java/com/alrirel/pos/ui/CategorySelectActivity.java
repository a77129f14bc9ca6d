/*
 * A full-screen grid for picking a category. It shows an "All Categories" card first, then the
 * categories from PosHelper.getFilteredCategories. Tapping any card finishes the activity with
 * RESULT_OK and returns the card's name in the SELECTED_CATEGORY extra, so a caller that gets "All
 * Categories" back receives that literal text.
 */
package com.alrirel.pos.ui;

import app.cards.CategoryCard2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.GridCardsView;
import com.alrirel.pos.data.Category;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategorySelectActivity extends AppCompatActivity implements GridCardsView.CardsViewActionListener {

    private static final Logger log = LoggerFactory.getLogger(CategorySelectActivity.class);

    GridCardsView gridCardsView;

    public static Intent createIntent(Context context) {

        return new Intent(context, CategorySelectActivity.class);
    }

    private void loadCategories() {

        // all categories
        gridCardsView.addCard(new CategoryCard2("All Categories", null));

        List<Category> categories = PosHelper.getFilteredCategories();
        for (Category category : categories) {
            gridCardsView.addCard(new CategoryCard2(category.name, category.color));
        }
    }

    @Override
    public void onCardClicked(AbstractCard card) {

        Intent data = new Intent();
        // Only the name is returned, not the Category object, so callers must match categories by
        // name.
        data.putExtra("SELECTED_CATEGORY", ((CategoryCard2) card).getCategoryName());

        setResult(Activity.RESULT_OK, data);

        finish();
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_category_select);

        // Applied after the content is set, so the window fills the whole screen rather than using
        // a dialog-sized layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        gridCardsView = findViewById(R.id.categoryGridCardsView);
        gridCardsView.setItemAspectRatio(0.9);
        gridCardsView.setActionListener(this);

        // The column width is read from a dimension resource and converted to whole pixels by the
        // int cast.
        gridCardsView.setGridColumnWidth((int) getResources().getDimension(R.dimen.dp_110));

        gridCardsView.setItemSpacing((int) getResources().getDimension(R.dimen.grid_item_spacing));

        loadCategories();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }
}
