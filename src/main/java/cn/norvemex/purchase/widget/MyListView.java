package cn.norvemex.purchase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a "加载中..." footer that asks for the next page when the last row is reached.
 */
public class MyListView extends ListView {

    private FooterListViewUtil.FooterScrollListener listener;
    private TextView footer;
    private boolean loadMore;
    private int footerState;
    private boolean bottomReported;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards scroll events to l; enableLoadMore turns on onSrollToBottom, showFooter adds the footer.
     */
    public void setOnMyScrollListener(FooterListViewUtil.FooterScrollListener l, boolean enableLoadMore, boolean showFooter) {
        listener = l;
        loadMore = enableLoadMore;
        if (showFooter && footer == null) {
            footer = new TextView(getContext());
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            footer.setPadding(0, pad, 0, pad);
            footer.setGravity(Gravity.CENTER);
            footer.setTextColor(0xff999999);
            footer.setText("加载中...");
            addFooterView(footer, null, false);
        }
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // once per state: the next page is asked for only after the last one was handled
                if (loadMore && footerState == 1 && !bottomReported && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    bottomReported = true;
                    listener.onSrollToBottom();
                }
            }
        });
    }

    /**
     * 1: more pages can be loaded; 2: everything is loaded.
     */
    public void setFooterState(int state) {
        footerState = state;
        bottomReported = false;
        if (footer != null) {
            footer.setText(state == 2 ? "没有更多了" : "加载中...");
        }
    }
}
