/*
 * Shows a three-tab screen in which each tab row, when clicked, recolors its label, shows its
 * divider and displays its fragment in one shared container. Clicks reach processClick, which
 * passes a tab index to changeTab. The three fragments are created once in initData. Only the
 * first is added at once; the others are added the first time their tab is chosen. After that,
 * fragments are hidden and shown rather than replaced, so each keeps its state. currentTabIndex is
 * the one piece of state that links the label, divider and fragment arrays.
 */
package cn.dorridex.jingwu;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.dorridex.jingwu.fragment.WaijidengjiFragment;
import cn.dorridex.jingwu.fragment.YijinghuodongFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

public class NanhuyijingActivity extends BaseActivity {

    /**
     * Indexed like tv_tabs and divides: entry i is the page for tab i. The entries are created
     * once and reused on every switch.
     */
    private Fragment[] fragmentPages;
    /**
     * Starts at the field default of 0, which matches fragmentPages[0], the only page added in
     * initData.
     */
    private int        currentTabIndex;
    private TextView[] tv_tabs;
    private View[]     divides;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_nanhuyijing);
        initTitleBar("南湖义警", Constant.DEFAULT_LEFT_BACK, null);
    }

    @Override
    protected void initData() {
        findViewById(R.id.ll_01).setOnClickListener(this);
        findViewById(R.id.ll_02).setOnClickListener(this);
        findViewById(R.id.ll_03).setOnClickListener(this);
        fragmentPages = new Fragment[3];
        fragmentPages[0] = new WaijidengjiFragment();
        fragmentPages[1] = new WaijidengjiFragment();
        // Pages 0 and 1 are separate WaijidengjiFragment instances. Below, both get type 16, but
        // page 0 gets status 2 and page 1 gets status 1, so they differ only in status.
        fragmentPages[2] = new YijinghuodongFragment();
        ((WaijidengjiFragment) fragmentPages[0]).setType(16);
        ((WaijidengjiFragment) fragmentPages[1]).setType(16);
        ((WaijidengjiFragment) fragmentPages[0]).setStatus(2);
        ((WaijidengjiFragment) fragmentPages[1]).setStatus(1);
        // Only page 0 is attached here. Pages 1 and 2 are attached lazily by changeTab.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentPages[0]).commit();
        tv_tabs = new TextView[3];
        tv_tabs[0] = findTextView(R.id.tv_01);
        tv_tabs[1] = findTextView(R.id.tv_02);
        tv_tabs[2] = findTextView(R.id.tv_03);
        divides = new View[3];
        divides[0] = findViewById(R.id.title_divide01);
        divides[1] = findViewById(R.id.title_divide02);
        divides[2] = findViewById(R.id.title_divide03);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.ll_01:
                changeTab(0);
                break;
            case R.id.ll_02:
                changeTab(1);
                break;
            case R.id.ll_03:
                changeTab(2);
                break;
        }
    }

    private void changeTab(int index) {
        // Clicking the tab that is already current does nothing, so no empty hide/show transaction
        // is committed.
        if (currentTabIndex != index) {
            tv_tabs[currentTabIndex].setTextColor(Color.parseColor("#333333"));
            divides[currentTabIndex].setVisibility(View.GONE);
            tv_tabs[index].setTextColor(Color.parseColor("#006de3"));
            divides[index].setVisibility(View.VISIBLE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(fragmentPages[currentTabIndex]);
            // The isAdded check stops a second add of the same fragment instance, which
            // FragmentManager rejects with an IllegalStateException.
            if (!fragmentPages[index].isAdded()) {
                ft.add(R.id.fragment_container, fragmentPages[index]);
            }
            ft.show(fragmentPages[index]).commit();
            // Updated only after the commit, so the next switch hides the page shown now.
            currentTabIndex = index;
        }
    }
}
