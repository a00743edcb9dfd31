/*
 * A WebView that passes vertical touch scrolls to a nested scrolling parent through
 * NestedScrollingChildHelper, so the parent can take part of each drag. onTouchEvent does the
 * work: on each move it offers the delta to the parent first, scrolls what it can itself, and then
 * offers the remainder. The other overrides delegate to the helper using the touch type.
 * m_NestedOffsetY adds up how far the view has moved in the window during one gesture and is
 * applied to a copy of each event, so the WebView sees steady coordinates.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes part in nested scrolling as a
 * {@link android.support.v4.view.NestedScrollingChild}.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    /**
     * Created in init before setNestedScrollingEnabled runs, because that override delegates to
     * it.
     */
    private NestedScrollingChildHelper m_teamNestedScrollingChild;
    public static final String  TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Y of the previous event, adjusted by how far the view itself moved in the window.
     */
    private int m_LastY;
    /**
     * Filled by the helper with how far the view moved in the window; only index 1 (y) is used.
     */
    private final int[] m_ScrollOffset = new int[2];
    /**
     * Filled by dispatchNestedPreScroll with the part of the delta the parent took; index 1 is y.
     */
    private final int[] m_ScrollConsumed = new int[2];
    /**
     * Reset on ACTION_DOWN so that each gesture starts with no offset.
     */
    private int m_NestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        m_teamNestedScrollingChild = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return m_teamNestedScrollingChild.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return m_teamNestedScrollingChild.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return m_teamNestedScrollingChild.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        return m_teamNestedScrollingChild.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
            offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Only a parent for touch scrolling counts; a parent for non-touch scrolling is not
        // reported here.
        return m_teamNestedScrollingChild.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return m_teamNestedScrollingChild.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // A copy is made so the offsets can be applied without changing the caller's event.
        MotionEvent motionEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            m_NestedOffsetY = 0;
        }

        // Y is read from the original event, so it is in view coordinates before any offset is
        // applied.
        int y = (int) event.getY();
        motionEvent.offsetLocation(0, m_NestedOffsetY);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            m_LastY = y;
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            returnValue = super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves up. Example: last 500 and y 470 give 30; if the
            // parent takes 10, 20 is left for the WebView.
            int deltaY = m_LastY - y;
            if (dispatchNestedPreScroll(0, deltaY, m_ScrollConsumed, m_ScrollOffset)) {
                deltaY -= m_ScrollConsumed[1];
                motionEvent.offsetLocation(0, m_ScrollOffset[1]);
                m_NestedOffsetY += m_ScrollOffset[1];
            }

            int oldY = getScrollY();
            // Measuring the next move from a point moved by the window offset keeps a parent that
            // moves the view from causing a jump in the next delta.
            m_LastY = y - m_ScrollOffset[1];
            // The clamp at 0 sends upward overscroll on to the parent. Example: oldY 5 and deltaY
            // -20 give newScrollY 0, dyConsumed -5 and dyUnConsumed -15.
            int newScrollY = Math.max(0, oldY + deltaY);
            int dyConsumed = newScrollY - oldY;
            int dyUnConsumed = deltaY - dyConsumed;

            if (dispatchNestedScroll(0, dyConsumed, 0, dyUnConsumed, m_ScrollOffset)) {
                m_LastY -= m_ScrollOffset[1];
                motionEvent.offsetLocation(0, m_ScrollOffset[1]);
                m_NestedOffsetY += m_ScrollOffset[1];
            }

            // The WebView receives the offset copy and does its own scrolling; the numbers above
            // are only reported to the parent.
            returnValue = super.onTouchEvent(motionEvent);

            break;

        // Ending the nested scroll on a second pointer means multi-touch gestures stop driving the
        // parent. Any action not listed returns false without reaching the WebView.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            stopNestedScroll();
            returnValue = super.onTouchEvent(motionEvent);
            break;
        }
        // The copy from MotionEvent.obtain is recycled after every action.
        motionEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        m_teamNestedScrollingChild.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return m_teamNestedScrollingChild.startNestedScroll(axes,
                ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        m_teamNestedScrollingChild.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
