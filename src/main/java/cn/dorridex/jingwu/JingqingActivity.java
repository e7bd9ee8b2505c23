/*
 * Hosts two JingqingFragment pages of the same report type, one filtered to status 2 and one to
 * status 1, and switches between them with two tab headers. initData builds both pages, attaches
 * only the first, and collects the tab labels and underline views. Clicks on the tab containers
 * call changeTab, which recolours the labels, moves the underline and hides one page while showing
 * the other. The second page is added on its first selection and then kept, so each keeps its
 * state across switches.
 */
package cn.dorridex.jingwu;

import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

/**
 * One kind of report ("type" extra, titled by "title") in two tabs: 待处理 (status 2) and 已处理 (status 1).
 */
public class JingqingActivity extends BaseActivity {

	/**
	 * The three arrays share one index: 0 is the status-2 tab, 1 the status-1 tab.
	 */
	private TextView[] tv_tabs;
	private View[] divides;
	private JingqingFragment[] fragmentPages;
	/**
	 * Index of the visible page; starts at 0, matching the page attached in initData.
	 */
	private int currentTabIndex;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_jingqing);
		initTitleBar(getIntentExtra("title"), Constant.DEFAULT_LEFT_BACK, null);
	}

	@Override
	protected void initData() {
		findViewById(R.id.ll_01).setOnClickListener(this);
		findViewById(R.id.ll_02).setOnClickListener(this);
		// Type defaults to 1 when the extra is absent; both pages get the same type.
		int type = getIntentExtra("type", 1);
		fragmentPages = new JingqingFragment[2];
		for (int i = 0; i < fragmentPages.length; i++) {
			fragmentPages[i] = new JingqingFragment();
			fragmentPages[i].setType(type);
		}
		fragmentPages[0].setStatus(2);
		fragmentPages[1].setStatus(1);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentPages[0]).commit();
		tv_tabs = new TextView[]{findTextView(R.id.tv_01), findTextView(R.id.tv_02)};
		divides = new View[]{findViewById(R.id.title_divide01), findViewById(R.id.title_divide02)};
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
		}
	}

	private void changeTab(int position) {
		if (currentTabIndex != position) {
			tv_tabs[currentTabIndex].setTextColor(Color.parseColor("#333333"));
			divides[currentTabIndex].setVisibility(View.GONE);
			tv_tabs[position].setTextColor(Color.parseColor("#006de3"));
			divides[position].setVisibility(View.VISIBLE);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(fragmentPages[currentTabIndex]);
			// Adding a fragment that is already added throws, so it is added only on its first
			// visit and merely shown afterwards.
			if (!fragmentPages[position].isAdded()) {
				ft.add(R.id.fragment_container, fragmentPages[position]);
			}
			ft.show(fragmentPages[position]).commit();
			currentTabIndex = position;
		}
	}
}
