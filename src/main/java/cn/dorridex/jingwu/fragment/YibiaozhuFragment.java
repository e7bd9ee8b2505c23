/*
 * Shows a paged list of annotated records, 10 per page, with pull-to-refresh and load-more when
 * scrolled to the bottom. The type set through setType picks both the request and how rows are
 * drawn. Type 8 asks for the site list, whose response is a list of groups flattened into rows;
 * any other type asks for the personnel list, whose rows are used as they come. Only types 8 and 9
 * get their name, image and content fields filled, and tapping a row opens the matching annotation
 * screen in view-only mode. Other screens can set the static isRefresh flag to make the list
 * reload on the next onResume.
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

import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.RenkoubiaozhuActivity;
import cn.dorridex.jingwu.ZhandianbiaozhuActivity;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.YibiaozhuData;
import cn.norvemex.purchase.domain.YibiaozhuNewData;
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

/**
 * 已标注列表
 */
public class YibiaozhuFragment extends BaseFragment implements FooterListViewUtil.FooterScrollListener {
    protected MyListView listview;
    /**
     * Rows the adapter draws; for type 8 they are the records flattened out of the groups in
     * newAllDatas.
     */
    private List<YibiaozhuData> datas;
    private CommonAdapter<YibiaozhuData> adapter;
    protected PageLoadUtil pageLoadUtil;

    /**
     * 请求属性集
     */
    private final int REQUEST_GOODS_DATAS = 0;// 列表
    /**
     * Request id for the site list; onResponseSuccess tells the two list responses apart by it.
     */
    private final int REQUEST_GOODS_DATAS1 = 1;// 列表
    /**
     * 8 and 9 are the cases the adapter and click handler handle; 8 also routes loading to the
     * site request.
     */
    private int type;

    public YibiaozhuFragment() {
    }

    /**
     * Static, so it is shared by every instance of this fragment. Setting it true makes the next
     * onResume reload from the first page and then clear it.
     */
    public static boolean isRefresh;// 刷新

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_jingqing, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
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
        // Before first visibility pageLoadUtil is null, so refreshDatas returns at once, yet the
        // flag is still cleared.
        if (isRefresh) {
            isRefresh = false;
            refreshDatas(true, true);
        }
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        listview = (MyListView) findView(R.id.listview);
        // Cleared here because the first load at the end of this method happens anyway.
        isRefresh = false;
        pageLoadUtil = new PageLoadUtil(10);// 分页
        // 下拉刷新
        mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);
        // Keys the header's last-update time to this fragment.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list is at its top and can't scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listview, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // refreshDatas clears datas again and notifies the adapter. The progress bar is
                // skipped because the pull header already shows the load.
                datas.clear();
                refreshDatas(true, false);
            }
        });
        // Pull feel: resistance 1.7, and a refresh fires once the pull reaches 1.2 times the
        // header height; the two close durations are 200 ms and 1000 ms.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the refresh starts on release rather than as soon as the
        // threshold is passed, and the header stays shown while loading.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setBackgroundColor(Color.WHITE);
        // 设置刷新时显示的头部
        View view = View.inflate(context, R.layout.refresh_top_item2, null);
        mPtrFrame.setHeaderView(view);

        listview.setOnMyScrollListener(this, true, true);
        // The adapter is bound to this list instance, so later code only clears it and appends to
        // it.
        datas = new ArrayList<YibiaozhuData>();
        adapter = new CommonAdapter<YibiaozhuData>(baseActivity, datas, R.layout.item_jingqing) {

            @Override
            public void convert(BaseViewHolder holder, YibiaozhuData itemData, int position, ViewGroup parent) {
                switch (type) {
                    case 8 :// 站点
                        // Uses the first site image when the item has any, otherwise an empty URL
                        // with the default options.
                        if (itemData.getSite_img() != null && itemData.getSite_img().size() > 0)
                            holder.setImageByUrl(R.id.iv_img, itemData.getSite_img().get(0),
                                    ImageUtils.imgOptionsDefault);
                        else
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        holder.setText(R.id.tv_name, itemData.getSite_name());
                        holder.setText(R.id.tv_content, itemData.getNickname());
                        break;
                    case 9 :// 劳务
                        if (itemData.getPersonnel_img() != null && itemData.getPersonnel_img().size() > 0)
                            holder.setImageByUrl(R.id.iv_img, itemData.getPersonnel_img().get(0),
                                    ImageUtils.imgOptionsDefault);
                        else
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        holder.setText(R.id.tv_name, itemData.getPersonnel_name());
                        // For example, a personnel_num of 5 shows "5人".
                        holder.setText(R.id.tv_content, itemData.getPersonnel_num() + "人");
                        break;

                }
                // Set for every type, including those the switch above leaves out.
                holder.setText(R.id.tv_time, itemData.getCreate_time());
            }
        };
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (type) {
                    case 8 :
                        // Passes the row item as the "data" extra, so YibiaozhuData must be a type
                        // putExtra accepts; isLookMode true opens it view-only.
                        startActivity(new Intent(context, ZhandianbiaozhuActivity.class)
                                .putExtra("data", datas.get(position)).putExtra("isLookMode", true));
                        break;
                    case 9 :// 劳务
                        startActivity(new Intent(context, RenkoubiaozhuActivity.class)
                                .putExtra("data", datas.get(position)).putExtra("isLookMode", true));
                        break;

                }
            }
        });

        refreshDatas(true, true);
    }

    public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
        if (!isAdded())
            return;
        if (pageLoadUtil == null)
            return;
        pageLoadUtil.updataPage(isRefresh);
        // datas is assigned in onFirstUserVisible together with pageLoadUtil, so past the check
        // above it is present.
        if (isRefresh && datas != null) {
            datas.clear();
            adapter.notifyDataSetChanged();
        }
        if (isRefresh && isShowProgress)
            baseActivity.showProgressBar(this);
        requestDatas(pageLoadUtil.getCurrentPage(), pageLoadUtil.getPageSize());
    }

    // 请求人员列表
    private void requestDatas(int currentPage, int pageSize) {
        // Site requests go to requestDatas2; their grouped response is handled by handleDatas2
        // rather than handleDatas.
        if (type == 8) {
            requestDatas2(currentPage, pageSize);
            return;
        }
        PureListRequest<YibiaozhuData, MamaHaoServerError> req = new PureListRequest<YibiaozhuData, MamaHaoServerError>(
                context, "", YibiaozhuFragment.this, YibiaozhuData.class);
        req.setParam("apiCode", "_personnellist_001");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        req.setParam("page", String.valueOf(currentPage));
        req.setParam("size", String.valueOf(pageSize));
        // Computed from the parameters set above, so it comes after all of them.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS, new ReqTag.Builder().handleSimpleRes(true));
    }

    // 请求站点列表
    private void requestDatas2(int currentPage, int pageSize) {
        PureListRequest<YibiaozhuNewData, MamaHaoServerError> req = new PureListRequest<YibiaozhuNewData, MamaHaoServerError>(
                context, "", YibiaozhuFragment.this, YibiaozhuNewData.class);
        req.setParam("apiCode", "_sitelist_001");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        req.setParam("page", String.valueOf(currentPage));
        req.setParam("size", String.valueOf(pageSize));
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS1, new ReqTag.Builder().handleSimpleRes(true));
    }

    protected void handleDatas(List<YibiaozhuData> newDatas) {
        // Hides the progress bar a full refresh may have shown before the rows are merged.
        baseActivity.hideProgressBar(this);
        pageLoadUtil.handleDatas(datas, newDatas);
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
                // Both list responses close the pull header first, whether the load came from a
                // pull, a refresh or a scroll.
                mPtrFrame.refreshComplete();
                handleDatas((List<YibiaozhuData>) data);
                break;
            case REQUEST_GOODS_DATAS1 :
                mPtrFrame.refreshComplete();
                handleDatas2((List<YibiaozhuNewData>) data);
                break;

            default :
                break;
        }
    }

    /**
     * Keeps the raw groups of the site list. Paging bookkeeping for type 8 runs on this list,
     * while the rows shown live in datas.
     */
    private List<YibiaozhuNewData> newAllDatas = new ArrayList<YibiaozhuNewData>();

    // 处理站点列表：分组数据展开后加入列表
    protected void handleDatas2(List<YibiaozhuNewData> newDatas) {
        baseActivity.hideProgressBar(this);
        // Paging is judged on groups, not rows. For example, a page of 10 groups holding 3 records
        // each adds 30 rows, but judgeHasMoreData sees the 10 groups.
        pageLoadUtil.handleDatas(newAllDatas, newDatas);
        handleNewDatas(newDatas);
        if (pageLoadUtil.judgeHasMoreData(newDatas)) {
            listview.setFooterState(1);
        } else {
            listview.setFooterState(2);
        }
        adapter.notifyDataSetChanged();
    }

    private void handleNewDatas(List<YibiaozhuNewData> newDatas) {
        // A null or empty page adds no rows.
        if (newDatas == null || newDatas.size() <= 0)
            return;
        for (YibiaozhuNewData nd : newDatas) {
            // Appends each group's records in order, so rows keep the server's group order.
            for (int i = 0; i < nd.getList().size(); i++) {
                YibiaozhuData jd = nd.getList().get(i);
                datas.add(jd);
            }

        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
        // On failure only the pull header is closed; rows, footer state and paging are left as
        // they were.
        mPtrFrame.refreshComplete();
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

    // 下拉刷新
    private PtrClassicFrameLayout mPtrFrame;

}
