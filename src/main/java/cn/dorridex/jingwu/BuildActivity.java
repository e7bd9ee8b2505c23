/*
 * Drives a form screen for publishing a new activity. The user picks a police station, then a room
 * belonging to that station, then start and end times from bottom-sheet wheel dialogs. They also
 * fill in text fields and attach up to three local photos. Station and room lists are fetched on
 * the first tap, cached as "name+id" strings, and split back into a NameIdData when the user
 * confirms a choice. Choosing a different station clears the room text and the cached room list,
 * so rooms are fetched again for the new station. Publishing validates the fields in a fixed
 * order, compresses any photos on a background task, and sends one request whose success closes
 * the screen.
 */
package cn.dorridex.jingwu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.dorridex.jingwu.fragment.YijinghuodongFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.NameIdData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.BitmapUtils;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.FileUtils;
import cn.norvemex.purchase.utils.ShowNativePics;
import cn.norvemex.purchase.widget.PickerView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 新建活动
 */
public class BuildActivity extends BaseActivity {
	private TextView tv_paichusuo;
	private TextView tv_jingwushi;
	private TextView tv_start_time;
	private TextView tv_end_time;
	private GridView photos_gridview;
	private ShowNativePics showNativePics;
	/**
	 * Starts empty and is emptied whenever a different station is confirmed; an empty list is the
	 * signal to fetch rooms from the server.
	 */
	private List<String> jingwushiDatas = new ArrayList<String>();
	/**
	 * Stays null until a station fetch returns at least one item; null makes the next tap request
	 * the list.
	 */
	private List<String> paichusuoDatas;
	/**
	 * Maximum number of photos; it is passed to ShowNativePics and used to work out how many more
	 * the picker may return.
	 */
	private int picsLimit = 3;
	/**
	 * Request ids are matched against tag.getReqId() in onResponseSuccess, so the three values
	 * must stay distinct.
	 */
	private final int REQUEST_POLICE_DATAS = 3;// 派出所列表
	private final int REQUEST_JINGWUSHI_DATAS = 4;// 警务室列表
	private final int REQUEST_AGREE = 1;// 新建活动
	/**
	 * An empty id means nothing is chosen yet. On confirm the field is replaced by a new object
	 * rather than mutated.
	 */
	private NameIdData selPolice = new NameIdData();// 记录选中的派出所
	private NameIdData selJingwushi = new NameIdData();// 记录选中的警务室

	@Override
	protected void initView() {
		// The layout must be set before any of the view lookups below.
		setContentView(R.layout.activity_build);

		// The right-hand title text is the publish action, handled under R.id.bt_title_right in
		// processClick.
		initTitleBar("新建活动", Constant.DEFAULT_LEFT_BACK, "发布");

		tv_paichusuo = findTextView(R.id.tv_paichusuo);
		tv_jingwushi = findTextView(R.id.tv_jingwushi);
		tv_start_time = findTextView(R.id.tv_start_time);
		tv_end_time = findTextView(R.id.tv_end_time);

		// Each of the four rows routes its clicks to processClick through this activity.
		findViewById(R.id.rela_paichusuo).setOnClickListener(this);
		findViewById(R.id.rela_jingwushi).setOnClickListener(this);
		findViewById(R.id.rela_start_time).setOnClickListener(this);
		findViewById(R.id.rela_end_time).setOnClickListener(this);

		photos_gridview = (GridView) findViewById(R.id.photos_gridview);
		// Needs photos_gridview assigned first, since ShowNativePics is built on it.
		initPicImgs();
	}

	@Override
	protected void initData() {

	}

	private void initPicImgs() {
		// The publish code treats a trailing "add_photo" entry in photoPaths as a placeholder
		// rather than a real photo.
		showNativePics = new ShowNativePics(this, photos_gridview, picsLimit);

		photos_gridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only the last cell opens the picker, and only when lastPostion is not
						// -1. The count is the number of free slots: with limit 3 and photoPaths
						// of size 2 (one photo plus the last cell), 3 - 2 + 1 = 2 more may be
						// picked.
						if (position == showNativePics.photoPaths.size() - 1
								&& showNativePics.lastPostion != -1) {
							getNativePics(picsLimit
									- showNativePics.photoPaths.size() + 1);
						}
					}
				});
	}

	/**
	 * 选择本地相册图片
	 * 
	 * @param picsNumLimit
	 */
	private void getNativePics(int picsNumLimit) {
		// Request code 100 is the one onActivityResult checks; the "picsLimit" extra caps how many
		// images the picker may return.
		startActivityForResult(
				new Intent(this, PickNativePics.class).putExtra("picsLimit",
						picsNumLimit), 100);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);// 切换动画
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result for request 100 that carries a "photos" list is handed to resetPhotos; a
		// return with null data leaves the grid as it was.
		if (data != null && requestCode == 100) {
			if (data != null
					&& data.getStringArrayListExtra("photos") != null) {
				ArrayList<String> photoPaths = data
						.getStringArrayListExtra("photos");
				showNativePics.resetPhotos(photoPaths);
			}
		}
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_right:// 发布
			// Checks run in order and stop at the first failure with a single toast.
			if (TextUtils.isEmpty(selPolice.getId())) {
				showToast("请选择所在派出所");
			} else if (TextUtils.isEmpty(selJingwushi.getId())) {
				showToast("请选择所在警务室");
			} else if (TextUtils.isEmpty(tv_start_time.getText())) {
				showToast("请选择开始时间");
			} else if (TextUtils.isEmpty(tv_end_time.getText())) {
				showToast("请选择结束时间");
			} else if (dateToStamp(tv_start_time.getText().toString() + ":00") >= dateToStamp(tv_end_time
					.getText().toString() + ":00")) {
				showToast("开始时间不得晚于结束时间");
			} else if (TextUtils.isEmpty(findTextView(R.id.et_name).getText())) {
				showToast("请输入活动名称");
			} else if (TextUtils.isEmpty(findTextView(R.id.et_content)
					.getText())) {
				showToast("请输入活动内容");
			} else if (TextUtils.isEmpty(findTextView(R.id.et_number).getText())) {
				showToast("请输入所需人数");
			} else if (Integer.valueOf(findTextView(R.id.et_number).getText()
					.toString()) <= 0) {
				showToast("所需人数必须大于0");
			} else if (TextUtils
					.isEmpty(findTextView(R.id.et_address).getText())) {
				showToast("请输入活动地址");
			} else {
				// Works on a copy so that removing the placeholder does not change
				// showNativePics.photoPaths.
				ArrayList<String> photoPaths = new ArrayList<String>();
				photoPaths.addAll(showNativePics.photoPaths);
				// A list of at most one entry is taken to hold no real photo, and the request goes
				// out without images.
				if (photoPaths.size() <= 1) {
					requestAgree(null);// 不带图片
				} else {
					if (photoPaths.get(photoPaths.size() - 1).equals("add_photo")) {
						photoPaths.remove(photoPaths.size() - 1);
					}
					// The progress bar is shown before the background task starts; onPostExecute
					// hides it on failure, and requestAgree shows it again on success.
					showProgressBar(null);
					String[] imgs = new String[photoPaths.size()];
					for (int i = 0; i < imgs.length; i++) {
						imgs[i] = photoPaths.get(i);
					}
					new PhotoAsyncTask().execute(imgs);// 带图片
				}
			}
			break;
		case R.id.rela_paichusuo:// 所在派出所
			// The station list is fetched only while the cache is null. If the server returns an
			// empty list, the cache stays null and the next tap asks again.
			if (paichusuoDatas == null) {
				requestPaichusuoDatas();
			} else {
				showPickerDialog2(R.id.rela_paichusuo, paichusuoDatas);
			}
			break;
		case R.id.rela_jingwushi:// 所在警务室
			// An empty room list means nothing has been fetched yet for the current station.
			if (jingwushiDatas.size() == 0) {
				requestJingwushiDatas();
			} else {
				showPickerDialog2(R.id.rela_jingwushi, jingwushiDatas);
			}
			break;
		case R.id.rela_start_time:// 开始时间
			showDatePickerDialog(R.id.rela_start_time);
			break;
		case R.id.rela_end_time:// 结束时间
			showDatePickerDialog(R.id.rela_end_time);
			break;
		default:
			break;
		}
	}

	/**
	 * 将时间转换为时间戳
	 */
	@SuppressLint("SimpleDateFormat")
	public static long dateToStamp(String s) {
		// Returns 0 when parsing fails, for example on text that does not match the pattern.
		long ts = 0;
		try {
			// The pattern expects seconds, which is why callers append ":00" to the picker's HH:mm
			// text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Date date;
			date = sdf.parse(s);
			ts = date.getTime();
		} catch (Exception e) {
		}
		return ts;
	}

	/**
	 * 异步压缩图片并存储在本地，处理完成后通知主线程请求服务器，失败时提示。
	 */
	public class PhotoAsyncTask extends AsyncTask<String, Void, List<String>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * For each path, BitmapUtils.getImage loads a bitmap, which is written as JPEG at quality
		 * 100 to the image folder. The file name is the current millisecond count plus the
		 * source's original extension. The new paths are returned in input order.
		 */
		@Override
		protected List<String> doInBackground(String... params) {
			try {
				List<String> list = new ArrayList<String>();
				if (params != null && params.length > 0) {
					for (String path : params) {
						Bitmap bitmap = BitmapUtils.getImage(path);
						String name = System.currentTimeMillis()
								+ path.substring(path.lastIndexOf("."));
						String filePath = FileUtils.getImageFolder() + "/"
								+ name;
						File myCaptureFile = new File(filePath);
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(myCaptureFile));
						try {
							// The finally block closes the stream even when compress or flush
							// throws.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							bos.flush();
						} finally {
							bos.close();
						}
						list.add(filePath);
					}
				}
				return list;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// This method runs off the main thread, so the toast is posted to the UI thread.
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
			// On a write error this returns null, and onPostExecute then publishes nothing.
			return null;
		}

		@Override
		protected void onPostExecute(List<String> list) {
			super.onPostExecute(list);
			// A null list comes only from the exception branches in doInBackground.
			if (list == null) {
				hideProgressBar(null);
				return;
			}
			requestAgree(list);
		}
	}

	/**
	 * 发布新建活动
	 */
	private void requestAgree(List<String> imgs) {
		// Reached either directly from processClick when there are no photos or from onPostExecute
		// after compression.
		showProgressBar(null);
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(
				context, "", this);
		req.setParam("apiCode", "_appobligationadd_001");
		req.setParam("name", findTextView(R.id.et_name).getText().toString());
		req.setParam("number", findTextView(R.id.et_number).getText()
				.toString());
		req.setParam("address", findTextView(R.id.et_address).getText()
				.toString());
		req.setParam("content", findTextView(R.id.et_content).getText()
				.toString());
		req.setParam("start_time", tv_start_time.getText().toString() + ":00");
		req.setParam("end_time", tv_end_time.getText().toString() + ":00");
		// Both ids were checked as non-empty in processClick before this method is reached.
		req.setParam("station_id", selPolice.getId());
		req.setParam("room_id", selJingwushi.getId());

		// Each local file is passed through CommonUtils.getImg and the results are joined with
		// commas; substring(1) drops the leading comma, so two results "a" and "b" become ",a,b"
		// and then "a,b".
		if (imgs != null && imgs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String img : imgs) {
				String image = CommonUtils.getImg(new File(img));
				sb.append(",").append(image);
			}
			req.setParam("img", sb.toString().substring(1));
		}
		// getPostToken is computed from the parameters set so far, so userToken must be added
		// before it and "token" is set last.
		req.setParam("userToken", MyApplication.getInstance().getUserToken());

		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_AGREE, new ReqTag.Builder()
				.handleSimpleRes(true));
	}

	/**
	 * 请求派出所列表
	 */
	private void requestPaichusuoDatas() {
		showProgressBar(null);
		PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<NameIdData, MamaHaoServerError>(
				context, "", this, NameIdData.class);
		req.setParam("apiCode", "_police_stations_001");
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_POLICE_DATAS,
				new ReqTag.Builder().handleSimpleRes(true));
	}

	/**
	 * 请求返回警务室列表
	 */
	private void requestJingwushiDatas() {
		// Rooms are requested by station id, so the request is refused until a station has been
		// chosen.
		if (TextUtils.isEmpty(selPolice.getId())) {
			showToast("请先选择派出所");
		} else {
			showProgressBar(null);
			PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<NameIdData, MamaHaoServerError>(
					context, "", this, NameIdData.class);
			req.setParam("apiCode", "_jingwushi_001");
			req.setParam("station_id", selPolice.getId());
			String token = NetworkManager.getInstance().getPostToken(
					req.getParam());
			req.setParam("token", token);
			addRequestQueue(req, REQUEST_JINGWUSHI_DATAS,
					new ReqTag.Builder().handleSimpleRes(true));
		}
	}

	/**
	 * 显示派出所或警务室选择框，列表项格式为 "名称+id"
	 */
	private void showPickerDialog2(final int type, List<String> list) {
		// Receives the wheel's current choice through onSelect and is read when the OK button is
		// pressed.
		final NameIdData nd = new NameIdData();
		View outerView = LayoutInflater.from(BuildActivity.this).inflate(
				R.layout.dialog_machine_lease_picker_view, null);
		PickerView pv = (PickerView) outerView.findViewById(R.id.pick_view);
		pv.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(String data) {
				// Splits at the first "+": an entry "North+12" yields name "North" and id "12".
				// Entries without "+" are ignored.
				if (!TextUtils.isEmpty(data) && data.contains("+")) {
					nd.setName(data.substring(0, data.indexOf("+")));
					nd.setId(data.substring(data.indexOf("+") + 1));
				}
			}
		});
		pv.setData(list);
		TextView dialogTitle = (TextView) outerView
				.findViewById(R.id.tx_dialog_picker_title);

		switch (type) {
		case R.id.rela_paichusuo:
			dialogTitle.setText("请选择所在派出所");
			// Preselects the stored choice on the wheel using getSelStr of the saved NameIdData.
			if (selPolice != null && !TextUtils.isEmpty(selPolice.getName())) {
				pv.setSelected(selPolice.getSelStr());
			}
			break;

		case R.id.rela_jingwushi:
			dialogTitle.setText("请选择所在警务室");
			if (selJingwushi != null
					&& !TextUtils.isEmpty(selJingwushi.getName())) {
				pv.setSelected(selJingwushi.getSelStr());
			}
			break;

		default:
			break;
		}

		// Shown as a full-width sheet anchored to the bottom of the screen.
		final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		dialog.setContentView(outerView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.show();
		Button btnCancel = (Button) outerView
				.findViewById(R.id.btn_wheel_view_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Button btnOk = (Button) outerView
				.findViewById(R.id.btn_wheel_view_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (type) {
				case R.id.rela_paichusuo:
					// Confirming the same station id changes nothing. A different id replaces
					// selPolice, blanks the room text and clears the cached rooms, so the next
					// room tap fetches them for the new station.
					if (nd.getId().equals(selPolice.getId())) {
					} else {
						selPolice = nd;
						tv_paichusuo.setText(nd.getName());
						tv_jingwushi.setText("");
						jingwushiDatas.clear();
					}
					break;

				case R.id.rela_jingwushi:
					if (nd.getId().equals(selJingwushi.getId())) {
					} else {
						selJingwushi = nd;
						tv_jingwushi.setText(nd.getName());
					}
					break;

				default:
					break;
				}
				dialog.cancel();
			}
		});
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		// Data is cast to List<NameIdData> for the two list requests because their PureListRequest
		// was built with NameIdData.class.
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_POLICE_DATAS:
			if (((List<NameIdData>) data).size() > 0) {
				// Each item is encoded as name + "+" + id, the format showPickerDialog2 splits. An
				// empty result opens no dialog.
				paichusuoDatas = new ArrayList<String>();
				for (NameIdData nd : ((List<NameIdData>) data)) {
					paichusuoDatas.add(nd.getName() + "+" + nd.getId());
				}
				showPickerDialog2(R.id.rela_paichusuo, paichusuoDatas);
			}
			break;

		case REQUEST_JINGWUSHI_DATAS:
			if (((List<NameIdData>) data).size() > 0) {
				jingwushiDatas.clear();
				for (NameIdData nd : ((List<NameIdData>) data)) {
					jingwushiDatas.add(nd.getName() + "+" + nd.getId());
				}
				showPickerDialog2(R.id.rela_jingwushi, jingwushiDatas);
			}
			break;

		case REQUEST_AGREE:
			showToast("新建活动成功");
			// Raises the static isRefresh flag of YijinghuodongFragment before this screen is
			// closed.
			YijinghuodongFragment.isRefresh = true;
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error,
			AbstractRequest.MamaHaoError clientError) {
		// Failures get only the handling BaseActivity provides.
		super.onResponseFailure(tag, error, clientError);
	}

	/**
	 * 选择时间跟日期
	 */
	private void showDatePickerDialog(final int id) {
		// One-element arrays let the anonymous listeners store values that the OK handler reads
		// later.
		final String[] date = new String[1];
		final String[] time = new String[1];
		// Holds today's date and the current time rounded up to the next half hour, in the same
		// formats as the wheel lists.
		final String[] currentDate = getCurrentDate();
		View outerView = LayoutInflater.from(BuildActivity.this).inflate(
				R.layout.dialog_machine_lease_datepicker, null);
		final PickerView pvDate = (PickerView) outerView
				.findViewById(R.id.date_pick_view);
		final PickerView pvTime = (PickerView) outerView
				.findViewById(R.id.time_pick_view);

		pvTime.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				time[0] = text;
			}
		});
		pvDate.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				// Repeated events for the same date are ignored; a new date rebuilds the time
				// wheel.
				if (!text.equals(date[0])) {
					List<String> listTime = createTimeList();
					// 如果是当前日期，取当前时间
					if (text.equals(currentDate[0])) {
						if (listTime.contains(currentDate[1])) {
							listTime = listTime.subList(
									listTime.indexOf(currentDate[1]),
									listTime.size());
						}
						pvTime.setData(listTime);
						pvTime.setSelected(0);
					} else {
						// Other dates show all 48 slots and restore the previously saved time from
						// the text after the space, e.g. "… 09:30" gives "09:30".
						pvTime.setData(listTime);

						if (id == R.id.rela_start_time) {
							if (!TextUtils.isEmpty(tv_start_time.getText()
									.toString())) {
								String s = tv_start_time.getText().toString();
								if (s.contains(" ")) {
									s = s.substring(s.indexOf(" ") + 1,
											s.length());
								}
								pvTime.setSelected(s);
							}
						} else {
							if (!TextUtils
									.isEmpty(tv_end_time.getText().toString())) {
								String s = tv_end_time.getText().toString();
								if (s.contains(" ")) {
									s = s.substring(s.indexOf(" ") + 1,
											s.length());
								}
								pvTime.setSelected(s);
							}
						}
					}
					date[0] = text;
				}
			}
		});
		// Data is set before setSelected so the selection can be found. With no saved date, index
		// 0 (today) is chosen.
		pvDate.setData(createDateList());

		if (id == R.id.rela_start_time) {// 开始时间
			if (!TextUtils.isEmpty(tv_start_time.getText().toString())) {
				String s = tv_start_time.getText().toString();
				if (s.contains(" ")) {
					// Keeps only the date part before the space to match the date wheel's entries.
					s = s.substring(0, s.indexOf(" "));
				}
				pvDate.setSelected(s);
			} else {
				pvDate.setSelected(0);
			}
		} else {
			if (!TextUtils.isEmpty(tv_end_time.getText().toString())) {
				String s = tv_end_time.getText().toString();
				if (s.contains(" ")) {
					s = s.substring(0, s.indexOf(" "));
				}
				pvDate.setSelected(s);
			} else {
				pvDate.setSelected(0);
			}
		}

		final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		dialog.setContentView(outerView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.show();

		Button btnCancel = (Button) outerView
				.findViewById(R.id.btn_wheel_view_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (id == R.id.rela_start_time) {
					// Writes "date time" in the yyyy-MM-dd HH:mm form that processClick later
					// parses with ":00" appended.
					setText(R.id.tv_start_time, date[0] + " " + time[0]);
				} else {
					setText(R.id.tv_end_time, date[0] + " " + time[0]);
				}
				dialog.cancel();
			}
		});
	}

	/**
	 * Returns [yyyy-MM-dd, HH:mm] with the time rounded up to the next half hour. For example, 14:10
	 * gives "14:30" and 14:45 gives "15:00". Hour 24 wraps to "00:00" and the date is not
	 * advanced.
	 */
	private String[] getCurrentDate() {
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String date = formatter.format(curDate);

		formatter = new SimpleDateFormat("HH");
		String hour = formatter.format(curDate);

		formatter = new SimpleDateFormat("mm");
		String time = "";
		if (Integer.parseInt(formatter.format(curDate)) < 30) {
			time = hour + ":" + "30";
		} else {
			int h = (Integer.parseInt(hour) + 1);
			// Hours below 10 are zero-padded to match the time list: at 08:40, h is 9 and the
			// result is "09:00".
			if (h < 10) {
				time = "0" + h + ":" + "00";
			} else {
				if (h == 24) {
					time = "00:00";
				} else {
					time = h + ":" + "00";
				}
			}
		}
		String[] currentDate = new String[2];
		currentDate[0] = date;
		currentDate[1] = time;
		return currentDate;
	}

	/**
	 * 创建日期范围
	 */
	private List<String> createDateList() {
		// Builds 12 × 31 candidate strings for the current year, removes impossible days, starts
		// the list at today, appends the next year built the same way, and keeps the first 365
		// entries.
		Calendar CD = Calendar.getInstance();
		int YY = CD.get(Calendar.YEAR);
		int MM = CD.get(Calendar.MONTH) + 1;
		int DD = CD.get(Calendar.DAY_OF_MONTH);

		List<String> list = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			for (int j = 1; j <= 31; j++) {
				String d = YY + "-" + ((i < 10) ? "0" + i : i) + "-"
						+ ((j < 10) ? "0" + j : j);
				list.add(d);
			}
		}
		// 去除不正确的日期：2月29（非闰年）、30、31
		if (!(YY % 4 == 0)) {
			list.remove(YY + "-02-29");
		}
		list.remove(YY + "-02-30");
		list.remove(YY + "-02-31");
		// 去除不正确的日期：4、6、9、11月31
		list.remove(YY + "-04-31");
		list.remove(YY + "-06-31");
		list.remove(YY + "-09-31");
		list.remove(YY + "-11-31");

		// 从当前日期开始
		String current = YY + "-" + ((MM < 10) ? "0" + MM : MM) + "-"
				+ ((DD < 10) ? "0" + DD : DD);
		// Starts the list at today's date string, built with the same zero-padding as the entries.
		list = list.subList(list.indexOf(current), list.size());

		// 增加第二年的日期
		List<String> listNextYear = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			for (int j = 1; j <= 31; j++) {
				String d = (YY + 1) + "-" + ((i < 10) ? "0" + i : i) + "-"
						+ ((j < 10) ? "0" + j : j);
				listNextYear.add(d);
			}
		}
		// 去除不正确的日期：2月29（非闰年）、30、31
		if (!((YY + 1) % 4 == 0)) {
			listNextYear.remove((YY + 1) + "-" + "02-29");
		}
		listNextYear.remove((YY + 1) + "-" + "02-30");
		listNextYear.remove((YY + 1) + "-" + "02-31");
		// 去除不正确的日期：4、6、9、11月31
		listNextYear.remove((YY + 1) + "-" + "04-31");
		listNextYear.remove((YY + 1) + "-" + "06-31");
		listNextYear.remove((YY + 1) + "-" + "09-31");
		listNextYear.remove((YY + 1) + "-" + "11-31");

		list.addAll(listNextYear);
		// Returns exactly 365 days from today onward; starting on the last day of the year gives
		// that day plus 364 days of the next year.
		return list.subList(0, 365);
	}

	/**
	 * 创建时间范围
	 */
	private List<String> createTimeList() {
		// Produces 48 half-hour slots from "00:00" to "23:30", zero-padded like getCurrentDate's
		// output so that contains and indexOf can match it.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			String t1 = "0" + i + ":00";
			String t2 = "0" + i + ":30";
			list.add(t1);
			list.add(t2);
		}
		for (int i = 10; i < 24; i++) {
			String t1 = i + ":" + "00";
			String t2 = i + ":" + "30";
			list.add(t1);
			list.add(t2);
		}
		return list;
	}
}
