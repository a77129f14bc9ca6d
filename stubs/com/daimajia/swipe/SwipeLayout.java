// Stand-in for com.daimajia.swipe.SwipeLayout: a FrameLayout whose last child (the surface) is
// dragged sideways to reveal the first child (the row's actions) underneath. Actions at the right
// edge open with a swipe to the left, others with a swipe to the right.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslation;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled && getChildCount() > 1) {
            moveSurface(0, false);
        }
    }

    // The actions stay hidden until the surface moves.
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (getChildCount() == 2) {
            getChildAt(0).setVisibility(INVISIBLE);
        }
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * Opening works only sideways here, with the side taken from the first child's gravity, while
     * the library also supports top and bottom drag edges.
     */
    private float openOffset() {
        View actions = getChildAt(0);
        int gravity = ((LayoutParams) actions.getLayoutParams()).gravity;
        boolean atRight = gravity != LayoutParams.UNSPECIFIED_GRAVITY
                && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        return atRight ? -actions.getWidth() : actions.getWidth();
    }

    private void moveSurface(float x, boolean animate) {
        View actions = getChildAt(0);
        if (x != 0) {
            actions.setVisibility(VISIBLE);
        }
        if (animate) {
            surface().animate().translationX(x).withEndAction(() -> actions.setVisibility(x == 0 ? INVISIBLE : VISIBLE)).start();
        } else {
            surface().setTranslationX(x);
            actions.setVisibility(x == 0 ? INVISIBLE : VISIBLE);
        }
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getChildCount() < 2) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            startTranslation = surface().getTranslationX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsDrag(ev)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getChildCount() < 2) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(ev);
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsDrag(ev)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Cancels this layout's own press, so the swipe is not also a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    float open = openOffset();
                    float x = startTranslation + ev.getX() - downX;
                    moveSurface(Math.max(Math.min(x, Math.max(0, open)), Math.min(0, open)), false);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float open = openOffset();
                    // On release the surface snaps only by distance, open past half the action
                    // width and closed otherwise, while the library also weighs the fling
                    // velocity.
                    moveSurface(Math.abs(surface().getTranslationX()) > Math.abs(open) / 2 ? open : 0, true);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
