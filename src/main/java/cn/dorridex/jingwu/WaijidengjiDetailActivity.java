/*
 * Shows one WaijidengjiData record passed in the launching Intent and lets the user act on it.
 * initData reads the record and an integer status, then chooses which panels to show, and setData
 * fills the text fields and image grids. Tapping the bottom bar opens one of two overlay panels.
 * Their pickers fill text views that requestAgree later reads and posts, and the two pick lists
 * are fetched on first use and then kept in fields. onResponseSuccess routes each reply by its
 * request id, and after a submit it raises static refresh flags on other fragments and finishes.
 */
package cn.dorridex.jingwu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.dorridex.jingwu.fragment.WaijidengjiFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.NameIdData;
import cn.norvemex.purchase.domain.WaijidengjiData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.widget.PickerView;
import cn.norvemex.purchase.widget.PickerView.onSelectListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WaijidengjiDetailActivity extends BaseActivity {
	/**
	 * The record to show, read from the "data" extra in initData; setData and most click handlers
	 * read it.
	 */
	private WaijidengjiData data;
	/**
	 * Screen mode from the "status" extra, default 1. Mode 1 shows read-only appointment and
	 * handling info with the bottom bar hidden, and 2 only relabels bt_ok. In mode 3 the
	 * appointment is shown, and getMember_status decides which panel the bottom bar opens.
	 */
	private int status;
	/**
	 * Fixed choices offered by the rela_time2 picker in the second panel.
	 */
	private List<String> workFanweis;
	/**
	 * Request ids passed to addRequestQueue and matched again through tag.getReqId() in
	 * onResponseSuccess.
	 */
	private final int REQUEST_AGREE = 1;
	private final int REQUEST_DISAGREE = 2;
	private final int REQUEST_POLICE_DATAS = 3;
	private final int REQUEST_JINGWUSHI_DATAS = 4;
	/**
	 * Type passed to the last requestAgree call, kept because the reply carries only REQUEST_AGREE
	 * and the success toast depends on which kind was sent.
	 */
	private int handleType;
	/**
	 * Picker entries in "name+id" form. It stays null until a non-empty list arrives, and null is
	 * what makes a tap on rela_paichusuo fetch it.
	 */
	private List<String> paichusuoDatas;
	private TextView tv_paichusuo, tv_jingwushi;
	/**
	 * Same "name+id" entries for selJingwushi. An empty list means "fetch", and it is cleared
	 * whenever selPolice changes, so the next tap reloads it for the new id.
	 */
	private List<String> jingwushiDatas = new ArrayList<String>();
	/**
	 * Current picks. They start empty and are replaced, not edited, by showPickerDialog2; their
	 * ids go into the fetch for the second list and into requestAgree(2).
	 */
	private NameIdData selPolice = new NameIdData(), selJingwushi = new NameIdData();
	private List<String> audit_imgs;
	/**
	 * Local path of the picture chosen through PickNativePics, set in onActivityResult.
	 */
	private String card_img;
	/**
	 * Request code for that picker, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_CARD = 10;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_waijidengji_detail);
		initTitleBar("外籍登记", Constant.DEFAULT_LEFT_BACK, null);
		tv_paichusuo = findTextView(R.id.tv_paichusuo);
		tv_jingwushi = findTextView(R.id.tv_jingwushi);
		// Prefills the contact fields with the signed-in user's name and phone; in status 3 with
		// member status "1", initData overwrites them with the stored appointment values.
		setText(R.id.et_name, MyApplication.getInstance().getName());
		setText(R.id.et_phone, MyApplication.getInstance().getPhone());
		findViewById(R.id.view_bootom).setOnClickListener(this);
		findViewById(R.id.iv_call).setOnClickListener(this);
		findViewById(R.id.tv_phone).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		data = (WaijidengjiData) getIntent().getSerializableExtra("data");
		status = getIntentExtra("status", 1);
		workFanweis = new ArrayList<String>();
		workFanweis.add("3个工作日后");
		workFanweis.add("7个工作日后");
		switch (status) {
		case 1:
			findViewById(R.id.view_bootom).setVisibility(View.GONE);
			findViewById(R.id.view_yuyue).setVisibility(View.VISIBLE);
			findViewById(R.id.view_chuli).setVisibility(View.VISIBLE);
			setText(R.id.tv_yuyue_time, data.getAppointment_time());
			setText(R.id.tv_yuyue_name, data.getAppointment_user());
			setText(R.id.tv_yuyue_phone, data.getAppointment_user_phone());
			findViewById(R.id.tv_yuyue_phone).setOnClickListener(this);
			setText(R.id.tv_chuli_time, data.getHandle_time());
			// Handler name and phone are joined by "-".
			setText(R.id.tv_chuli_name, data.getHandle_user() + "-" + data.getHandle_user_phone());
			break;
		case 2:
			setText(R.id.bt_ok, "预约上门时间");
			break;
		case 3:
			TextView tv_status = findTextView(R.id.tv_status);
			tv_status.setVisibility(View.VISIBLE);
			// Member status "1" keeps the appointment editable. The button reads as a change
			// action, a red status label appears, and any stored appointment name, phone and time
			// replace the prefilled values, so the bt_handle panel opens with them. Any other
			// value only relabels the button.
			if ("1".equals(data.getMember_status())) {
				setText(R.id.bt_ok, "修改上门时间");
				tv_status.setText("对方未确认");
				tv_status.setTextColor(Color.parseColor("#ff2640"));
				if (!TextUtils.isEmpty(data.getAppointment_user())) {
					setText(R.id.et_name, data.getAppointment_user());
				}
				if (!TextUtils.isEmpty(data.getAppointment_user_phone())) {
					setText(R.id.et_phone, data.getAppointment_user_phone());
				}
				if (!TextUtils.isEmpty(data.getAppointment_time())) {
					setText(R.id.tv_chuli_yuyue_time, data.getAppointment_time());
				}
			} else {
				setText(R.id.bt_ok, "已处理");
			}
			findViewById(R.id.view_yuyue).setVisibility(View.VISIBLE);
			setText(R.id.tv_yuyue_time, data.getAppointment_time());
			setText(R.id.tv_yuyue_name, data.getAppointment_user());
			setText(R.id.tv_yuyue_phone, data.getAppointment_user_phone());
			findViewById(R.id.tv_yuyue_phone).setOnClickListener(this);
			break;
		default:
			break;
		}
		// Runs for every status, including values outside 1 to 3 that the switch ignores.
		setData();
	}

	private void setData() {
		setText(R.id.tv_name, data.getName());
		setText(R.id.tv_card_type, data.getPassport());
		setText(R.id.tv_card, data.getPassport_num());
		setText(R.id.tv_sex, data.getSex());
		setText(R.id.tv_phone, data.getPhone());
		setText(R.id.tv_reason, data.getReseon());
		// Residence and house number are joined with no separator.
		setText(R.id.tv_address, data.getResidence() + data.getHousenumber());
		// Each image section is made visible only when its list is non-null and non-empty;
		// otherwise it keeps the visibility the layout gives it.
		if (data.getHead_img() != null && data.getHead_img().size() > 0) {
			findViewById(R.id.ll_img_tx).setVisibility(View.VISIBLE);
			setImageDatas(R.id.listview_tx, data.getHead_img());
		}
		if (data.getPass_img() != null && data.getPass_img().size() > 0) {
			findViewById(R.id.ll_img_hz).setVisibility(View.VISIBLE);
			setImageDatas(R.id.listview_hz, data.getPass_img());
		}
		if (data.getVisa_img() != null && data.getVisa_img().size() > 0) {
			findViewById(R.id.ll_img_qz).setVisibility(View.VISIBLE);
			setImageDatas(R.id.listview_qz, data.getVisa_img());
		}
		if (data.getEntry_img() != null && data.getEntry_img().size() > 0) {
			findViewById(R.id.ll_img_rjz).setVisibility(View.VISIBLE);
			setImageDatas(R.id.listview_rjz, data.getEntry_img());
		}
		if (data.getLease_img() != null && data.getLease_img().size() > 0) {
			findViewById(R.id.ll_img_zfht).setVisibility(View.VISIBLE);
			setImageDatas(R.id.listview_zfht, data.getLease_img());
		}
	}

	/**
	 * Fills one GridView with image thumbnails and opens a tapped image full-size in a popup.
	 */
	private void setImageDatas(int id, final List<String> imgs) {
		GridView listview = (GridView) findViewById(id);
		listview.setAdapter(new CommonAdapter<String>(context, imgs, R.layout.item_evalution_img) {
			@Override
			public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
				holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Popup and image view are built on the first tap and reused for later taps on the
			// same grid; each grid gets its own listener and so its own popup.
			PopupWindow pw;
			ImageView iv;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (pw == null) {
					View image = View.inflate(context, R.layout.image_view, null);
					iv = (ImageView) image.findViewById(R.id.image);
					// The popup is full width, and its height is 90% of the second value from
					// getScreenSize; e.g. 1920 gives 1728.
					pw = new PopupWindow(image, LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
					pw.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {
						}
					});
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the enlarged image closes the popup.
							pw.dismiss();
						}
					});
					pw.setBackgroundDrawable(new BitmapDrawable());
				}
				// The long-press listener is replaced on every tap because it captures position,
				// so a long press saves the image shown now rather than the first one opened.
				iv.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String imguUrl = imgs.get(position);
						saveImgAND(imguUrl);
						return true;
					}
				});
				ImageLoader.getInstance().displayImage(imgs.get(position), iv, ImageUtils.imgOptionsBig);
				// Gravity.CENTER with a zero offset centers the popup in the window holding the
				// title bar.
				pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
			}
		});
	}

	private void requestPaichusuoDatas() {
		showProgressBar(null);
		PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<NameIdData, MamaHaoServerError>(context, "", this,
				NameIdData.class);
		req.setParam("apiCode", "_police_stations_001");
		// The token is computed from the parameters already set, so every other parameter is set
		// before this line.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_POLICE_DATAS, new ReqTag.Builder().handleSimpleRes(true));
	}

	private void requestJingwushiDatas() {
		// The second list depends on the chosen selPolice id, so without one only a toast is
		// shown.
		if (TextUtils.isEmpty(selPolice.getId())) {
			showToast("请先选择派出所");
		} else {
			showProgressBar(null);
			PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<NameIdData, MamaHaoServerError>(context, "", this,
					NameIdData.class);
			req.setParam("apiCode", "_jingwushi_001");
			req.setParam("station_id", selPolice.getId());
			String token = NetworkManager.getInstance().getPostToken(req.getParam());
			req.setParam("token", token);
			addRequestQueue(req, REQUEST_JINGWUSHI_DATAS, new ReqTag.Builder().handleSimpleRes(true));
		}
	}

	/**
	 * Type 1 sends status "3" with the appointment time, name and phone from the bt_handle panel.
	 * Any other type sends status "1" with handle_time and the two picked ids from the bt_handle2
	 * panel.
	 */
	private void requestAgree(int type) {
		showProgressBar(null);
		handleType = type;
		JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(context, "", this);
		req.setParam("apiCode", "_foreignersauthing_001");
		req.setParam("id", data.getId());
		req.setParam("status", type == 1 ? "3" : "1");
		if (type == 1) {
			// The date picker writes "yyyy-MM-dd HH:mm", so appending ":00" sends "yyyy-MM-dd
			// HH:mm:00".
			req.setParam("appointment_time", findTextView(R.id.tv_chuli_yuyue_time).getText().toString() + ":00");
			req.setParam("appointment_user", findTextView(R.id.et_name).getText().toString());
			req.setParam("appointment_user_phone", findTextView(R.id.et_phone).getText().toString());
		} else {
			// Here the value is one of the workFanweis texts, sent as shown.
			req.setParam("handle_time", findTextView(R.id.tv_chuli_yuyue_time2).getText().toString());
			req.setParam("handle_station_id", selPolice.getId());
			req.setParam("handle_room_id", selJingwushi.getId());
		}
		// userToken is set before the token, so it is among the parameters the token is computed
		// from.
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		addRequestQueue(req, REQUEST_AGREE, new ReqTag.Builder().handleSimpleRes(true));
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object dataRes) {
		super.onResponseSuccess(tag, dataRes);
		switch (tag.getReqId()) {
		case REQUEST_AGREE:
			// handleType, not the reply, tells which toast fits.
			if (handleType == 1) {
				showToast("已提交预约时间");
			} else {
				showToast("完成处理");
			}
			// Static flags ask the list fragments to reload when shown again, since this screen
			// finishes right after.
			WaijidengjiFragment.isRefresh = true;
			HomeFragment.isChange = true;
			finish();
			break;
		case REQUEST_DISAGREE:// 驳回
			JingqingFragment.isRefresh1 = true;
			JingqingFragment.isRefresh2 = true;
			HomeFragment.isChange = true;
			showToast("驳回完成");
			finish();
			break;
		case REQUEST_POLICE_DATAS:
			// An empty list leaves paichusuoDatas null, so the next tap on rela_paichusuo asks
			// again.
			if (((List<NameIdData>) dataRes).size() > 0) {
				paichusuoDatas = new ArrayList<String>();
				for (NameIdData nd : (List<NameIdData>) dataRes) {
					// Entries are "name+id" so the picker can hand back both; showPickerDialog2
					// splits them at the first "+".
					paichusuoDatas.add(nd.getName() + "+" + nd.getId());
				}
				showPickerDialog2(R.id.rela_paichusuo, paichusuoDatas);
			}
			break;
		case REQUEST_JINGWUSHI_DATAS:
			if (((List<NameIdData>) dataRes).size() > 0) {
				// Cleared before refilling so a repeated fetch does not append duplicates.
				jingwushiDatas.clear();
				for (NameIdData nd : (List<NameIdData>) dataRes) {
					jingwushiDatas.add(nd.getName() + "+" + nd.getId());
				}
				showPickerDialog2(R.id.rela_jingwushi, jingwushiDatas);
			}
			break;
		default:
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
		case R.id.tv_phone:
			CommonUtils.readyCall(context, data.getPhone());
			break;
		case R.id.view_mask:
			findViewById(R.id.view_mask).setVisibility(View.GONE);
			findViewById(R.id.view_handle).setVisibility(View.GONE);
			findViewById(R.id.view_handle2).setVisibility(View.GONE);
			break;
		// Shows the mask and one of two panels, attaching the panel's listeners as it opens.
		// Status 3 with member status "2" opens view_handle2 (time range, two list pickers,
		// bt_handle2). Every other case opens view_handle (date-time picker, name, phone,
		// bt_handle).
		case R.id.view_bootom:
			findViewById(R.id.view_mask).setVisibility(View.VISIBLE);
			findViewById(R.id.view_mask).setOnClickListener(this);
			if (status == 3 && "2".equals(data.getMember_status())) {
				findViewById(R.id.bt_handle2).setOnClickListener(this);
				// The panel gets a click listener whose id falls to the default case, so taps on
				// the panel are consumed there instead of reaching the mask behind it.
				findViewById(R.id.view_handle2).setOnClickListener(this);
				findViewById(R.id.view_handle2).setVisibility(View.VISIBLE);
				findViewById(R.id.rela_time2).setOnClickListener(this);
				findViewById(R.id.rela_paichusuo).setOnClickListener(this);
				findViewById(R.id.rela_jingwushi).setOnClickListener(this);
			} else {	
				findViewById(R.id.bt_handle).setOnClickListener(this);
				findViewById(R.id.rela_time).setOnClickListener(this);
				findViewById(R.id.view_handle).setOnClickListener(this);
				findViewById(R.id.view_handle).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.iv_call:
			CommonUtils.readyCall(context, data.getPhone());
			break;
		case R.id.rela_paichusuo:
			// Null means the list was never loaded; once loaded, it is reused for the life of the
			// screen.
			if (paichusuoDatas == null) {
				requestPaichusuoDatas();
			} else {
				showPickerDialog2(R.id.rela_paichusuo, paichusuoDatas);
			}
			break;
		case R.id.rela_jingwushi:
			if (jingwushiDatas.size() == 0) {
				requestJingwushiDatas();
			} else {
				showPickerDialog2(R.id.rela_jingwushi, jingwushiDatas);
			}
			break;
		case R.id.iv_img01:
			startActivityForResult(new Intent(context, PickNativePics.class).putExtra("picsLimit", 1), REQUEST_CODE_CARD);
			break;
		case R.id.tv_yuyue_phone:
			CommonUtils.readyCall(context, data.getAppointment_user_phone());
			break;
		case R.id.bt_handle:
			// Checks run in order and stop at the first failure, each with its own toast; only
			// when all pass is the request sent and the panel closed.
			if (TextUtils.isEmpty(findTextView(R.id.tv_chuli_yuyue_time).getText())) {
				showToast("请选择预约时间");
			} else if (TextUtils.isEmpty(findTextView(R.id.et_name).getText())) {
				showToast("请输入姓名");
			} else if (TextUtils.isEmpty(findTextView(R.id.et_phone).getText())) {
				showToast("请输入电话");
			} else if (!isPhone(findTextView(R.id.et_phone).getText().toString())) {
				showToast("请输入合理的电话");
			} else {
				requestAgree(1);
				findViewById(R.id.view_mask).setVisibility(View.GONE);
				findViewById(R.id.view_handle).setVisibility(View.GONE);
			}
			break;
		case R.id.rela_time:
			showDatePickerDialog();
			break;
		case R.id.rela_time2:
			showPickerDialog(R.id.rela_time2, workFanweis);
			break;
		case R.id.bt_handle2:
			// Sends requestAgree(2) and closes this panel at once, without waiting for the reply.
			requestAgree(2);
			findViewById(R.id.view_mask).setVisibility(View.GONE);
			findViewById(R.id.view_handle2).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only one picture is asked for ("picsLimit" 1), so just the first entry of "photos" is
		// used.
		if (data != null && requestCode == REQUEST_CODE_CARD) {
			if (data != null && data.getStringArrayListExtra("photos") != null) {
				card_img = data.getStringArrayListExtra("photos").get(0);
				findViewById(R.id.iv_img01_tag).setVisibility(View.GONE);
				showImage("file://" + card_img, findImageView(R.id.iv_img01), ImageUtils.imgOptionsMiddle);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the mask is up, Back only closes the overlay and its panels; a second Back leaves
		// the screen.
		if (findViewById(R.id.view_mask).getVisibility() == View.VISIBLE) {
			findViewById(R.id.view_mask).setVisibility(View.GONE);
			findViewById(R.id.view_handle).setVisibility(View.GONE);
			findViewById(R.id.view_handle2).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	private void showDatePickerDialog() {
		// One-element arrays hold the chosen date and time so the anonymous listeners can update
		// them.
		final String[] date = new String[1];
		final String[] time = new String[1];
		final String[] currentDate = getCurrentDate();
		View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_machine_lease_datepicker, null);
		final PickerView pvDate = (PickerView) outerView.findViewById(R.id.date_pick_view);
		final PickerView pvTime = (PickerView) outerView.findViewById(R.id.time_pick_view);
		pvTime.setOnSelectListener(new onSelectListener() {
			
			@Override
			public void onSelect(String text) {
				time[0] = text;
			}
		});
		pvDate.setOnSelectListener(new onSelectListener() {

			@Override
			public void onSelect(String text) {
				// Reselecting the same date does nothing, so the time wheel is rebuilt only when
				// the date really changes.
				if (!text.equals(date[0])) {
			    	List<String> listTime = createTimeList();
			    	// For today, the time list starts at the next half-hour slot from
			    	// getCurrentDate; e.g. at 14:20 the first entry is "14:30". If that slot is
			    	// not in the list, the full list stays.
			    	if (text.equals(currentDate[0])) {
			    		if (listTime.contains(currentDate[1])) {
			    			listTime = listTime.subList(listTime.indexOf(currentDate[1]), listTime.size());
			    		}
			    		pvTime.setData(listTime);
						pvTime.setSelected(0);
			    	} else {
			    		pvTime.setData(listTime);
			    		// For other dates, the wheel tries the time part of the stored
			    		// appointment, the "HH:mm" after the space.
			    		if (data.getAppointment_time() != null) {
			    			String s = data.getAppointment_time();
			    			if (s.contains(" ")) {
			    				s = s.substring(s.indexOf(" ") + 1, s.length());
			    			}
			    			pvTime.setSelected(s);
			    		}
			    	}
					date[0] = text;
				}
			}
		});
		// The date listener is set before these calls, so any select callback they fire already
		// rebuilds the time wheel.
		pvDate.setData(createDateList());
		// An existing appointment preselects its date part, the text before the space; otherwise
		// the first entry, which is today.
		if (!TextUtils.isEmpty(data.getAppointment_time())) {
			String s = data.getAppointment_time();
			if (s.contains(" ")) {
				s = s.substring(0, s.indexOf(" "));
			}
			pvDate.setSelected(s);
		} else {
			pvDate.setSelected(0);
		}
		
		final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		dialog.setContentView(outerView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();
		
		Button btnCancel = (Button) outerView.findViewById(R.id.btn_wheel_view_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes "date time" into tv_chuli_yuyue_time, which bt_handle checks and
				// requestAgree(1) reads.
				setText(R.id.tv_chuli_yuyue_time, date[0] + " " + time[0]);
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Returns {"yyyy-MM-dd", next half-hour slot}. The slot rounds up: 14:20 gives "14:30", 14:45 gives
	 * "15:00", 08:40 gives "09:00", and 23:45 gives "00:00".
	 */
	private String[] getCurrentDate() {
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String date = formatter.format(curDate);    //date是指当前的系统时间
		
		SimpleDateFormat formatter1 = new SimpleDateFormat("HH");
		String hour = formatter1.format(curDate);
		
		String time = "";
		
		SimpleDateFormat formatter2 = new SimpleDateFormat("mm");
		// Under 30 minutes, the slot is the same hour at ":30", and "HH" already gives two digits.
		// Otherwise the hour goes up by one and is padded by hand, since the int loses its leading
		// zero.
		if (Integer.parseInt(formatter2.format(curDate)) < 30) {
			time = hour + ":" + "30";
		} else {
			int h = Integer.parseInt(hour) + 1;
			if (h < 10) {
				time = "0" + h + ":00"; 
			} else if (h == 24) {
				time = "00:00";
			} else {
				time = h + ":" + "00";
			}
		}
		
		String[] currentDate = new String[]{date, time};
		return currentDate;
	}
	
	/**
	 * Lists selectable dates as "yyyy-MM-dd": the valid days of this year and next, starting from
	 * today, cut to 365 entries.
	 */
	private List<String> createDateList() {
		Calendar CD = Calendar.getInstance();
		int YY = CD.get(Calendar.YEAR);// 获取年份
		int MM = CD.get(Calendar.MONTH)+1;// 获取月份
		int DD = CD.get(Calendar.DATE);// 获取日期
		
		List<String> list = new ArrayList<String>();
		// 12 months by 31 days gives 372 strings per year; impossible days are then removed by
		// value.
		for (int i = 1; i <= 12; i++) {
			for (int j = 1; j <=31; j++) {
				String d = YY + "-" + (i < 10 ? ("0" + i) : i) + "-" + (j < 10 ? ("0" + j) : j);
				list.add(d);
			}
		}
		// February 29 is kept only when the year divides by 4.
		if (YY % 4 != 0) {
			list.remove(YY + "-02-29");
		} 
		list.remove(YY + "-02-30");
		list.remove(YY + "-02-31");
		list.remove(YY + "-04-31");
		list.remove(YY + "-06-31");
		list.remove(YY + "-09-31");
		list.remove(YY + "-11-31");

		String current = YY + "-" + (MM < 10 ? ("0" + MM) : MM) + "-" + (DD < 10 ? ("0" + DD) : DD);
		// Starts the list at today's string; e.g. the 10th of January is index 9.
		list = list.subList(list.indexOf(current), list.size());
		
		List<String> listNextYear = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			for (int j = 1; j <=31; j++) {
				String d = (YY + 1) + "-" + (i < 10 ? ("0" + i) : i) + "-" + (j < 10 ? ("0" + j) : j);
				listNextYear.add(d);
			}
		}
		if ((YY + 1) % 4 != 0) {
			listNextYear.remove((YY + 1) + "-" + "02-29");
		} 
		listNextYear.remove((YY + 1) + "-" + "02-30");
		listNextYear.remove((YY + 1) + "-" + "02-31");
		listNextYear.remove((YY + 1) + "-" + "04-31");
		listNextYear.remove((YY + 1) + "-" + "06-31");
		listNextYear.remove((YY + 1) + "-" + "09-31");
		listNextYear.remove((YY + 1) + "-" + "11-31");
		
		list.addAll(listNextYear);
		//预约不超过一年
		return list.subList(0, 365);
	}
	
	/**
	 * Builds the 48 half-hour slots from "00:00" to "23:30".
	 */
	private List<String> createTimeList() {
		List<String> list = new ArrayList<String>();
		// Hours below 10 get a leading "0", so every slot has the same "HH:mm" form that
		// getCurrentDate produces.
		for (int i = 0; i < 10; i++) {
			String t1 = "0"+ i + ":00";
			String t2 = "0"+ i + ":30";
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

	// 快速判断输入的是否是电话号码
	private boolean isPhone(String phone) {
		// Accepts an optional leading 0, then 1 and ten more digits: 11 digits, or 12 with the 0.
		String regex = "^0?1[0-9]{10}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	/**
	 * Shows a wheel of "name+id" entries and, on OK, stores the chosen item in selPolice or
	 * selJingwushi depending on type.
	 */
	private void showPickerDialog2(final int type, List<String> list) {
		// A fresh holder for each dialog, filled by the wheel's callback, so cancelling leaves the
		// current picks untouched.
		final NameIdData nd = new NameIdData();
		View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_machine_lease_picker_view, null);
		PickerView pv = (PickerView) outerView.findViewById(R.id.pick_view);
		pv.setOnSelectListener(new onSelectListener() {

			@Override
			public void onSelect(String data) {
				// e.g. "A+7" gives name "A" and id "7".
				nd.setName(data.substring(0, data.indexOf("+")));
				nd.setId(data.substring(data.indexOf("+") + 1));
			}
		});
		pv.setData(list);
		TextView dialogTitle = (TextView) outerView.findViewById(R.id.tx_dialog_picker_title);
		switch (type) {
		case R.id.rela_paichusuo:
			dialogTitle.setText("请选择所在派出所");
			// Reselects the current pick using its getSelStr form.
			if (selPolice != null && !TextUtils.isEmpty(selPolice.getName())) {
				pv.setSelected(selPolice.getSelStr());
			}
			break;
		case R.id.rela_jingwushi:
			dialogTitle.setText("请选择所在警务室");
			if (selJingwushi != null && !TextUtils.isEmpty(selJingwushi.getName())) {
				pv.setSelected(selJingwushi.getSelStr());
			}
			break;
		default:
			break;
		}

		final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		dialog.setContentView(outerView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();

		Button btnCancel = (Button) outerView.findViewById(R.id.btn_wheel_view_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (type) {
				case R.id.rela_paichusuo:
					// Choosing a different station clears the room text and the cached room list,
					// so the room picker reloads for the new station.
					if (!nd.getId().equals(selPolice.getId())) {
						selPolice = nd;
						tv_paichusuo.setText(nd.getName());
						tv_jingwushi.setText("");
						jingwushiDatas.clear();
					} else {
						break;
					}
					break;
				case R.id.rela_jingwushi:
					// Only a different id replaces selJingwushi and its text; the same id just
					// closes the dialog.
					if (!nd.getId().equals(selJingwushi.getId())) {
						selJingwushi = nd;
						tv_jingwushi.setText(nd.getName());
					} else {
						break;
					}
					break;
				default:
					break;
				}
				dialog.cancel();
			}
		});
	}

	/**
	 * Single-choice wheel for rela_time2; OK copies the chosen text into tv_chuli_yuyue_time2,
	 * which requestAgree(2) sends as handle_time.
	 */
	private void showPickerDialog(final int type, List<String> list) {
		final String[] result = new String[1];
		View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_machine_lease_picker_view, null);
		PickerView pv = (PickerView) outerView.findViewById(R.id.pick_view);
		pv.setOnSelectListener(new onSelectListener() {

			@Override
			public void onSelect(String text) {
				result[0] = text;
			}
		});
		pv.setData(list);
		TextView dialogTitle = (TextView) outerView.findViewById(R.id.tx_dialog_picker_title);
		dialogTitle.setText("请选择时间");
		// Preselects the value already shown, so reopening starts at the last choice.
		if (!TextUtils.isEmpty(findTextView(R.id.tv_chuli_yuyue_time2).getText())) {
			pv.setSelected(findTextView(R.id.tv_chuli_yuyue_time2).getText().toString());
		}

		final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		dialog.setContentView(outerView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();

		Button btnCancel = (Button) outerView.findViewById(R.id.btn_wheel_view_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setText(R.id.tv_chuli_yuyue_time2, result[0]);
				dialog.cancel();
			}
		});
	}
}
