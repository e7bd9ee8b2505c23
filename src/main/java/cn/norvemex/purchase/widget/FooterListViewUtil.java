package cn.norvemex.purchase.widget;

import android.widget.AbsListView;

/**
 * Load-more support for lists: see MyListView.
 */
public class FooterListViewUtil {

    public static interface FooterScrollListener {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        /** The last row was reached while more pages can be loaded. */
        void onSrollToBottom();

        void onScrollStateChanged(AbsListView view, int scrollState);
    }
}
