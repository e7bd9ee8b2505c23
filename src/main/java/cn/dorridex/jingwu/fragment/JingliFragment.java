/*
 * Shows one of four kinds of contact list (police force, community, site or monitoring, chosen by
 * setType), fetched from the server page by page. The server returns named groups, and they are
 * flattened into one list in which the first row of each group carries a header.
 * onFirstUserVisible builds the view lazily: it wires pull-to-refresh, footer paging and a row
 * adapter whose layout, fields and buttons depend on type. refreshDatas sends a request, and the
 * base class routes each reply by request id to onResponseSuccess or onResponseFailure, which end
 * the pull animation and pass the groups to handleDatas. For the community type, a village picker,
 * fetched on first tap and cached as "name+id" strings, sets the village id sent with later
 * requests.
 */
package cn.dorridex.jingwu.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorridex.jingwu.LocationActivity;
import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.JingliData;
import cn.norvemex.purchase.domain.JingliNewData;
import cn.norvemex.purchase.domain.NameIdData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.utils.PageLoadUtil;
import cn.norvemex.purchase.utils.SharedPreference;
import cn.norvemex.purchase.widget.FooterListViewUtil;
import cn.norvemex.purchase.widget.MyListView;
import cn.norvemex.purchase.widget.PickerView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class JingliFragment extends BaseFragment implements FooterListViewUtil.FooterScrollListener {
	/**
	 * Stays null until onFirstUserVisible runs, together with pageLoadUtil, mPtrFrame, datas and
	 * adapter.
	 */
	protected MyListView listview;
	private CommonAdapter<JingliData> adapter;
	private List<JingliData> datas;
	/**
	 * Null before first visibility; refreshDatas checks it so early calls do nothing instead of
	 * failing.
	 */
	protected PageLoadUtil pageLoadUtil;
	/**
	 * Indexes the title array and selects the request, layout and row binding, so it must be 0 to
	 * 3 and be set before the fragment first becomes visible.
	 */
	private int type;
	/**
	 * Current position used by the site rows to compute the distance text; it is read again on
	 * every resume.
	 */
	private double curLat;
	private double curLon;
	private PtrClassicFrameLayout mPtrFrame;
	/**
	 * Read only once, in onFirstUserVisible, so setOnItemClickListener has to be called before the
	 * fragment is first shown.
	 */
	private boolean isSetOnitemClick;

	/**
	 * Request ids that onResponseSuccess and onResponseFailure switch on to tell list pages from
	 * village lists.
	 */
	private final int REQUEST_GOODS_DATAS = 0;
	private final int REQUEST_XIAOQU_DATAS = 10;
	/**
	 * Passed to pageLoadUtil.handleDatas with every reply; the adapter itself shows datas, not
	 * this list.
	 */
	private List<JingliNewData> newAllDatas = new ArrayList<JingliNewData>();
	
	@Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
	    return inflater.inflate(R.layout.fragment_jingli, container, false);
    }
	
	@Override
	protected void initData(Bundle savedInstanceState) {
	};
	
	/**
	 * The village row is only made visible for type 1. The first tap fetches the list and the
	 * reply opens the picker; later taps reuse the cached entries. If the reply is empty, nothing
	 * opens and the next tap fetches again.
	 */
	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.rela_xiaoqu:
			if(xiaoquDatas.size() == 0){
				requestXiaoquDatas();
			}else{
				showPickerDialog2(R.id.rela_xiaoqu, xiaoquDatas);
			}
			break;
		default:
			break;
		}
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the position so that site distances drawn after returning to the screen use
		// where the user is now.
		curLat = MyApplication.getInstance().getLocation().getLatitude();
		curLon = MyApplication.getInstance().getLocation().getLongitude();
	}
	
	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();
		listview = (MyListView) findView(R.id.listview);
		listview.setOnMyScrollListener(this, true, true);
		pageLoadUtil = new PageLoadUtil(100);
		// 初始化ptr
		String[] titles = new String[]{"警力","社区","站点", "监控"};
		// Titles follow the type order 0 to 3, so an out-of-range type fails here with an index
		// error.
		setText(R.id.tv_title, titles[type]);
		mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// A pull only starts when the list is scrolled to its top; releasing reloads the first
		// page without the progress bar, because the header already shows activity.
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, listview, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshDatas(true, false);
			}
		});
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		mPtrFrame.setBackgroundColor(android.graphics.Color.WHITE);
		mPtrFrame.setHeaderView(View.inflate(context, R.layout.refresh_top_item2, null));
		if (type == 1) {
			findView(R.id.rela_xiaoqu).setVisibility(View.VISIBLE);
			findView(R.id.rela_xiaoqu).setOnClickListener(this);
		}
		datas = new ArrayList<>();
		curLat = MyApplication.getInstance().getLocation().getLatitude();
		curLon = MyApplication.getInstance().getLocation().getLongitude();
		// Type 2 uses the site layout and every other type uses the person layout. Both are
		// expected to contain the views that convert looks up.
		adapter = new CommonAdapter<JingliData>(baseActivity, datas, 
				type == 2 ?R.layout.item_zhandian_new :R.layout.item_jingli_new) {
			@Override
			public void convert(BaseViewHolder holder, JingliData itemData, int position, ViewGroup parent) {
				switch (type) {
				case 0: // 警力
					holder.setImageByUrl(R.id.iv_img, itemData.getAvatar_url(), ImageUtils.imgOptionsDefault);
					holder.setText(R.id.tv_name, itemData.getNickname());
					if (itemData.getIs_green_point()) {
						holder.getView(R.id.tv_state).setVisibility(View.VISIBLE);
					} else {
						holder.getView(R.id.tv_state).setVisibility(View.GONE);
					}
					// The track icon is shown only for levels 1 and 2, and its click listener is
					// only attached for type 0.
					if(MyApplication.getInstance().getLevel() == 1 || MyApplication.getInstance().getLevel() == 2){
						holder.getView(R.id.iv_guiji).setVisibility(View.VISIBLE);
					}else{
						holder.getView(R.id.iv_guiji).setVisibility(View.GONE);
					}
					addClickListener(holder.getView(R.id.iv_guiji), position);
					// Levels 3 and 5 hide the location button; every other level shows it.
					if(MyApplication.getInstance().getLevel() == 5 || MyApplication.getInstance().getLevel() == 3){
						holder.getView(R.id.iv_location).setVisibility(View.GONE);
					}else{
						holder.getView(R.id.iv_location).setVisibility(View.VISIBLE);
					}
					break;
				case 1: // 社区
					holder.setImageByUrl(R.id.iv_img, itemData.getAvatar_url(), ImageUtils.imgOptionsDefault);
					holder.setText(R.id.tv_name, itemData.getNickname() + " " + itemData.getWork_range());
					if (itemData.getIs_green_point()) {
						holder.getView(R.id.tv_state).setVisibility(View.VISIBLE);
					} else {
						holder.getView(R.id.tv_state).setVisibility(View.GONE);
					}
					if(MyApplication.getInstance().getLevel() == 5 || MyApplication.getInstance().getLevel() == 3){
						holder.getView(R.id.iv_location).setVisibility(View.GONE);
					}else{
						holder.getView(R.id.iv_location).setVisibility(View.VISIBLE);
					}
					break;
				case 2: // 站点
					if (itemData.getSite_img() != null && itemData.getSite_img().size() > 0) {
						holder.setImageByUrl(R.id.iv_img, itemData.getSite_img().get(0), ImageUtils.imgOptionsDefault);
					}else{
						holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
					}
					
					holder.setText(R.id.tv_name, itemData.getSite_name());
					holder.setText(R.id.tv_location, itemData.getSite_address());
					// Distance from the position captured at the last resume or first show to the
					// site's coordinates, formatted by gps2m.
					holder.setText(R.id.tv_distance, "距离您" + gps2m(curLat, curLon, itemData.getSite_latitude(), itemData.getSite_longitude()));
					break;
				case 3: // 监控
					break;
				}
				// posType 1 is set by handleNewDatas on a group's first row. Reset views need the
				// else branch to hide the header again.
				if(itemData.getPosType()==1){
					holder.getView(R.id.ll_title).setVisibility(View.VISIBLE);
					holder.setText(R.id.tv_title, itemData.getTitlename());
				}else{
					holder.getView(R.id.ll_title).setVisibility(View.GONE);
				}
				addClickListener(holder.getView(R.id.iv_location), position);
				addClickListener(holder.getView(R.id.iv_phone), position);

			}

			@Override
			public void processClick(int viewId, JingliData itemData) {
				super.processClick(viewId, itemData);
				switch (viewId) {
				case R.id.iv_location:
					// Site rows carry their own coordinates, while people rows use the person's
					// position.
					double plat = type == 2 ? itemData.getSite_latitude() : itemData.getLatitude();
					double plon = type == 2 ? itemData.getSite_longitude() : itemData.getLongitude();
					startActivity(new Intent(baseActivity, LocationActivity.class).putExtra("lat", plat).putExtra("lon", plon));
					break;
				case R.id.iv_phone:
					// Stays empty for type 3, so readyCall receives an empty number in that case.
					String phone = "";
					if (type == 0 || type == 1) {
						phone = itemData.getMobile();
					} else if (type == 2) {
						phone = itemData.getSite_phone();
					}
					CommonUtils.readyCall(baseActivity, phone);
					break;
				case R.id.iv_guiji:
					double plat2 = itemData.getLatitude();
					double plon2 = itemData.getLongitude();
					// Opens the same map screen in track mode and identifies the person by id.
					startActivity(new Intent(baseActivity, LocationActivity.class).putExtra("lat", plat2).putExtra("lon", plon2).putExtra("isGuiji", true).putExtra("userId", itemData.getId()));
					break;
				}
			}
		};
		listview.setAdapter(adapter);
		// Pick mode: tapping a row sets RESULT_OK with the row's id on the host's intent and
		// closes the host.
		if (isSetOnitemClick) {
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent().putExtra("id", datas.get(position).getId()));
					getActivity().finish();
				}
			});
		}
		// Initial load of the first page, with the progress bar shown.
		refreshDatas(true, true);
	}
	
	public void setOnItemClickListener(boolean isSetOnitemClick) {
		this.isSetOnitemClick = isSetOnitemClick;
	}
	
	/**
	 * isRefresh clears the rows and notifies the adapter before the request, so old rows disappear
	 * at once. A paging call (false) keeps them and appends. The page and size come from
	 * pageLoadUtil after updataPage has updated its state.
	 */
	public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
		// Monitoring has no list request, so its list stays empty.
		if (type == 3)
			return;
		// Guards calls arriving after the fragment has been detached, such as a dialog button or a
		// late scroll.
		if (!isAdded())
			return;
		if (pageLoadUtil == null)
			return;
		pageLoadUtil.updataPage(isRefresh);
		if (isRefresh) {
			datas.clear();
			adapter.notifyDataSetChanged();
		}
		if (isRefresh && isShowProgress) {
			baseActivity.showProgressBar(this);
		}
		requestDatas(pageLoadUtil.getCurrentPage(), pageLoadUtil.getPageSize());
	}
	
	/**
	 * Current village choice. Its id is sent with community requests and is null until the user
	 * confirms a pick.
	 */
	private NameIdData selXiaoqu = new NameIdData();
	/**
	 * Picker entries built as name, "+", id; showPickerDialog2 splits them at the first "+".
	 */
	private List<String> xiaoquDatas = new ArrayList<String>();
	private void requestXiaoquDatas() {
		baseActivity.showProgressBar(this);
		PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<NameIdData, MamaHaoServerError>(context, "", this, NameIdData.class);
		req.setParam("apiCode", "_villagelist_001");
		req.setParam("room_id", SharedPreference.getString(context, "room_id"));
		// The token is computed from the parameters set so far, so it must be added last. Any
		// parameter added after this line would not be covered.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_XIAOQU_DATAS, new ReqTag.Builder().handleSimpleRes(true));
	}
	
	/**
	 * Every type shares the user token, page, size and optional level parameters; only the apiCode
	 * and filters differ by type.
	 */
	private void requestDatas(int currentPage, int pageSize) {
		PureListRequest<JingliNewData, MamaHaoServerError> req = new PureListRequest<JingliNewData, MamaHaoServerError>(context, "", this, JingliNewData.class);
		switch (type) {
		case 0: // 警力
			req.setParam("apiCode", "_joint_police_force_001");
			req.setParam("type", "1");
			break;
		case 1: // 社区
			req.setParam("apiCode", "_joint_police_force_001");
			req.setParam("type", "2");
			req.setParam("village_id", selXiaoqu.getId());
			break;
		case 2: // 站点
			req.setParam("apiCode", "_sitelist_001");
			break;
		case 3: // 监控
			break;
		}
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		req.setParam("page", String.valueOf(currentPage));
		req.setParam("size", String.valueOf(pageSize));
		// The level comes from the host activity's intent and is sent only when positive; 0 means
		// the extra is absent.
		int level = baseActivity.getIntentExtra("level", 0);
		if(level > 0){
			req.setParam("level", level+"");
		}
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS, new ReqTag.Builder().handleSimpleRes(true));
	}
	
	/**
	 * Shared by success and failure (null). It hides the progress bar, appends rows, sets the
	 * footer to 1 when more data is expected or 2 otherwise, and redraws.
	 */
	protected void handleDatas(List<JingliNewData> newDatas) {
		baseActivity.hideProgressBar(this);
		pageLoadUtil.handleDatas(newAllDatas, newDatas);
		handleNewDatas(newDatas);
		listview.setFooterState(pageLoadUtil.judgeHasMoreData(newDatas) ? 1 : 2);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Example: groups A [x, y] and B [z] append x (header A), y, z (header B) after the existing
	 * rows. A null or empty reply adds nothing.
	 */
	private void handleNewDatas(List<JingliNewData> newDatas){
		if(newDatas!=null && newDatas.size()>0){
			for(JingliNewData nd : newDatas){
				for(int i=0; i<nd.getList().size(); i++){
					JingliData jd = nd.getList().get(i);
					// the first item of each group carries the group title
					if(i == 0){
						jd.setPosType(1);
						jd.setTitlename(nd.getName());
					}
					datas.add(jd);
				}
			}
		}
	}
	
	//调节此处来调整误差
	private final double EARTH_RADIUS = 6378137.0;
	/**
	 * Haversine great-circle distance on a sphere of EARTH_RADIUS meters. Example: one degree of
	 * latitude gives about 111319.49 m, which becomes 111319 after the rounding step, and since it
	 * is at least 1000 the result is "111.319km". Shorter distances are returned in meters, such
	 * as "850.0m".
	 */
	private String gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		double radLat1 = (lat_a * Math.PI / 180.0);
		double radLat2 = (lat_b * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng_a - lng_b) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000;
		if (s >= 1000) {
			return s / 1000 + "km";
		} else {
			return s+"m";
		}
	}
	
	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_GOODS_DATAS:
			// Ends the pull animation before the data is handled; the same happens on failure so
			// the header never stays open.
			mPtrFrame.refreshComplete();
			handleDatas((List<JingliNewData>) data);
			break;
		case REQUEST_XIAOQU_DATAS:
			// An empty village list leaves the old cache in place and opens no picker.
			if (((List<NameIdData>) data).size() > 0) {
				xiaoquDatas.clear();
				for (NameIdData nd : (List<NameIdData>) data) {
					xiaoquDatas.add(nd.getName() + "+" + nd.getId());
				}
				showPickerDialog2(R.id.rela_xiaoqu, xiaoquDatas);
			}
			break;
		}
	}

	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
		switch (tag.getReqId()) {
		case REQUEST_GOODS_DATAS:
			mPtrFrame.refreshComplete();
			// With null, no rows are added, but the progress bar still hides and the footer state
			// is updated.
			handleDatas(null);
			break;
		}
	}
	
	/**
	 * nd is a fresh object for each dialog and is filled only by onSelect with the name and id
	 * split from the chosen entry. The previous choice is preselected when it has a name.
	 */
	private void showPickerDialog2(int type, List<String> list){
		final NameIdData nd = new NameIdData();
		final Dialog dialog;
		final View outerView = LayoutInflater.from(baseActivity).inflate(R.layout.dialog_machine_lease_picker_view, null);
		final PickerView pv = (PickerView) outerView.findViewById(R.id.pick_view);
		pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				// entries are "name+id"
				nd.setName(text.substring(0, text.indexOf("+")));
				nd.setId(text.substring(text.indexOf("+")+1));
			}
		});
		pv.setData(list);
		((TextView) (outerView.findViewById(R.id.tx_dialog_picker_title))).setText("请选择所在小区");
		if (selXiaoqu!=null && !TextUtils.isEmpty(selXiaoqu.getName())) {
			pv.setSelected(selXiaoqu.getSelStr());
		}
		dialog = new Dialog(baseActivity, R.style.ActionSheetDialogStyle);
		dialog.setContentView(outerView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
		Button btnCancel = (Button) outerView.findViewById(R.id.btn_wheel_view_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming adopts the dialog's choice, shows its name and reloads the first page
				// with the progress bar, so the new village id is used.
				selXiaoqu = nd;
				setText(R.id.tv_xiaoqu, nd.getName());
				refreshDatas(true, true);
				dialog.cancel();
			}
		});
	}

	@Override
	public void onSrollToBottom() {
		// Footer paging loads the next page without a progress bar and without clearing rows.
		refreshDatas(false, false);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
