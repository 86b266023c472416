package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's LinearLayoutManager: the two members the app calls, over the stand-in RecyclerView. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Index of the first row that lies wholly inside the visible part of the list, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getRowCount(); i++) {
            View row = recyclerView.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls the list so that the row of the given item is at its top. */
    public void scrollToPosition(int position) {
        View row = recyclerView == null ? null : recyclerView.getRow(position);
        if (row != null) {
            recyclerView.scrollTo(0, row.getTop());
        }
    }
}
