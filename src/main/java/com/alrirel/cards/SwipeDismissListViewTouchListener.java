/*
 * Touch listener attached to each row view; it finds the row's position through
 * getPositionForView. DOWN starts a velocity tracker, but only for a row that can be dismissed and
 * only while the list isn't being dragged. MOVE turns the gesture into a swipe once it is clearly
 * horizontal. UP either dismisses the row (slide out, then performDismiss) or slides it back.
 * paused is shared with the listener from makeScrollListener, which must be set on the list for
 * scrolling to block swipes.
 */
package com.alrirel.cards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Set on each row view of a ListView: a sideways swipe or fling slides the row out, collapses it
 * and reports its position. Swipes are ignored while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean paused;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // The fling threshold is 16 times the system minimum: if the system minimum were 50 px/s,
        // a fling would need at least 800 px/s.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger drag of the list pauses swipes; a fling or idle list clears
                // paused.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int position = listView.getPositionForView(view);
                // A non-null velocityTracker is what marks this gesture as tracked for the MOVE
                // and UP cases.
                if (!paused && position != AbsListView.INVALID_POSITION && callbacks.canDismiss(position)) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returning false lets the row still receive the press, so a tap remains a normal
                // click.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // The paused check also stops a gesture that began before the list started
                // scrolling.
                if (velocityTracker == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // With a slop of 16, a drag of deltaX 20 becomes a swipe only if the vertical
                // travel is under 10.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(event.getRawY() - downY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Stops the ListView from taking the gesture over as a vertical scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the row's press, so no click or long click follows the swipe.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Alpha falls linearly and reaches 0 at half the row width: for a width of
                    // 400, deltaX 100 gives 0.5 and deltaX 200 gives 0.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / view.getWidth())));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    return false;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                // A fast movement counts as a fling only if it goes the same way as the drag, so
                // flicking back toward the start is not a fling.
                boolean fling = Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity
                        && (velocityX < 0) == (deltaX < 0);
                boolean consumed = swiping;
                if (swiping && (Math.abs(deltaX) > view.getWidth() / 2f || fling)) {
                    // The position is read now, before the slide-out animation, and reported only
                    // after both animations end.
                    int position = listView.getPositionForView(view);
                    view.animate().translationX(deltaX > 0 ? view.getWidth() : -view.getWidth()).alpha(0).setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clears the listener so a later animation of this reused view
                                    // doesn't dismiss it again.
                                    view.animate().setListener(null);
                                    performDismiss(view, position);
                                }
                            });
                } else if (swiping) {
                    view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                // Consumed only when a swipe started, so a plain tap falls through to the row's
                // click handling.
                return consumed;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                return false;
            }
            default:
                return false;
        }
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
    }

    // Collapses the row, reports it, then restores the view for reuse by the list.
    private void performDismiss(View view, int position) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int layoutHeight = lp.height;
        // Shrinks the row to 1 px by writing its layout params on every animation frame.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(a -> {
            lp.height = (Integer) a.getAnimatedValue();
            view.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onDismiss is where the row should leave the adapter. The saved lp.height, which
                // may be WRAP_CONTENT rather than the measured pixels, is put back afterwards.
                callbacks.onDismiss(listView, new int[]{position});
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = layoutHeight;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
