/*
 * Shows a paged, pull-to-refresh list of registration records and opens a detail screen for a
 * tapped row. The caller configures it with setType, setStatus and setMem, which choose the API
 * code, request filters, row text and target activity; these must be set before the fragment first
 * becomes visible. onFirstUserVisible builds the refresh frame, adapter and page tracker, then
 * loads the first page. Later pages come from onSrollToBottom, and every reply, success or
 * failure, goes through handleDatas to merge rows and set the list footer.
 */
package cn.dorridex.jingwu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.WaijidengjiDetailActivity;
import cn.dorridex.jingwu.YijingshenheDetailActivity;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.WaijidengjiData;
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

public class WaijidengjiFragment extends BaseFragment  implements FooterListViewUtil.FooterScrollListener{

	/**
	 * This is the only request id here, and it is matched in both response handlers.
	 */
	private final int REQUEST_GOODS_DATAS = 0;
	protected MyListView listview;
	protected PageLoadUtil pageLoadUtil;
	private List<WaijidengjiData> datas;
	private CommonAdapter<WaijidengjiData> adapter;
	private PtrClassicFrameLayout mPtrFrame;
	private int type;
	private boolean ismem;
	private int status;
	/**
	 * When set to true, requestDatas ignores status and sends fixed status and member_status
	 * filters instead.
	 */
	public void setMem(boolean ismem) {
		this.ismem = ismem;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_jingqing, container, false);
	}
	
	/**
	 * This flag is public static so other screens can ask for a reload. It is reset on first
	 * visibility and checked on every resume.
	 */
	public static boolean	isRefresh;
	public static boolean	isRefreshDCL;
	public static boolean	isRefreshYYY;

	@Override
	public void onResume() {
		super.onResume();
		// Before onFirstUserVisible has run, refreshDatas returns at once because pageLoadUtil is
		// still null, so a set flag has no effect then.
		if (isRefresh) {
			refreshDatas(true, true);
		}
	}

	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();
		listview = (MyListView) findView(R.id.listview);
		isRefresh = false;
		// Page size is 20 rows, sent as the size parameter of every request.
		pageLoadUtil = new PageLoadUtil(20);

		mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);

		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// A pull-down is allowed only when the list cannot scroll further up, so scrolling
				// inside the list is not taken as a refresh gesture.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						listview, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull refresh runs without the progress bar, since the header already shows
				// progress.
				refreshDatas(true, false);
			}
		});
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		// With pull-to-refresh off, the refresh starts when the header is released past 1.2 times
		// its height. The header stays visible until refreshComplete is called.
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		mPtrFrame.setBackgroundColor(android.graphics.Color.WHITE);
		mPtrFrame.setHeaderView(View.inflate(context,
				R.layout.refresh_top_item2, null));

		listview.setOnMyScrollListener(this, true, true);

		datas = new ArrayList<WaijidengjiData>();
		adapter = new CommonAdapter<WaijidengjiData>(baseActivity, datas,
				R.layout.item_waijidengji) {
			@Override
			public void convert(BaseViewHolder holder,
					WaijidengjiData itemData, int position, ViewGroup parent) {

				holder.setText(R.id.tv_time, itemData.getCreate_time());
				// Only the first head image is shown. An empty URL is passed when the image list
				// is null or empty.
				if (itemData.getHead_img() != null && itemData.getHead_img().size() > 0) {
					holder.setImageByUrl(R.id.iv_img, itemData.getHead_img().get(0),
							ImageUtils.imgOptionsDefault);
				} else {
					holder.setImageByUrl(R.id.iv_img, "",
							ImageUtils.imgOptionsDefault);
				}
				holder.setText(R.id.tv_name, itemData.getName());
				// Type 16 rows show the phone number; all other types show sex, country, passport
				// and passport number joined together.
				if(type==16) {
					holder.setText(R.id.tv_content, itemData.getPhone());
				} else {
					holder.setText(
							R.id.tv_content,
							itemData.getSex() + itemData.getCountry()
									+ itemData.getPassport() + " "
									+ itemData.getPassport_num());
				}
			}
		};

		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(type==16) {
					// Type 16 opens the review detail by id and marks it as waiting when status is
					// 2. Other types pass the whole row object and the status.
					startActivity(new Intent(context, YijingshenheDetailActivity.class).putExtra("id",datas.get(position).getId()).putExtra("isWait", status==2));
				} else {
					startActivity(new Intent(context, WaijidengjiDetailActivity.class).putExtra("data", datas.get(position)).putExtra("status", status));
				}
			}
		});
		refreshDatas(true, true);
	}

	public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
		// The isAdded check covers replies or scroll events after detach, and the null check
		// covers calls before onFirstUserVisible. The page tracker is updated first, so the page
		// number sent reflects either a refresh or a further page.
		if (isAdded() && pageLoadUtil != null) {
			pageLoadUtil.updataPage(isRefresh);
			if (isRefresh && isShowProgress) {
				baseActivity.showProgressBar(this);
			}
			requestDatas(pageLoadUtil.getCurrentPage(),
					pageLoadUtil.getPageSize());
		}
	}

	/**
	 * 从服务器获取列表数据
	 */
	private void requestDatas( int page, int size) {
		PureListRequest<WaijidengjiData, MamaHaoServerError> req = new PureListRequest<WaijidengjiData, MamaHaoServerError>(
				context, "", this, WaijidengjiData.class);
		// The code is "_obligationwaitlist_001" for type 16 and "_foreignerslist_001" otherwise.
		// The token is computed over all parameters, so it must be set last.
		req.setParam("apiCode", (type==16?"_obligationwaitlist_001":"_foreignerslist_001"));
		req.setParam("userToken", MyApplication.getInstance()
				.getUserToken());
		req.setParam("page", String.valueOf(page));
		req.setParam("size", String.valueOf(size));
		if(ismem) {
			req.setParam("status", "3");
			req.setParam("member_status", "1");
		}else {
			req.setParam("status", status + "");
		}
		String token = NetworkManager.getInstance().getPostToken(
				req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS,
				new ReqTag.Builder().handleSimpleRes(true));
	}

	protected void handleDatas(List<WaijidengjiData> newDatas) {
		// newDatas is null after a failed request, and pageLoadUtil.handleDatas and
		// judgeHasMoreData receive it as is. The footer state is 1 when more pages are expected
		// and 2 otherwise. The adapter then redraws from the shared datas list it was built with.
		baseActivity.hideProgressBar(this);

		pageLoadUtil.handleDatas(datas, newDatas);
		
		if(pageLoadUtil.judgeHasMoreData(newDatas)) {
			listview.setFooterState(1);
		} else  {
			listview.setFooterState(2);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void processClick(View v) {

	}

	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_GOODS_DATAS:
			// The refresh header is closed for every reply, whether it came from a pull, a scroll
			// or a resume.
			mPtrFrame.refreshComplete();
			handleDatas((List<WaijidengjiData>) data);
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
		}
	}


	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onSrollToBottom() {
		// Loading more rows passes isRefresh false to the page tracker and shows no progress bar.
		refreshDatas(false, false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
}
