package com.norlator.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Stands in for the slide list library's ListView: each touch is handed to the SlideView row under it,
 * so that row can slide open. Other rows are plain rows.
 */
public class ListViewCompat extends ListView {

    private SlideView mTouchedRow;

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A touch off every row gives INVALID_POSITION, getChildAt then gives null, and no row
            // slides for that gesture.
            View row = getChildAt(pointToPosition((int) ev.getX(), (int) ev.getY()) - getFirstVisiblePosition());
            mTouchedRow = row instanceof SlideView ? (SlideView) row : null;
        }
        // The row sees each event first; the list still scrolls and reports clicks as usual.
        if (mTouchedRow != null) mTouchedRow.onRequireTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
