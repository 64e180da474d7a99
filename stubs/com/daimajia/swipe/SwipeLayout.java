/*
 * Replacement for AndroidSwipeLayout's SwipeLayout (the library is served by no registry): a row
 * of two children, the back view first and the front view second. Dragging the front view from
 * the drag edge reveals the back view; released past half the back view's width the row opens,
 * else it closes. Written from this app's callers; only the members they use.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * Only Left and Right exist here, while the library also offers Top and Bottom edges.
     */
    public enum DragEdge { Left, Right }

    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private final int touchSlop;
    private DragEdge dragEdge = DragEdge.Right;
    private ShowMode showMode = ShowMode.PullOut;
    /** Horizontal position of the front view: 0 closed, plus or minus the back width open. */
    private int offset;
    private boolean open;
    private int dragDistance;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEdge(DragEdge edge) {
        dragEdge = edge;
        close(false, false);
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** How far the front view had been dragged when it was last released. */
    public int getDragDistance() {
        // This stays zero until the first release and then holds the last released offset, while
        // the library returns the back view's full reveal distance.
        return dragDistance;
    }

    /**
     * The smooth argument is ignored, so the front view always jumps straight to closed, while the
     * library animates the close when smooth is true.
     */
    public void close(boolean smooth, boolean notify) {
        boolean wasOpen = open || offset != 0;
        setOffset(0);
        open = false;
        if (notify && wasOpen) {
            for (SwipeListener l : listeners) {
                l.onClose(this);
            }
        }
    }

    private View getBackView() {
        return getChildAt(0);
    }

    private View getFrontView() {
        return getChildAt(1);
    }

    private int getBackWidth() {
        View back = getBackView();
        return back == null ? 0 : back.getMeasuredWidth();
    }

    private void setOffset(int value) {
        offset = value;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View back = getBackView();
        View front = getFrontView();
        if (back == null || front == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int width = right - left;
        int height = bottom - top;
        int backWidth = back.getMeasuredWidth();
        front.layout(offset, 0, offset + width, front.getMeasuredHeight());
        int backLeft;
        if (dragEdge == DragEdge.Right) {
            backLeft = showMode == ShowMode.LayDown ? width - backWidth : width + offset;
        } else {
            backLeft = showMode == ShowMode.LayDown ? 0 : offset - backWidth;
        }
        back.layout(backLeft, 0, backLeft + backWidth, Math.max(height, back.getMeasuredHeight()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                if (dragging) {
                    drag(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downOffset = offset;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private void checkDragStart(MotionEvent event) {
        float dx = event.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            for (SwipeListener l : listeners) {
                if (open) {
                    l.onStartClose(this);
                } else {
                    l.onStartOpen(this);
                }
            }
        }
    }

    private void drag(MotionEvent event) {
        int backWidth = getBackWidth();
        int wanted = (int) (downOffset + event.getX() - downX);
        int value = dragEdge == DragEdge.Right
                ? Math.max(-backWidth, Math.min(0, wanted))
                : Math.max(0, Math.min(backWidth, wanted));
        int dx = value - offset;
        setOffset(value);
        for (SwipeListener l : listeners) {
            // This passes the change in offset since the last move, while the library passes the
            // front view's current left and top.
            l.onUpdate(this, dx, 0);
        }
    }

    private void release() {
        float xvel = 0;
        float yvel = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        }
        for (SwipeListener l : listeners) {
            l.onHandRelease(this, xvel, yvel);
        }
        dragDistance = Math.abs(offset);
        int backWidth = getBackWidth();
        if (dragDistance > backWidth / 2) {
            // Opening jumps here without animation, while the library settles the front view
            // smoothly on release.
            setOffset(dragEdge == DragEdge.Right ? -backWidth : backWidth);
            open = true;
            for (SwipeListener l : listeners) {
                l.onOpen(this);
            }
        } else {
            close(true, true);
        }
    }
}
