/*
 * Gives an expandable-list adapter the state queries used to draw a pinned group header.
 * getPinnedHeaderState decides from a group and child position how the header should look, asking
 * the attached list view whether a group is expanded. getHeaderState and setHeaderState keep a
 * per-group int, and any group never set reads as 0.
 */
package com.vellelix.cleanmyphone.base;

import android.content.Context;
import android.util.SparseIntArray;
import android.widget.BaseExpandableListAdapter;

import com.vellelix.cleanmyphone.view.PinnedHeaderExpandableListView;

/**
 * Implementation of BaseExpandableListAdapter with pinned headers.
 */
public abstract class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.PinnedHeaderAdapter {
    /**
     * Needed only when getPinnedHeaderState is asked about a group header that is not its group's
     * last row; the one-argument constructor leaves it null, so setListView must be called before
     * that.
     */
    private PinnedHeaderExpandableListView listView;
    /**
     * Group position mapped to the last state stored through setHeaderState.
     */
    private SparseIntArray headerStates = new SparseIntArray();
    private Context context;

    /**
     * Creates a new PinnedHeaderExpandableAdapter.
     */
    public PinnedHeaderExpandableAdapter(Context context) {
        this.context = context;
        
    }
    
    public PinnedHeaderExpandableAdapter(Context context
    		, PinnedHeaderExpandableListView listView) {
    	this.context = context;
    	this.listView = listView;
    }

    /**
     * Sets the list view whose group expansion state is queried.
     *
     * @param anotherListView PinnedHeaderExpandableListView this adapter belongs to
     */
    public void setListView(PinnedHeaderExpandableListView anotherListView) {
        listView = anotherListView;
    }

    @Override
    public int getPinnedHeaderState(int groupPosition, int childPosition) {
        // Returns 2 for the last child of the group, 0 for the header row (child -1) of a
        // collapsed group, and 1 otherwise. With 3 children: child 2 gives 2, child 0 gives 1, and
        // -1 gives 0 if collapsed or 1 if expanded. With no children the last index is -1, so the
        // header row itself gives 2.
        return childPosition == getChildrenCount(groupPosition) - 1 ? 2
                : childPosition == -1 && !listView.isGroupExpanded(groupPosition)
                        ? 0 : 1;
    }

    @Override
    public int getHeaderState(int groupPosition) {
        // Groups without a stored entry read as 0.
        return headerStates.indexOfKey(groupPosition) >= 0
            ? headerStates.get(groupPosition)
            : 0;
    }

    @Override
    public void setHeaderState(int groupPosition, int state) {
        headerStates.put(groupPosition, state);
    }

}
