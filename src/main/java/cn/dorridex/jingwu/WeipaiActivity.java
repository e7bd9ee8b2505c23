/*
 * Lets the user pick one or more people to delegate a report to, and returns their ids to the
 * screen that started it. initData builds one tab per allowed category from the user's level, each
 * tab a WeipaiFragment given its own type. The selection lives in selPerson and is changed through
 * addPerson and deletePerson. The title bar's right button joins the selection into one string and
 * finishes with RESULT_OK.
 */
package cn.dorridex.jingwu;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.dorridex.jingwu.fragment.WeipaiFragment;
import cn.norvemex.purchase.adapter.PageVPAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.widget.pagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class WeipaiActivity extends BaseActivity {
	/**
	 * Ids are kept in insertion order. Adding the same id twice stores it twice, and deletePerson
	 * then removes only one occurrence.
	 */
	public List<String> selPerson=new ArrayList<>();
	private ViewPager pager;
	private WeipaiFragment[] fargments;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_weipai);
		initTitleBar("求助爆料委派", Constant.DEFAULT_LEFT_BACK, "确定");
		setText(R.id.tv_paichusuo, getIntentExtra("station_name"));
		setText(R.id.tv_jingwushi, getIntentExtra("room_name"));
	}
	
	public void addPerson(String id){
		selPerson.add(id);
	}
	public void deletePerson(String id){
		selPerson.remove(id);
	}
	@Override
	protected void initData() {
		String[] tabTitle = null;
		// 按用户级别决定可委派的标签页
		switch (MyApplication.getInstance().getLevel()) {
		case 1:
			// Titles and fragments are paired by index, so both arrays must keep the same length
			// and order: level 1 maps tabs 0, 1 and 2 to types 2, 3 and 5.
			tabTitle = new String[]{"民警","协辅警","社区"};
			fargments = new WeipaiFragment[]{new WeipaiFragment(),new WeipaiFragment(),new WeipaiFragment()};			
			fargments[0].setType(2);
			fargments[1].setType(3);
			fargments[2].setType(5);
			break;
		case 2:
			tabTitle = new String[]{"协辅警","社区"};
			fargments = new WeipaiFragment[]{new WeipaiFragment(),new WeipaiFragment()};			
			fargments[0].setType(3);
			fargments[1].setType(5);
			break;
		case 3:
			tabTitle = new String[]{"社区"};
			fargments = new WeipaiFragment[]{new WeipaiFragment()};			
			fargments[0].setType(5);
			break;
		case 5:
			tabTitle = new String[]{"社区"};
			fargments = new WeipaiFragment[]{new WeipaiFragment()};			
			fargments[0].setType(5);
			break;
		default:
			break;
		}
		// Any level other than 1, 2, 3 or 5 leaves tabTitle null, so the pager gets no adapter and
		// the indicator is never linked.
		if (tabTitle!=null) {
			TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.tab_page_indicator);
			pager = (ViewPager) findViewById(R.id.tag_page_viewpager);
			pager.setAdapter(new PageVPAdapter(getSupportFragmentManager(), tabTitle, fargments));
			indicator.setViewPager(pager); // 关联viewpager
			
		}
	}
	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_right:
			// An empty selection blocks finishing, so the caller gets no result until at least one
			// id is chosen.
			if (selPerson.size()==0) {
				showToast("请至少选择一个委派对象");
			}else {
				StringBuilder sb = new StringBuilder();
				for(String d : selPerson){
					sb.append(",").append(d);
				}
				// Each id is prefixed with a comma and the first character is then dropped: ids 7
				// and 9 give ",7,9" and then "7,9". The string goes back as extra "id" on the
				// launching intent.
				setResult(Activity.RESULT_OK, getIntent().putExtra("id", sb.substring(1)));
				finish();
			}
			break;

		default:
			break;
		}
	}
}
