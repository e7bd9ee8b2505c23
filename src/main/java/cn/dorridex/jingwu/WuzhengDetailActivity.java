/*
 * Shows one lodging record passed in the intent extra "data" and, while "isWait" is true, lets the
 * user approve or reject it on the server. Approving opens an overlay panel where the user types a
 * code in et_beizhu and/or picks one photo. bt_handle then either sends the code at once or first
 * runs PhotoAsyncTask to re-encode the photo, whose new paths go to requestAgree. Rejecting goes
 * through a confirm dialog into requestAgree(false, null). A successful reply of either kind
 * raises static refresh flags on JingqingFragment and HomeFragment and closes the screen.
 */
package cn.dorridex.jingwu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import cn.norvemex.purchase.utils.BitmapUtils;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.FileUtils;
import cn.norvemex.purchase.utils.ImageUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WuzhengDetailActivity extends BaseActivity {
	/**
	 * Request ids passed to addRequestQueue and matched again in onResponseSuccess to tell an
	 * approval from a rejection.
	 */
	private final int REQUEST_AGREE = 1;
	private final int REQUEST_DISAGREE = 2;
	private JingqingData data;
	/**
	 * Holds just the one audit image URL, so its grid has a single cell and every tap arrives with
	 * position 0.
	 */
	private List<String> audit_imgs;
	private boolean isWait;
	/**
	 * Local path of the photo picked in onActivityResult. When it is non-empty, bt_handle uploads
	 * the photo instead of sending only the code.
	 */
	private String card_img;
	private final static int REQUEST_CODE_CARD = 10;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_wuzheng_detail);
		initTitleBar("无证住宿", Constant.DEFAULT_LEFT_BACK, null);
		findViewById(R.id.tv_phone).setOnClickListener(this);
		findViewById(R.id.iv_call).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initData() {
		// setData, the phone buttons and requestAgree all dereference data directly, so this extra
		// has to be present.
		data = (JingqingData) getIntent().getSerializableExtra("data");
		// Defaults to true when the extra is absent. False hides view_bootom.
		isWait = getIntentExtra("isWait", true);
		if (!isWait) {
			findViewById(R.id.view_bootom).setVisibility(View.GONE);
		}else {
			findViewById(R.id.tv_ok).setOnClickListener(this);
			findViewById(R.id.tv_cancel).setOnClickListener(this);
		}
		setData();
	}

	private void setData() {
		// 设置数据
		setText(R.id.tv_name, this.data.getName());
		setText(R.id.tv_card, this.data.getId_number());
		setText(R.id.tv_sex, this.data.getSex());
		setText(R.id.tv_phone, this.data.getPhone());
		setText(R.id.tv_danwei, this.data.getHotel());
		setText(R.id.tv_beizhu, data.getRemarks());
		setText(R.id.tv_code, data.getCode(), "暂无");
		setText(R.id.tv_time, data.getCreate_time());
		// A null or empty image list hides the photo label, grid and divider instead of showing an
		// empty grid.
		if (data.getImg() != null && data.getImg().size() > 0) {
			GridView listview = (GridView) findViewById(R.id.listview);
			listview.setAdapter(new CommonAdapter<String>(context, data.getImg(),
					R.layout.item_evalution_img) {
				@Override
				public void convert(BaseViewHolder holder, String data, int position,
						ViewGroup parent) {
					holder.setImageByUrl(R.id.iv_img, data, ImageUtils.imgOptionsMiddle);
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// The popup and its image view are created on the first tap and reused for every
				// later tap on this grid.
				private PopupWindow pw;
				private ImageView iv;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position,
						long id) {
					if (pw == null) {
						View image = View.inflate(context, R.layout.image_view, null);
						iv = (ImageView) image.findViewById(R.id.image);
						// Full width, with a height of 0.9 times the second value from
						// CommonUtils.getScreenSize, truncated to int: 1920 gives 1728.
						pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT,
								(int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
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
					// Rebound on every tap so that a long press saves the image at the position
					// just opened, not the one from the first tap.
					iv.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							saveImgAND(data.getImg().get(position));
							return true;
						}
					});
					ImageLoader.getInstance().displayImage(data.getImg().get(position), iv,
							ImageUtils.imgOptionsBig);
					pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
				}
			});
		} else {
			findViewById(R.id.tv_photo_tag).setVisibility(View.GONE);
			findViewById(R.id.listview).setVisibility(View.GONE);
			findViewById(R.id.divider_15).setVisibility(View.GONE);
		}

		// The audit image section is shown only when the record has a non-empty audit image URL.
		// Otherwise its label, grid and divider are hidden.
		if (!TextUtils.isEmpty(data.getAudit_img())) {
			audit_imgs = new ArrayList<>();
			audit_imgs.add(data.getAudit_img());

			GridView listview = (GridView) findViewById(R.id.listview_code);
			listview.setAdapter(new CommonAdapter<String>(context, audit_imgs,
					R.layout.item_evalution_img) {
				@Override
				public void convert(BaseViewHolder holder, String data, int position,
						ViewGroup parent) {
					holder.setImageByUrl(R.id.iv_img, data, ImageUtils.imgOptionsMiddle);
				}
			});

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				private PopupWindow pw;
				private ImageView iv;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position,
						long id) {
					// The same lazy popup as the photo grid above, but kept separately for this
					// grid.
					if (pw == null) {
						View image = View.inflate(context, R.layout.image_view, null);
						iv = (ImageView) image.findViewById(R.id.image);
						pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT,
								(int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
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
							saveImgAND(audit_imgs.get(position));
							return true;
						}
					});
					ImageLoader.getInstance().displayImage(audit_imgs.get(position), iv,
							ImageUtils.imgOptionsBig);
					pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
				}
			});
		} else {
			findViewById(R.id.tv_code_img_tag).setVisibility(View.GONE);
			findViewById(R.id.listview_code).setVisibility(View.GONE);
			findViewById(R.id.divider_16).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds and queues the approve or reject call. isAgree picks the status "1" or "3" and the
	 * request id, and the typed code is always sent. A non-empty imgPaths becomes one comma-joined
	 * img value with one CommonUtils.getImg result per file: two files give ",a,b", which is cut
	 * to "a,b".
	 */
	private void requestAgree(boolean isAgree, List<String> imgPaths) {
		showProgressBar(null);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(
				context, "", this);
		req.setParam("apiCode", "_stayauth_001");
		req.setParam("id", this.data.getId());
		req.setParam("code", findTextView(R.id.et_beizhu).getText().toString().trim());
		if (imgPaths != null && imgPaths.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String imgPath : imgPaths) {
				sb.append(",").append(CommonUtils.getImg(new File(imgPath)));
			}
			req.setParam("img", sb.toString().substring(1));
		}
		req.setParam("status", isAgree ? "1" : "3");

		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		// The token is derived from the params set so far, so it must come after every other
		// setParam; a param added later would not be covered by it.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		// Success comes back through onResponseSuccess under REQUEST_AGREE or REQUEST_DISAGREE,
		// matching isAgree.
		addRequestQueue(req, isAgree ? REQUEST_AGREE : REQUEST_DISAGREE,
				new ReqTag.Builder().handleSimpleRes(true));
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
			case REQUEST_AGREE:
				// These static flags tell the list and home screens to reload when they next check
				// them, because this screen finishes right after.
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
		Intent intent = null;
		switch (v.getId()) {
			case R.id.tv_phone:
				CommonUtils.readyCall(context, data.getPhone());
				break;
			// view_mask gets this listener only once tv_ok has opened the panel. Tapping it closes
			// the mask and the panel without sending anything.
			case R.id.view_mask:
				findViewById(R.id.view_mask).setVisibility(View.GONE);
				findViewById(R.id.view_handle).setVisibility(View.GONE);
				break;
			case R.id.tv_ok:
				findViewById(R.id.view_mask).setVisibility(View.VISIBLE);
				// Listeners are attached each time the panel opens. view_handle gets one too, so
				// taps on it are consumed and match no case.
				findViewById(R.id.view_mask).setOnClickListener(this);
				findViewById(R.id.bt_handle).setOnClickListener(this);
				findViewById(R.id.iv_img01).setOnClickListener(this);
				findViewById(R.id.view_handle).setOnClickListener(this);
				findViewById(R.id.view_handle).setVisibility(View.VISIBLE);
				break;
			case R.id.tv_cancel:
				new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认驳回？", "取消",
						"确认"), new YesOrNoDialog.OnYesOrNoDialogClickListener() {

					@Override
					public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
						switch (yesOrNoType) {
							case BtnOk:
								requestAgree(false, null);
								break;

							default:
								break;
						}
					}
				}).show();
				break;
			case R.id.iv_call:
				CommonUtils.readyCall(context, data.getPhone());
				break;
			case R.id.iv_img01:
				// The picker is limited to one photo, and its result arrives in onActivityResult
				// under REQUEST_CODE_CARD.
				intent = new Intent(context, PickNativePics.class);
				intent.putExtra("picsLimit", 1);
				startActivityForResult(intent, REQUEST_CODE_CARD);
				break;
			case R.id.bt_handle:
				// With no photo, the code field must be filled. If both are empty, the toast shows
				// and the break skips hiding the panel, so it stays open for input.
				if (TextUtils.isEmpty(card_img)) {
					if(TextUtils.isEmpty(findTextView(R.id.et_beizhu).getText())){
						showToast("请输入住宿码或者上传授权书照片");
						break;
					}else {
						requestAgree(true, null);
					}
				} else {
					// With a photo, any typed code is still sent alongside it, and the request
					// waits until PhotoAsyncTask has written the re-encoded file.
					new PhotoAsyncTask().execute(card_img);
				}
				findViewById(R.id.view_mask).setVisibility(View.GONE);
				findViewById(R.id.view_handle).setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancelled picker that returns no data, leaves card_img
		// unchanged.
		if (data != null && requestCode == REQUEST_CODE_CARD) {
			if (data != null) {
				if (data.getStringArrayListExtra("photos") != null) {
					// Only the first path in "photos" is kept, in line with the picker limit of
					// one.
					card_img = data.getStringArrayListExtra("photos").get(0);
					findViewById(R.id.iv_img01_tag).setVisibility(View.GONE);
					showImage("file://" + card_img, findImageView(R.id.iv_img01),
							ImageUtils.imgOptionsMiddle);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open approval panel, and leaves the screen only when the mask is
		// hidden.
		if (findViewById(R.id.view_mask).getVisibility() == View.VISIBLE) {
			findViewById(R.id.view_mask).setVisibility(View.GONE);
			findViewById(R.id.view_handle).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Re-encodes the picked photos off the UI thread into the app image folder, then passes the
	 * new paths to requestAgree(true, ...) on the UI thread.
	 */
	public class PhotoAsyncTask extends AsyncTask<String, Void, List<String>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<String> doInBackground(String... params) {
			Bitmap bitmap = null;
			String imgName;
			String imgPath;
			File myCaptureFile;
			BufferedOutputStream bos;
			try {
				List<String> list = new ArrayList<String>();
				if (params != null && params.length > 0) {
					for (String path : params) {
						bitmap = BitmapUtils.getImage(path);
						// The file name is the current millis plus the source extension:
						// "/p/a.png" at 123456 becomes "123456.png". The content is written as
						// JPEG at quality 100 whatever that extension is.
						imgName = System.currentTimeMillis() + path.substring(path.lastIndexOf("."));
						imgPath = FileUtils.getImageFolder() + "/" + imgName;
						myCaptureFile = new File(imgPath);
						bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							bos.flush();
						} finally {
							// finally closes the stream even if compress or flush throws, and the
							// exception then falls through to the catch blocks below.
							bos.close();
						}
						list.add(imgPath);
					}
				}
				return list;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// The worker thread cannot show a toast itself, so it posts the toast to the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast("执行失败");
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast("执行失败");
					}
				});
			}
			// Reached only after a file error. onPostExecute then sends no approval.
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			// Empty params yield an empty list, which still approves the record but sends no img
			// param.
			requestAgree(true, result);
		}

	}
}
