/*
 * Shows a paged list of staff, 100 per page, and lets the user toggle a selection mark on each
 * row. Each toggle is reported to the hosting WeipaiActivity through addPerson or deletePerson,
 * using the row's id. The level given by setType decides the flow. At level 5 a community selector
 * is shown, and the list loads only after a community is picked, which adds village_id to the
 * request. At any other level the first page loads as soon as the fragment first becomes visible.
 * Both requests answer through onResponseSuccess and onResponseFailure, which tell them apart by
 * request id.
 */
package cn.dorridex.jingwu.fragment;

import android.app.Dialog;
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
import android.widget.TextView;

import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.WeipaiActivity;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.NameIdData;
import cn.norvemex.purchase.domain.WeipaiData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.utils.PageLoadUtil;
import cn.norvemex.purchase.widget.FooterListViewUtil;
import cn.norvemex.purchase.widget.MyListView;
import cn.norvemex.purchase.widget.PickerView;

import java.util.ArrayList;
import java.util.List;

public class WeipaiFragment extends BaseFragment implements FooterListViewUtil.FooterScrollListener {
	protected MyListView listview;
	/**
	 * Replaced by a new list in onFirstUserVisible. That new list is the one the adapter, the
	 * click handler and handleDatas share, so it is only cleared and appended to after that.
	 */
	private List<WeipaiData> datas;
	private CommonAdapter<WeipaiData> adapter;
	protected PageLoadUtil pageLoadUtil;

	/** 请求属性集 */
	private final int REQUEST_GOODS_DATAS = 0;// 列表
	/**
	 * Cast from getActivity() on first visibility, so the fragment must be hosted by a
	 * WeipaiActivity; it receives every selection change.
	 */
	private WeipaiActivity weipaiActivity;
	/**
	 * Sent as the level request parameter; the value 5 switches on the community selector instead
	 * of loading at once.
	 */
	private int level; // 3是领班，4是组长。5是管家

	public WeipaiFragment() {
		datas = new ArrayList<WeipaiData>();
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_weipai, container, false);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
			case R.id.rela_xiaoqu :
				// 小区列表未加载时先请求，否则直接弹出选择框
				if (xiaoquDatas.size() == 0) {
					// The picker opens from onResponseSuccess when the list arrives. If the server
					// returns an empty list nothing opens, and the next tap asks again.
					requestXiaoquDatas();
					break;
				}
				showPickerDialog2(R.id.rela_xiaoqu, xiaoquDatas);
				break;

			default :
				break;
		}
	}

	public void setType(int type) {
		this.level = type;
	}

	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();
		weipaiActivity = (WeipaiActivity) getActivity();
		listview = (MyListView) findView(R.id.listview);
		// Created only here, so refreshDatas returns without doing anything until the fragment has
		// first been shown.
		pageLoadUtil = new PageLoadUtil(100);

		listview.setOnMyScrollListener(this, true, true);
		datas = new ArrayList<WeipaiData>();
		adapter = new CommonAdapter<WeipaiData>(baseActivity, datas, R.layout.item_weipai) {

			@Override
			public void convert(BaseViewHolder holder, WeipaiData itemData, int position, ViewGroup parent) {
				holder.setImageByUrl(R.id.iv_img, itemData.getAvatar_url(), ImageUtils.imgOptionsDefault);
				holder.setText(R.id.tv_name, itemData.getNickname());
				// The selection flag lives on the data item itself, so the check mark follows the
				// item when rows are recycled.
				holder.getView(R.id.iv_sel).setVisibility(itemData.isSel() ? View.VISIBLE : View.GONE);
				// 当员工职位存在时
				if (!TextUtils.isEmpty(itemData.getJob())) {
					// 显示员工职位View
					holder.getView(R.id.tv_job).setVisibility(View.VISIBLE);
					// 设置文本
					holder.setText(R.id.tv_job, itemData.getJob());
				} else {
					// 隐藏员工职位View
					holder.getView(R.id.tv_job).setVisibility(View.GONE);
				}
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the item's flag and mirrors the change to the activity by id;
				// notifyDataSetChanged then redraws the mark.
				if (datas.get(position).isSel()) {
					datas.get(position).setSel(false);
					weipaiActivity.deletePerson(datas.get(position).getId());
				} else {
					datas.get(position).setSel(true);
					weipaiActivity.addPerson(datas.get(position).getId());
				}
				adapter.notifyDataSetChanged();
			}
		});
		if (level == 5) {
			// 当管家时显示小区选择组件
			findView(R.id.rela_xiaoqu).setVisibility(View.VISIBLE);
			findView(R.id.rela_xiaoqu).setOnClickListener(this);
		} else {
			// 不是管家时刷新数据
			refreshDatas(true, true);
		}
	}

	public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
		if (!isAdded())
			return;
		if (pageLoadUtil == null)
			return;
		// Updates the page counter according to isRefresh before the current page is read for the
		// request below.
		pageLoadUtil.updataPage(isRefresh);
		if (isRefresh) {
			// A refresh empties the list at once, so old rows don't stay visible while the first
			// page loads.
			datas.clear();
			adapter.notifyDataSetChanged();
		}
		// Only a full reload may show the progress bar; loading further pages from scrolling never
		// does.
		if (isRefresh && isShowProgress)
			baseActivity.showProgressBar(this);
		requestDatas(pageLoadUtil.getCurrentPage(), pageLoadUtil.getPageSize());
	}

	/** 请求人员列表 */
	private void requestDatas(int currentPage, int pageSize) {
		PureListRequest<WeipaiData, MamaHaoServerError> req = new PureListRequest<WeipaiData, MamaHaoServerError>(
				context, "", WeipaiFragment.this, WeipaiData.class);
		req.setParam("apiCode", "_user_wait_001");
		req.setParam("status", "1");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());
		req.setParam("page", String.valueOf(currentPage));
		req.setParam("size", String.valueOf(pageSize));
		req.setParam("level", level + "");
		req.setParam("station_id", baseActivity.getIntentExtra("station_id"));
		req.setParam("room_id", baseActivity.getIntentExtra("room_id"));
		// selXiaoqu starts as an empty object, so village_id is sent only once a community has
		// been confirmed in the picker.
		if (!TextUtils.isEmpty(selXiaoqu.getId())) {
			req.setParam("village_id", selXiaoqu.getId());
		}
		// Computed from the parameters set above, so it has to come after all of them.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS,
				new ReqTag.Builder().handleSimpleRes(true));
	}

	protected void handleDatas(List<WeipaiData> newDatas) {
		pageLoadUtil.handleDatas(datas, newDatas);
		// Footer state 1 when judgeHasMoreData reports more pages, 2 otherwise.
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
			case REQUEST_GOODS_DATAS :
				handleDatas((List<WeipaiData>) data);
				break;
			case REQUEST_XIAOQU_DATAS :
				if (((List<NameIdData>) data).size() > 0) {
					xiaoquDatas.clear();
					// Each community is flattened into one "name+id" string for the picker. For
					// example, name Garden and id 12 give "Garden+12", which showPickerDialog2
					// splits back.
					for (NameIdData nd : (List<NameIdData>) data) {
						xiaoquDatas.add(nd.getName() + "+" + nd.getId());
					}
					showPickerDialog2(R.id.rela_xiaoqu, xiaoquDatas);
				}
				break;

			default :
				break;
		}
	}

	private final int REQUEST_XIAOQU_DATAS = 1;// 小区列表
	private List<String> xiaoquDatas = new ArrayList<String>();
	private NameIdData selXiaoqu = new NameIdData();

	/** 请求小区列表 */
	private void requestXiaoquDatas() {
		baseActivity.showProgressBar(this);
		PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<NameIdData, MamaHaoServerError>(
				context, "", WeipaiFragment.this, NameIdData.class);
		req.setParam("apiCode", "_villagelist_001");
		req.setParam("room_id", baseActivity.getIntentExtra("room_id"));
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		baseActivity.addRequestQueue(req, REQUEST_XIAOQU_DATAS,
				new ReqTag.Builder().handleSimpleRes(true));
	}

	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
		switch (tag.getReqId()) {
			case REQUEST_GOODS_DATAS :
				// A failed page load still goes through handleDatas, with null, so the footer
				// state is set by the same path as for a successful load.
				handleDatas(null);
				break;

			default :
				break;
		}
	}

	/**
	 * listview 滚动
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onSrollToBottom() {
		// Loads the next page, keeping the rows already shown and showing no progress bar.
		refreshDatas(false, false);
	}

	/**
	 * listview 滚动状态切换
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Shows a bottom-sheet picker over "name+id" strings and applies the choice only when OK is
	 * pressed.
	 */
	private void showPickerDialog2(int type, List<String> list) {
		// Filled only by onSelect while the dialog is open. selXiaoqu is replaced by it only on
		// OK, so Cancel keeps the previous community.
		final NameIdData nd = new NameIdData();
		// 设置布局
		View outerView = LayoutInflater.from(baseActivity).inflate(R.layout.dialog_machine_lease_picker_view, null);
		PickerView pv = (PickerView) outerView.findViewById(R.id.pick_view);
		pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String data) {
				// Splits at the first "+": "Garden+12" gives name "Garden" and id "12".
				nd.setName(data.substring(0, data.indexOf("+")));
				nd.setId(data.substring(data.indexOf("+") + 1));
			}
		});
		pv.setData(list);
		((TextView) outerView.findViewById(R.id.tx_dialog_picker_title)).setText("请选择所在小区");
		// Pre-selects the previously confirmed community, when there is one.
		if (selXiaoqu != null && !TextUtils.isEmpty(selXiaoqu.getName())) {
			pv.setSelected(selXiaoqu.getSelStr());// 设置选择项
		}
		final Dialog dialog = new Dialog(baseActivity, R.style.ActionSheetDialogStyle);
		dialog.setContentView(outerView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();

		Button btnCancel = (Button) outerView.findViewById(R.id.btn_wheel_view_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selXiaoqu = nd;
				setText(R.id.tv_xiaoqu, nd.getName());
				// A different community means a different list, so the first page is reloaded with
				// the new village_id.
				refreshDatas(true, true);
				dialog.cancel();
			}
		});
	}

}
