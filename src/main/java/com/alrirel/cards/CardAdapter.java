/*
 * List adapter over a full card list and a filtered visible list, where every position argument
 * refers to the visible list. Mutators change the full list first, then either edit the visible
 * list directly or rebuild it through the filter, and then notify observers. getView asks the card
 * for its view, may wrap a newly built view in a layout with a fixed height-to-width ratio, and
 * reports the returned view to the event listener.
 */
package com.alrirel.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends BaseAdapter {

    /**
     * Card filter
     */
    public static interface Filter {
        /**
         * @return true if card should be shown, false if card should be hidden
         */
        boolean match(AbstractCard card);
    }

    /**
     * Listener to card events
     */
    public static interface EventListener {

        /**
         * A view is created for this card.
         */
        void onCardViewCreated(AbstractCard card, View cardView);
    }

    /**
     * Holds the passed list itself, not a copy, in both the constructor and setCards, so it is
     * shared with the caller.
     */
    private List<AbstractCard> mCards;
    private List<AbstractCard> mVisibleCards;

    private EventListener mEventListener;

    /**
     * Aspect ratio of the card when shown as a list item. Negative value
     * indicates that the ratio is not used.
     */
    private double itemAspectRatio = -1;

    private Filter filter = null;

    public CardAdapter(List<AbstractCard> cards, EventListener listener) {
        mCards = cards;
        mVisibleCards = new ArrayList<>(cards);
        mEventListener = listener;
    }

    /*
     * internal function to populate the data set to display
     */
    private void filterAndPopulateVisibleCardsList() {
        mVisibleCards = new ArrayList<>();
        for (AbstractCard c : mCards) {
            if (filter == null || filter.match(c)) {
                mVisibleCards.add(c);
            }
        }
    }

    public int addCard(AbstractCard card) {
        mCards.add(card);
        if (filter == null || filter.match(card)) {
            mVisibleCards.add(card);
        }
        notifyDataSetChanged();
        // Returns the visible count after the add, not the card's position; the count is unchanged
        // when the filter hides the card.
        return mVisibleCards.size();
    }

    public List<AbstractCard> getCards() {
        return new ArrayList<>(mCards);
    }

    @Override
    public int getCount() {
        return mVisibleCards.size();
    }

    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return mVisibleCards.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AbstractCard card = (AbstractCard) getItem(position);
        /*
         * If a custom aspect ratio is requested wrap view in a
         * layout with that aspect ratio
         */
        View finalView = card.getView(parent, view);
        // Wraps only when the card built a new view; if it returned convertView itself, that view
        // is used as is. A ratio of zero or less disables wrapping.
        if (itemAspectRatio > 0 && finalView != view) {
            final View child = finalView;
            finalView = new LinearLayout(parent.getContext()) {
                {
                    child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    addView(child);
                }

                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int parentSize = MeasureSpec.getSize(widthMeasureSpec);
                    // Height follows the offered width: a width of 1000 with ratio 0.75 is
                    // measured at exactly 750.
                    int desiredHeight = (int) (parentSize * itemAspectRatio);
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
                }
            };
        }
        if (mEventListener != null) {
            mEventListener.onCardViewCreated(card, finalView);
        }

        return finalView;
    }

    public void removeCard(int index) {
        // Removes by object, so when the full list holds equal cards the first of them is removed.
        mCards.remove(mVisibleCards.get(index));
        if (filter == null) {
            mVisibleCards.remove(index);
        }
        else {
            filterAndPopulateVisibleCardsList();
        }
        notifyDataSetChanged();
    }

    public void setCards(ArrayList<AbstractCard> cards) {
        mCards = cards;

        filterAndPopulateVisibleCardsList();

        notifyDataSetChanged();
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        filterAndPopulateVisibleCardsList();
        notifyDataSetChanged();
    }

    public void setItemAspectRatio(double aspectRatio) {
        // Affects only views built afterwards; no change notification is sent.
        itemAspectRatio = aspectRatio;
    }

    public void addCard(int index, AbstractCard card) {
        // Inserts before the card now shown at index, or appends when index reaches the visible
        // size; e.g. visible [A,C] of full [A,B,C] with index 1 gives full index 2.
        int fullIndex = index < mVisibleCards.size() ? mCards.indexOf(mVisibleCards.get(index)) : mCards.size();
        mCards.add(fullIndex, card);
        if (filter == null) {
            mVisibleCards.add(index, card);
        }
        else {
            filterAndPopulateVisibleCardsList();
        }
        notifyDataSetChanged();
    }

    public void removeCard(AbstractCard card) {
        mCards.remove(card);
        // Notifies only when the card was visible, since removing a hidden card changes nothing on
        // screen.
        if ((mVisibleCards.remove(card))) {
            notifyDataSetChanged();
        }
    }
}
