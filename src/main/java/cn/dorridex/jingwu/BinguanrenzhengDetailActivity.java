/*
 * Shows the details of a JingqingData record passed in the intent extra "data" and lets the user
 * approve or reject it. initData reads the extras, hides the bottom action bar when "isWait" is
 * false, and fills the views through setData. Tapping an image in the grid opens a popup that is
 * built once and then reused. Approving calls requestAgree(true) at once, while rejecting first
 * asks for confirmation in a YesOrNoDialog. Both send the same "_certauthing_001" request,
 * differing only in status, and on success they set static flags on JingqingFragment and
 * HomeFragment and close the activity.
 */
package cn.dorridex.jingwu;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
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

import com.nostra13.universalimageloader.core.ImageLoader;

public class BinguanrenzhengDetailActivity extends BaseActivity {


    /**
     * Read from the "data" extra in initData; setData, requestAgree and the call handler all
     * dereference it, so it must be assigned before any of them runs.
     */
    private JingqingData data;
    /**
     * Defaults to true when the extra is absent; false hides view_bootom, the container holding
     * the approve and reject buttons.
     */
    private boolean isWait;
    /**
     * Request ids handed to addRequestQueue and matched against tag.getReqId() in
     * onResponseSuccess.
     */
    private final int REQUEST_AGREE = 1, REQUEST_DISAGREE = 2;


    @Override
    protected void initView() {
        setContentView(R.layout.activity_binguanrenzheng_detail);
        initTitleBar("宾馆认证", Constant.DEFAULT_LEFT_BACK, null);
        // The phone text and the call icon share one branch in processClick, so both dial the same
        // number.
        findViewById(R.id.tv_phone).setOnClickListener(this);
        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        data = (JingqingData) getIntent().getSerializableExtra("data");
        isWait = getIntentExtra("isWait", true);
        if (!isWait) {
            findViewById(R.id.view_bootom).setVisibility(View.GONE);
        }
        setData();
    }

    private void setData() {
        setText(R.id.tv_name, data.getName());
        setText(R.id.tv_address, data.getAddress());
        setText(R.id.tv_legal, data.getLegal());
        setText(R.id.tv_introduce, data.getDescribe_text(), "暂无介绍");
        setText(R.id.tv_phone, data.getPhone());
        setText(R.id.tv_apply_name, data.getApply_name());
        setText(R.id.tv_apply_phone, data.getApply_phone());
        // The image section is shown only for a non-null, non-empty list; otherwise its label,
        // grid and divider are hidden together.
        if (data.getImg() != null && data.getImg().size() > 0) {
            GridView listview = (GridView) findViewById(R.id.listview_card);
            listview.setAdapter(new CommonAdapter<String>(context, data.getImg(), R.layout.item_evalution_img) {
                @Override
                public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                    holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
                }
            });
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Kept as fields of the listener, so the popup is inflated on the first tap and
                // reused for every later tap.
                private PopupWindow pw;
                private ImageView iv;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    if (pw == null) {
                        View image = View.inflate(context, R.layout.image_view, null);
                        iv = (ImageView) image.findViewById(R.id.image);
                        // Height is 90% of the second value from CommonUtils.getScreenSize,
                        // truncated to int; for example, 1920 gives 1728.
                        pw = new PopupWindow(image, LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(
                                context)[1] * 0.9), true);
                        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        });
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pw.dismiss();
                            }
                        });
                        // A background drawable is set so that the focusable popup can be closed
                        // by touching outside it or pressing back on older platform versions.
                        pw.setBackgroundDrawable(new BitmapDrawable());
                    }
                    // Reassigned on every tap because it captures the tapped position; setting it
                    // only when the popup is built would always save the first tapped image.
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            saveImgAND(data.getImg().get(position));
                            return true;
                        }
                    });
                    ImageLoader.getInstance().displayImage(data.getImg().get(position), iv, ImageUtils.imgOptionsBig);
                    // Anchored to the title bar's parent and centred, so it covers most of the
                    // window.
                    pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                }
            });
        } else {
            findViewById(R.id.tv_card_tag).setVisibility(View.GONE);
            findViewById(R.id.listview_card).setVisibility(View.GONE);
            findViewById(R.id.divider_6).setVisibility(View.GONE);
        }

    }

    /**
     * true sends status "1" under REQUEST_AGREE, and false sends "3" under REQUEST_DISAGREE; type
     * is always "3".
     */
    private void requestAgree(boolean isAgree) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_certauthing_001");
        req.setParam("id", data.getId());
        req.setParam("type", "3");
        req.setParam("status", isAgree ? "1" : "3");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // The token is computed from the parameters set so far, so it must come after all of them
        // and is itself added last.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, isAgree ? REQUEST_AGREE : REQUEST_DISAGREE, new ReqTag.Builder().handleSimpleRes(
                true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        // Both branches set the same static flags for the fragments to read; only the toast text
        // differs.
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

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.tv_phone:
            case R.id.iv_call:
                CommonUtils.readyCall(context, data.getPhone());
                break;
            case R.id.tv_ok:
                requestAgree(true);
                break;
            case R.id.tv_cancel:
                // Rejection needs confirmation: only BtnOk sends the request, and any other button
                // just closes the dialog.
                new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认驳回？", "取消", "确认"), new YesOrNoDialog
                        .OnYesOrNoDialogClickListener() {
                    @Override
                    public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
                        switch (yesOrNoType) {
                            case BtnOk:
                                requestAgree(false);
                                break;
                        }
                    }
                }).show();
                break;
        }
    }
}
