package com.norlator.DragListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stands in for the drag-list library's DragListView: a RecyclerView whose rows are dragged by their
 * handle (see DragItemAdapter). The rows make way as the dragged row passes, and the listener hears
 * of the start, each move and the end of a drag. A drag follows its row by id, so it lives through
 * a new adapter set while it runs.
 */
public class DragListView extends FrameLayout {

    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragging(int itemPosition, float x, float y);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    private final RecyclerView mRecyclerView;
    private DragListListener mListener;
    private boolean mDragEnabled = true;
    private boolean mCanNotDragAboveTopItem;
    private boolean mCanDragHorizontally;
    /**
     * NO_ID while no drag runs; the adapter hides the row with this id when binding.
     */
    long mDragItemId = RecyclerView.NO_ID;
    private int mDragStartPosition;
    private Bitmap mDragBitmap;
    /**
     * mTouchX and mTouchY hold the last intercepted touch, which startDrag reads; the offsets keep
     * the finger on the same spot of the image.
     */
    private float mTouchX, mTouchY, mDragX, mDragY, mOffsetX, mOffsetY;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(DragItemAdapter adapter, boolean hasFixedItemSize) {
        // The adapter needs this view to start drags and to know the dragged id while binding.
        adapter.mDragListView = this;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    /** Every caller passes null: the dragged row's own image is shown. */
    public void setCustomDragItem(View dragItem) {
    }

    public void setDragListListener(DragListListener listener) {
        mListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setCanNotDragAboveTopItem(boolean canNotDragAboveTopItem) {
        mCanNotDragAboveTopItem = canNotDragAboveTopItem;
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    boolean startDrag(View itemView, int position) {
        // Refused while dragging is off or the row has no adapter position.
        if (!mDragEnabled || position == RecyclerView.NO_POSITION) return false;
        // The row is followed by id, not position, since positions change as rows make way.
        mDragItemId = mRecyclerView.getAdapter().getItemId(position);
        mDragStartPosition = position;
        mDragX = itemView.getX();
        mDragY = itemView.getY();
        // The touch point comes from the last intercepted event, the one that led to the long
        // press.
        mOffsetX = mTouchX - mDragX;
        mOffsetY = mTouchY - mDragY;
        mDragBitmap = Bitmap.createBitmap(Math.max(1, itemView.getWidth()), Math.max(1, itemView.getHeight()), Bitmap.Config.ARGB_8888);
        itemView.draw(new Canvas(mDragBitmap));
        // Hidden at once; onBindViewHolder keeps it hidden if it is rebound during the drag.
        itemView.setVisibility(INVISIBLE);
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mListener != null) mListener.onItemDragStarted(position);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Recorded for every event, so startDrag knows where the finger was.
        mTouchX = ev.getX();
        mTouchY = ev.getY();
        if (mDragBitmap == null) return super.onInterceptTouchEvent(ev);
        // The event taken from the row (it may be the last one) is the drag's too.
        onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null) return super.onTouchEvent(ev);
        DragItemAdapter adapter = (DragItemAdapter) mRecyclerView.getAdapter();
        // Looked up again on each event: the dragged row's position changes as it moves and when a
        // new adapter is set.
        int from = adapter.positionOf(mDragItemId);
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // With horizontal dragging off, the image keeps the row's x.
                if (mCanDragHorizontally) mDragX = x - mOffsetX;
                mDragY = y - mOffsetY;
                invalidate();
                View under = mRecyclerView.findChildViewUnder(x, y);
                int to = under == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(under);
                // A row makes way once the finger is past its middle.
                if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && to != from
                        && !(mCanNotDragAboveTopItem && to == 0)
                        && (to > from ? y > under.getY() + under.getHeight() / 2f : y < under.getY() + under.getHeight() / 2f)) {
                    // Position 0 never takes the row when mCanNotDragAboveTopItem is set. Example:
                    // dragging down over a 100 px row at y 200, the swap comes once the finger
                    // passes y 250.
                    adapter.moveItem(from, to);
                    from = to;
                }
                // from is the row's position after any swap, or NO_POSITION if its id is gone.
                if (mListener != null) mListener.onItemDragging(from, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragBitmap = null;
                // Cleared before the rebind so that the dragged row comes back visible.
                mDragItemId = RecyclerView.NO_ID;
                // Rebinds every row, so rows that moved get their new positions.
                adapter.notifyDataSetChanged();
                invalidate();
                // Reports where the drag began and where the row is now; both are equal if it
                // never moved.
                if (mListener != null) mListener.onItemDragEnded(mDragStartPosition, from);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) canvas.drawBitmap(mDragBitmap, mDragX, mDragY, null);
    }
}
