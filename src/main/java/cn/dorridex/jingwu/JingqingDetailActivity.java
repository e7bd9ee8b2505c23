/*
 * Shows one alarm report with its handling log and lets the user delegate it. initData reads the
 * id and, when isWait is false, hides the delegate button before requesting the detail; the
 * response lands in onResponseSuccess, which stores it in data and fills the views through
 * setData. The delegate button opens WeipaiActivity with the report's station and room, and the id
 * string it returns is sent in a second request. That request's success raises refresh flags on
 * the list and home fragments and closes the screen. Phone and delegate clicks do nothing until
 * the detail has arrived.
 */
package cn.dorridex.jingwu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.Alarmlog;
import cn.norvemex.purchase.domain.JingqingDetail;
import cn.norvemex.purchase.domain.NamePhone;
import cn.norvemex.purchase.network.BeanRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 求助爆料 detail: loads the alarm "id" with its log. While "isWait" (default true), 委派 picks people in
 * WeipaiActivity and delegates the alarm to them.
 */
public class JingqingDetailActivity extends BaseActivity {

    /**
     * Request ids passed to addRequestQueue and read back through tag.getReqId() to tell the two
     * calls apart.
     */
    private final int REQUEST_DATA = 1;
    private final int REQUEST_WEIPAI = 2;
    /**
     * Request code for WeipaiActivity, checked in onActivityResult.
     */
    private final int REQUEST_CODE_WEIPAI = 101;

    private String id;
    /**
     * Null until the detail request succeeds; click handlers test it before use.
     */
    private JingqingDetail data;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_jingqing_detail);
        initTitleBar("求助爆料", Constant.DEFAULT_LEFT_BACK, null);
        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_phone).setOnClickListener(this);
        findViewById(R.id.bt_weipai).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        id = getIntentExtra("id");
        if (!getIntentExtra("isWait", true)) {
            findViewById(R.id.bt_weipai).setVisibility(View.GONE);
        }
        requestData();
    }

    private void requestData() {
        showProgressBar(null);
        BeanRequest<JingqingDetail, DefaultMamahaoServerError> req = new BeanRequest<>(context, "", this,
                JingqingDetail.class);
        req.setParam("apiCode", "_alarm_info_001");
        req.setParam("id", id);
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // The token is computed from the parameters already set and then added itself, so every
        // other parameter must be set before getPostToken is called.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_DATA, new ReqTag.Builder().handleSimpleRes(true));
    }

    private void requestWeipai(String userIds) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_alarm_delegation_001");
        req.setParam("id", id);
        // userIds is the id string returned by WeipaiActivity, passed on unchanged.
        req.setParam("user_ids", userIds);
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_WEIPAI, new ReqTag.Builder().handleSimpleRes(true));
    }

    private void setData() {
        setText(R.id.tv_name, data.getAlarm_name());
        setText(R.id.tv_sex, data.getAlarm_sex());
        setText(R.id.tv_card, data.getAlarm_identification_num());
        setText(R.id.tv_phone, data.getAlarm_phone());
        setText(R.id.tv_address, data.getAlarm_address());
        setText(R.id.tv_content, data.getAlarm_content());
        // Without images, both the grid and its label are hidden.
        if (data.getAlarm_img() != null && data.getAlarm_img().size() > 0) {
            setImgGrid((GridView) findViewById(R.id.listview_img), data.getAlarm_img());
        } else {
            findViewById(R.id.listview_img).setVisibility(View.GONE);
            findViewById(R.id.tv_img_tag).setVisibility(View.GONE);
        }
        LinearLayout ll_log = (LinearLayout) findViewById(R.id.ll_log);
        // Clearing first keeps log rows from doubling if setData runs again for a later response.
        ll_log.removeAllViews();
        if (data.getAlarmlog() != null) {
            for (Alarmlog log : data.getAlarmlog()) {
                View item = View.inflate(context, R.layout.item_alarm_log, null);
                ((TextView) item.findViewById(R.id.tv_type)).setText(log.getType());
                ((TextView) item.findViewById(R.id.tv_user)).setText(log.getUsername());
                ((TextView) item.findViewById(R.id.tv_phone)).setText(log.getPhone());
                ((TextView) item.findViewById(R.id.tv_time)).setText(log.getCreate_time());
                ((TextView) item.findViewById(R.id.tv_remarks)).setText(log.getRemarks());
                // Each delegate name and phone is prefixed with a newline, and substring(1) then
                // drops the leading one; two people give "\nA  1\nB  2", shown as two lines.
                if (log.getDelegation_user() != null && log.getDelegation_user().size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (NamePhone np : log.getDelegation_user()) {
                        sb.append("\n").append(np.getName()).append("  ").append(np.getPhone());
                    }
                    ((TextView) item.findViewById(R.id.tv_delegation)).setText(sb.substring(1));
                } else {
                    item.findViewById(R.id.tv_delegation).setVisibility(View.GONE);
                }
                // Each log row has its own image grid, hidden when the entry has no images.
                GridView grid = (GridView) item.findViewById(R.id.listview_img);
                if (log.getImg_list() != null && log.getImg_list().size() > 0) {
                    setImgGrid(grid, log.getImg_list());
                } else {
                    grid.setVisibility(View.GONE);
                }
                ll_log.addView(item);
            }
        }
    }

    /**
     * Fills a grid with thumbnails of the given URLs; tapping one opens a popup with the larger
     * image, and a long press on that image calls saveImgAND with its URL.
     */
    private void setImgGrid(GridView listview, final List<String> imgs) {
        listview.setAdapter(new CommonAdapter<String>(context, imgs, R.layout.item_evalution_img) {

            @Override
            public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Created on the first tap and reused for later taps on this grid; each grid gets its
            // own listener and popup.
            private PopupWindow pw;
            private ImageView iv;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (pw == null) {
                    View image = View.inflate(context, R.layout.image_view, null);
                    iv = (ImageView) image.findViewById(R.id.image);
                    // Full width, with a height of 90% of element 1 of CommonUtils.getScreenSize;
                    // the popup is focusable.
                    pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
                    iv.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            pw.dismiss();
                        }
                    });
                    // On older Android versions a PopupWindow dismisses on outside touches only
                    // when it has a background drawable.
                    pw.setBackgroundDrawable(new BitmapDrawable());
                }
                // Replaced on every tap so that a long press saves the image currently shown, not
                // the one from the first tap.
                iv.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        saveImgAND(imgs.get(position));
                        return true;
                    }
                });
                ImageLoader.getInstance().displayImage(imgs.get(position), iv, ImageUtils.imgOptionsBig);
                // Anchored to the title bar's parent and centred on screen.
                pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return with a non-empty id string starts the delegation; cancelling
        // WeipaiActivity does nothing.
        if (requestCode == REQUEST_CODE_WEIPAI && resultCode == Activity.RESULT_OK && data != null
                && !TextUtils.isEmpty(data.getStringExtra("id"))) {
            requestWeipai(data.getStringExtra("id"));
        }
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_DATA:
                this.data = (JingqingDetail) data;
                // A null body leaves the fields empty.
                if (this.data != null) {
                    setData();
                }
                break;
            case REQUEST_WEIPAI:
                // Raises the static refresh flags of JingqingFragment and the change flag of
                // HomeFragment before closing.
                JingqingFragment.isRefresh1 = true;
                JingqingFragment.isRefresh2 = true;
                HomeFragment.isChange = true;
                showToast("委派成功");
                finish();
                break;
        }
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            // Both the phone label and the call icon dial the reporter's phone.
            case R.id.tv_phone:
            case R.id.iv_call:
                if (data != null) {
                    CommonUtils.readyCall(context, data.getAlarm_phone());
                }
                break;
            case R.id.bt_weipai:
                if (data != null) {
                    // Passes the report's station and room ids and names to WeipaiActivity.
                    startActivityForResult(new Intent(context, WeipaiActivity.class)
                            .putExtra("station_id", data.getStation_id())
                            .putExtra("station_name", data.getStation_name())
                            .putExtra("room_id", data.getRoom_id())
                            .putExtra("room_name", data.getRoom_name()), REQUEST_CODE_WEIPAI);
                }
                break;
            default:
                break;
        }
    }

}
