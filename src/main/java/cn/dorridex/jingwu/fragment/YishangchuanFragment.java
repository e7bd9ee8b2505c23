/*
 * Shows a paged, pull-to-refresh list of YiShangchuanData records whose server endpoint, row text
 * and tap target depend on the type set through setType. Type 5 calls "_patrol_list_001", shows
 * nickname and a companion count, and opens XunluoPanchaActivity; type 6 calls "_car_list_001",
 * shows plate and colour, and opens CheliangcaijiActivity; both open in look mode with the record
 * id. Nothing is built until onFirstUserVisible wires the pull header, adapter and item taps and
 * requests page one. Pulling down, reaching the list's bottom and resuming with the static
 * isRefresh flag set go through refreshDatas to requestDatas. Success and failure both arrive
 * under REQUEST_GOODS_DATAS and end in handleDatas.
 */
package cn.dorridex.jingwu.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.dorridex.jingwu.CheliangcaijiActivity;
import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.XunluoPanchaActivity;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.YiShangchuanData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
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

public class YishangchuanFragment extends BaseFragment implements FooterListViewUtil.FooterScrollListener {
	/**
	 * Static, so one flag is shared by every instance; the first one to resume clears it and
	 * reloads, and the rest see it as false.
	 */
	public static boolean isRefresh = false;

	private PtrClassicFrameLayout mPtrFrame;
	protected MyListView listview;
	/**
	 * The same list object is handed to the adapter and filled in place by pageLoadUtil, so it
	 * must not be reassigned after the adapter is built.
	 */
	private List<YiShangchuanData> datas;
	private CommonAdapter<YiShangchuanData> adapter;
	/**
	 * Read on every request, row bind and tap; with any value other than 5 or 6 no apiCode is set,
	 * name and value text are not set and taps do nothing.
	 */
	private int type;

	/**
	 * Request id that routes server callbacks back to the list handling.
	 */
	private final int REQUEST_GOODS_DATAS = 0;
	protected PageLoadUtil pageLoadUtil;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_jingqing, container, false);
	}

	/**
	 * Only stores the value; rows already loaded are not reloaded, so it should be called before
	 * the fragment is first shown.
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isRefresh) {
			isRefresh = false;
			refreshDatas(true, true);
		}
	}

	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();

		listview = (MyListView) findView(R.id.listview);
		isRefresh = false;
		// Page size 10, sent to the server as the "size" param.
		pageLoadUtil = new PageLoadUtil(10);

		// 下拉刷新
		mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Checks the list rather than the content view, so a pull refreshes only when the
				// list is at its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						listview, header);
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
		// With pull-to-refresh off, the refresh fires on release after pulling past 1.2 times the
		// header height.
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		mPtrFrame.setBackgroundColor(Color.WHITE);
		mPtrFrame.setHeaderView(View.inflate(context,
				R.layout.refresh_top_item2, null));

		// 默认显示添加下一页监听
		listview.setOnMyScrollListener(this, true, true);
		datas = new ArrayList<YiShangchuanData>();
		adapter = new CommonAdapter<YiShangchuanData>(baseActivity, datas,
				R.layout.item_yishangchuan) {

			@Override
			public void convert(BaseViewHolder holder, YiShangchuanData itemData,
					int position, ViewGroup parent) {
				// The avatar and time are set for every type; the remaining text depends on type.
				holder.setImageByUrl(R.id.iv_img, itemData.getAvatar_url(),
						ImageUtils.imgOptionsDefault);
				holder.setText(R.id.tv_time, itemData.getCreate_time());
				if (type==5) {
					// Type 5 with a companion count of 3 shows "3人同行".
					holder.setText(R.id.tv_value, itemData.getPator_person_num()+"人同行");
					holder.setText(R.id.tv_name, itemData.getNickname());
				} else if (type==6) {
					holder.setText(R.id.tv_name, itemData.getCar_number());
					holder.setText(R.id.tv_value, itemData.getCar_color());
				}
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each branch passes isLookMode true and the tapped record's id taken from datas
				// at the list position.
				switch (type) {
				case 5:
					startActivity(new Intent(context, XunluoPanchaActivity.class).putExtra("isLookMode", true)
							.putExtra("id", datas.get(position).getId()));
					break;
				case 6:
					startActivity(new Intent(context, CheliangcaijiActivity.class).putExtra("isLookMode", true)
							.putExtra("id", datas.get(position).getId()));
					break;

				default:
					break;
				}
			}
		});
		// 初次进行数据请求
		refreshDatas(true, true);
	}

	/**
	 * 刷新数据
	 * 
	 * @param isRefresh
	 *            true为刷新，false为加载更多
	 * @param isShowProgress
	 *            是否需要显示加载菊花
	 */
	public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
		// Before onFirstUserVisible pageLoadUtil is null, so early calls from onResume or
		// scrolling, or calls after detach, do nothing.
		if (!isAdded() || pageLoadUtil == null) {
			return;
		}
		// The parameter shadows the static isRefresh; true asks for a fresh first page, false for
		// the next one.
		pageLoadUtil.updataPage(isRefresh);
		// Only refreshes asked for with a spinner show one; a pull uses its header and load-more
		// shows nothing.
		if (isRefresh && isShowProgress) {
			baseActivity.showProgressBar(this);
		}
		requestDatas(pageLoadUtil.getCurrentPage(), pageLoadUtil.getPageSize());
	}

	/**
	 * 请求数据
	 * 
	 * @param currentPage
	 * @param pageSize
	 */
	private void requestDatas(int currentPage, int pageSize) {
		PureListRequest<YiShangchuanData, MamaHaoServerError> req = new PureListRequest<YiShangchuanData, MamaHaoServerError>(
				context, "", this, YiShangchuanData.class);
		// The endpoint is chosen by type at request time, so the type in force when the request is
		// sent decides which list comes back.
		switch (type) {
		case 5:
			req.setParam("apiCode", "_patrol_list_001");
			break;
		case 6:
			req.setParam("apiCode", "_car_list_001");
			break;

		default:
			break;
		}
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		req.setParam("page", String.valueOf(currentPage));
		req.setParam("size", String.valueOf(pageSize));
		// The token is computed over the params already set, so every other param must be added
		// before it and the token last.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS, new ReqTag.Builder().handleSimpleRes(true));
	}

	/**
	 * 处理数据
	 * 
	 * @param newDatas
	 */
	protected void handleDatas(List<YiShangchuanData> newDatas) {
		// Hidden on every response, even when no spinner was shown.
		baseActivity.hideProgressBar(this);
		pageLoadUtil.handleDatas(datas, newDatas);
		// Footer state 1 when more pages are expected, 2 when not; a null failure result is judged
		// the same way.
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
			// Called on every response so a pull header left open is closed, including after first
			// loads and load-more.
			mPtrFrame.refreshComplete();
			// The cast relies on the request having been built with YiShangchuanData.class.
			handleDatas((List<YiShangchuanData>) data);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error,
			AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
		switch (tag.getReqId()) {
		case REQUEST_GOODS_DATAS:
			mPtrFrame.refreshComplete();
			// A null list goes through the same merge and footer logic as a successful page.
			handleDatas(null);
			break;
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	/**
	 * Empty because this fragment registers no view click listeners of its own.
	 */
	@Override
	protected void processClick(View v) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onSrollToBottom() {
		// Reaching the bottom loads the next page with no spinner.
		refreshDatas(false, false);
	}

}
