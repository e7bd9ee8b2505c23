/*
 * Displays one record passed in the intent's "data" extra: its text fields, plus two optional
 * image grids (cert_img and head_imgs), each with its own popup that shows a tapped image at
 * larger size. Tapping the popup image closes it and a long press saves that image. When the
 * isWait flag reads true, a request is sent for the record, and on success static flags are set on
 * JingqingFragment and HomeFragment. Both the phone text and the call icon start a call to the
 * record's phone number.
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

public class ZukeDengjiDetailActivity extends BaseActivity {
	private JingqingData data;
	/**
	 * Request id that onResponseSuccess matches against to recognise the reply to requestAgree.
	 */
	private final int REQUEST_AGREE = 1;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_zukexinxi_detail);
		initTitleBar("租客信息", Constant.DEFAULT_LEFT_BACK, null);
		findViewById(R.id.iv_call).setOnClickListener(this);
		findViewById(R.id.tv_phone).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// The record must be in the intent before setData runs, because setData and requestAgree
		// read it without a null check.
		data = (JingqingData) getIntent().getSerializableExtra("data");
		setData();
		// getIntentExtra is given true as its second argument alongside the "isWait" key; when it
		// yields true, the request is sent right after the fields are filled.
		if(getIntentExtra("isWait", true)){
			requestAgree();
		}
	}
	private void setData(){
		setText(R.id.tv_name, data.getName());
		setText(R.id.tv_card, data.getId_number());
		setText(R.id.tv_sex, data.getSex());
		setText(R.id.tv_phone, data.getPhone());
		setText(R.id.tv_address, data.getAddress());
		setText(R.id.tv_state, data.getInjoin());
		// A null or empty list takes the else branch, which hides the label, the grid and the
		// divider rather than leaving an empty section.
		if(data.getCert_img()!=null && data.getCert_img().size()>0){
			final GridView listview = (GridView) findViewById(R.id.listview_card);
			listview.setAdapter(new CommonAdapter<String>(context, data.getCert_img(), R.layout.item_evalution_img) {
				@Override
				public void convert(BaseViewHolder holder, String item,
						int position, ViewGroup parent) {
					holder.setImageByUrl(R.id.iv_img, item, ImageUtils.imgOptionsMiddle);
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				// Fields of this listener instance, created on the first tap and reused
				// afterwards, so this grid only ever has one popup.
				private PopupWindow pw;
				private ImageView iv;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position,
						long id) {
					if(pw==null){
						View image = View.inflate(context, R.layout.image_view, null);
						iv=(ImageView)image.findViewById(R.id.image);
						// The popup height is 90% of the second value from getScreenSize,
						// truncated by the int cast; for example, 1920 gives 1728.
						pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1]*0.9), true);//为了获取到焦点，必须把 focusable 设置为true
						pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
							
							@Override
							public void onDismiss() {
								
							}
						});
						// A tap on the large image closes the popup; this is set once, since it
						// does not depend on the position.
						iv.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                        pw.dismiss();
		                    }
		                });
						// An older platform behaviour is that a PopupWindow with no background
						// does not close on an outside touch or on back, so a background is set.
						pw.setBackgroundDrawable(new BitmapDrawable());
					}
					// This listener is replaced on every tap so it captures the current position;
					// inside the null check it would keep saving the first image tapped.
					iv.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							saveImgAND(data.getCert_img().get(position));
							return true;
						}
					});
					ImageLoader.getInstance().displayImage(data.getCert_img().get(position),iv,ImageUtils.imgOptionsBig);
					// The popup is centred over the title bar's parent view, not over the tapped
					// cell.
					pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
				}
			});
		}else{
			findViewById(R.id.tv_card_img_tag).setVisibility(View.GONE);
			findViewById(R.id.listview_card).setVisibility(View.GONE);
			findViewById(R.id.divider_7).setVisibility(View.GONE);
		}

		// Same layout as the certificate grid, with a separate popup and listener so the two grids
		// do not share state.
		if(data.getHead_imgs() !=null && data.getHead_imgs().size()>0){
			final GridView listview = (GridView) findViewById(R.id.listview_photo);
			listview.setAdapter(new CommonAdapter<String>(context, data.getHead_imgs(), R.layout.item_evalution_img) {
				@Override
				public void convert(BaseViewHolder holder, String item,
						int position, ViewGroup parent) {
					holder.setImageByUrl(R.id.iv_img, item, ImageUtils.imgOptionsMiddle);
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				private PopupWindow pw;
				private ImageView iv;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position,
						long id) {
					if(pw==null){
						View image = View.inflate(context, R.layout.image_view, null);
						iv=(ImageView)image.findViewById(R.id.image);
						pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1]*0.9), true);//为了获取到焦点，必须把 focusable 设置为true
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
						pw.setBackgroundDrawable(new BitmapDrawable());
					}
					iv.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							saveImgAND(data.getHead_imgs().get(position));
							return true;
						}
					});
	
					ImageLoader.getInstance().displayImage(data.getHead_imgs().get(position),iv,ImageUtils.imgOptionsBig);
					pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
				}
			});
		}else{
			// This section is hidden the same way when there are no head images.
			findViewById(R.id.tv_photo_tag).setVisibility(View.GONE);
			findViewById(R.id.listview_photo).setVisibility(View.GONE);
			findViewById(R.id.divider_5).setVisibility(View.GONE);
		
		}
	}
	/**
	 * Parameters go in first, because the token is computed from the parameter map as it stands
	 * and then added last.
	 */
	private void requestAgree(){
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(context, "", this);
		req.setParam("apiCode", "_looklog_001");
		req.setParam("id", data.getId());
		req.setParam("type", "2");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		
		// Tagged with REQUEST_AGREE so the success handler can tell this reply apart.
		addRequestQueue(req, REQUEST_AGREE,new ReqTag.Builder().handleSimpleRes(true));
	}
	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_AGREE:
			// The static flags are set only on success; a failed request leaves them unchanged.
			JingqingFragment.isRefresh1=true;
			JingqingFragment.isRefresh2=true;
			HomeFragment.isChange=true;
			break;

		default:
			break;
		}
	}
	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error,
			AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
	}
	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.tv_phone:
			CommonUtils.readyCall(context, data.getPhone());
			break;
		// This case falls through to default, which only breaks, so it behaves exactly like
		// tv_phone.
		case R.id.iv_call:
			CommonUtils.readyCall(context, data.getPhone());
		default:
			break;
		}
	}
	
}
