/*
 * Collects an identity-card number, a phone number and one photo for each accompanying person, or
 * in look mode shows such records read-only with tappable photos. Each row in ll_proples and the
 * ImageData at the same index in img_paths describe the same person, and num counts the rows;
 * addView and the delete handler keep these three aligned. On confirm, processClick validates
 * every row and PhotoAsyncTask rewrites the chosen photos as JPEG files off the main thread.
 * onPostExecute then attaches them Base64-encoded, stores the list as JSON in
 * XunluoPanchaActivity.pator_person_info and returns the row count as the result.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.domain.TongxingData;
import cn.norvemex.purchase.domain.XunluoData;
import cn.norvemex.purchase.utils.Base64;
import cn.norvemex.purchase.utils.BitmapUtils;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.FileUtils;
import cn.norvemex.purchase.utils.ImageUtils;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class XunluoTingxingActivity extends BaseActivity {

	/**
	 * Number of editable person rows now shown; processClick caps it at 26 so titles[num] stays in
	 * range.
	 */
	private int num = 0;

	private boolean isLookMode;// 是否为查询模式

	private LinearLayout ll_proples;

	private GridView photos_gridview;

	/**
	 * One entry per person row, in row order, and also the grid adapter's backing list. img_path
	 * is a local path in edit mode, a URL in look mode, and empty while no photo is picked.
	 */
	private ArrayList<ImageData> img_paths = new ArrayList<ImageData>();
	private CommonAdapter<ImageData> adapter;

	private List<TongxingData> datas;

	/**
	 * Letter suffixes for row labels, indexed by row position; its 26 entries bound how many rows
	 * can exist.
	 */
	private String[] titles = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };

	public class ImageData {
		String img_path;
		String text;

		public ImageData(String img_path, String text) {
			this.img_path = img_path;
			this.text = text;
		}

	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_xunluotongxing_detail);
		ll_proples = (LinearLayout) findViewById(R.id.ll_proples);
		photos_gridview = (GridView) findViewById(R.id.photos_gridview);
		// Defaults to false, so the screen opens editable unless the caller asks otherwise; in
		// look mode the title bar gets no "增加" button.
		isLookMode = getIntentExtra("isLookMode", false);
		initTitleBar("同行人员信息", Constant.DEFAULT_LEFT_BACK, isLookMode ? null : "增加");
		findViewById(R.id.bt_ok).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		if (isLookMode) {// 查看模式
			findViewById(R.id.view_bottom).setVisibility(View.GONE);
			// Look mode reads the records from the serialized "datas" extra and builds rows with
			// disabled fields and hidden delete icons. Each image URL goes into img_paths under
			// the same label as its row.
			List<TongxingData> pator_person_info = ((XunluoData) getIntent()
					.getSerializableExtra("datas")).getPator_person_info();
			for (int i = 0; i < pator_person_info.size(); i++) {
				View v = View.inflate(context, R.layout.item_xunluo_tongxing,
						null);
				ll_proples.addView(v);
				((TextView) v.findViewById(R.id.tv_title)).setText("同行人员"
						+ titles[i]);
				TextView et_card = (TextView) v.findViewById(R.id.et_card);
				et_card.setEnabled(false);
				et_card.setText(pator_person_info.get(i).getIdentification_num());
				TextView et_phone = (TextView) v.findViewById(R.id.et_phone);
				et_phone.setEnabled(false);
				et_phone.setText(pator_person_info.get(i).getPhone_num());
				v.findViewById(R.id.iv_del).setVisibility(View.GONE);
				img_paths.add(new ImageData(pator_person_info.get(i).getImg(),
						"同行人员" + titles[i]));
			}
		} else {
			// Edit mode starts with the "num" extra's count of empty rows, one by default.
			int initNum = getIntentExtra("num", 1);
			for (int i = 0; i < initNum; i++) {
				addView(i);
			}
		}
		adapter = new CommonAdapter<ImageData>(context, img_paths,
				R.layout.item_xunluo_img) {

			@Override
			public void convert(BaseViewHolder holder, ImageData itemData,
					int position, ViewGroup parent) {
				// Edit-mode paths come from the on-device picker and look-mode paths are URLs, so
				// each needs a different loader.
				if (!isLookMode) {
					holder.setImageBySDcard(R.id.iv_img, itemData.img_path,
							ImageUtils.imgOptionsMiddle);
				} else {
					holder.setImageByUrl(R.id.iv_img, itemData.img_path,
							ImageUtils.imgOptionsMiddle);
				}
				holder.setText(R.id.tv_name, itemData.text);
			}
		};
		photos_gridview.setAdapter(adapter);
		photos_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The popup and its ImageView are created on the first tap and reused afterwards; only
			// the long-press target and the shown image change per tap.
			private PopupWindow pw;
			private ImageView iv;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				if (isLookMode) {
					if (!TextUtils.isEmpty(img_paths.get(position).img_path)) {
						if (pw == null) {
							View image = View.inflate(context,
									R.layout.image_view, null);
							iv = (ImageView) image.findViewById(R.id.image);
							pw = new PopupWindow(image,
									ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils
											.getScreenSize(context)[1] * .9),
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
						}
						// Re-registered on every tap so a long press saves the image at the tapped
						// position rather than the one from the first tap.
						iv.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								saveImgAND(img_paths.get(position).img_path);
								return true;
							}
						});
						ImageLoader.getInstance().displayImage(
								img_paths.get(position).img_path, iv,
								ImageUtils.imgOptionsBig);
						pw.setBackgroundDrawable(new BitmapDrawable());
						pw.showAtLocation(
								(View) title_bar.getParent(),
								Gravity.CENTER, 0, 0);
					}
				} else {// 点击拍照选照片
					// The grid position is passed as the request code so onActivityResult knows
					// which ImageData to update.
					startActivityForResult(new Intent(context,
							PickNativePics.class).putExtra("picsLimit", 1),
							position);
				}
			}
		});
	}

	/**
	 * Appends the row for index i and a matching empty ImageData, then increments num. Callers
	 * pass the next free index so the row, the entry and the label stay in step.
	 */
	private void addView(int i) {
		View v = View.inflate(context, R.layout.item_xunluo_tongxing, null);
		ll_proples.addView(v);
		((TextView) v.findViewById(R.id.tv_title)).setText("同行人员"
				+ titles[i]);
		View del = v.findViewById(R.id.iv_del);
		// The tag holds the row index as a string and is rewritten after each deletion, because
		// removing a row shifts every later index down by one.
		del.setTag(i + "");
		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The last remaining row cannot be deleted.
				if (num != 1) {
					int p = Integer.valueOf((String) v.getTag());
					ll_proples.removeViewAt(p);
					img_paths.remove(p);
					adapter.notifyDataSetChanged();
					num--;
					// Relabels the remaining rows so the letters stay contiguous: deleting B from
					// A, B, C leaves rows labelled A and B with tags 0 and 1.
					for (int j = 0; j < num; j++) {
						View c = ll_proples.getChildAt(j);
						((TextView) c.findViewById(R.id.tv_title))
								.setText("同行人员" + titles[j]);
						c.findViewById(R.id.iv_del).setTag(j + "");
						img_paths.get(j).text = "同行人员" + titles[j];
					}
				}
			}
		});
		img_paths.add(new ImageData("", "同行人员" + titles[i]));
		num++;
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_right:
			// 26 matches the size of titles.
			if (num < 26) {
				addView(num);
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.bt_ok:
			datas = new ArrayList<TongxingData>();
			// Stops at the first row with a missing or malformed value and toasts that row's
			// letter, so nothing is submitted until every row passes. A card number must have 15
			// or 18 characters.
			for (int i = 0, size = img_paths.size(); i < size; i++) {
				View view = ll_proples.getChildAt(i);
				String identification_num = ((TextView) view
						.findViewById(R.id.et_card)).getText().toString();
				if (TextUtils.isEmpty(identification_num)) {
					showToast("请输入同行人员" + titles[i] + "的身份证号码");
					return;
				}
				if (identification_num.length() !=15 && identification_num.length() != 18) {
					showToast("请输入正确的同行人员" + titles[i] + "的身份证号码");
					return;
				}
				String phone_num = ((TextView) view.findViewById(R.id.et_phone))
						.getText().toString();
				if (TextUtils.isEmpty(phone_num)) {
					showToast("请输入同行人员" + titles[i] + "的手机号码");
					return;
				}
				if (!CommonUtils.isPhone(phone_num)) {
					showToast("请输入正确的同行人员" + titles[i] + "的手机号码");
					return;
				}
				datas.add(new TongxingData(identification_num, phone_num));
			}
			showProgressBar(null);
			// Paths are passed in row order so the task's result list lines up index by index with
			// datas.
			String arr[] = new String[img_paths.size()];
			for (int i = 0; i < img_paths.size(); i++) {
				arr[i] = img_paths.get(i).img_path;
			}
			new PhotoAsyncTask().execute(arr);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getStringArrayListExtra("photos") != null
				&& data.getStringArrayListExtra("photos").size() > 0) {
			String img = data.getStringArrayListExtra("photos").get(0);
			// requestCode is the grid position given when the picker was started; only the first
			// returned photo is used.
			img_paths.get(requestCode).img_path = img;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the whole file into a buffer sized by available() and returns its Base64 text.
	 */
	private String getImage(File file) {
		// 将图片转换成二进制数据
		InputStream in;
		byte[] data = null;
		try {
			in = new FileInputStream(file);
			data = new byte[in.available()];
			in.read(data);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 对二进制数据进行Base64编码
		return Base64.encode(data);
	}

	public class PhotoAsyncTask extends AsyncTask<String, Void, List<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<String> doInBackground(String... params) {
			try {
				List<String> list = new ArrayList<String>();
				if (params != null && params.length > 0) {
					// An empty path maps to an empty string so the output keeps one entry per row.
					// Any other photo is decoded by BitmapUtils.getImage and rewritten at JPEG
					// quality 100 into the image folder, named from the current time plus the
					// original extension.
					for (String path : params) {
						if (TextUtils.isEmpty(path)) {
							list.add("");
						} else {
							Bitmap bitmap = BitmapUtils.getImage(path);
							String name = System.currentTimeMillis()
									+ path.substring(path.lastIndexOf("."));
							String filePath = FileUtils.getImageFolder() + "/"
									+ name;
							File myCaptureFile = new File(filePath);
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(myCaptureFile));
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
									bos);
							bos.flush();// 在关闭流前需要调用flush()方法更新数据
							bos.close();
							list.add(filePath);
						}
					}
				}
				return list;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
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
			// Reached only after a failure toast; onPostExecute treats null as failure and submits
			// nothing.
			return null;
		}

		@Override
		protected void onPostExecute(List<String> list) {
			super.onPostExecute(list);
			// 图片处理失败时已提示，不再提交
			if (list == null) {
				hideProgressBar(null);
				return;
			}
			// Only rows with a produced file get an image; the rest are left unchanged before
			// serialization.
			for (int i = 0; i < img_paths.size(); i++) {
				if (!TextUtils.isEmpty(list.get(i))) {
					datas.get(i)
							.setImg(getImage(new File(list.get(i))));
				}
			}
			// 将对象转化为json
			XunluoPanchaActivity.pator_person_info = new Gson().toJson(datas);
			hideProgressBar(null);
			// The caller receives the person count as a string under "pator_person_num"; the
			// records themselves travel through the static field.
			setResult(RESULT_OK,
					getIntent().putExtra("pator_person_num",
							String.valueOf(datas.size())));
			finish();
		}
	}
}
