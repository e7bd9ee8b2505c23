/*
 * Lets a user create, view, edit or delete a site record made of a name, a phone number, a map
 * position and photos. In new mode the form starts from the app's current location with an empty
 * photo grid. In look mode it is filled from a serialized YibiaozhuData passed in the intent, and
 * its fields stay locked until the right title button switches to edit mode; after that the same
 * button asks to delete. Submitting splits the grid into remote URLs and local files, recompresses
 * the local files in PhotoAsyncTask, and then posts everything in one request. The save and delete
 * replies both arrive in onResponseSuccess, keyed by REQUEST_OPERATE or REQUEST_DELETE, and each
 * successful reply finishes the activity.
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

import cn.dorridex.jingwu.fragment.BiaozhuFragment;
import cn.dorridex.jingwu.fragment.YibiaozhuFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.YesOrNoDialog;
import cn.norvemex.purchase.dialog.YesOrNoDialogEntity;
import cn.norvemex.purchase.domain.YibiaozhuData;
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
import cn.norvemex.purchase.utils.ShowNativePics;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZhandianbiaozhuActivity extends BaseActivity {
	private ShowNativePics showNativePics;
	private List<String> imgUrlPaths;
	/**
	 * Upper bound on grid photos; also used to work out how many more pictures the picker may
	 * return.
	 */
	private int picsLimit = 9;
	/**
	 * Request ids passed to addRequestQueue and switched on in onResponseSuccess.
	 */
	private final int REQUEST_OPERATE = 1;
	private final int REQUEST_DELETE = 2;
	private GridView photos_gridview;
	/**
	 * Site position sent as site_latitude/site_longitude; set from the current location, from the
	 * passed data, or from the SelectSiteActivity result.
	 */
	private double lat, lon;
	private BiaozhuFragment mapFragment;
	/**
	 * isLookMode is read once from the intent; isEditMode turns true only when the title button is
	 * pressed in look mode.
	 */
	private boolean isLookMode,isEditMode;
	private YibiaozhuData yibiaozhuData;
	/**
	 * id is assigned only in look mode, so in new mode requestOperate passes it as null.
	 */
	private String id,phone;

	@Override
	protected void initView() {

		setContentView(R.layout.activity_zhandianbiaozhu);
		isLookMode = getIntentExtra("isLookMode", false);
		initTitleBar("站点标注", Constant.DEFAULT_LEFT_BACK, isLookMode ? "编辑"
				: "已标注");
		photos_gridview = (GridView) findViewById(R.id.photos_gridview);
		// 非查看模式的按钮监听
		if (!isLookMode) {
			// Assumes the application already holds a location; its coordinates become the
			// starting site position.
			AMapLocation aMapLocation = MyApplication.getInstance()
					.getLocation();
			setText(R.id.tv_address, aMapLocation.getAddress());
			lat = aMapLocation.getLatitude();
			lon = aMapLocation.getLongitude();
			// If the location carries no address, queryAddress is asked to resolve one from the
			// coordinates.
			if (TextUtils.isEmpty(MyApplication.getInstance().getLocation()
					.getAddress()))
				queryAddress(new LatLonPoint(lat, lon));
			findViewById(R.id.bt_map).setOnClickListener(this);
			findViewById(R.id.iv_position).setOnClickListener(this);
			findViewById(R.id.bt_ok).setOnClickListener(this);
			// initPicImgs must come first because it creates the showNativePics object that
			// refresh uses.
			initPicImgs();
			showNativePics.refresh();
		} else {
			// 查看模式的按钮监听
			yibiaozhuData = (YibiaozhuData) getIntent().getSerializableExtra(
					"data");
			lat = yibiaozhuData.getSite_latitude();
			lon = yibiaozhuData.getSite_longitude();
			id = yibiaozhuData.getId();
			findViewById(R.id.iv_call).setOnClickListener(this);
			findViewById(R.id.et_name).setEnabled(false);
			setText(R.id.et_name, yibiaozhuData.getSite_name());
			setText(R.id.tv_address, yibiaozhuData.getLocation_address());
			findViewById(R.id.et_phone).setEnabled(false);
			setText(R.id.et_phone, yibiaozhuData.getSite_phone());
			phone = yibiaozhuData.getSite_phone();
			findViewById(R.id.view_bottom).setVisibility(View.GONE);
			if (yibiaozhuData.getSite_img() != null
					&& yibiaozhuData.getSite_img().size() > 0) {
				// Read-only grid that loads each stored image URL; it is set up only when the
				// record has images.
				photos_gridview
						.setAdapter(new CommonAdapter<String>(
								context,
								yibiaozhuData.getSite_img(),
								R.layout.item_evalution_img) {

							@Override
							public void convert(BaseViewHolder holder,
									String itemData, int position,
									ViewGroup parent) {
								holder.setImageByUrl(R.id.iv_img, itemData,
										ImageUtils.imgOptionsMiddle);

							}

						});
				photos_gridview
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							// The popup and its image view are built on the first tap and reused
							// on later taps; each tap only rebinds the image and the long-click.
							private ImageView iv;
							private PopupWindow pw;

							@Override
							public void onItemClick(AdapterView<?> parent,
                                                    View view, final int position, long id) {
								if (pw == null) {
									View image = View.inflate(context,
											R.layout.image_view, null);
									iv = (ImageView) image
											.findViewById(R.id.image);
									pw = new PopupWindow(image,
											ViewGroup.LayoutParams.MATCH_PARENT,
											(int) (CommonUtils
													.getScreenSize(context)[1] * 0.9),
											true);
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
								// Set again on every tap so the long press saves the URL of the
								// photo tapped last, not the first one.
								iv.setOnLongClickListener(new View.OnLongClickListener() {
									
									@Override
									public boolean onLongClick(View v) {
										saveImgAND(yibiaozhuData.getSite_img().get(position));
										return true;
									}
								});
								ImageLoader.getInstance().displayImage(yibiaozhuData
										.getSite_img().get(position), iv,
										ImageUtils.imgOptionsBig);
								// Anchored centred on the title bar's parent view.
								pw.showAtLocation(
										(View) title_bar.getParent(),
										Gravity.CENTER, 0, 0);
							}
						});
			}
		}
		// 地图控件初始化
		mapFragment = new BiaozhuFragment();
		// Coordinates are final by this point, so the map fragment starts at the chosen site.
		mapFragment.setDatas(lat, lon);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mapFragment).commit();
	}

	/**
	 * Replaces any earlier item listener, including the look-mode popup viewer, with one that
	 * opens the picker.
	 */
	private void initPicImgs() {
		showNativePics = new ShowNativePics(this, photos_gridview, picsLimit);
		photos_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				// 最后一张为添加图片
				if (position == showNativePics.photoPaths.size() - 1
						&& showNativePics.lastPostion != -1) {
					// photoPaths includes the add tile, hence the +1: 4 photos plus the tile gives
					// size 5, so 9 - 5 + 1 = 5 more may be picked.
					getNativePics(picsLimit - showNativePics.photoPaths.size()
							+ 1);
				}

			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		// The title button has three roles: confirm delete in edit mode, switch to edit in look
		// mode, and otherwise open YishangchuanActivity.
		case R.id.bt_title_right:
			if(isEditMode){
				new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认删除？", "取消","确认"),
						new YesOrNoDialog.OnYesOrNoDialogClickListener() {
							@Override
							public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
								// Only the confirm button triggers deletion; any other choice just
								// closes the dialog.
								switch (yesOrNoType) {
								case BtnOk:
									requestDelete();
									break;
								default:
									break;
								}
							}
						}).show();
				break;
			}
			if(isLookMode){
				isEditMode = true;
				bt_title_right.setText("删除");
				findViewById(R.id.bt_map).setOnClickListener(this);
				findViewById(R.id.iv_position).setOnClickListener(this);
				findViewById(R.id.bt_ok).setOnClickListener(this);
				findViewById(R.id.et_name).setEnabled(true);
				findViewById(R.id.et_phone).setEnabled(true);
				findViewById(R.id.view_bottom).setVisibility(View.GONE);
				findViewById(R.id.view_bottom).setVisibility(View.VISIBLE);
				// Rebuilds the grid as an editable ShowNativePics seeded with the existing image
				// URLs, so they can be kept or removed.
				initPicImgs();
				showNativePics.resetPhotos(yibiaozhuData.getSite_img());
				break;
			}
			startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 8));
			break;
		case R.id.iv_call:
			CommonUtils.readyCall(context, phone);
			break;
		case R.id.iv_position:
			reLocation();
			break;
		case R.id.bt_map:
			startActivityForResult(new Intent(context,
					SelectSiteActivity.class).putExtra("lat", lat).putExtra(
					"lon", lon), 200);
			break;
		case R.id.bt_ok:
			// Name and phone must both be non-empty before anything is compressed or sent.
			if (TextUtils.isEmpty(findTextView(R.id.et_name).getText())) {
				showToast("请输入站点名称");
				break;
			}
			if (TextUtils.isEmpty(findTextView(R.id.et_phone).getText())) {
				showToast("请输入手机号码");
				break;
			}
			ArrayList<String> photoPaths = new ArrayList<>();
			// Kept in a field because requestOperate may run later, from PhotoAsyncTask, and still
			// needs the remote URLs.
			imgUrlPaths = new ArrayList<>();
			for (String path : showNativePics.photoPaths) {
				if(path.contains("http://")){
					imgUrlPaths.add(path);
				}else{
					photoPaths.add(path);
				}
			}
			// Drops the add tile so it is not treated as a file; a full grid shows none.
			if (!photoPaths.isEmpty() && photoPaths.get(photoPaths.size() - 1).equals("add_photo"))
				photoPaths.remove(photoPaths.size() - 1);
			// With no local photo left there is nothing to compress, and only the remote URLs go
			// out in site_img.
			if (photoPaths.isEmpty()) {
				requestOperate(null);
				break;
			}
			// The progress bar stays up through compression; onPostExecute hides it only if
			// compression fails.
			showProgressBar(null);
			String[] imgs = new String[photoPaths.size()];
			for (int i = 0; i < imgs.length; i++) {
				imgs[i] = photoPaths.get(i);
			}
			new PhotoAsyncTask().execute(imgs);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 100 is the photo picker and code 200 is SelectSiteActivity; resultCode is not
		// checked, only whether data came back.
		if (requestCode == 100) {
			if (data == null || data.getStringArrayListExtra("photos") == null)
				return;
			ArrayList<String> photoPaths = data
					.getStringArrayListExtra("photos");
			showNativePics.resetPhotos(photoPaths);
		}
		if (requestCode == 200 && data != null) {
			// The default values apply only when the result has no coordinate extras.
			lat = data.getDoubleExtra("lat", 30.26);
			lon = data.getDoubleExtra("lon", 120.19);
			// Moves the map to the picked point and shows the address from the "addresss" extra.
			mapFragment.setDatas(lat, lon);
			setText(R.id.tv_address, data.getStringExtra("addresss"));
		}
	}

	/**
	 * 获得本地选择图片
	 */
	private void getNativePics(int picsNumLimit) {
		// Request code 100 sends the picked photos back to onActivityResult, where they replace
		// the grid contents.
		startActivityForResult(
				new Intent(this, PickNativePics.class).putExtra("picsLimit",
						picsNumLimit), 100);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/**
	 * 网络请求
	 */
	private void requestDelete() {
		showProgressBar(null);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(
				context, "", this);
		req.setParam("apiCode", "_sitedelete_001");
		req.setParam("id", id);
		req.setParam("userToken",MyApplication.getInstance().getUserToken());
		// The token is computed over all params set so far, so it has to be added last.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);

		addRequestQueue(req, REQUEST_DELETE, new ReqTag.Builder()
				.handleSimpleRes(true));
	}

	/**
	 * list holds compressed local files from PhotoAsyncTask, or null when only remote URLs are
	 * present.
	 */
	private void requestOperate(final List<String> list) {
		showProgressBar(null);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(
				context, "", this);
		req.setParam("apiCode", "_siteset_001");
		req.setParam("id", id);
		req.setParam("site_longitude", lon + "");
		req.setParam("site_latitude", lat + "");
		req.setParam("site_name", findTextView(R.id.et_name).getText()
				.toString().trim());
		req.setParam("site_phone", findTextView(R.id.et_phone).getText()
				.toString().trim());
		// Builds a comma-joined list of uploaded local images followed by the remote URLs, then
		// strips the leading comma; e.g. ",A,u" becomes "A,u". If both are empty, site_img is left
		// out.
		StringBuilder imgs = new StringBuilder();
		if (list != null) {
			for (String img : list) {
				imgs.append(",").append(CommonUtils.getImg(new File(img)));
			}
		}
		if (imgUrlPaths != null && imgUrlPaths.size() > 0) {
			for (String img:imgUrlPaths) {
				imgs.append(",").append(img);
			}
		}
		if (!TextUtils.isEmpty(imgs) && imgs.length() > 1)
			req.setParam("site_img", imgs.toString().substring(1));
		// The location_* fields come from the device's current location, not the chosen site; both
		// address params take the same tv_address text.
		req.setParam("location_longitude", MyApplication.getInstance().getLocation()
				.getLongitude() + "");
		req.setParam("location_latitude", MyApplication.getInstance().getLocation()
				.getLatitude() + "");
		req.setParam("location_address", findTextView(R.id.tv_address).getText()
				.toString().trim());
		req.setParam("site_address", findTextView(R.id.tv_address).getText()
				.toString().trim());
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		String token = NetworkManager.getInstance()
				.getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_OPERATE, new ReqTag.Builder()
				.handleSimpleRes(true));
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		// A successful save in edit mode flags the list fragment to refresh; in new mode it opens
		// YishangchuanActivity exactly as the title button does.
		case REQUEST_OPERATE:
			if (isEditMode) {
				YibiaozhuFragment.isRefresh = true;
			}else {
				startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 8));
			}
			showToast("上传成功");
			finish();
			break;
		case REQUEST_DELETE:
			YibiaozhuFragment.isRefresh = true;
			showToast("删除成功");
			finish();
			break;
		}
	}

	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
	}

	/**
	 * 压缩图片，上传
	 */
	public class PhotoAsyncTask extends AsyncTask<String, Void, List<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<String> doInBackground(String... params) {
			try {
				List<String> list = new ArrayList<>();
				if (params != null && params.length > 0)
					for (String path : params) {
						Bitmap bitmap = BitmapUtils.getImage(path);
						// The name is the current millis plus the original extension, e.g.
						// "/x/a.png" becomes "12345.png" even though the content is JPEG.
						String name = System.currentTimeMillis()
								+ path.substring(path.lastIndexOf("."));
						String filePath = FileUtils.getImageFolder() + "/" + name;
						File myCaptureFile = new File(filePath);
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(myCaptureFile));
						// The finally block closes the stream even if compress or flush throws.
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							bos.flush();
						} finally {
							bos.close();
						}
						list.add(filePath);
					}
				// On an I/O error this shows a toast and returns null, and onPostExecute then saves
				// nothing.
				return list;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Toasts must be posted to the UI thread because doInBackground runs off it.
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
			return null;
		}

		@Override
		protected void onPostExecute(List<String> list) {
			super.onPostExecute(list);
			if (list == null) {
				hideProgressBar(null);
				return;
			}
			requestOperate(list);
		}
	}

}
