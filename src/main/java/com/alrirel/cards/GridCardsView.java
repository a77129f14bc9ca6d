/*
 * Shows cards in a grid with an empty-state panel, using the same CardAdapter as the list view but
 * without swipe-to-dismiss, undo, scrolling or insert animation. The adapter calls
 * onCardViewCreated for each cell view, and that callback forwards clicks and long clicks to this
 * class's own CardsViewActionListener. Adding a card always hides the empty panel. Removing one
 * shows the panel again when the count reaches zero, and clearCards always shows it.
 */
package com.alrirel.cards;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StyleRes;

import com.flexi.pos.steward.R;

import java.util.ArrayList;

public class GridCardsView extends FrameLayout implements CardAdapter.EventListener {

    private CardsViewActionListener mActionListener;
    private CardAdapter mAdapter;
    private TextView mEmptyLabel;
    private LinearLayout mEmptyTextLayout;
    private GridView mGridView;
    private TextView mInstructionLabel;

    public GridCardsView(@NonNull Context context) {
        super(context);
        initData(context);
    }

    public GridCardsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public GridCardsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData(context);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GridCardsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initData(context);
    }

    private void initData(Context context) {
        mActionListener = null;
        mAdapter = new CardAdapter(new ArrayList<>(), this);
        // Cells default to an aspect ratio of 1.0, set before the adapter is attached to the grid;
        // setItemAspectRatio changes it later.
        mAdapter.setItemAspectRatio(1.0D);

        LayoutInflater.from(context).inflate(R.layout.grid_cards_view, this);
        mGridView = findViewById(R.id.gridView);
        mEmptyTextLayout = findViewById(R.id.emptyTextLayout);
        mEmptyLabel = findViewById(R.id.emptyLabel);
        mInstructionLabel = findViewById(R.id.instruction);

        mGridView.setAdapter(mAdapter);
    }

    public void addCard(int position, AbstractCard card) {
        mEmptyTextLayout.setVisibility(GONE);
        mAdapter.addCard(position, card);
    }

    public void clearCards() {
        mEmptyTextLayout.setVisibility(VISIBLE);
        mAdapter.setCards(new ArrayList<>());
    }

    public AbstractCard getCard(int position) {
        return (AbstractCard) mAdapter.getItem(position);
    }

    public int getCardCount() {
        return mAdapter.getCount();
    }

    /**
     * Returns the adapter's visible card count, which includes the added card.
     */
    public int addCard(AbstractCard card) {
        mEmptyTextLayout.setVisibility(GONE);
        return mAdapter.addCard(card);
    }

    /**
     * Until setActionListener is called, clicks and long clicks are ignored. No touch listener is
     * attached here, so grid cells cannot be swiped away.
     */
    @Override
    public void onCardViewCreated(AbstractCard card, View cardView) {
        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onCardClicked(card);
                }
            }
        });
        cardView.setLongClickable(true);
        cardView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onCardLongClicked(card);
                }
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });
    }

    public void removeCard(int position) {
        mAdapter.removeCard(position);
        if (mAdapter.getCount() == 0) {
            mEmptyTextLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the empty panel when the adapter's count drops to zero after the removal.
     */
    public void removeCard(AbstractCard card) {
        mAdapter.removeCard(card);
        if (mAdapter.getCount() == 0) {
            mEmptyTextLayout.setVisibility(VISIBLE);
        }
    }

    public void setActionListener(CardsViewActionListener actionListener) {
        mActionListener = actionListener;
    }

    public void setEmptyBackgroundColor(int color) {
        mEmptyTextLayout.setBackgroundColor(color);
    }

    public void setEmptyLabel(String label) {
        if (mEmptyLabel != null) {
            mEmptyLabel.setText(label);
        }
    }

    public void setFilter(CardAdapter.Filter filter) {
        mAdapter.setFilter(filter);
    }

    public void setGridColumnWidth(int width) {
        mGridView.setColumnWidth(width);
    }

    public void setInstructionLabel(String label) {
        if (mInstructionLabel != null) {
            mInstructionLabel.setText(label);
        }
    }

    public void setItemAspectRatio(double aspectRatio) {
        mAdapter.setItemAspectRatio(aspectRatio);
    }

    /**
     * The same pixel gap is used between rows and between columns.
     */
    public void setItemSpacing(int spacingPx) {
        mGridView.setVerticalSpacing(spacingPx);
        mGridView.setHorizontalSpacing(spacingPx);
    }

    /**
     * Narrower than the list view's listener, since the grid has no dismiss or undo events.
     */
    public interface CardsViewActionListener {
        void onCardClicked(AbstractCard card);

        void onCardLongClicked(AbstractCard card);
    }
}
