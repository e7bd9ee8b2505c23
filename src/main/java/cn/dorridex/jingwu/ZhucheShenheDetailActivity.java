/*
 * Shows one registration awaiting audit and lets the auditor call the applicant, approve, or
 * reject after a confirmation dialog; the record arrives as a JingqingData under the "data" extra.
 * initView builds the layout and click wiring, then initData reads the extras and fills the screen
 * through setData, where the record's level name decides which optional rows appear. Approve and
 * reject share requestAgree, which posts one audit request tagged REQUEST_AGREE or
 * REQUEST_DISAGREE. onResponseSuccess uses that tag to pick the toast, raises static refresh flags
 * on JingqingFragment and HomeFragment, and closes the screen.
 */
package cn.dorridex.jingwu;

import android.view.View;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.YesOrNoDialog;
import cn.norvemex.purchase.dialog.YesOrNoDialogEntity;
import cn.norvemex.purchase.domain.JingqingData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;

public class ZhucheShenheDetailActivity extends BaseActivity {
    /**
     * Request ids passed to addRequestQueue and matched against tag.getReqId() in
     * onResponseSuccess, so they must stay distinct or a reply would be routed to the wrong
     * branch.
     */
    private final int REQUEST_AGREE = 1;
    private final int REQUEST_DISAGREE = 2;

    /**
     * Set once in initData and read later by requestAgree (for the id) and by the call handlers
     * (for the mobile), so those depend on initData having run with a non-null extra; setData
     * dereferences it at once.
     */
    private JingqingData data;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_zhucheshenhe_detail);
        initTitleBar("注册警员审核", Constant.DEFAULT_LEFT_BACK, null);

        // Registers this activity for the four views whose ids processClick switches on; a view
        // added here also needs a matching case there.
        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_phone).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        data = (JingqingData) getIntent().getSerializableExtra("data");
        // A missing extra defaults to true, so the approve/reject area stays visible unless the
        // caller explicitly passes false.
        boolean isWait = getIntentExtra("isWait", true);
        if (!isWait) {
            findViewById(R.id.view_handle).setVisibility(View.GONE);
        }

        setData(data);
    }

    private void requestAgree(boolean isAgree) {
        showProgressBar(null);

        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_user_auditing_001");
        req.setParam("id", data.getId());
        // The only difference between approve and reject is this status value, "1" or "3"; the
        // record id and user token are the same in both.
        req.setParam("status", isAgree ? "1" : "3");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // The token is computed from the params set so far, so a param added after this line would
        // not be part of its input; the token itself is added last.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, isAgree ? REQUEST_AGREE : REQUEST_DISAGREE, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);

        // Both outcomes set the same three static flags before finish(), so they are already
        // raised when the screen closes; only the toast text differs.
        switch (tag.getReqId()) {
            case REQUEST_AGREE:
                JingqingFragment.isRefresh1 = true;
                JingqingFragment.isRefresh2 = true;
                HomeFragment.isChange = true;
                showToast("完成审核");
                finish();
                break;
            case REQUEST_DISAGREE:
                JingqingFragment.isRefresh1 = true;
                JingqingFragment.isRefresh2 = true;
                HomeFragment.isChange = true;
                showToast("驳回完成");
                finish();
                break;
        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

    private void setData(JingqingData renkouDetail) {
        setText(R.id.tv_name, renkouDetail.getNickname());
        setText(R.id.tv_card, renkouDetail.getPolice_number());
        setText(R.id.tv_phone, renkouDetail.getMobile());
        showImage(renkouDetail.getImg_url(), findImageView(R.id.iv_img), ImageUtils.imgOptionsSmall);

        // The level name alone picks the optional rows: "派出所" shows the station row; "民警" and
        // "协辅警" add the room row; "物业保安" adds village and work range; "群防群治" adds village without
        // range. "公安局管理员" or any unmatched value shows none, and nothing here hides a row, so
        // unmatched rows keep their layout visibility.
        String selType = renkouDetail.getLevel_name();
        setText(R.id.tv_zhuce_type, selType);
        if ("派出所".equals(selType)) {
            findViewById(R.id.ll_paichusuo).setVisibility(View.VISIBLE);
            setText(R.id.tv_paichusuo, renkouDetail.getStation_name());
        } else if ("民警".equals(selType)) {
            findViewById(R.id.ll_paichusuo).setVisibility(View.VISIBLE);
            setText(R.id.tv_paichusuo, renkouDetail.getStation_name());
            findViewById(R.id.ll_jingwushi).setVisibility(View.VISIBLE);
            setText(R.id.tv_jingwushi, renkouDetail.getRoom_name());
        } else if ("协辅警".equals(selType)) {
            findViewById(R.id.ll_paichusuo).setVisibility(View.VISIBLE);
            setText(R.id.tv_paichusuo, renkouDetail.getStation_name());
            findViewById(R.id.ll_jingwushi).setVisibility(View.VISIBLE);
            setText(R.id.tv_jingwushi, renkouDetail.getRoom_name());
        } else if ("物业保安".equals(selType)) {
            findViewById(R.id.ll_paichusuo).setVisibility(View.VISIBLE);
            setText(R.id.tv_paichusuo, renkouDetail.getStation_name());
            findViewById(R.id.ll_jingwushi).setVisibility(View.VISIBLE);
            setText(R.id.tv_jingwushi, renkouDetail.getRoom_name());
            findViewById(R.id.ll_xiaoqu).setVisibility(View.VISIBLE);
            setText(R.id.tv_xiaoqu, renkouDetail.getVillage_name());
            findViewById(R.id.ll_fanwei).setVisibility(View.VISIBLE);
            setText(R.id.tv_fanwei, renkouDetail.getWork_range());
        } else if ("群防群治".equals(selType)) {
            findViewById(R.id.ll_paichusuo).setVisibility(View.VISIBLE);
            setText(R.id.tv_paichusuo, renkouDetail.getStation_name());
            findViewById(R.id.ll_jingwushi).setVisibility(View.VISIBLE);
            setText(R.id.tv_jingwushi, renkouDetail.getRoom_name());
            findViewById(R.id.ll_xiaoqu).setVisibility(View.VISIBLE);
            setText(R.id.tv_xiaoqu, renkouDetail.getVillage_name());
        } else if ("公安局管理员".equals(selType)) {
        }
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            // tv_phone and iv_call both dial the applicant's mobile from data; approve (tv_ok)
            // sends immediately, while reject goes through a confirmation dialog first.
            case R.id.tv_phone:
                CommonUtils.readyCall(context, data.getMobile());
                break;
            case R.id.tv_ok:
                requestAgree(true);
                break;
            case R.id.tv_cancel:
                new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认驳回？", "取消", "确认"),
                        new YesOrNoDialog.OnYesOrNoDialogClickListener() {
                            @Override
                            public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
                                // Only BtnOk sends the rejection; any other button type falls
                                // through the switch and no request is made.
                                switch (yesOrNoType) {
                                    case BtnOk:
                                        requestAgree(false);
                                        break;
                                }
                            }
                        }).show();
                break;
            case R.id.iv_call:
                CommonUtils.readyCall(context, data.getMobile());
                break;
        }
    }
}
