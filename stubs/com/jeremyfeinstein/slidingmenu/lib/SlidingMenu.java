/*
 * Small replacement for the SlidingMenu library, which no registry serves: a right-hand menu that
 * lies behind the activity's content and shows when the content slides left, opened by a leftward
 * swipe when the touch mode allows it. Only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Places the activity's content above a menu that is inflated behind it on the right. showMenu and
 * showContent slide the content by the menu's width over 250 ms, and a swipe past the touch slop
 * does the same, but unlike the library the content never follows the finger.
 */
public class SlidingMenu extends FrameLayout {
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private int mode = RIGHT;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private float fadeDegree;
    private View menu;
    private View content;
    private boolean showing;
    private boolean openedByGesture;
    private float downX, downY;
    private final int touchSlop;

    public SlidingMenu(Activity activity) {
        super(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /**
     * Moves the activity's content into this view, which takes its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored here, so SLIDING_WINDOW would still move only the content, unlike
        // the library, which then moves the window's decor view.
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        if (menu != null) removeView(menu);
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        menu.setVisibility(INVISIBLE);
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (menu != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = (LayoutParams) menu.getLayoutParams();
            lp.width = Math.max(0, width - behindOffset);
            // The menu always sits on the right whatever setMode was given, while the library puts
            // it on the left for LEFT.
            lp.gravity = android.view.Gravity.RIGHT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu(boolean animate) {
        if (menu == null || content == null) return;
        showing = true;
        menu.setVisibility(VISIBLE);
        slide(-menu.getWidth(), animate);
    }

    public void showContent(boolean animate) {
        if (content == null) return;
        showing = false;
        slide(0, animate);
    }

    private void slide(final float x, boolean animate) {
        menu.setAlpha(x == 0 ? 1 - fadeDegree : 1);
        Runnable end = new Runnable() {
            @Override
            public void run() {
                if (!showing) menu.setVisibility(INVISIBLE);
            }
        };
        content.animate().cancel();
        if (animate) {
            content.animate().translationX(x).setDuration(250).withEndAction(end);
        } else {
            content.setTranslationX(x);
            end.run();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                openedByGesture = false;
                downX = ev.getX();
                downY = ev.getY();
                // A tap on the content beside the open menu closes it.
                return showing && ev.getX() < getWidth() + content.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) return false;
                if (showing) return dx > 0 && downX < getWidth() + content.getTranslationX();
                return touchModeAbove == TOUCHMODE_FULLSCREEN && mode == RIGHT && dx < 0
                        && !canScrollLeft(content, (int) downX, (int) downY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!showing && dx < -touchSlop && touchModeAbove == TOUCHMODE_FULLSCREEN) {
                    openedByGesture = true;
                    showMenu(true);
                } else if (showing && !openedByGesture && dx > touchSlop) {
                    showContent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the content beside the open menu.
                if (showing && !openedByGesture && Math.abs(dx) <= touchSlop) showContent(true);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Whether a view under the point can still scroll its content towards the right, so the swipe
     * belongs to it rather than to the menu.
     */
    private static boolean canScrollLeft(View v, int x, int y) {
        if (v.getVisibility() != VISIBLE) return false;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int sx = v.getScrollX(), sy = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + sx - child.getLeft(), cy = y + sy - child.getTop();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                        && canScrollLeft(child, cx, cy)) return true;
            }
        }
        return v.canScrollHorizontally(1);
    }
}
