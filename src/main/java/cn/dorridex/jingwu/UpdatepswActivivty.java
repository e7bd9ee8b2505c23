/*
 * Resets the login password using a phone number and an SMS code. Each of the three text watchers
 * re-runs checkButtonIsOk on every edit to enable or disable bt_ok, and the phone watcher also
 * makes the code button usable only for a valid number while no countdown runs. A tap on the code
 * button sends requestCode; on success handleCheckcode starts a one-second Timer that counts
 * countDown down on the UI thread and then restores the button. bt_ok sends requestRegister, whose
 * success closes the screen. countDown == 60 serves both the watcher and the timer as the marker
 * that no countdown is running.
 */
package cn.dorridex.jingwu;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.LoginData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.BeanRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.Constant;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//修改密码
/**
 * @Description 找回密码/密码修改
 */
public class UpdatepswActivivty extends BaseActivity {
	private EditText et_phone;
	private EditText et_password;
	private EditText et_checkcode;
	private Button bt_ok;
	private Button bt_check_code;

	/**
	 * Drives the resend countdown; it is null while idle and is cancelled in onDestroy.
	 */
	private Timer sendCodeThread;
	/**
	 * Seconds left before a resend; 60 means idle, and the timer puts it back to 60 when it
	 * reaches 0.
	 */
	private int countDown = 60;
	/**
	 * Request ids that onResponseSuccess uses to tell the password change from the SMS request.
	 */
	private final int REQUEST_REGISTER = 0;
	private final int REQUEST_CODE = 1;
	
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_update_psw);
		initTitleBar(getString(R.string.update_psw), Constant.DEFAULT_LEFT_BACK, null);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		et_checkcode = (EditText) findViewById(R.id.et_checkcode);
		et_password.setHint(getString(R.string.reset_psw));
		
		
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_check_code = (Button) findViewById(R.id.bt_check_code);
		bt_ok.setOnClickListener(this);
		bt_check_code.setOnClickListener(this);
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// onTextChanged runs after the edit is applied, so reading the field here sees the
				// new content.
				setButtonState(checkButtonIsOk());
				String str = et_phone.getText().toString().trim();
					if (!TextUtils.isEmpty(str) && isPhone(str)) {
						// While a countdown runs (countDown below 60), the code button stays
						// disabled even for a valid number.
						if (countDown == 60) {//如果没有发送倒计时
							bt_check_code.setClickable(true);
							bt_check_code.setBackgroundResource(R.drawable.bt_bottom_yellow);
						}else {
							bt_check_code.setClickable(false);
							bt_check_code.setBackgroundResource(R.drawable.bt_bottom_gray_normal);
						}
					}else {
						bt_check_code.setClickable(false);
						bt_check_code.setBackgroundResource(R.drawable.bt_bottom_gray_normal);
					}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		et_checkcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setButtonState(checkButtonIsOk());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		et_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setButtonState(checkButtonIsOk());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	protected void initData() {}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			// The values are trimmed the same way checkButtonIsOk trimmed them when it enabled
			// this button.
			requestRegister(et_phone.getText().toString().trim(), et_checkcode.getText().toString().trim(), et_password.getText().toString().trim());
			break;
		case R.id.bt_check_code:
			// The number is checked again here, so an invalid number sends no SMS request even if
			// the button was clickable.
			if(isPhone(et_phone.getText().toString().trim())) {
				requestCode(et_phone.getText().toString().trim());
			}
			break;
		}
	}
	/**
	 * true enables bt_ok on a yellow background; false disables it on gray.
	 */
	private void setButtonState(boolean b) {
		if (b) {
			bt_ok.setEnabled(true);
			bt_ok.setBackgroundResource(R.drawable.bt_bottom_yellow);
		} else {
			bt_ok.setEnabled(false);
			bt_ok.setBackgroundResource(R.drawable.bt_bottom_gray);
		}
	}
	/**
	 * All three fields must be non-empty, the phone must pass isPhone, the code must be exactly 4
	 * trimmed characters and the password at least 6, e.g. "12345" fails and "123456" passes.
	 */
	private boolean checkButtonIsOk() {
		boolean result = false;
		String str = et_phone.getText().toString().trim();
		if (!TextUtils.isEmpty(str)) {
			str = et_checkcode.getText().toString().trim();
			if (!TextUtils.isEmpty(str)) {
				str = et_password.getText().toString().trim();
				if (!TextUtils.isEmpty(str)) {
					// 密码至少6位，验证码4位
					if (isPhone(et_phone.getText().toString().trim()) && et_password.getText().toString().trim().length() >= 6 && et_checkcode.getText().toString().trim().length() == 4) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	private boolean isPhone(String phoneNumbers) {
		// An optional leading 0, then 1 and ten digits: "13812345678" and "013812345678" match,
		// "1381234567" (10 digits) does not.
		String str = "^0?1[0-9]{10}$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(phoneNumbers);
		boolean b = m.matches();
		return b;
	}
	/**倒计时**/
	private void handleCheckcode() {
		// Hides the spinner that requestCode showed.
		hideProgressBar(null);
		bt_check_code.setClickable(false);
		bt_check_code.setBackgroundResource(R.drawable.bt_bottom_gray_normal);
		// A new Timer is made when none is held; the countdown's end cancels and clears the field,
		// and a cancelled Timer cannot take new tasks.
		if (sendCodeThread == null) {
			sendCodeThread = new Timer();
		}
		// The first tick runs at once and shows 60s; the label then steps down to 1s, and the 61st
		// tick, about 60 seconds after the first, restores the button.
		sendCodeThread.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on a background thread, so the views and countDown are only
				// touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (countDown == 0) {
							sendCodeThread.cancel();
							sendCodeThread = null;
							countDown = 60;
							bt_check_code.setText(context.getString(R.string.send_again));
							bt_check_code.setClickable(true);
							bt_check_code.setBackgroundResource(R.drawable.bt_bottom_yellow);
						} else {
							bt_check_code.setText(context.getString(R.string.rest) + countDown + "s");
							countDown--;
						}
					}
				});
			}
		}, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from posting UI updates after the activity is destroyed.
		if (sendCodeThread != null) {
			sendCodeThread.cancel();
			sendCodeThread = null;
		}
	}

	// API接口获取数据===============================================================================
	// 修改密码
	private void requestRegister(String mobile, String code, String loginPass) {
		showProgressBar(null);
		BeanRequest<LoginData, DefaultMamahaoServerError> req = new BeanRequest<>(context, "", this, LoginData.class, false);
		req.setParam("apiCode", "_set_pwd_003");
		req.setParam("mobile", mobile);//手机号
		req.setParam("code", code);//验证码
		req.setParam("newPwd", loginPass);//登录密码
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		// The token is computed from the parameters set so far, so it comes after them and is
		// added last.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_REGISTER, new ReqTag.Builder().handleSimpleRes(true));
	}
	
	//获取验证码
	private void requestCode(String mobile) {
		showProgressBar(null);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
		// Unlike requestRegister, this request sends no userToken.
		req.setParam("apiCode", "_sms_002");
		req.setParam("mobile", mobile);
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_CODE, new ReqTag.Builder().handleSimpleRes(true));
	}
	
	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_REGISTER:
			showToast("执行成功");
			finish();
			break;
		case REQUEST_CODE:
			// The countdown only starts after a successful response, so a failed request leaves
			// the code button usable.
			handleCheckcode();
			break;
		}
	}
	
	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
	}
	
}
