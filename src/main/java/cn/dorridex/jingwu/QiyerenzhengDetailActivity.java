/*
 * Displays one certification record passed in the intent as "data" and lets the user approve or
 * reject it. setData fills the text fields and, if there are images, a grid whose taps open a
 * reusable full-width popup preview. Approve calls requestAgree(true) directly; reject first asks
 * for confirmation in a YesOrNoDialog, then calls requestAgree(false). Both send the same request
 * with a different status. On success, onResponseSuccess sets static flags on JingqingFragment and
 * HomeFragment and finishes. When the "isWait" extra is false, view_bootom is hidden. The phone
 * text and the call icon both start a call to the record's phone.
 */
package cn.dorridex.jingwu;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class QiyerenzhengDetailActivity extends BaseActivity {
    /**
     * Read from the intent in initData. setData, requestAgree and the phone handlers all
     * dereference it without a null check.
     */
    private JingqingData data;
    private boolean isWait;
    /**
     * Separate ids for approve and reject, so onResponseSuccess can show a different toast for
     * each.
     */
    private final int REQUEST_AGREE = 1;
    private final int REQUEST_DISAGREE = 2;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_qiyerenzheng_detail);
        initTitleBar("单位认证", Constant.DEFAULT_LEFT_BACK, null);
        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_phone).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        data = (JingqingData) getIntent().getSerializableExtra("data");
        // Defaults to true, so view_bootom stays visible when the extra is absent.
        isWait = getIntentExtra("isWait", true);
        if (!isWait) {
            findViewById(R.id.view_bootom).setVisibility(View.GONE);
        }
        setData();
    }

    private void setData() {
        setText(R.id.tv_name, data.getName());
        setText(R.id.tv_address, data.getAddress());
        setText(R.id.tv_industry, data.getIndustry());
        setText(R.id.tv_legal, data.getLegal());
        setText(R.id.tv_phone, data.getPhone());
        setText(R.id.tv_apply_name, data.getApply_name());
        setText(R.id.tv_apply_phone, data.getApply_phone());
        if (data.getImg() != null && data.getImg().size() > 0) {
            GridView listview = (GridView) findViewById(R.id.listview_card);
            listview.setAdapter(new CommonAdapter<String>(context, data.getImg(), R.layout.item_evalution_img) {
                @Override
                public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                    // Grid cells use the middle-size image options. The popup preview loads the
                    // same URL with imgOptionsBig.
                    holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
                }
            });
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Kept on the listener so the popup is inflated once, on the first tap, and reused
                // for every later tap.
                private PopupWindow pw;
                private ImageView iv;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    if (pw == null) {
                        View image = View.inflate(context, R.layout.image_view, null);
                        iv = (ImageView) image.findViewById(R.id.image);
                        // The popup is full width and 90% as tall as element 1 of
                        // CommonUtils.getScreenSize. For a value of 1920 that is (int)(1920 * 0.9)
                        // = 1728.
                        pw = new PopupWindow(image,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) (CommonUtils.getScreenSize(context)[1] * 0.9),
                                true);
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
                        // A non-null background lets this focusable PopupWindow close on an
                        // outside touch or the back key on older Android versions. A tap on the
                        // image closes it through the listener above.
                        pw.setBackgroundDrawable(new BitmapDrawable());
                    }
                    // Set again on every tap, outside the one-time setup, so the long-click saves
                    // the image at the current position. Setting it once would keep the first
                    // image tapped.
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            saveImgAND(data.getImg().get(position));
                            return true;
                        }
                    });
                    ImageLoader.getInstance().displayImage(data.getImg().get(position), iv, ImageUtils.imgOptionsBig);
                    // Anchored to the title bar's parent view and centered with no offset.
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
     * Approve sends status "1" under REQUEST_AGREE; reject sends status "3" under
     * REQUEST_DISAGREE. Record id and type "1" are the same in both.
     */
    private void requestAgree(boolean isAgree) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_certauthing_001");
        req.setParam("id", data.getId());
        req.setParam("type", "1");
        req.setParam("status", isAgree ? "1" : "3");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // The token covers the parameters added above it, so "token" must stay the last parameter
        // set.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, isAgree ? REQUEST_AGREE : REQUEST_DISAGREE, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_AGREE:
                // Both outcomes set the same three static flags for the fragments to read, then
                // close this screen. The two cases differ only in their toast.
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
            case R.id.tv_ok:
                requestAgree(true);
                break;
            case R.id.tv_cancel:
                //是否确认驳回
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
            case R.id.iv_call:
                CommonUtils.readyCall(context, data.getPhone());
                break;
        }
    }
}
