package com.norlator.DragListView;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * Stands in for the drag-list library's adapter: a RecyclerView adapter over mItemList whose rows are
 * dragged by their handle view. Row ids must be stable: a drag follows its row by id.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mItemList;
    DragListView mDragListView;

    /** Every caller passes true: a drag starts with a long press on the handle. */
    public DragItemAdapter(boolean dragOnLongPress) {
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A list not yet set counts as empty.
        return mItemList == null ? 0 : mItemList.size();
    }

    /** Hides the row being dragged; its image follows the finger instead. */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        boolean dragged = mDragListView != null && mDragListView.mDragItemId == getItemId(position);
        holder.itemView.setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Linear search by id; NO_POSITION when no row has that id.
     */
    int positionOf(long itemId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == itemId) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    void moveItem(int from, int to) {
        // to is an index in the list after the removal: moving 1 to 3 in [a, b, c, d] gives [a, c,
        // d, b].
        mItemList.add(to, mItemList.remove(from));
        notifyItemMoved(from, to);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(final View itemView, int handleResId) {
            super(itemView);
            // handleResId must name a view in itemView, or itemView itself.
            View handle = itemView.findViewById(handleResId);
            // If the drag is refused (dragging off, or the row has no position), the long press
            // falls back to a row long click.
            handle.setOnLongClickListener(v -> (mDragListView != null
                    && mDragListView.startDrag(itemView, getAdapterPosition())) || onItemLongClicked(itemView));
            // The handle takes the touches on its area, so it passes its clicks on as row clicks.
            View.OnClickListener click = v -> onItemClicked(itemView);
            itemView.setOnClickListener(click);
            // When the handle is the row itself, the row's long press already starts the drag and
            // keeps it.
            if (handle != itemView) {
                handle.setOnClickListener(click);
                itemView.setOnLongClickListener(v -> onItemLongClicked(itemView));
            }
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
