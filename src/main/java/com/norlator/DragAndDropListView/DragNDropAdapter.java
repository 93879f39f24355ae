package com.norlator.DragAndDropListView;

import android.widget.ListAdapter;

/**
 * Stands in for the drag-and-drop list library's adapter: a ListAdapter that names the drag handle of
 * its rows and hears of each drag and drop.
 */
public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {
    /**
     * Resource id of the view inside each row that starts a drag when pressed.
     */
    int getDragHandle();
}
