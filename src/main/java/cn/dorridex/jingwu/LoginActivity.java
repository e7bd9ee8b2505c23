/*
 * Handles sign-in. initData skips the form and opens MainActivity when the is_login preference is
 * set and a user token exists. Otherwise 登录 checks that phone and password are non-empty after
 * trimming and posts the login request. On success the returned LoginData is stored with
 * SharedPreference.saveUserData, and MainActivity replaces this screen. The register and
 * forgot-password links open their own screens.
 */
package cn.dorridex.jingwu;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.LoginData;
import cn.norvemex.purchase.network.BeanRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.SharedPreference;

/**
 * 登录 (launcher). With 自动登陆 on and a stored token it opens the main screen at once.
 */
public class LoginActivity extends BaseActivity {
	private EditText et_phone;
	private EditText et_password;
	/**
	 * Request id matched in onResponseSuccess.
	 */
	private final int REQUEST_LOGIN = 0;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_login);
		initTitleBar("登录", Constant.DEFAULT_LEFT_BACK, null);
		// the launcher has nothing to go back to
		findViewById(R.id.bt_title_left).setVisibility(View.INVISIBLE);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.bt_ok).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
		findViewById(R.id.tv_forget).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// A missing is_login key counts as true, so only an explicit false together with an empty
		// token brings up the form.
		if (SharedPreference.getBoolean(context, "is_login", true)
				&& !TextUtils.isEmpty(MyApplication.getInstance().getUserToken())) {
			startActivity(new Intent(context, MainActivity.class));
			// finish keeps the login screen off the back stack behind MainActivity.
			finish();
		}
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			String mobile = et_phone.getText().toString().trim();
			String pwd = et_password.getText().toString().trim();
			// Phone is checked before password, so with both empty only the phone prompt shows.
			if (TextUtils.isEmpty(mobile)) {
				showToast("请输入手机号");
			} else if (TextUtils.isEmpty(pwd)) {
				showToast("请输入密码");
			} else {
				requestLogin(mobile, pwd);
			}
			break;
		case R.id.tv_register:
			jumpToNextActivity(RegisterActivivty.class, false);
			break;
		case R.id.tv_forget:
			jumpToNextActivity(UpdatepswActivivty.class, false);
			break;
		}
	}

	private void requestLogin(String mobile, String pwd) {
		showProgressBar(null);
		BeanRequest<LoginData, DefaultMamahaoServerError> req = new BeanRequest<>(context, "", this, LoginData.class);
		req.setParam("apiCode", "_login_001");
		req.setParam("mobile", mobile);
		req.setParam("login_pwd", pwd);
		// The token is computed over the parameters set so far and then added, so any new
		// parameter must come before it.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_LOGIN, new ReqTag.Builder().handleSimpleRes(true));
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_LOGIN:
			SharedPreference.saveUserData(context, (LoginData) data);
			startActivity(new Intent(context, MainActivity.class));
			finish();
			break;
		}
	}
}
