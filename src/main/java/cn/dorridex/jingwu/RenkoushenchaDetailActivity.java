/*
 * Shows one population-review record passed in the "data" extra and lets the reviewer call its
 * phone number, open its photos full-size in a popup, and approve or reject it. initView wires the
 * click listeners, initData fills the text fields and image grid, and processClick sends taps
 * either to a call or to requestAgree. requestAgree posts the audit result under a request id,
 * which onResponseSuccess reads back to raise static flags on JingqingFragment and HomeFragment,
 * show a toast and close the screen.
 */
package cn.dorridex.jingwu;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.YesOrNoDialog;
import cn.norvemex.purchase.dialog.YesOrNoDialogEntity;
import cn.norvemex.purchase.domain.JingqingData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 人口审察详情
 */
public class RenkoushenchaDetailActivity extends BaseActivity {
	private JingqingData data;
	/**
	 * Read from the "isWait" extra, defaulting to true; false hides the view_bootom area in
	 * initData.
	 */
	private boolean isWait;
	/**
	 * Request ids passed to addRequestQueue and read back through tag.getReqId() in
	 * onResponseSuccess, so the two must stay distinct.
	 */
	private final int REQUEST_AGREE = 1;
	private final int REQUEST_DISAGREE = 2;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_renkoushencha_detail);
		initTitleBar("人口审查", Constant.DEFAULT_LEFT_BACK, null);
		findViewById(R.id.iv_call).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.tv_phone).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// The intent must carry a JingqingData here, because every field read below dereferences
		// it.
		data = (JingqingData) getIntent().getSerializableExtra("data");
		isWait = getIntentExtra("isWait", true);
		if(!isWait) {
			findViewById(R.id.view_bootom).setVisibility(View.GONE);
		}
		setText(R.id.tv_name, data.getPopulation_name());
		setText(R.id.tv_card, data.getPopulation_identification_num());
		// Sex code "1" shows male; any other value, null included, shows female, and the
		// constant-first equals cannot throw on null.
		setText(R.id.tv_sex, "1".equals(data.getPopulation_sex()) ? "男" : "女");
		setText(R.id.tv_phone, data.getPhone_num());
		// The grid only gets an adapter and click handler when the record has at least one image
		// URL.
		if(data.getPopulation_img() != null && data.getPopulation_img().size() > 0) {
			GridView listview = (GridView) findViewById(R.id.listview);
			listview.setAdapter(new CommonAdapter<String>(context, data.getPopulation_img(), R.layout.item_evalution_img) {
				@Override
				public void convert(BaseViewHolder holder,String itemData, final int position, final ViewGroup parent) {
					holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// pw and iv belong to this listener instance, so the popup is built on the first
				// tap and reused for every later tap.
				private PopupWindow pw;
				private ImageView iv;
				@Override
				public void onItemClick(AdapterView<?> arg0, final View arg1, final int position, long arg3) {
					if (pw == null) {
						View image = View.inflate(context, R.layout.image_view, null);
						iv = (ImageView) image.findViewById(R.id.image);
						// The popup height is 90% of the second value from getScreenSize, e.g.
						// 1920 gives (int) 1728.0 = 1728 pixels.
						pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
						pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
							}
						});
						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pw.dismiss();
							}
						});
						// Gives the popup a background, which older PopupWindow versions need
						// before an outside touch or Back dismisses it.
						pw.setBackgroundDrawable(new BitmapDrawable());
					}
					// The long-click listener is replaced on every tap so it captures the current
					// position; setting it once inside the null check would always save the first
					// image tapped.
					iv.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							saveImgAND(data.getPopulation_img().get(position));
							return true;
						}
					});
					ImageLoader.getInstance().displayImage(data.getPopulation_img().get(position), iv, ImageUtils.imgOptionsBig);
					// The popup is anchored on the title bar's parent view and centred on screen.
					pw.showAtLocation(((View) title_bar.getParent()), Gravity.CENTER, 0, 0);
				}
			});
		}
	}
	/**
	 * 通过或驳回
	 * 1：审核通过
	 * 3：审核驳回
	 */
	private void requestAgree(boolean isAgree) {
		showProgressBar(null);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(context, "", this);
		req.setParam("apiCode", "_renkou_auditing_001");
		req.setParam("id", data.getId());//人口数据id
		// The server status codes are strings, not numbers.
		req.setParam("status", isAgree ? "1" : "3");//状态
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		// The token is computed from req.getParam() at this point, after the four other parameters
		// are set and before the token key itself is added.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		// The request id follows isAgree so that onResponseSuccess can choose the matching toast.
		addRequestQueue(req, isAgree ? REQUEST_AGREE : REQUEST_DISAGREE, new ReqTag.Builder().handleSimpleRes(true));
	}
	
	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		// Both branches set the same three flags and finish; only the toast text differs.
		switch (tag.getReqId()) {
		case REQUEST_AGREE:
			JingqingFragment.isRefresh1 = true;
			JingqingFragment.isRefresh2 = true;
			HomeFragment.isChange = true;
			showToast("完成审核");
			finish();
			break;
		case REQUEST_DISAGREE:
			JingqingFragment.isRefresh1 = true;
			JingqingFragment.isRefresh2 = true;
			HomeFragment.isChange = true;
			showToast("驳回完成");
			finish();
			break;
		}
	}
	
	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		// The phone text and the call icon both dial the same number.
		case R.id.tv_phone:
		case R.id.iv_call:
			CommonUtils.readyCall(context, data.getPhone_num());
			break;
		// Approval is sent at once, while rejection below asks for confirmation first.
		case R.id.tv_ok:
			requestAgree(true);
			break;
		case R.id.tv_cancel:
			new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认驳回？", "取消", "确认"), new YesOrNoDialog.OnYesOrNoDialogClickListener() {
				
				@Override
				public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
					// Only BtnOk sends the rejection; any other button does nothing here.
					switch (yesOrNoType) {
					case BtnOk:
						requestAgree(false);
						break;
					}
				}
			}).show();
			break;
		}
	}
}
