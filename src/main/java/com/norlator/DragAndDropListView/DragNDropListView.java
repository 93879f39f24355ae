/*
 * Lets a user drag a ListView row by its handle and drop it on another row. On a down press inside
 * the adapter's handle view, onInterceptTouchEvent starts a drag and snapshots the row into a
 * bitmap. From then on, onTouchEvent moves that image with the finger and dispatchDraw paints it
 * over the list. On up or cancel, the target row is worked out and reported to the adapter and
 * then to the listener. A non-null mDragBitmap is the one sign that a drag is running.
 */
package com.norlator.DragAndDropListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Stands in for the drag-and-drop list library's ListView: a row pressed on its drag handle follows
 * the finger and is dropped on the row under it. The listener and then the adapter hear of the drag;
 * on the drop the adapter hears first.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private OnItemDragNDropListener mListener;
    private DragNDropAdapter mAdapter;
    private View mDragView;
    /**
     * Non-null only while a drag runs, and onTouchEvent and dispatchDraw test it to tell a drag
     * from an ordinary touch.
     */
    private Bitmap mDragBitmap;
    private int mStartPosition;
    /**
     * mDragY is the top of the drawn row image in list coordinates, and mOffsetY is where the
     * finger sat within the row. A press at y=130 on a row whose top is 100 gives an offset of 30,
     * so a move to y=200 draws the image at 170.
     */
    private float mDragY, mOffsetY;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        mListener = listener;
    }

    /**
     * Keeps the adapter for the handle lookup and the drag callbacks, and also installs it as the
     * list's adapter. A plain setAdapter leaves mAdapter null, so startDrag always refuses.
     */
    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        mAdapter = adapter;
        setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the whole gesture away from the rows, so the moves that follow
        // reach onTouchEvent here.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) return true;
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (mAdapter == null || position == INVALID_POSITION) return false;
        // Children are indexed from the first visible row, so with row 10 first visible, position
        // 12 is child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(mAdapter.getDragHandle());
        if (handle == null) return false;
        Rect area = new Rect();
        handle.getDrawingRect(area);
        // The handle's bounds are moved from its own coordinates into this list's, so they can be
        // compared with the touch point.
        offsetDescendantRectToMyCoords(handle, area);
        if (!area.contains(x, y)) return false;

        mStartPosition = position;
        mDragView = row;
        mDragY = row.getTop();
        mOffsetY = y - mDragY;
        // Math.max(1, ...) keeps both sizes positive for a row with no laid-out size, because
        // createBitmap rejects a zero width or height.
        mDragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        // Keeps an enclosing parent from taking the gesture over while the row is dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
        long id = getItemIdAtPosition(position);
        if (mListener != null) mListener.onItemDrag(this, row, position, id);
        mAdapter.onItemDrag(this, row, position, id);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null) return super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            mDragY = ev.getY() - mOffsetY;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clearing the bitmap first ends the drag, so later events go back to ListView and
            // dispatchDraw stops painting the image.
            mDragBitmap = null;
            invalidate();
            // The drop lands on the last row whose top is above the finger; a cancelled drag stays put.
            int end = mStartPosition;
            if (action == MotionEvent.ACTION_UP) {
                end = getFirstVisiblePosition();
                for (int i = 1; i < getChildCount(); i++) {
                    // With visible rows at tops 0, 80 and 160 and the finger at 170, end becomes
                    // first visible + 2; a finger above 80 leaves it at the first visible row.
                    if (ev.getY() >= getChildAt(i).getTop()) end = getFirstVisiblePosition() + i;
                }
            }
            long id = getItemIdAtPosition(mStartPosition);
            mAdapter.onItemDrop(this, mDragView, mStartPosition, end, id);
            if (mListener != null) mListener.onItemDrop(this, mDragView, mStartPosition, end, id);
        }
        // Every event during a drag is consumed, including ones other than move, up and cancel.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the image sits on top; x stays at 0, so the image moves only
        // up and down.
        if (mDragBitmap != null) canvas.drawBitmap(mDragBitmap, 0, mDragY, null);
    }
}
