/*
 * Shows a vertical list of cards with an empty-state panel and an undo bar, and keeps the
 * adapter's contents and those panels in step. A CardAdapter holds the cards and calls back
 * onCardViewCreated for each row view it makes; that callback wires clicks, long clicks and
 * swipe-to-dismiss into a CardsViewActionListener. A swiped row is removed and remembered in
 * mDismissedCard and mDismissedPosition, and the undo button puts it back at that position. An
 * insert with scrolling sets animatingCard, so the new row's view starts invisible and is faded in
 * after a delay sized to the scroll distance.
 */
package com.alrirel.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flexi.pos.steward.R;

import java.util.ArrayList;
import java.util.List;

public class CardsView extends FrameLayout implements CardAdapter.EventListener {

    /**
     * Card whose row view must start INVISIBLE when the adapter first creates it;
     * onCardViewCreated clears it once that happens, and animateInsertCard clears it if the card
     * still has no view.
     */
    private AbstractCard animatingCard;
    private CardsViewActionListener mActionListener;
    private CardAdapter mAdapter;
    /**
     * The last card removed by a swipe, with its position below, kept so the undo button can
     * reinsert it where it was.
     */
    private AbstractCard mDismissedCard;
    private int mDismissedPosition;
    private TextView mEmptyLabel;
    private LinearLayout mEmptyTextLayout;
    private Handler mHandler;
    private TextView mInstructionLabel;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Read only in onCardViewCreated, so a change affects only row views created after it.
     */
    private boolean mSwipeDismissEnabled = true;
    private SwipeDismissListViewTouchListener mTouchListener;
    private Button mUndoButton;
    private View mUndoAckView;
    private LinearLayout mUndoLayout;

    public CardsView(Context context) {
        super(context);
        initData(context);
    }

    public CardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public CardsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData(context);
    }

    /**
     * Runs after the given delay in milliseconds on mHandler. By then the scroll should have
     * brought the row on screen; its view, hidden in onCardViewCreated, is made visible and plays
     * the add animation.
     */
    private void animateInsertCard(final AbstractCard card, long delay) {
        mHandler.postDelayed(() -> {
            final View currentView = card.getCurrentView();
            if (currentView != null) {
                currentView.setVisibility(VISIBLE);
                currentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.card_add_animation));
            } else {
                animatingCard = null;
            }
        }, delay);
    }

    /**
     * Delay in milliseconds, capped at ten rows of distance: a diff of 3 gives 50 + 180 = 230, and
     * a diff of 15 gives the same as 10, which is 650.
     */
    private long getScrollDuration(int diff) {
        return 50 + (Math.min(diff, 10) * 60);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void initData(Context context) {
        // A Handler built this way binds to the looper of the constructing thread, so the view
        // must be created on the UI thread for the posted animations to run there.
        mHandler = new Handler();
        mActionListener = null;
        mAdapter = new CardAdapter(new ArrayList<>(), this);

        // Inflating with this view as the root attaches the layout's children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.cards_view, this);
        mListView = findViewById(R.id.listView);
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mUndoLayout = findViewById(R.id.undoLayout);
        mEmptyTextLayout = findViewById(R.id.emptyTextLayout);
        mUndoButton = findViewById(R.id.buttonUndoDelete);
        mUndoAckView = findViewById(R.id.undoAckTouchView);
        mEmptyLabel = findViewById(R.id.emptyLabel);
        mInstructionLabel = findViewById(R.id.instruction);

        // Pull-to-refresh stays off until a caller enables it through getSwipeRefreshLayout.
        mSwipeRefresh.setEnabled(false);
        mListView.setAdapter(mAdapter);
        mUndoLayout.setVisibility(View.GONE);

        // Any touch on this view hides the undo bar. Returning false leaves the event unconsumed,
        // so the touch still reaches whatever else handles it.
        mUndoAckView.setOnTouchListener((v, event) -> {
            mUndoLayout.setVisibility(GONE);
            return false;
        });

        // In this class the undo bar is made visible only in onDismiss, so the dismissed card and
        // position are set before this button can be pressed. The card goes back with scrolling
        // and the insert animation.
        mUndoButton.setOnClickListener(v -> {
            mUndoLayout.setVisibility(GONE);
            addCard(mDismissedPosition, mDismissedCard, true);
            if (mActionListener != null) {
                mActionListener.onCardDismissUndone(mDismissedCard);
            }
        });

        mTouchListener = new SwipeDismissListViewTouchListener(
                mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {

                    // Every row may be dismissed. Rows that should not be swipeable simply never
                    // get the touch listener (see onCardViewCreated).
                    @Override
                    public boolean canDismiss(int position) {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Each pass overwrites the stored card and position, so when several
                        // positions arrive, only the last one handled can be undone. When
                        // positions come highest first, removing one leaves the lower indices
                        // still valid.
                        for (int position : reverseSortedPositions) {
                            mDismissedCard = (AbstractCard) mAdapter.getItem(position);
                            mDismissedPosition = position;
                            removeCard(position);
                            if (mActionListener != null) {
                                mActionListener.onCardDismissed(mDismissedCard);
                            }
                        }
                        // The adapter is refreshed once after all removals, then the undo bar is
                        // offered.
                        mAdapter.notifyDataSetChanged();
                        mUndoLayout.setVisibility(VISIBLE);
                    }
                });
        mListView.setOnScrollListener(mTouchListener.makeScrollListener());
    }

    public void addCard(int position, AbstractCard card, boolean scroll) {
        mEmptyTextLayout.setVisibility(GONE);
        mAdapter.addCard(position, card);
        // animatingCard must be set before the adapter builds the new row's view, so that
        // onCardViewCreated hides it until animateInsertCard runs.
        if (scroll) {
            animatingCard = card;
            scrollToCard(position);
            animateInsertCard(card, getScrollDuration(Math.abs(mListView.getLastVisiblePosition() - position)));
        }
    }

    public void addCard(AbstractCard card, boolean scroll) {
        mEmptyTextLayout.setVisibility(GONE);
        // The adapter chooses the position. It returns the visible count, so the added card is on
        // the last visible row.
        int addedPosition = mAdapter.addCard(card) - 1;
        if (scroll) {
            animatingCard = card;
            scrollToCard(addedPosition);
            animateInsertCard(card, getScrollDuration(Math.abs(mListView.getLastVisiblePosition() - addedPosition)));
        }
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

    public List<AbstractCard> getCards() {
        return mAdapter.getCards();
    }

    public int getFirstVisiblePosition() {
        return mListView.getFirstVisiblePosition();
    }

    /**
     * Returns -1 when there are no cards.
     */
    public int getLastCardStackPosition() {
        return mAdapter.getCount() - 1;
    }

    public int getLastVisiblePosition() {
        return mListView.getLastVisiblePosition();
    }

    public ListView getScrollView() {
        return mListView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefresh;
    }

    /**
     * Measures every row with the list's current width as an UNSPECIFIED hint, reusing the
     * previous row view as the convert view, and sums the heights. Dividers are added only between
     * rows.
     */
    public int getTotalHeight() {
        int width = View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View item = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            item = mAdapter.getView(i, item, mListView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        // For example, three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304. With no
        // cards the max(0, …) keeps the divider term at 0, so the total is 0.
        return totalHeight + (mListView.getDividerHeight() * Math.max(0, mAdapter.getCount() - 1));
    }

    public boolean isSwipeDismissEnabled() {
        return mSwipeDismissEnabled;
    }

    @Override
    public void onCardViewCreated(AbstractCard card, View cardView) {
        cardView.setOnClickListener(v -> {
            if (mActionListener != null) {
                mActionListener.onCardClicked(card);
            }
        });
        cardView.setLongClickable(true);
        cardView.setOnLongClickListener(v -> {
            if (mActionListener != null) {
                mActionListener.onCardLongClicked(card);
            }
            return true;
        });
        // Swipe-to-dismiss attaches only when it is enabled at the moment the view is created.
        if (isSwipeDismissEnabled()) {
            cardView.setOnTouchListener(mTouchListener);
        }
        // This is the freshly inserted card, so its view starts hidden until animateInsertCard
        // shows and animates it.
        if (animatingCard == card) {
            animatingCard = null;
            cardView.setVisibility(INVISIBLE);
        }
    }

    public void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    public void removeCard(int position) {
        mAdapter.removeCard(position);
        if (mAdapter.getCount() == 0) {
            mEmptyTextLayout.setVisibility(VISIBLE);
        }
    }

    public void removeCard(AbstractCard card) {
        mAdapter.removeCard(card);
        if (mAdapter.getCount() == 0) {
            mEmptyTextLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Moves the list out of the SwipeRefreshLayout into this FrameLayout. The list must leave its
     * old parent before addView, because a view can have only one parent. Afterwards
     * getSwipeRefreshLayout returns a detached view.
     */
    public void removeSwipeView() {
        mSwipeRefresh.removeView(mListView);
        addView(mListView);
        removeView(mSwipeRefresh);
    }

    /**
     * Makes the list as tall as all its rows (see getTotalHeight). It depends on the list already
     * having a width from layout.
     */
    public void resizeToContents() {
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = getTotalHeight();
        mListView.setLayoutParams(params);
        mListView.requestLayout();
    }

    /**
     * Smoothly scrolls the row to the top edge over 500 ms. Any exception is printed rather than
     * thrown.
     */
    public void scrollToCard(int position) {
        try {
            mListView.smoothScrollToPositionFromTop(position, 0, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToCard(int position, int boundPosition, int duration) {
        try {
            mListView.smoothScrollToPositionFromTop(position, boundPosition, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToY(int position) {
        try {
            mListView.scrollTo(0, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActionListener(CardsViewActionListener actionListener) {
        mActionListener = actionListener;
    }

    public void setEmptyBackgroundColor(int color) {
        mEmptyTextLayout.setBackgroundColor(color);
    }

    public void setEmptyLabel(String emptyLabel) {
        if (mEmptyLabel != null) {
            mEmptyLabel.setText(emptyLabel);
        }
    }

    public void setFilter(CardAdapter.Filter filter) {
        mAdapter.setFilter(filter);
    }

    public void setInstructionLabel(String label) {
        if (mInstructionLabel != null) {
            mInstructionLabel.setText(label);
        }
    }

    /**
     * ListView.setDivider resets the divider height to the drawable's own height, so the fixed
     * height from resources has to be applied after it.
     */
    public void setItemDivider(Drawable divider) {
        mListView.setDivider(divider);
        mListView.setDividerHeight((int) mListView.getResources().getDimension(R.dimen.card_view_divider_height));
    }

    public void setSwipeDismissEnabled(boolean value) {
        mSwipeDismissEnabled = value;
    }

    /**
     * Callbacks for list events. onCardDismissed fires once for each swiped card after it is
     * removed, and onCardDismissUndone fires after the undo button has reinserted it.
     */
    public interface CardsViewActionListener {
        void onCardClicked(AbstractCard card);

        void onCardDismissUndone(AbstractCard card);

        void onCardDismissed(AbstractCard card);

        void onCardLongClicked(AbstractCard card);
    }
}
