/*
 * Shows a pull-to-refresh, paged list of one of three kinds chosen by type: 0 and 1 load waiting
 * lists from two API codes, and 2 loads sites with their address and distance. The type must be
 * set before onFirstUserVisible, which uses it to pick the title and row layout; each request then
 * uses it for the API code. onFirstUserVisible also wires the header, the adapter and the optional
 * pick-and-return tap, then starts the first load. Each load runs refreshDatas, then requestDatas,
 * then onResponseSuccess or onResponseFailure, then handleDatas, where the pager merges each reply
 * into the datas list the adapter shows.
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

public class JingliOldFragment extends BaseFragment implements
		FooterListViewUtil.FooterScrollListener {

	protected MyListView listview;
	protected PageLoadUtil pageLoadUtil;
	private PtrClassicFrameLayout mPtrFrame;
	private CommonAdapter<JingliData> adapter;
	private List<JingliData> datas;
	/**
	 * Request id matched in both response callbacks to route the reply to handleDatas.
	 */
	private final int REQUEST_GOODS_DATAS = 0;
	/**
	 * Decides the title, the row layout, the API code and which fields the row buttons and texts
	 * use.
	 */
	private int type;// 0警力，1保安,2站点
	/**
	 * Position used for the distance on site rows; refreshed on each resume, so rows bound later
	 * use the new value.
	 */
	private double curLat, curLon;

	/**
	 * Read only once, inside onFirstUserVisible, so setting it later has no effect.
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
		curLat = MyApplication.getInstance().getLocation().getLatitude();
		curLon = MyApplication.getInstance().getLocation().getLongitude();
	}

	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();
		listview = (MyListView) findView(R.id.listview);
		// Creating the pager here keeps refreshDatas a no-op until this setup has run.
		pageLoadUtil = new PageLoadUtil(100);
		String[] titles = new String[] { "警力", "保安", "站点" };
		// titles[type] throws for any type outside 0 to 2, so setType must be given one of those
		// values first.
		setText(R.id.tv_title, titles[type]);

		mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);

		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// A pull starts only when the list is already at its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						listview, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Pull-down restarts from the first page without the blocking progress bar.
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
		// Makes this fragment receive onSrollToBottom, which loads further pages.
		listview.setOnMyScrollListener(this, true, true);
		datas = new ArrayList<JingliData>();
		curLat = MyApplication.getInstance().getLocation().getLatitude();
		curLon = MyApplication.getInstance().getLocation().getLongitude();
		adapter = new CommonAdapter<JingliData>(baseActivity, datas,
				type == 2 ? R.layout.item_zhandian : R.layout.item_jingli) {
			@Override
			public void convert(BaseViewHolder holder, JingliData itemData,
					int position, ViewGroup parent) {
				// Type 1 has no case, so only the two buttons below are bound for its rows.
				switch (type) {
				case 0:
					holder.setImageByUrl(R.id.iv_img, itemData.getAvatar_url(),
							ImageUtils.imgOptionsDefault);
					holder.setText(R.id.tv_name, itemData.getNickname());
					break;
				case 2:

					// Only the first site image is shown; a null or empty list passes an empty URL
					// instead.
					if (itemData.getSite_img() != null
							&& itemData.getSite_img().size() > 0) {
						holder.setImageByUrl(R.id.iv_img, itemData
								.getSite_img().get(0),
								ImageUtils.imgOptionsDefault);
					} else {
						holder.setImageByUrl(R.id.iv_img, "",
								ImageUtils.imgOptionsDefault);
					}

					holder.setText(R.id.tv_name, itemData.getSite_name());
					holder.setText(R.id.tv_location, itemData.getSite_address());
					// Distance runs from the stored device position to the site, for example
					// "距离您1.5km".
					holder.setText(
							R.id.tv_distance,
							"距离您"
									+ gps2m(curLat, curLon,
											itemData.getSite_latitude(),
											itemData.getSite_longitude()));
					break;
				}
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
					// Types other than 0 and 2 open the map at 0.0/0.0.
					if (type == 0) {
						pLat = itemData.getLatitude();
						pLon = itemData.getLongitude();
					} else if (type == 2) {
						pLat = itemData.getSite_latitude();
						pLon = itemData.getSite_longitude();
					}
					startActivity(new Intent(baseActivity,
							LocationActivity.class).putExtra("lat", pLat)
							.putExtra("lon", pLon));
					break;
				case R.id.iv_phone:
					String phone = "";
					// Types other than 0 and 2 pass an empty number to the dialing helper.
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
		// Only in pick mode does tapping a row return its id and close the activity.
		if (isSetOnitemClick) {
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row's id is put on the activity's own starting intent.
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
		// First load, with the blocking progress bar rather than the header.
		refreshDatas(true, true);

	}

	public void setOnItemClickListener(boolean isSetOnitemClick) {
		this.isSetOnitemClick = isSetOnitemClick;
	}

	public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
		// Stops loads while detached or before onFirstUserVisible has created the pager.
		if (!isAdded()) {
			return;
		}
		if (null == pageLoadUtil) {
			return;
		}
		// Unlike the grouped list, nothing is cleared here; the list only changes when the pager
		// handles the reply in handleDatas.
		pageLoadUtil.updataPage(isRefresh);
		if (isRefresh && isShowProgress) {
			baseActivity.showProgressBar(this);
		}

		requestDatas(pageLoadUtil.getCurrentPage(), pageLoadUtil.getPageSize());
	}

	private void requestDatas(int currentPage, int pageSize) {
		PureListRequest<JingliData, MamaHaoServerError> req = new PureListRequest<JingliData, MamaHaoServerError>(
				context, "", this, JingliData.class);
		// Each type maps to its own API code, and only type 0 also sends status 1; any other type
		// sends no apiCode.
		switch (type) {
		// user_wait
		case 0:
			req.setParam("apiCode", "_user_wait_001");
			req.setParam("status", "1");
			break;
		case 1:
			req.setParam("apiCode", "_renkou_wait_001");
			break;
		case 2:
			req.setParam("apiCode", "_sitelist_001");
			break;
		}
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		req.setParam("page", String.valueOf(currentPage));
		req.setParam("size", String.valueOf(pageSize));

		// The activity's "level" extra is sent only when it is above 0.
		int level = baseActivity.getIntentExtra("level", 0);
		if (level > 0)
			req.setParam("level", "" + level);

		// The token is built from the parameters set so far, so it comes after all of them.
		String token = NetworkManager.getInstance()
				.getPostToken(req.getParam());
		req.setParam("token", token);

		baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS,
				new ReqTag.Builder().handleSimpleRes(true));
	}

	protected void handleDatas(List<JingliData> newDatas) {
		// Also reached with null after a failure, so the progress bar always comes down.
		baseActivity.hideProgressBar(this);
		// The pager merges the reply into datas, the list the adapter shows.
		pageLoadUtil.handleDatas(datas, newDatas);
		// Footer state 1 when more pages are expected, 2 when the list is complete.
		if (pageLoadUtil.judgeHasMoreData(newDatas)) {
			listview.setFooterState(1);
		} else {
			listview.setFooterState(2);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_GOODS_DATAS:
			// Ends the header animation before the rows change.
			mPtrFrame.refreshComplete();
			handleDatas((List<JingliData>) data);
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
			// null tells handleDatas the load produced nothing, while the bar and footer still
			// update.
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
		// Bottom of the list asks for the next page without a progress bar.
		refreshDatas(false, false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	// Earth radius in meters
	private final double EARTH_RADIUS = 6378137.0;

	// Distance between two points as text in "m" or "km"
	private String gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		// Haversine formula: radians, the central angle between the points, then scaled by
		// EARTH_RADIUS into meters.
		double radLat_a = lat_a * Math.PI / 180D;
		double radLat_b = lat_b * Math.PI / 180D;
		double a = radLat_a - radLat_b;
		double b = (lng_a - lng_b) * Math.PI / 180D;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat_a) * Math.cos(radLat_b)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000;
		// As s is a double, 1500 meters reads "1.5km" and 800 meters reads "800.0m".
		if (s >= 1000) {
			return s / 1000 + "km";
		} else {
			return s + "m";
		}

	}
}
