/*
 * Shows one employee record passed in as the serializable "data" extra: text fields, a grid of
 * head images and a grid of certificate images. Tapping a thumbnail opens it large in a popup,
 * tapping the large image closes it, and a long press saves that image. The phone text and the
 * call icon both dial the record's number. When the "isWait" extra is true or absent, a log
 * request is sent on open; its success raises static refresh flags on JingqingFragment and
 * HomeFragment.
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

public class DanweiYuanGongDengjiDetailActivity extends BaseActivity {

    /**
     * Id of the log request sent on open, matched in onResponseSuccess.
     */
    private final int REQUEST_AGREE = 1;

    private JingqingData data;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_danweiyuangong_detail);
        initTitleBar("员工信息", Constant.DEFAULT_LEFT_BACK, null);
        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_phone).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Must be read before setData and requestAgree, which both dereference it.
        data = (JingqingData) getIntent().getSerializableExtra("data");
        setData();
        // Defaults to true, so the log request is sent unless the caller passes false.
        if (getIntentExtra("isWait", true)) {
            requestAgree();
        }
    }

    private void setData() {
        setText(R.id.tv_name, data.getName());
        setText(R.id.tv_card, data.getId_number());
        setText(R.id.tv_sex, data.getSex());
        setText(R.id.tv_phone, data.getPhone());
        setText(R.id.tv_company, data.getEnterprise());
        setText(R.id.tv_state, data.getOnjob());
        // A null or empty list hides the grid together with its label and divider, so no empty
        // section is shown.
        if (data.getHead_imgs() != null && data.getHead_imgs().size() > 0) {
            GridView listview = findViewById(R.id.listview_photo);
            listview.setAdapter(new CommonAdapter<String>(context, data.getHead_imgs(), R.layout.item_evalution_img) {

                @Override
                public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                    holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
                }
            });
            // Each grid's listener keeps one popup and one image view, created on the first tap
            // and reused for later taps.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                private PopupWindow pw;
                private ImageView iv;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Builds the popup on the first tap only; later taps just reload the image and
                    // show it again.
                    if (pw == null) {
                        View image = View.inflate(context, R.layout.image_view, null);
                        iv = (ImageView) image.findViewById(R.id.image);

                        // The height is 90% of index 1 of getScreenSize, truncated by the int cast; for example,
                        // 1920 gives 1728. The final true makes the popup focusable.
                        pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
                        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        });
                        // Tapping the enlarged image closes the popup.
                        iv.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                pw.dismiss();
                            }
                        });
                        // A non-null background is what lets a PopupWindow close on an outside
                        // touch on older platform versions.
                        pw.setBackgroundDrawable(new BitmapDrawable());
                    }
                    // Set again on every tap because it captures this tap's position, so a long
                    // press saves the image currently shown.
                    iv.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            saveImgAND(data.getHead_imgs().get(position));
                            return true;
                        }
                    });
                    ImageLoader.getInstance().displayImage(data.getHead_imgs().get(position), iv, ImageUtils.imgOptionsBig);
                    // Centered in the parent of the title bar, which serves only as a window
                    // anchor.
                    pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // Hides the head-image section when there are no head images.
            findViewById(R.id.listview_photo).setVisibility(View.GONE);
            findViewById(R.id.tv_photo_tag).setVisibility(View.GONE);
            findViewById(R.id.divider_5).setVisibility(View.GONE);
        }
        // Same flow as the head-image grid, but over the certificate image list; this listener has
        // its own popup, separate from the head-image one.
        if (data.getCert_img() != null && data.getCert_img().size() > 0) {
            GridView listview = findViewById(R.id.listview_danwei);
            listview.setAdapter(new CommonAdapter<String>(context, data.getCert_img(), R.layout.item_evalution_img) {

                @Override
                public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                    holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
                }
            });
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                private PopupWindow pw;
                private ImageView iv;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (pw == null) {
                        View image = View.inflate(context, R.layout.image_view, null);
                        iv = (ImageView) image.findViewById(R.id.image);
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
                    iv.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Saves the certificate image at the position captured from this tap.
                            saveImgAND(data.getCert_img().get(position));
                            return true;
                        }
                    });
                    ImageLoader.getInstance().displayImage(data.getCert_img().get(position), iv, ImageUtils.imgOptionsBig);
                    pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // Hides the certificate-image section when there are no certificate images.
            findViewById(R.id.listview_danwei).setVisibility(View.GONE);
            findViewById(R.id.tv_card_img_tag).setVisibility(View.GONE);
            findViewById(R.id.divider_7).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the log request for this record with type "1" and the user token; unlike most requests
     * here it shows no progress bar.
     */
    private void requestAgree() {
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_looklog_001");
        req.setParam("id", data.getId());
        req.setParam("type", "1");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        // The token comes last because it is computed from the params already set.
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_AGREE, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_AGREE:
                // Sets static flags that other screens can check, so lists showing this record
                // reload after it has been opened.
                JingqingFragment.isRefresh1 = true;
                JingqingFragment.isRefresh2 = true;
                HomeFragment.isChange = true;
                break;
        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

    @Override
    protected void processClick(View v) {
        // The phone text and the call icon dial the same number.
        switch (v.getId()) {
            case R.id.tv_phone:
                CommonUtils.readyCall(context, data.getPhone());
                break;
            case R.id.iv_call:
                CommonUtils.readyCall(context, data.getPhone());
                break;
            default:
                break;
        }
    }

}
