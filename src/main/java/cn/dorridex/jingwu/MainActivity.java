/*
 * Runs the three bottom tabs, 首页, 联防 and 我的, over one fragment container. initData creates all
 * three pages but attaches only the home page. changeTab recolours the tab labels and, in one
 * transaction, hides the current page, adds the target on first use and shows it. Pages are never
 * removed, so each keeps its state while hidden.
 */
package cn.dorridex.jingwu;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.LianfangParentFragment;
import cn.dorridex.jingwu.fragment.MyFragment;
import cn.norvemex.purchase.base.BaseActivity;

/**
 * Main screen after login: 首页 / 联防 / 我的, switched by hiding and showing the pages in one
 * container. Each page draws its own title bar.
 */
public class MainActivity extends BaseActivity {

    /**
     * Shares its index with tv_tabs: 0 is 首页, 1 is 联防 and 2 is 我的.
     */
    private Fragment[] fragmentPages;
    /**
     * Starts at 0, the page attached in initData.
     */
    private int        currentTabIndex;
    private TextView[] tv_tabs;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initData() {
        findViewById(R.id.ll_home).setOnClickListener(this);
        findViewById(R.id.ll_lianfang).setOnClickListener(this);
        findViewById(R.id.ll_my).setOnClickListener(this);
        fragmentPages = new Fragment[3];
        fragmentPages[0] = new HomeFragment();
        fragmentPages[1] = new LianfangParentFragment();
        fragmentPages[2] = new MyFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentPages[0]).commit();
        tv_tabs = new TextView[3];
        tv_tabs[0] = findTextView(R.id.tv_home);
        tv_tabs[1] = findTextView(R.id.tv_lianfang);
        tv_tabs[2] = findTextView(R.id.tv_my);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.ll_home:
                changeTab(0);
                break;
            case R.id.ll_lianfang:
                changeTab(1);
                break;
            case R.id.ll_my:
                changeTab(2);
                break;
        }
    }

    private void changeTab(int index) {
        if (currentTabIndex != index) {
            // The label being left turns grey and the chosen one blue; colours are set only on a
            // change, so the first colours come from the layout.
            tv_tabs[currentTabIndex].setTextColor(Color.parseColor("#999999"));
            tv_tabs[index].setTextColor(Color.parseColor("#006de3"));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(fragmentPages[currentTabIndex]);
            // Re-adding an attached fragment throws, so each page is added only on its first
            // visit.
            if (!fragmentPages[index].isAdded()) {
                ft.add(R.id.fragment_container, fragmentPages[index]);
            }
            ft.show(fragmentPages[index]).commit();
            currentTabIndex = index;
        }
    }
}
