/*
 * Shows the About screen: initView sets the layout and a back-button title bar, and initData reads
 * the installed package's versionName and writes it into the version label.
 */
package cn.dorridex.jingwu;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

/**
 * 关于我们: a few lines on the app and its version.
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.activity_about_us);
		initTitleBar("关于我们", Constant.DEFAULT_LEFT_BACK, null);
	}

	@Override
	protected void initData() {
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A missing package or an empty versionName both fall back to showing 1.0, so the label
		// never reads null.
		setText(R.id.tv_version, "版本：" + (TextUtils.isEmpty(version) ? "1.0" : version));
	}

	@Override
	protected void processClick(View v) {}
}
