/*
 * HorizontalScrollView that reports flings, scroll changes and scroll ends to a listener. It
 * tracks whether a finger is down, from both touch and intercept events, and whether a fling is
 * running. A scroll end is reported when the finger lifts outside a fling, or when scrolling
 * settles while no finger is down. While autoscroll_return is true, scroll-change and scroll-end
 * calls are held back, but onFling is still called.
 */
package com.garvobex.iphonelockscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class IosHorizontalScrollView extends HorizontalScrollView {
    /**
     * While true, onScrollChanged and onScrollEnd are not passed to the listener.
     */
    private boolean autoscroll_return = false;
    private boolean currently_touching;
    private boolean currently_fling;
    private HorizontalScrollViewListener horizontalScrollViewListener = null;

    public IosHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoScrollReturn(boolean autoreturn) {
        this.autoscroll_return = autoreturn;
    }

    public boolean getAutoScrollReturn() {
        return this.autoscroll_return;
    }

    public void setHorizontalScrollViewListener(
            HorizontalScrollViewListener horizontalScrollViewListener) {
        this.horizontalScrollViewListener = horizontalScrollViewListener;
    }

    public HorizontalScrollViewListener getHorizontalScrollViewListener() {
        return this.horizontalScrollViewListener;
    }

    @Override
    public void fling(int velocityX) {
        // Velocity reaches the base class unchanged, since it is divided by 1.
        super.fling(velocityX / 1);
        if (horizontalScrollViewListener != null)
            horizontalScrollViewListener.onFling();
        // Set after the listener call and cleared in onScrollChanged once the scroll settles.
        currently_fling = true;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (horizontalScrollViewListener != null) {
            if (autoscroll_return == false)
                horizontalScrollViewListener
                        .onScrollChanged(this, l, t, oldl, oldt);
        }
        // The scroll counts as settled when it moved less than 2 px or reached an edge.
        if (Math.abs(l - oldl) < 2 || (l >= getMeasuredWidth()) || (l == 0)) {
            // detect is that touch end?
            if (currently_touching == false) {
                // touch up
                if (horizontalScrollViewListener != null) {
                    if (autoscroll_return == false)
                        horizontalScrollViewListener.onScrollEnd();
                }
            }
            // Reached when the position moved under 2 px, for example l=301 and oldl=300, or when
            // l is 0 or at least the view's measured width. Clearing the flag lets the next lifted
            // touch report onScrollEnd again.
            currently_fling = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // touch down
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Marks the finger as down, which stops onScrollChanged from reporting a scroll end
            // while dragging.
            currently_touching = true;
        }

        // touch up
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            currently_touching = false;
        }

        // onScrollEnd fires once the finger is lifted, unless a fling is in progress.
        if (currently_fling == false && currently_touching == false) {
            if (horizontalScrollViewListener != null) {
                if (autoscroll_return == false)
                    horizontalScrollViewListener.onScrollEnd();
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // touch down
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Touch state is also tracked here because events consumed by a child never reach this
            // view's onTouchEvent.
            currently_touching = true;
        }

        // touch up
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            currently_touching = false;
        }

        if (currently_fling == false) {
        }


        return super.onInterceptTouchEvent(ev);
    }

    public interface HorizontalScrollViewListener {
        void onFling();

        void onScrollChanged(IosHorizontalScrollView scrollView,
                             int x, int y, int oldx, int oldy);

        void onScrollEnd();
    }
}
