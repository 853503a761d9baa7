/*
 * Draws a copy of the current group's header over the top of an expandable list. Every scroll and
 * layout runs updateHeader, which maps the first visible row to its group and child, asks the
 * adapter for a state, rebinds the adapter's group view into headerView, measures it to the list's
 * inner width and places it; dispatchDraw then paints it over the rows. The header is never added
 * as a child, so it is only drawn. Without a PinnedHeaderAdapter no header shows.
 */
package com.vellelix.cleanmyphone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list that keeps the header of the group being scrolled through pinned at its
 * top. The pinned header is the adapter's own group view; the next group's row pushes it up.
 * The adapter must implement {@link PinnedHeaderAdapter}.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView
        implements AbsListView.OnScrollListener {

    /**
     * What the list asks of its adapter about the pinned header; the adapter also keeps a state
     * per group (1 expanded, 0 collapsed).
     */
    public interface PinnedHeaderAdapter {
        /**
         * @param childPosition -1 when the first visible row is the group row itself
         * @return 0 no header, 1 header at the top, 2 header pushed up by the next group
         */
        int getPinnedHeaderState(int groupPosition, int childPosition);

        int getHeaderState(int groupPosition);

        void setHeaderState(int groupPosition, int state);
    }

    private static final int PINNED_HEADER_GONE = 0;
    private static final int PINNED_HEADER_PUSHED_UP = 2;

    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list listens to its own scrolling; a listener set later from outside replaces this
        // one, and the header then moves only on layout.
        setOnScrollListener(this);
    }

    private PinnedHeaderAdapter getPinnedAdapter() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        return adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureHeader();
        }
    }

    private void measureHeader() {
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Exact inner width and unspecified height, so the header takes its own natural height;
        // the width is kept at zero or more when padding exceeds the measured width.
        headerView.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateHeader();
    }

    /**
     * Works out which group's header is pinned and where, from the first visible row.
     */
    private void updateHeader() {
        PinnedHeaderAdapter pinnedAdapter = getPinnedAdapter();
        int firstPosition = getFirstVisiblePosition();
        if (pinnedAdapter == null || getChildCount() == 0) {
            headerVisible = false;
            return;
        }
        long packed = getExpandableListPosition(firstPosition);
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        // The group is negative when the first visible row is neither a group row nor a child row.
        if (group < 0) {
            headerVisible = false;
            return;
        }
        int state = pinnedAdapter.getPinnedHeaderState(group, child);
        if (state == PINNED_HEADER_GONE) {
            headerVisible = false;
            return;
        }
        // The pinned header is the adapter's group view, bound again so it follows the data.
        headerView = getExpandableListAdapter().getGroupView(group, isGroupExpanded(group), headerView, this);
        // headerView goes back to the adapter as the convert view, and is measured again after
        // each rebind since the new data may change its height.
        measureHeader();
        int top = 0;
        if (state == PINNED_HEADER_PUSHED_UP) {
            // The first visible row is the group's last child: the header ends with it.
            int bottom = getChildAt(0).getBottom();
            // Example: a 120 px header and a row ending at 80 px give top -40, so only the
            // header's lower 80 px show and it slides out with the row; a row ending at 120 or
            // below leaves it at 0.
            if (bottom < headerHeight) {
                top = bottom - headerHeight;
            }
        }
        headerView.layout(getPaddingLeft(), top, getPaddingLeft() + headerWidth, top + headerHeight);
        headerVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            canvas.save();
            // View.draw paints at the origin, so the canvas is moved to the header's laid-out
            // position; drawing after the children puts it above them.
            canvas.translate(headerView.getLeft(), headerView.getTop());
            headerView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateHeader();
        invalidate();
    }
}
