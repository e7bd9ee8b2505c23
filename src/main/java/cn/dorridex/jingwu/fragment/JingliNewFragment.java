/*
 * Shows a pull-to-refresh, paged list of people loaded from the "_user_wait_new_001" API. The
 * server returns named groups, which are flattened into one list with a title on each group's
 * first row. Nothing is built until onFirstUserVisible, which wires the refresh header, the
 * adapter and the optional pick-and-return tap, then starts the first load, so setType and
 * setOnItemClickListener must be called before it runs. Each load runs refreshDatas, then
 * requestDatas, then onResponseSuccess or onResponseFailure, then handleDatas; the adapter and
 * handleNewDatas share the datas list.
 */
package cn.dorridex.jingwu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.dorridex.jingwu.LocationActivity;
import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.JingliData;
import cn.norvemex.purchase.domain.JingliNewData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.utils.PageLoadUtil;
import cn.norvemex.purchase.widget.FooterListViewUtil;
import cn.norvemex.purchase.widget.MyListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class JingliNewFragment extends BaseFragment implements
		FooterListViewUtil.FooterScrollListener {

	protected MyListView listview;
	protected PageLoadUtil pageLoadUtil;
	private PtrClassicFrameLayout mPtrFrame;
	private CommonAdapter<JingliData> adapter;
	private List<JingliData> datas;
	/**
	 * Request id sent with the queued request and matched again in onResponseSuccess and
	 * onResponseFailure to route the reply here.
	 */
	private final int REQUEST_GOODS_DATAS = 0;
	/**
	 * Read at click time: 0 uses the person's own coordinates and mobile, 2 the site fields, and
	 * any other value leaves 0.0/0.0 and an empty phone.
	 */
	private int type;// 0警力，1保安,2站点
	private double curLat, curLon;

	/**
	 * Read only once, inside onFirstUserVisible, so changing it after the first load has no effect
	 * on the list.
	 */
	private boolean isSetOnitemClick;

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_jingli, container, false);
	}

	@Override
	protected void processClick(View v) {

	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the stored device position each time the fragment returns to the foreground.
		curLat = MyApplication.getInstance().getLocation().getLatitude();
		curLon = MyApplication.getInstance().getLocation().getLongitude();
	}

	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();
		listview = (MyListView) findView(R.id.listview);
		// Creating the pager here means refreshDatas returns without doing anything until this
		// first-visible setup has run.
		pageLoadUtil = new PageLoadUtil(100);

		mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);

		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// A pull starts only when the list itself is already scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						listview, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull restarts from the first page without the blocking progress bar, since the
				// header already shows the refresh.
				refreshDatas(true, false);
			}
		});
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		mPtrFrame.setBackgroundColor(Color.WHITE);

		mPtrFrame.setHeaderView(View.inflate(context,
				R.layout.refresh_top_item2, null));
		// Registers this fragment for onSrollToBottom, which loads the next page.
		listview.setOnMyScrollListener(this, true, true);
		datas = new ArrayList<JingliData>();
		curLat = MyApplication.getInstance().getLocation().getLatitude();
		curLon = MyApplication.getInstance().getLocation().getLongitude();
		adapter = new CommonAdapter<JingliData>(baseActivity, datas,
				R.layout.item_jingli_new) {
			@Override
			public void convert(BaseViewHolder holder, JingliData itemData,
					int position, ViewGroup parent) {
				holder.setImageByUrl(R.id.iv_img, itemData.getAvatar_url(),
						ImageUtils.imgOptionsDefault);
				holder.setText(R.id.tv_name, itemData.getNickname());

				// The first item of each group shows the group title
				if (itemData.getPosType() == 1) {
					// Rows are recycled, so the else branch must hide the title again when a view
					// that showed a group header is reused for a plain row.
					holder.getView(R.id.ll_title).setVisibility(View.VISIBLE);
					holder.setText(R.id.tv_title, itemData.getTitlename());
				} else {
					holder.getView(R.id.ll_title).setVisibility(View.GONE);
				}

				// Binding by position ties each button to its row, whose data then reaches
				// processClick below.
				addClickListener(holder.getView(R.id.iv_location), position);
				addClickListener(holder.getView(R.id.iv_phone), position);
			}

			@Override
			public void processClick(int viewId, JingliData itemData) {
				super.processClick(viewId, itemData);
				switch (viewId) {
				case R.id.iv_location:
					double pLat = 0.0;
					double pLon = 0.0;
					if (type == 0) {
						pLat = itemData.getLatitude();
						pLon = itemData.getLongitude();
					} else if (type == 2) {
						pLat = itemData.getSite_latitude();
						pLon = itemData.getSite_longitude();
					}
					// Opens the map screen with the chosen point in the "lat" and "lon" extras.
					startActivity(new Intent(baseActivity,
							LocationActivity.class).putExtra("lat", pLat)
							.putExtra("lon", pLon));
					break;
				case R.id.iv_phone:
					String phone = "";
					if (type == 0) {
						phone = itemData.getMobile();
					} else if (type == 2) {
						phone = itemData.getSite_phone();
					}
					CommonUtils.readyCall(baseActivity, phone);
					break;
				}
			}
		};
		listview.setAdapter(adapter);
		// Only in pick mode does tapping a row close the activity with a result.
		if (isSetOnitemClick) {
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row's id is put on the activity's own starting intent and returned
					// with the result.
					getActivity().setResult(
							Activity.RESULT_OK,
							getActivity()
									.getIntent()
									.putExtra("id",
											datas.get(position).getId()));
					getActivity().finish();
				}

			});
		}
		// First load, with the blocking progress bar instead of the pull-down header.
		refreshDatas(true, true);

	}

	public void setOnItemClickListener(boolean isSetOnitemClick) {
		this.isSetOnitemClick = isSetOnitemClick;
	}

	public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
		// Stops loads while detached or before onFirstUserVisible has created the pager and the
		// list.
		if (!isAdded()) {
			return;
		}
		if (null == pageLoadUtil) {
			return;
		}

		// The pager picks the page for this load from isRefresh, and the request below reads that
		// page and size back from it.
		pageLoadUtil.updataPage(isRefresh);
		if (isRefresh) {
			// handleNewDatas only appends, so a refresh must empty the list first; telling the
			// adapter at once clears stale rows while the request runs.
			datas.clear();
			adapter.notifyDataSetChanged();
		}

		if (isRefresh && isShowProgress) {
			baseActivity.showProgressBar(this);
		}

		requestDatas(pageLoadUtil.getCurrentPage(), pageLoadUtil.getPageSize());
	}

	private void requestDatas(int currentPage, int pageSize) {
		PureListRequest<JingliNewData, MamaHaoServerError> req = new PureListRequest<JingliNewData, MamaHaoServerError>(
				context, "", this, JingliNewData.class);
		req.setParam("apiCode", "_user_wait_new_001");
		req.setParam("status", "1");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		req.setParam("page", String.valueOf(currentPage));
		req.setParam("size", String.valueOf(pageSize));

		// The activity's "level" extra is sent only when it is above 0.
		int level = baseActivity.getIntentExtra("level", 0);
		if (level > 0)
			req.setParam("level", "" + level);

		// The token is built from the parameter map as it stands here, so it is set after every
		// other parameter.
		String token = NetworkManager.getInstance()
				.getPostToken(req.getParam());
		req.setParam("token", token);

		baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS,
				new ReqTag.Builder().handleSimpleRes(true));
	}

	protected void handleDatas(List<JingliNewData> newDatas) {
		// Also runs with null after a failure, so the progress bar comes down either way.
		baseActivity.hideProgressBar(this);
		// The pager is given newAllDatas, a group list kept apart from the rows the adapter shows.
		pageLoadUtil.handleDatas(newAllDatas, newDatas);
		handleNewDatas(newDatas);
		// Footer state 1 when the pager expects another page, 2 otherwise.
		if (pageLoadUtil.judgeHasMoreData(newDatas)) {
			listview.setFooterState(1);
		} else {
			listview.setFooterState(2);
		}

		adapter.notifyDataSetChanged();
	}

	private List<JingliNewData> newAllDatas = new ArrayList<JingliNewData>();

	// Flattens the groups into the list, marking each group's first item as its title
	private void handleNewDatas(List<JingliNewData> newDatas) {
		// A failed request arrives as null and adds no rows.
		if (newDatas == null) {
			return;
		}
		for (JingliNewData nd : newDatas) {
			// For groups A with [x, y] and B with [z], rows become x (title A), y, z (title B).
			for (int i = 0; i < nd.getList().size(); i++) {
				JingliData jd = nd.getList().get(i);
				if (i == 0) {
					jd.setPosType(1);
					jd.setTitlename(nd.getName());
				}
				datas.add(jd);
			}
		}
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_GOODS_DATAS:
			// Ends the pull-down header before the list is updated, on success and on failure
			// alike.
			mPtrFrame.refreshComplete();
			handleDatas((List<JingliNewData>) data);
			break;
		}
	}

	@Override
	protected void onResponseFailure(ReqTag tag,
			MamaHaoServerError serverError, AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, serverError, clientError);
		switch (tag.getReqId()) {
		case REQUEST_GOODS_DATAS:
			mPtrFrame.refreshComplete();
			// Passing null hides the progress bar and updates the footer without adding rows.
			handleDatas(null);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onSrollToBottom() {
		// Reaching the bottom loads the next page, with no clearing and no progress bar.
		refreshDatas(false, false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	// Earth radius in meters
	private final double EARTH_RADIUS = 6378137.0;

	// Distance between two points as text in "m" or "km"
	private String gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		// Haversine formula: degrees become radians, the central angle between the points is
		// found, then scaled by EARTH_RADIUS into meters.
		double radLat_a = lat_a * Math.PI / 180D;
		double radLat_b = lat_b * Math.PI / 180D;
		double a = radLat_a - radLat_b;
		double b = (lng_a - lng_b) * Math.PI / 180D;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat_a) * Math.cos(radLat_b)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000;
		// s is a double, so 1500 meters gives "1.5km" and 800 meters gives "800.0m".
		if (s >= 1000) {
			return s / 1000 + "km";
		} else {
			return s + "m";
		}

	}
}
