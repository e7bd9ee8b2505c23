/*
 * Shows one landlord certification record passed in as the serializable "data" extra and lets the
 * user approve or reject it. Name, community, room and phone are shown as text, and a card-image
 * grid opens tapped images in a popup that closes on tap and saves on long press. When "isWait" is
 * false, the bottom view is hidden. Approve sends the review request at once, while reject first
 * asks for confirmation. Both go through requestAgree, and success sets static refresh flags,
 * shows a toast and finishes the activity.
 */
package cn.dorridex.jingwu;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class FangdongrenzhengDetailActivity extends BaseActivity {

    private final int REQUEST_AGREE = 1;
    private final int REQUEST_DISAGREE = 2;

    /**
     * True unless the caller passes false; decides whether the bottom view stays visible.
     */
    private boolean isWait;

    private JingqingData data;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_fangdongrenzheng_detail);
        initTitleBar("房东认证", Constant.DEFAULT_LEFT_BACK, null);
        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_phone).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        data = (JingqingData) getIntent().getSerializableExtra("data");
        isWait = getIntentExtra("isWait", true);
        // Hides view_bootom for records that are not waiting for review.
        if (!isWait) {
            findViewById(R.id.view_bootom).setVisibility(View.GONE);
        }
        setData();
    }

    private void setData() {
        setText(R.id.tv_name, data.getName());
        setText(R.id.tv_xiaoqu, data.getCommunity());
        setText(R.id.tv_room, data.getHouse_number());
        setText(R.id.tv_phone, data.getPhone());

        // A null or empty image list hides the grid, its label and its divider.
        if (data.getImg() != null && data.getImg().size() > 0) {
            GridView listview = findViewById(R.id.listview_card);
            listview.setAdapter(new CommonAdapter<String>(context, data.getImg(), R.layout.item_evalution_img) {

                @Override
                public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                    holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
                }
            });
            // Holds one popup and image view, built on the first tap and reused afterwards.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                private PopupWindow pw;
                private ImageView iv;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (pw == null) {
                        View image = View.inflate(context, R.layout.image_view, null);
                        iv = (ImageView) image.findViewById(R.id.image);
                        // The height is 90% of index 1 of getScreenSize; for example, 1920 becomes 1728.
                        pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
                        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                            }
                        });
                        iv.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                pw.dismiss();
                            }
                        });
                        pw.setBackgroundDrawable(new BitmapDrawable());
                    }
                    // Set again on each tap so a long press saves the image at this tap's
                    // position.
                    iv.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            saveImgAND(data.getImg().get(position));
                            return true;
                        }
                    });
                    // Loads the tapped URL into the shared image view before the popup is shown.
                    ImageLoader.getInstance().displayImage(data.getImg().get(position), iv, ImageUtils.imgOptionsBig);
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
     * One request serves both outcomes: the status is "1" on approve and "3" on reject, and the
     * request id follows the same flag. For example, requestAgree(false) sends status "3" under
     * REQUEST_DISAGREE (2), which picks the reject toast on success.
     */
    private void requestAgree(boolean agree) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_certauthing_001");
        req.setParam("id", data.getId());
        req.setParam("type", "2");
        req.setParam("status", agree ? "1" : "3");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // Computed after every other param, since the token is derived from the params set so far.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, agree ? REQUEST_AGREE : REQUEST_DISAGREE, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            // Both outcomes set the same refresh flags and finish; only the toast text differs
            // between the two cases.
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
                CommonUtils.readyCall(context, data.getPhone());
                break;
            // Approve is sent with no confirmation step.
            case R.id.tv_ok:
                requestAgree(true);
                break;
            case R.id.tv_cancel:
                // Reject runs only after confirmation; requestAgree(false) is called only for
                // BtnOk, and any other choice sends nothing.
                new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认驳回？", "取消", "确认"), new YesOrNoDialog.OnYesOrNoDialogClickListener() {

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
            // Dials the same number as the phone text.
            case R.id.iv_call:
                CommonUtils.readyCall(context, data.getPhone());
                break;
        }
    }

}
