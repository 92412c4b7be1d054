/*
 * Turns a SeekBar into a vertical one. Measuring and size changes swap width and height, and
 * drawing rotates the canvas by -90 degrees, so the stock horizontal bar fills the tall view.
 * Touches are handled here rather than by SeekBar: the change listener is kept in a private field,
 * and progress is computed from the finger's Y position.
 */
package com.garvobex.iphonelockscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener onSeekBarChangeListener;
    private int last_prog = 0;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the size swapped, so the superclass lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the rotation, moves the drawing down by the height so the rotated bar lands inside
        // the view.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
        onSeekBarChangeListener = onChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            onSeekBarChangeListener.onStartTrackingTouch(this);
        } else if (action == MotionEvent.ACTION_UP) {
            onSeekBarChangeListener.onStopTrackingTouch(this);
        } else if (action == MotionEvent.ACTION_MOVE) {
            super.onTouchEvent(event);
            // Maps Y to progress with the top at max, e.g. max 100, height 200 and y 50 give 100 -
            // 25 = 75, clamped to 0..max.
            int prog = getMax() - (int) (getMax() * event.getY() / getHeight());
            if (prog < 0) {
                prog = 0;
            }
            if (prog > getMax()) {
                prog = getMax();
            }
            setProgress(prog);
            // Reports only real changes, so a move that stays on the same step does not call the
            // listener again.
            if (prog != last_prog) {
                last_prog = prog;
                onSeekBarChangeListener.onProgressChanged(this, prog, true);
            }

            // Re-applies the swapped size after each move.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            super.onTouchEvent(event);
        }
        return true;
    }
}
