/*
 * Builds four WaijidengjiFragment pages that differ in their setStatus and setMem settings, and
 * switches among them in one container when one of four tabs is tapped. Page 0 is added in
 * initData; each other page is added the first time its tab is selected and is hidden or shown
 * after that. changeTab indexes tv_tabs, divides and fragmentPages with one position, so the three
 * arrays must stay in the same order as ll_01 to ll_04.
 */
package cn.dorridex.jingwu;

import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.dorridex.jingwu.fragment.WaijidengjiFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

/**
 * 外籍人员登记首页
 */
public class WaijidengjiActivity extends BaseActivity {
	
	private TextView[] tv_tabs;
	private View[] divides;
	private WaijidengjiFragment[] fragmentPages;
	
	/**
	 * Starts at 0, which matches page 0 being the one added first.
	 */
	private int currentTabIndex;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_waijidengji);
		initTitleBar("外籍登记", Constant.DEFAULT_LEFT_BACK, null);

	}

	@Override
	protected void initData() {
		findViewById(R.id.ll_01).setOnClickListener(this);
		findViewById(R.id.ll_02).setOnClickListener(this);
		findViewById(R.id.ll_03).setOnClickListener(this);
		findViewById(R.id.ll_04).setOnClickListener(this);
		fragmentPages = new WaijidengjiFragment[4];
		for (int i = 0; i < fragmentPages.length; i++) {
			fragmentPages[i] = new WaijidengjiFragment();
		}
		// Pages 0 and 1 both use status 2 and differ only in setMem(true) on page 1.
		fragmentPages[0].setStatus(2);
		fragmentPages[1].setStatus(2);
		fragmentPages[1].setMem(true);
		fragmentPages[2].setStatus(3);
		fragmentPages[3].setStatus(1);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentPages[0]).commit();
		// Index i of this array and of divides belongs to the same tab as fragmentPages[i].
		tv_tabs = new TextView[]{findTextView(R.id.tv_01), findTextView(R.id.tv_02), findTextView(R.id.tv_03), findTextView(R.id.tv_04)};
		divides = new View[]{findViewById(R.id.title_divide01), findViewById(R.id.title_divide02), findViewById(R.id.title_divide03), findViewById(R.id.title_divide04)};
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
		case R.id.ll_04:
			changeTab(3);
			break;
		}
	}
	private void changeTab(int position) {
		// Selecting the tab that is already current does nothing.
		if (currentTabIndex != position) {
			tv_tabs[currentTabIndex].setTextColor(Color.parseColor("#333333"));
			divides[currentTabIndex].setVisibility(View.GONE);
			tv_tabs[position].setTextColor(Color.parseColor("#006de3"));
			divides[position].setVisibility(View.VISIBLE);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(fragmentPages[currentTabIndex]);
			// A fragment is added only once, because adding one that is already added throws
			// IllegalStateException.
			if (!fragmentPages[position].isAdded()) {
				ft.add(R.id.fragment_container, fragmentPages[position]);
			}
			// Hiding and showing keeps every added page alive along with its state, instead of
			// replacing it.
			ft.show(fragmentPages[position]).commit();
			currentTabIndex = position;
		}
	}
}
