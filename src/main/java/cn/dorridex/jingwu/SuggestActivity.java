/*
 * Sends feedback text: the submit button trims the input, warns when it is empty, and otherwise
 * posts it with the user token. On success it shows a toast and closes the screen.
 */
package cn.dorridex.jingwu;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.utils.Constant;

/**
 * 意见反馈: sends the typed text to the server.
 */
public class SuggestActivity extends BaseActivity {
	private EditText et_content;
	/**
	 * Request id matched in onResponseSuccess.
	 */
	private final int REQUEST_SUGGEST = 0;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_suggest);
		initTitleBar("意见反馈", Constant.DEFAULT_LEFT_BACK, null);
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.bt_ok).setOnClickListener(this);
	}

	@Override
	protected void initData() {}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			// Trimming makes input that holds only spaces count as empty.
			String content = et_content.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				showToast("请输入反馈内容");
			} else {
				requestSuggest(content);
			}
			break;
		}
	}

	private void requestSuggest(String content) {
		showProgressBar(null);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
		req.setParam("apiCode", "_suggest_001");
		req.setParam("content", content);
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		// The token is derived from the parameters set so far and added last, so any new parameter
		// must come before it.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_SUGGEST, new ReqTag.Builder().handleSimpleRes(true));
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_SUGGEST:
			// Only the success path closes the screen; otherwise the typed text stays for another
			// try.
			showToast("提交成功");
			finish();
			break;
		}
	}
}
