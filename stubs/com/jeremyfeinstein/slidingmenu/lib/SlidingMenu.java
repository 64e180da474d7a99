/*
 * Replacement for the SlidingMenu library's view (the library is served by no registry): holds
 * the menu behind and the content above it. Opening slides the content aside, leaving the behind
 * offset of it visible; a horizontal drag on the content opens or closes it in the full-screen
 * touch mode. Written from this app's callers; only the members they use.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {
    private static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View menu;
    private View content;
    private int behindOffset;
    private int contentLeft;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private Drawable shadow;
    private int shadowWidth;
    private float fadeDegree;
    private final Paint fadePaint = new Paint();
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downLeft;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        fadePaint.setColor(Color.BLACK);
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(view, 0);
        menu.setVisibility(INVISIBLE);
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view);
    }

    /**
     * The content jumps into place here, while the library's showMenu and showContent animate the
     * slide.
     */
    public void showMenu() {
        moveContent(getOpenLeft());
    }

    public void showContent() {
        moveContent(0);
    }

    private boolean isMenuShowing() {
        return contentLeft > 0;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        invalidate();
    }

    private int getOpenLeft() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void moveContent(int left) {
        contentLeft = left;
        if (menu != null) {
            menu.setVisibility(left > 0 ? VISIBLE : INVISIBLE);
        }
        if (content != null && content.getWidth() > 0) {
            content.offsetLeftAndRight(left - content.getLeft());
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (menu != null) {
            menu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset),
                    MeasureSpec.EXACTLY), heightSpec);
        }
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (menu != null) {
            menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
        }
        if (contentLeft > 0) {
            contentLeft = getOpenLeft();
        }
        if (content != null) {
            content.layout(contentLeft, 0, contentLeft + content.getMeasuredWidth(),
                    content.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (content == null) {
            return;
        }
        int left = content.getLeft();
        int openLeft = getOpenLeft();
        if (left > 0 && openLeft > 0 && fadeDegree > 0) {
            // the menu is dimmed the more the content covers it
            fadePaint.setAlpha((int) (255 * fadeDegree * (openLeft - left) / openLeft));
            canvas.drawRect(0, 0, left, getHeight(), fadePaint);
        }
        if (shadow != null && shadowWidth > 0) {
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In margin mode, the default, this stub takes no touches at all, while the library opens
        // the menu by a drag from the content's edge.
        if (touchModeAbove != TOUCHMODE_FULLSCREEN || content == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downLeft = content.getLeft();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // a closed menu opens with a drag to the right, an open one closes to the left;
                // drags the other way stay with the views below
                boolean towardsChange = isMenuShowing() ? dx < 0 : dx > 0;
                if (towardsChange && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchModeAbove != TOUCHMODE_FULLSCREEN || content == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downLeft = content.getLeft();
                return true;
            case MotionEvent.ACTION_MOVE:
                int left = (int) (downLeft + event.getX() - downX);
                content.offsetLeftAndRight(Math.max(0, Math.min(getOpenLeft(), left)) - content.getLeft());
                if (menu != null) {
                    menu.setVisibility(VISIBLE);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Release picks the nearer end by position alone, while the library also lets the
                // speed of a fling decide.
                moveContent(content.getLeft() > getOpenLeft() / 2 ? getOpenLeft() : 0);
                return true;
            default:
                return true;
        }
    }
}
