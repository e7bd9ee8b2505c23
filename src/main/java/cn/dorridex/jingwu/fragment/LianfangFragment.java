/*
 * Hosts three JingliFragment pages behind three tabs: a default one and two with types 1 and 2.
 * onFirstUserVisible wires the tab clicks and adds only the first page. changeTab hides the
 * current page, adds the target page the first time it is chosen, shows it, and moves the
 * highlight colour and divider to the new tab. Hiding and showing, rather than replacing, keeps
 * each page's state between tab switches.
 */
package cn.dorridex.jingwu.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.base.BaseFragment;

public class LianfangFragment extends BaseFragment {

    private TextView[] tv_tabs;
    private View[] divides;

    /**
     * Starts at 0, which matches jingliFragment being the page added first.
     */
    private int currentTabIndex;

    private Fragment[] fragmentPages;
    private JingliFragment jingliFragment;
    private JingliFragment shequFragment;
    private JingliFragment zhandianFragment;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_lianfang, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        findView(R.id.ll_01).setOnClickListener(this);
        findView(R.id.ll_02).setOnClickListener(this);
        findView(R.id.ll_03).setOnClickListener(this);

        // setType is not called, so this page keeps JingliFragment's default type.
        jingliFragment = new JingliFragment();

        shequFragment = new JingliFragment();
        shequFragment.setType(1);
        zhandianFragment = new JingliFragment();
        zhandianFragment.setType(2);
        // Index-aligned with tv_tabs, divides and the 0 to 2 indices used in processClick.
        fragmentPages = new Fragment[]{jingliFragment, shequFragment, zhandianFragment};

        // Only the first page is added here; the other pages are added the first time their tab is
        // chosen.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_container, jingliFragment).commit();


        tv_tabs = new TextView[]{findTextView(R.id.tv_01), findTextView(R.id.tv_02), findTextView(R.id.tv_03)};
        divides = new View[]{findView(R.id.title_divide01), findView(R.id.title_divide02), findView(R.id.title_divide03)};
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
        // Choosing the current tab again does nothing, so there are no repeated transactions.
        if (currentTabIndex != index) {
            tv_tabs[currentTabIndex].setTextColor(Color.parseColor("#333333"));
            divides[currentTabIndex].setVisibility(View.GONE);

            tv_tabs[index].setTextColor(Color.parseColor("#006de3"));
            divides[index].setVisibility(View.VISIBLE);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.hide(fragmentPages[currentTabIndex]);
            // The isAdded check keeps a page from being added twice after its first selection.
            if (!fragmentPages[index].isAdded()) {
                ft.add(R.id.fragment_container, fragmentPages[index]);
            }
            ft.show(fragmentPages[index]).commit();
            currentTabIndex = index;
        }
    }
}
