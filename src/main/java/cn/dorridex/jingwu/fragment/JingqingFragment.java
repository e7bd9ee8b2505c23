/*
 * Shows one server-side list, chosen by type and status, as a paged list with pull-to-refresh and
 * load-more. onFirstUserVisible builds the views, adapter and click handler, then calls
 * refreshDatas, which picks the page and passes it to requestDatas to send the request. The result
 * comes back through onResponseSuccess or onResponseFailure, which end the pull-refresh header and
 * hand the list, or null, to handleDatas to merge into datas and redraw. Type selects the apiCode,
 * which row fields are drawn and which detail screen a tap opens. The static isRefresh flags are
 * shared by every instance and make onResume reload.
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

import cn.dorridex.jingwu.BinguanrenzhengDetailActivity;
import cn.dorridex.jingwu.DanweiYuanGongDengjiDetailActivity;
import cn.dorridex.jingwu.FangdongrenzhengDetailActivity;
import cn.dorridex.jingwu.JingqingDetailActivity;
import cn.dorridex.jingwu.QiyerenzhengDetailActivity;
import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.RenkoushenchaDetailActivity;
import cn.dorridex.jingwu.WuzhengDetailActivity;
import cn.dorridex.jingwu.YijingshenheDetailActivity;
import cn.dorridex.jingwu.ZhucheShenheDetailActivity;
import cn.dorridex.jingwu.ZukeDengjiDetailActivity;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.JingqingData;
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

public class JingqingFragment extends BaseFragment implements FooterListViewUtil.FooterScrollListener {

    /**
     * Handled values are 1, 2, 3, 4, 7, 11, 13, 14, 15 and 16; the same value is used by the
     * request switch, the row switch and the click switch, so a new type needs a case in all
     * three. It must be set through setType before the first load, because it is read at request
     * and render time.
     */
    private int type;//1接处警；2.外来人口 ；3.人口管理-单位员工登记 4.人口管理-留宿
    /**
     * Sent as the "status" request parameter. status == 2 becomes the "isWait" extra for detail
     * screens, and the value also picks which static flag onResume checks.
     */
    private int status;// 1：已处理  2：待处理
    /**
     * Assigned in onFirstUserVisible; before that it is null.
     */
    protected MyListView listview;

    /**
     * Created in onFirstUserVisible over datas, so the adapter reads the same list that
     * handleDatas fills.
     */
    private CommonAdapter<JingqingData> adapter;
    /**
     * The one list behind the adapter. The click handler indexes it by row position, so it must
     * stay in step with what the adapter shows.
     */
    private List<JingqingData> datas; //数据实体
    /**
     * Null until onFirstUserVisible; refreshDatas treats null as "not initialised yet" and
     * returns.
     */
    protected PageLoadUtil pageLoadUtil; //分页工具

    /**
     * Every response, success or failure, calls refreshComplete on it so the header closes even
     * when no pull started the load.
     */
    private PtrClassicFrameLayout mPtrFrame;

    // 职务名称
    private String[] jobs = {"", "派出所管理员", "民警", "协警", "公安局管理员", "物业保安"};

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_jingqing, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void processClick(View v) {

    }


    /**
     * Only stores the value and triggers no request, so changing it after the first load has no
     * effect until the next refresh.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Static, so one write affects every instance with status 1. onResume clears the flag before
     * reloading, so each set triggers at most one reload per fragment that sees it first.
     */
    public static boolean isRefresh1;// 是否刷新( 已处理)
    public static boolean isRefresh2;// 是否刷新 （待处理）

    @Override
    public void onResume() {
        super.onResume();
        // refreshDatas returns early while pageLoadUtil is null, so a resume before the first
        // visible load only clears the flag.
        if (status == 1 && isRefresh1) {
            isRefresh1 = false;
            refreshDatas(true, true);
        }
        if (status == 2 && isRefresh2) {
            isRefresh2 = false;
            refreshDatas(true, true);
        }
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // Views are looked up here rather than in initView, so all setup below waits until the
        // fragment is first shown.
        listview = (MyListView) findView(R.id.listview);

        // Both shared flags are cleared, for all instances, because the refreshDatas call at the
        // end of this method loads fresh data anyway.
        isRefresh1 = false;
        isRefresh2 = false;
        // Page size 20, sent as the "size" parameter of each request.
        pageLoadUtil = new PageLoadUtil(20);

        //支持下拉刷新
        mPtrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                //指定listview可以下拉刷新
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listview, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull refresh restarts paging but shows no progress bar, since the pull header
                // already shows progress.
                refreshDatas(true, false);
            }
        });
        // Header tuning: resistance 1.7 slows the drag, a pull of 1.2 times the header height
        // triggers a refresh, close durations are in milliseconds, and with pullToRefresh false
        // the refresh starts on release rather than on reaching the threshold.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setBackgroundColor(Color.WHITE);
        // Replaces the library's default header with the app's own layout.
        mPtrFrame.setHeaderView(View.inflate(context, R.layout.refresh_top_item2, null));

        // Registers this fragment so onSrollToBottom fires when the footer is reached.
        listview.setOnMyScrollListener(this, true, true);//监听滚动事件，开启底部加载更多
        datas = new ArrayList<>();
        adapter = new CommonAdapter<JingqingData>(baseActivity, datas, R.layout.item_jingqing) {

            @Override
            public void convert(BaseViewHolder holder, final JingqingData itemData, int position, ViewGroup parent) {
                holder.setText(R.id.tv_time, itemData.getTime());
                TextView tv_status = (TextView) holder.getView(R.id.tv_status);
                // Status labels are shared by all types: "1" and "2" use blue, and "3" uses red
                // with a different label for type 1 than for the other types.
                String _status = itemData.getStatus();
                if ("1".equals(_status)) {
                    tv_status.setTextColor(Color.parseColor("#006de3"));
                    tv_status.setText("已处理");
                } else if ("3".equals(_status)) {
                    tv_status.setTextColor(Color.parseColor("#ff2640"));
                    if (type == 1) {//警情
                        tv_status.setText("已解除");
                    } else {
                        tv_status.setText("已驳回");
                    }
                } else if ("2".equals(_status)) {//待处理
                    tv_status.setTextColor(Color.parseColor("#006de3"));
                    tv_status.setText("待处理");
                }
                switch (type) {
                    case 1: //警情
                        holder.setImageByUrl(R.id.iv_img, itemData.getAlarm_img(), ImageUtils.imgOptionsDefault);
                        holder.setText(R.id.tv_name, itemData.getAlarm_name());
                        holder.setText(R.id.tv_content, itemData.getAlarm_content());
                        // The red dot is set visible or gone on every bind, because list rows are
                        // reused and would otherwise keep the previous row's state.
                        if (itemData.getIs_show_red_point()) {
                            holder.getView(R.id.tv_red).setVisibility(View.VISIBLE);
                        } else {
                            holder.getView(R.id.tv_red).setVisibility(View.GONE);
                        }
                        break;
                    case 2://外来人口
                        // Only the first image of the list is shown; a null or empty list passes
                        // an empty URL instead.
                        if (itemData.getPopulation_img() != null && itemData.getPopulation_img().size() > 0) {
                            holder.setImageByUrl(R.id.iv_img, itemData.getPopulation_img().get(0), ImageUtils.imgOptionsDefault);
                        } else {
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        }
                        holder.setText(R.id.tv_name, itemData.getPopulation_name());
                        String population_sex = itemData.getPopulation_sex();
                        // Any sex value other than "1", including null, gets the second label; for
                        // example "1" followed by an ID number shows the first label and that
                        // number.
                        holder.setText(R.id.tv_content, ("1".equals(population_sex) ? "男" : "女") + " " + itemData.getPopulation_identification_num());
                        break;
                    case 3://人口管理 -单位员工登记
                        if (itemData.getHead_imgs() != null && itemData.getHead_imgs().size() > 0) {
                            holder.setImageByUrl(R.id.iv_img, itemData.getHead_imgs().get(0), ImageUtils.imgOptionsDefault);
                        } else {
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        }
                        holder.setText(R.id.tv_name, itemData.getName());
                        String sex = itemData.getSex();
                        String id_number = itemData.getId_number();
                        String onjob = itemData.getOnjob();
                        // Java string concatenation prints a null part as "null", so a missing
                        // field shows up in the text instead of failing.
                        holder.setText(R.id.tv_content, sex + " " + id_number + " " + onjob);
                        break;
                    case 4://人口管理- 留宿登记
                        if (itemData.getImg() != null && itemData.getImg().size() > 0) {
                            holder.setImageByUrl(R.id.iv_img, itemData.getImg().get(0), ImageUtils.imgOptionsDefault);
                        } else {
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        }
                        holder.setText(R.id.tv_name, itemData.getName());
                        holder.setText(R.id.tv_content, itemData.getSex() + " " + itemData.getId_number());
                        break;
                    case 7:// 注册审核
                        // Type 7 reads a single image URL field instead of a list.
                        holder.setImageByUrl(R.id.iv_img, itemData.getImg_url(), ImageUtils.imgOptionsDefault);
                        holder.setText(R.id.tv_name, itemData.getNickname());
                        holder.setText(R.id.tv_content, itemData.getLevel_name());
                        break;
                    case 11: // 租客登记
                        if (itemData.getHead_imgs() != null && itemData.getHead_imgs().size() > 0) {
                            holder.setImageByUrl(R.id.iv_img, itemData.getHead_imgs().get(0), ImageUtils.imgOptionsDefault);
                        } else {
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        }
                        holder.setText(R.id.tv_name, itemData.getName());
                        String sex1 = itemData.getSex();
                        String id_number1 = itemData.getId_number();
                        String injoin = itemData.getInjoin();
                        holder.setText(R.id.tv_content, sex1 + " " + id_number1 + " " + injoin);
                        break;
                    case 13:// 企业认证
                        if (itemData.getImg() != null && itemData.getImg().size() > 0) {
                            holder.setImageByUrl(R.id.iv_img, itemData.getImg().get(0), ImageUtils.imgOptionsDefault);
                        } else {
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        }
                        holder.setText(R.id.tv_name, itemData.getName());
                        holder.setText(R.id.tv_content, itemData.getIndustry());
                        break;
                    case 14:// 房东认证
                        if (itemData.getImg() != null && itemData.getImg().size() > 0) {
                            holder.setImageByUrl(R.id.iv_img, itemData.getImg().get(0), ImageUtils.imgOptionsDefault);
                        } else {
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        }
                        // For type 14 the title line joins community and house number, and the
                        // person's name moves to the content line.
                        holder.setText(R.id.tv_name, itemData.getCommunity() + " " + itemData.getHouse_number());
                        holder.setText(R.id.tv_content, itemData.getName());
                        break;
                    case 15://宾馆认证
                        if (itemData.getImg() != null && itemData.getImg().size() > 0) {
                            holder.setImageByUrl(R.id.iv_img, itemData.getImg().get(0), ImageUtils.imgOptionsDefault);
                        } else {
                            holder.setImageByUrl(R.id.iv_img, "", ImageUtils.imgOptionsDefault);
                        }
                        holder.setText(R.id.tv_name, itemData.getName());
                        holder.setText(R.id.tv_content, "申请人：" + itemData.getApply_name());
                        break;
                    case 16://已经审核
                        // Type 16 also uses a single image URL field.
                        holder.setImageByUrl(R.id.iv_img, itemData.getHead_img(), ImageUtils.imgOptionsDefault);
                        holder.setText(R.id.tv_name, itemData.getName());
                        String sex2 = itemData.getSex();
                        String id_number2 = itemData.getId_number();
                        holder.setText(R.id.tv_content, sex2 + " " + id_number2);
                        break;
                }
            }
        };
        listview.setAdapter(adapter);
        // Maps type to a detail screen. Types 1 and 16 pass only the item id; the others pass the
        // whole JingqingData under "data", which Intent.putExtra only compiles for if the type is
        // Serializable or Parcelable. Any other type ignores the tap.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (type) {
                    case 1:
                        startActivity(new Intent(context, JingqingDetailActivity.class).putExtra("id", datas.get(position).getId()).putExtra("isWait", status == 2));
                        break;
                    case 2:// 外来人口
                        startActivity(new Intent(context, RenkoushenchaDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 3://人口管理-单位员工登记
                        startActivity(new Intent(context, DanweiYuanGongDengjiDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 4:// 人口管理 ---留宿登记
                        startActivity(new Intent(context, WuzhengDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 7://审核用户
                        startActivity(new Intent(context, ZhucheShenheDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 11:
                        startActivity(new Intent(context, ZukeDengjiDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 13:
                        startActivity(new Intent(context, QiyerenzhengDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 14:
                        startActivity(new Intent(context, FangdongrenzhengDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 15:
                        startActivity(new Intent(context, BinguanrenzhengDetailActivity.class).putExtra("data", datas.get(position)).putExtra("isWait", status == 2));
                        break;
                    case 16:
                        startActivity(new Intent(context, YijingshenheDetailActivity.class).putExtra("id", datas.get(position).getId()).putExtra("isWait", status == 2));
                        break;
                }
            }
        });
        // The first load shows the progress bar; later loads come from pull, scroll or onResume.
        refreshDatas(true, true);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onSrollToBottom() {
        // Loads the next page with no progress bar, since the footer shows the loading state.
        refreshDatas(false, false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    //重置状态并请求网络
    public void refreshDatas(boolean isRefresh, boolean isShowProgress) {
        // Needed because onResume and outside callers can reach this before onFirstUserVisible, or
        // after the fragment is detached.
        if (!isAdded() || pageLoadUtil == null) {//未与Activity建立关联或初始化方法未调用
            return;
        }
        // Runs before getCurrentPage below so that the request uses the page chosen for this call:
        // a fresh start when isRefresh is true, otherwise the following page.
        pageLoadUtil.updataPage(isRefresh);
        if (isRefresh && isShowProgress) {
            // The progress bar is hidden in handleDatas, which runs on both success and failure.
            baseActivity.showProgressBar(this);
        }
        requestDatas(pageLoadUtil.getCurrentPage(), pageLoadUtil.getPageSize());

    }

    /**
     * Request id that routes this request's responses to the REQUEST_GOODS_DATAS cases in the
     * callbacks.
     */
    private final int REQUEST_GOODS_DATAS = 0;

    private void requestDatas(int currentPage, int pageSize) {
        // The response is parsed into a list of JingqingData and delivered back to this fragment's
        // callbacks.
        PureListRequest<JingqingData, MamaHaoServerError> req = new PureListRequest<>(context, "",
                JingqingFragment.this, JingqingData.class);
        // Chooses the server list for this type. These cases must match the type cases in the
        // adapter and click switches.
        switch (type) {
            case 1:
                req.setParam("apiCode", "_alarm_list_001");
                break;
            case 2:
                req.setParam("apiCode", "_renkou_wait_001");
                break;
            case 3://人口管理 -单位员工登记
                req.setParam("apiCode", "_unitstafflist_001");
                break;
            case 4://人口管理 -留宿登记
                req.setParam("apiCode", "_staylist_001");
                break;
            case 7:
                req.setParam("apiCode", "_user_wait_001");
                break;
            case 11:
                req.setParam("apiCode", "_tenantlist_001");
                break;
            case 13:
                req.setParam("apiCode", "_enterpriselist_001");
                break;
            case 14:
                req.setParam("apiCode", "_landlordlist_001");
                break;
            case 15:
                req.setParam("apiCode", "_hotellist_001");
                break;
            case 16:
                req.setParam("apiCode", "_obligationwaitlist_001");
                break;
        }
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        req.setParam("page", String.valueOf(currentPage));
        req.setParam("size", String.valueOf(pageSize));
        req.setParam("status", status + "");
        // The token is computed from every parameter set so far, so it has to be added last; a
        // parameter set after this line would not be covered by it.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        // Queued on the host activity with id REQUEST_GOODS_DATAS, which onResponseSuccess and
        // onResponseFailure match on.
        baseActivity.addRequestQueue(req, REQUEST_GOODS_DATAS,
                new ReqTag.Builder().handleSimpleRes(true));
    }

    /**
     * Receives null after a failure and a page of rows after a success. Merging into datas,
     * including whether a refresh replaces the old rows, is left to pageLoadUtil.
     */
    protected void handleDatas(List<JingqingData> newDatas) {
        baseActivity.hideProgressBar(this);
        pageLoadUtil.handleDatas(datas, newDatas);
        //还有更多数据时底部显示加载中，否则显示已加载完
        if (pageLoadUtil.judgeHasMoreData(newDatas)) {
            listview.setFooterState(1);
        } else {
            listview.setFooterState(2);
        }
        // Needed after the merge because the adapter reads datas directly and does not notice list
        // changes on its own.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_GOODS_DATAS:
                mPtrFrame.refreshComplete();
                // Unchecked cast; it relies on the request having been built with
                // JingqingData.class.
                handleDatas((List<JingqingData>) data);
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
                // Passing null sends failures through the same path, so the progress bar is
                // hidden, the footer is updated and the list is redrawn.
                handleDatas(null);
                break;

            default:
                break;
        }
    }

}
