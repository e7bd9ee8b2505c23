/*
 * Hosts a JingliFragment as a contact picker, calling setOnItemClickListener(true) and setType(0)
 * on it before it is added to fragment_container; the title bar's right button closes the screen.
 */
package cn.dorridex.jingwu;

import android.view.View;

import cn.dorridex.jingwu.fragment.JingliFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

public class SelContactActivity extends BaseActivity {
	@Override
	protected void initView() {
		setContentView(R.layout.activity_chat_history);
		initTitleBar("选择联系人", Constant.DEFAULT_LEFT_BACK, "取消");
		JingliFragment fragment = new JingliFragment();
		fragment.setOnItemClickListener(true);
		fragment.setType(0);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_right:
			finish();
			break;
		}
	}
}
