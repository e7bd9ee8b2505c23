/*
 * Builds one equal-width TextView tab per page of the ViewPager's adapter inside a horizontal
 * scroll view. A tab tap moves the pager, and the pager's page-change callback recolours the tabs,
 * so both paths meet in select. setViewPager needs the pager to have its adapter already; calling
 * it again rebuilds the tabs.
 */
package cn.norvemex.purchase.widget.pagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs titled by the pager adapter's getPageTitle; the current page's tab is blue.
 */
public class TabPageIndicator extends HorizontalScrollView {

    private final LinearLayout tabs;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to the full width when the tabs are narrower.
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(final ViewPager pager) {
        // Removes the tabs of an earlier call so they are not doubled.
        tabs.removeAllViews();
        // The count is read once here; pages added later get no tab until setViewPager runs again.
        PagerAdapter adapter = pager.getAdapter();
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(15);
            tab.setPadding(pad, pad, pad, pad);
            // A final copy of i for the anonymous listener.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(index);
                }
            });
            // Zero width with weight 1 gives each tab an equal share.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // This setter keeps one listener, replacing any set on the pager before.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Colours the tabs for the page shown now, since no page-change event has come yet.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(i == position ? 0xff006de3 : 0xff333333);
        }
    }
}
