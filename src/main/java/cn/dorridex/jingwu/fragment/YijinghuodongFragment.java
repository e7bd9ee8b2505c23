/*
 * Shows a paged, pull-to-refresh list of Yijinghuodong items loaded from the server, and opens
 * YijinghuodongActivity with the tapped item. Nothing is built until onFirstUserVisible, which
 * wires the pull header, adapter and listeners and then asks for the first page. Pulling down,
 * reaching the bottom of the list and resuming with the static isRefresh flag set each go through
 * refreshDatas, which picks the page and calls requestDatas. Success and failure both come back
 * under REQUEST_GOODS_DATAS, close the pull header and pass the page, or null, to handleDatas,
 * which merges it into datas and updates the footer.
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
import android.widget.TextView;

import cn.dorridex.jingwu.BuildActivity;
import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.YijinghuodongActivity;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.Yijinghuodong;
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

public class YijinghuodongFragment extends BaseFragment implements FooterListViewUtil.FooterScrollListener {
	/**
	 * Static, so one flag is shared by every instance; onResume clears it before reloading page
	 * one, and onFirstUserVisible clears it because its own first load already covers the request.
	 */
	public static boolean isRefresh = false;

	private PtrClassicFrameLayout mPtrFrame;
	protected MyListView listview;
	/**
	 * The same list object is handed to the adapter and filled in place by pageLoadUtil, so it
	 * must not be reassigned after the adapter is built.
	 */
	private List<Yijinghuodong> datas;
	private CommonAdapter<Yijinghuodong> adapter;

	/**
	 * Request id that routes server callbacks back to the list handling in onResponseSuccess and
	 * onResponseFailure.
	 */
	private final int REQUEST_GOODS_DATAS = 0;
	protected PageLoadUtil pageLoadUtil;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_nanhuyijing, container,
				false);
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
		// Page size 10, sent to the server as the "size" param on every request.
		pageLoadUtil = new PageLoadUtil(10);

		// 下拉刷新
		mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Checks the list itself rather than the content view, so a pull starts a refresh
				// only when the list is scrolled to its top.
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
		// header height, not as soon as that point is crossed.
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		mPtrFrame.setBackgroundColor(Color.WHITE);
		mPtrFrame.setHeaderView(View.inflate(context,
				R.layout.refresh_top_item2, null));

		// 默认显示添加下一页监听
		listview.setOnMyScrollListener(this, true, true);
		// Adapter rows are bound from this list, so notifyDataSetChanged in handleDatas is what
		// makes merged pages appear.
		datas = new ArrayList<Yijinghuodong>();
		adapter = new CommonAdapter<Yijinghuodong>(baseActivity, datas,
				R.layout.item_waijidengji) {

			@Override
			public void convert(BaseViewHolder holder, Yijinghuodong itemData,
					int position, ViewGroup parent) {
				holder.setText(R.id.tv_name, itemData.getName());
				holder.setText(R.id.tv_time, itemData.getCreate_time());
				// Builds the line as author, " 人数", joined count, "/", capacity; an author "A"
				// with 3 joined out of 10 shows "A 人数3/10".
				holder.setText(R.id.tv_content, itemData.getAuthor() + " 人数"
						+ itemData.getJoinnumber() + "/" + itemData.getNumber());
				// A null or empty image list still sets an empty URL, so a recycled row does not
				// keep the previous item's picture.
				if (itemData.getImg() != null && itemData.getImg().size() > 0) {
					holder.setImageByUrl(R.id.iv_img, itemData.getImg().get(0),
							ImageUtils.imgOptionsDefault);
				} else {
					holder.setImageByUrl(R.id.iv_img, "",
							ImageUtils.imgOptionsDefault);
				}
				TextView tv_status = (TextView) holder.getView(R.id.tv_status);
				// "1" shows as running in blue and "2" as not started in red; any other value,
				// null included, shows as ended in grey, and the constant-first equals keeps null
				// safe.
				if ("1".equals(itemData.getTimestatus())) {
					tv_status.setText("进行中");
					tv_status.setTextColor(Color.parseColor("#006de3"));
				} else if ("2".equals(itemData.getTimestatus())) {
					tv_status.setText("未开始");
					tv_status.setTextColor(Color.parseColor("#ff2640"));
				} else {
					tv_status.setText("已结束");
					tv_status.setTextColor(Color.parseColor("#999999"));
				}
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes datas directly.
				startActivity(new Intent(context, YijinghuodongActivity.class)
						.putExtra("data", datas.get(position)));
			}
		});
		// Registers the fragment itself as the click listener; processClick below handles bt_ok.
		findView(R.id.bt_ok).setOnClickListener(this);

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
		// Before onFirstUserVisible pageLoadUtil is still null, so calls from onResume or scroll
		// callbacks before setup, or after the fragment is detached, do nothing.
		if (!isAdded() || pageLoadUtil == null) {
			return;
		}
		// The parameter shadows the static isRefresh; true asks pageLoadUtil for a fresh first
		// page, false for the next one.
		pageLoadUtil.updataPage(isRefresh);
		// Only refreshes asked for with a spinner show one; a pull uses its own header and
		// load-more shows neither.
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
		PureListRequest<Yijinghuodong, MamaHaoServerError> req = new PureListRequest<Yijinghuodong, MamaHaoServerError>(
				context, "", this, Yijinghuodong.class);
		req.setParam("apiCode", "_appobligation_001");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		req.setParam("page", String.valueOf(currentPage));
		req.setParam("size", String.valueOf(pageSize));
		// The token is computed over the params set so far, so every other param must be added
		// before this and the token last.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS, new ReqTag.Builder().handleSimpleRes(true));
	}

	/**
	 * 处理数据
	 * 
	 * @param newDatas
	 */
	protected void handleDatas(List<Yijinghuodong> newDatas) {
		// Hidden on every response, even when no spinner was shown.
		baseActivity.hideProgressBar(this);
		// On failure newDatas is null and pageLoadUtil decides how datas is left.
		pageLoadUtil.handleDatas(datas, newDatas);
		// Footer state 1 when pageLoadUtil expects more pages, 2 when it does not; a null failure
		// result is judged the same way.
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
			// Called on every response, including the first load and load-more, so a pull header
			// left open is always closed.
			mPtrFrame.refreshComplete();
			// The cast relies on the request having been built with Yijinghuodong.class.
			handleDatas((List<Yijinghuodong>) data);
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
			handleDatas(null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			baseActivity.jumpToNextActivity(BuildActivity.class, false);
			break;

		default:
			break;
		}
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
