/*
 * Shows the signed-in user's profile and settings, and handles logout and the on/off duty switch.
 * On first visibility it fills in the avatar, nickname and job title from stored login data,
 * restores three check boxes from shared preferences and wires the click handlers. After that
 * setup, each resume re-requests the profile from the server. A click either writes a preference,
 * opens another screen, or sends a logout or duty request through the host activity's queue.
 * Replies come back to onResponseSuccess and onResponseFailure, keyed by the request ids below.
 */
package cn.dorridex.jingwu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dorridex.jingwu.AboutUsActivity;
import cn.dorridex.jingwu.LoginActivity;
import cn.dorridex.jingwu.PersonCenterActivivty;
import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.SuggestActivity;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.YesOrNoDialog;
import cn.norvemex.purchase.dialog.YesOrNoDialogEntity;
import cn.norvemex.purchase.domain.LoginData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.BeanRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.utils.SharedPreference;
import cn.norvemex.purchase.widget.MyCheckBox;

import com.netease.nim.chatroom.demo.DemoCache;
import com.netease.nim.chatroom.demo.im.config.AuthPreferences;
import com.netease.nim.chatroom.demo.inject.FlavorDependent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

public class MyFragment extends BaseFragment{
	
	/***
	 * 请求登出
	 */
	private final int REQUEST_LOGIN_OUT = 0;
	private final int REQUEST_OFFWORK = 1;
	private final int REQUEST_LOGIN = 3;
	/**
	 * CheckBox
	 */
	private MyCheckBox checkbox_wifi;
	private MyCheckBox checkbox_login;
	private MyCheckBox checkbox_work;
	
	/**
	 * Job titles are indexed by MyApplication's level. The level must lie between 0 and 5 or the
	 * lookup throws, and index 0 yields an empty title.
	 */
	public static String[] jobs = { "","派出所管理员" ,"民警" ,"协警" ,"公安局管理员","物业保安" };
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_my, container, false);
	}
	/**
	 * This flag is set only at the end of onFirstUserVisible, so onResume does nothing until the
	 * views and check boxes have been looked up.
	 */
	private boolean isActiv;
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		
	}
	
	/**
	 * This flag is public static so other screens can mark the profile as changed. It is cleared
	 * on first visibility and read in onResume to reload the avatar.
	 */
	public static boolean	isInfoChange;//个人资料是否有过变化
	
	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();
		// Cached login data is shown at once. The server copy arrives later through REQUEST_LOGIN
		// and overwrites it.
		LoginData userdata = SharedPreference.getUserData(context);
		baseActivity.showImage(userdata.getAvatar_url(), findImageView(R.id.iv_img),
				ImageUtils.getImageOptions(R.drawable.mmq_ic_weidenglu));
		setText(R.id.tv_name, userdata.getNickname());
		setText(R.id.tv_zhiwei, "职位："+jobs[MyApplication.getInstance().getLevel()]);

		checkbox_wifi = (MyCheckBox) findView(R.id.checkbox_wifi);
		checkbox_login = (MyCheckBox) findView(R.id.checkbox_login);
		checkbox_work = (MyCheckBox) findView(R.id.checkbox_work);
		
		// When nothing is stored, the Wi-Fi and auto-login boxes start checked and the duty box
		// starts unchecked.
		checkbox_wifi.setIsChecked(SharedPreference.getBoolean(context, "is_wifi", true));
		checkbox_login.setIsChecked(SharedPreference.getBoolean(context, "is_login", true));//自动登陆
		checkbox_work.setIsChecked(SharedPreference.getBoolean(context, "offwork", false));
		
		setText(R.id.tv_work, checkbox_work.isChecked() ? "上班中" : "下班中");
		
		// Users at level 1 get no duty row at all, so the work check box is never reachable for
		// them.
		if(MyApplication.getInstance().getLevel()==1) {
			findView(R.id.rl_work).setVisibility(View.GONE);
		}
		
		checkbox_wifi.setOnClickListener(this);
		checkbox_login.setOnClickListener(this);
		checkbox_work.setOnClickListener(this);
		
		findView(R.id.rela_about).setOnClickListener(this);
		findView(R.id.rela_suggest).setOnClickListener(this);	
		findView(R.id.rela_login_out).setOnClickListener(this);
		findView(R.id.view_person).setOnClickListener(this);
		isActiv = true;
		isInfoChange = false;
	}
	@Override
	public void onResume() {
		super.onResume();
		// When another screen has flagged a profile change, the avatar is reloaded from the stored
		// "avatar_url" value before the profile request below repaints it again.
		if(isInfoChange && isActiv){
			baseActivity.showImage(SharedPreference.getString(context, "avatar_url"), findImageView(R.id.iv_img),
					ImageUtils.getImageOptions(R.drawable.mmq_ic_weidenglu));
		}
		if(isActiv) {
			requestLogin();
		}
		
	}
	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.view_person://个人信息
			baseActivity.jumpToNextActivity(PersonCenterActivivty.class, false);
			break;
		case R.id.checkbox_wifi:
			// The Wi-Fi and auto-login boxes only persist the state the box reports at click time;
			// no server call is made.
			SharedPreference.saveToSP(context, "is_wifi", checkbox_wifi.isChecked());
			break;
		case R.id.checkbox_login:
			SharedPreference.saveToSP(context, "is_login", checkbox_login.isChecked());
			break;
		case R.id.rela_about:
			baseActivity.jumpToNextActivity(AboutUsActivity.class, false);
			break;
		case R.id.rela_suggest:
			baseActivity.jumpToNextActivity(SuggestActivity.class, false);
			break;
		case R.id.checkbox_work:
			// Going off duty (box currently checked) needs confirmation in a dialog. Only the OK
			// button sends the request, and cancel leaves the box and the preference unchanged.
			// Going on duty sends the request at once.
			if(checkbox_work.isChecked()) {
				YesOrNoDialog dialog = new YesOrNoDialog(
						context,
						new YesOrNoDialogEntity("下班后将收不到求助爆料信息，是否确认下班",
								"取消", "下班"),
						new YesOrNoDialog.OnYesOrNoDialogClickListener() {
							@Override
							public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
								switch (yesOrNoType) {
								case BtnOk:
									requestOffwork(); 
									break;
								default:
									break;
								}	
							}
				});
				dialog.show();
			} else {
				requestOffwork();
			}
			break;
		case R.id.rela_login_out://退出登陆
			requestLoginOut(); 
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the current profile as LoginData using the stored user token, without a progress
	 * bar.
	 */
	private void requestLogin() {
		BeanRequest<LoginData, DefaultMamahaoServerError> req = new BeanRequest<LoginData, DefaultMamahaoServerError>(
				context, "", this, LoginData.class, false);
		req.setParam("apiCode", "_user_wait_list_001");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		// The token is computed by NetworkManager over the parameters set so far, so it must be
		// added after all of them. The other requests follow the same order.
		String token = NetworkManager.getInstance().getPostToken(
				req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_LOGIN);
	}
	/**
	 * 登出请求
	 */
	private void requestLoginOut() {
		// A progress bar is shown here, and the reply lands in the REQUEST_LOGIN_OUT branches of
		// the handlers.
		baseActivity.showProgressBar(this);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(
				context, "", this);
		req.setParam("apiCode", "_logout_001");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		String token = NetworkManager.getInstance().getPostToken(
				req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_LOGIN_OUT, new ReqTag.Builder().handleSimpleRes(true));
	}
	
	/**
	 *下班上班
	 */
	private void requestOffwork() {
		baseActivity.showProgressBar(this);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(
				context, "", this);
		req.setParam("apiCode", "_offwork_001");
		// The flag sent reflects the box before the switch: "2" when it is checked, "1" when not.
		// The box itself is flipped only once the server answers successfully.
		req.setParam("offwork", checkbox_work.isChecked() ? "2" : "1");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		String token = NetworkManager.getInstance().getPostToken(
				req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_OFFWORK, new ReqTag.Builder().handleSimpleRes(true));
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_LOGIN_OUT:
			// Local user data is cleared and the login screen started before this activity
			// finishes. The IM token, image cache, flavour hooks, demo cache and IM session are
			// then reset, and the application alias is overwritten with a fixed value.
			SharedPreference.clearUserData(context);
			startActivity(new Intent(context, LoginActivity.class));//登陆页面
			getActivity().finish();
			AuthPreferences.saveUserToken("");
			DemoCache.getImageLoaderKit().clear(); // 清理图片缓存
			FlavorDependent.getInstance().onLogout();
			DemoCache.clear(); // 清除缓存
			NIMClient.getService(AuthService.class).logout();
			MyApplication.getInstance().setAlias("aa");
			break;
		case REQUEST_OFFWORK:
			// Flipping only on success keeps the box, the saved "offwork" preference and the label
			// in step with what the server accepted. On failure nothing here changes.
			checkbox_work.setIsChecked(!checkbox_work.isChecked());
			SharedPreference.saveToSP(context, "offwork", checkbox_work.isChecked());
			setText(R.id.tv_work, checkbox_work.isChecked() ? "上班中" : "下班中");
			break;
		case REQUEST_LOGIN:
			LoginData userdata = (LoginData) data;
			// The response is given the current user token before it is saved, so saving it does
			// not lose the token.
			userdata.setUserToken(MyApplication.getInstance().getUserToken());
			SharedPreference.saveUserData(context, userdata);
			baseActivity.showImage(userdata.getAvatar_url(), findImageView(R.id.iv_img),
					ImageUtils.getImageOptions(R.drawable.mmq_ic_weidenglu));
			setText(R.id.tv_name, userdata.getNickname());
			setText(R.id.tv_zhiwei, "职位："+jobs[MyApplication.getInstance().getLevel()]);
			// The duty box is restored from the saved preference, not from the response.
			checkbox_work.setIsChecked(SharedPreference.getBoolean(context, "offwork", false));
			setText(R.id.tv_work, checkbox_work.isChecked() ? "上班中" : "下班中");
			break;
		}
	}
	
	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error,
			AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
		switch (tag.getReqId()) {
		// A failed logout still clears local data and returns to the login screen, but skips the
		// IM, cache and alias resets done on success.
		case REQUEST_LOGIN_OUT:
			SharedPreference.clearUserData(context);
			startActivity(new Intent(context, LoginActivity.class));//登陆页面
			getActivity().finish();
			break;
		}
	}
	
}
