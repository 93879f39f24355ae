/*
 * Builds a row that slides left to show a red "Delete" holder, 120 dp wide, on its right. The
 * owning list feeds it touches through onRequireTouchEvent. A down stops any running slide and
 * reports status 1, and mostly sideways moves scroll the row within 0 to the holder's width. Up or
 * cancel settles the row open or closed with a Scroller animation, which computeScroll advances
 * one frame at a time.
 */
package com.norlator.slideview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;

/**
 * Stands in for the slide list library's row: a content view with a hidden action area (R.id.holder,
 * "Delete") at its right, shown by sliding the row sideways in a ListViewCompat.
 */
public class SlideView extends LinearLayout {

    /** status: 0 closed, 1 a touch starts, 2 open. */
    public interface OnSlideListener {
        void onSlide(View view, int status);
    }

    private final int mHolderWidth;
    private final Scroller mScroller;
    private OnSlideListener mListener;
    private float mLastX, mLastY;
    private boolean mSlid;

    public SlideView(Context context) {
        super(context);
        mScroller = new Scroller(context);
        // 120 dp in pixels, so on a screen of density 2 the holder is 240 px wide.
        mHolderWidth = (int) (120 * getResources().getDisplayMetrics().density);
        FrameLayout holder = new FrameLayout(context);
        holder.setId(R.id.holder);
        holder.setBackgroundColor(Color.RED);
        TextView label = new TextView(context);
        label.setText("Delete");
        label.setTextColor(Color.WHITE);
        holder.addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(holder, new LayoutParams(mHolderWidth, LayoutParams.MATCH_PARENT));
    }

    public void setContentView(View view) {
        // Inserting at index 0 puts the content to the left of the holder, which was added first
        // in the constructor.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mListener = listener;
    }

    public void close() {
        // Animates back to scroll 0 only when the row is open or partly open.
        if (getScrollX() != 0) smoothScrollTo(0);
    }

    void onRequireTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the animation lets a new touch take hold of a row that is still
                // settling.
                mScroller.abortAnimation();
                mSlid = false;
                if (mListener != null) mListener.onSlide(this, 1);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mLastX;
                // Only a mostly sideways move slides the row.
                if (dx != 0 && Math.abs(dx) >= 2 * Math.abs(y - mLastY)) {
                    // Scrolling runs opposite to the finger: a 30 px move left (dx -30) at scroll
                    // 50 gives 80, clamped to 0..mHolderWidth so the row never slides right or
                    // past the holder.
                    scrollTo(Math.max(0, Math.min(mHolderWidth, (int) (getScrollX() - dx))), 0);
                    mSlid = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The row stays open only when dragged past three quarters of the holder: with 240
                // px, a scroll above 180 opens it, and 180 or less closes it.
                int dest = getScrollX() > mHolderWidth * 3 / 4 ? mHolderWidth : 0;
                smoothScrollTo(dest);
                if (mListener != null) mListener.onSlide(this, dest == 0 ? 0 : 2);
                // The list still reports the touch as an item click; is_slide tells that click it was a slide.
                getContext().getSharedPreferences("MyPrefsFile", 0).edit().putString("is_slide", mSlid ? "1" : "0").apply();
                break;
        }
        // Saved after every event so that the next move is measured from this one; on a down this
        // sets the starting point.
        mLastX = x;
        mLastY = y;
    }

    private void smoothScrollTo(int destX) {
        int dx = destX - getScrollX();
        // The duration is 3 ms per pixel, so closing from 240 px takes 720 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true until the animation ends; each frame scrolls to the
        // current x and asks for another draw.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
