/*
 * Shows one audit record fetched by id and lets the reviewer approve or reject it with a required
 * remark and optional photos. initData reads the id and the isWait extra, starts the detail
 * request and, only while waiting, sets up the photo grid; onResponseSuccess then branches on the
 * request id to fill the views or close the screen. Approve and reject share one form: tv_ok or
 * tv_cancel sets isAgree and shows the mask and form, then bt_handle either calls requestAgree
 * directly or first runs PhotoAsyncTask, whose onPostExecute calls requestAgree with the
 * re-encoded files. On success both outcomes set static flags on two fragments before finishing.
 */
package cn.dorridex.jingwu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.WaijidengjiFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.YijingDetailData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.BeanRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.BitmapUtils;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.FileUtils;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.utils.ShowNativePics;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 审核详情
 */
public class YijingshenheDetailActivity extends BaseActivity {
    /**
     * Request ids are passed to addRequestQueue and read back through tag.getReqId() in
     * onResponseSuccess, so they must stay distinct for each response to reach its branch.
     */
    private final int REQUEST_AGREE = 1;
    private final int REQUEST_DISAGREE = 2;
    private final int REQUEST_DATA = 3;
    /**
     * Filled only by the REQUEST_DATA response; the phone click handlers check it for null because
     * a tap can come before that response arrives.
     */
    private YijingDetailData detailData;
    private String id;
    /**
     * Set to true by tv_ok and to false by tv_cancel before the form is shown; requestAgree reads
     * it to pick status "1" or "3" and the matching request id.
     */
    private boolean isAgree;
    /**
     * From the isWait extra, default true; true keeps the bottom action bar and photo picker,
     * false hides the bar and later shows the stored reply section.
     */
    private boolean isWait;
    private GridView photos_gridview;
    private ShowNativePics showNativePics;
    /**
     * Total photos the reviewer may attach; the grid click handler subtracts those already chosen
     * to size the next pick.
     */
    private int picsLimit = 9;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_yijingshenhe_detail);
        initTitleBar("义警审核", Constant.DEFAULT_LEFT_BACK, null);
        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_phone).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        id = getIntentExtra("id");
        requestData(id);
        isWait = getIntentExtra("isWait",true);
        if(!isWait){
            findViewById(R.id.view_bootom).setVisibility(View.GONE);
        }else{
            findViewById(R.id.tv_ok).setOnClickListener(this);
            findViewById(R.id.tv_cancel).setOnClickListener(this);
            photos_gridview = (GridView) findViewById(R.id.photos_gridview);
            initPicImgs();
        }
    }

    /**
     * The token is computed over the params set so far, so apiCode, id and userToken must be set
     * before getPostToken, and token is added last.
     */
    private void requestData(String id) {
        showProgressBar(null);
        BeanRequest<YijingDetailData, DefaultMamahaoServerError> req = new BeanRequest<>(context, "", this,
                YijingDetailData.class);
        req.setParam("apiCode", "_obligationlistinfo_001");
        req.setParam("id", id);
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_DATA, new ReqTag.Builder().handleSimpleRes(true));
    }

    /**
     * Sends the decision with the remark text; imgs holds local file paths, each converted by
     * CommonUtils.getImg and joined with commas. Example: two paths build ",a,b", and substring(1)
     * drops the leading comma to give "a,b". A null or empty list sends no img param.
     */
    private void requestAgree(List<String> imgs) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_obligationauditingwait_001");
        req.setParam("id", id);
        req.setParam("remark", findTextView(R.id.et_beizhu).getText().toString());
        if (imgs != null && imgs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String img : imgs) {
                sb.append(",").append(CommonUtils.getImg(new File(img)));
            }
            req.setParam("img", sb.toString().substring(1));
        }
        req.setParam("status", isAgree ? "1" : "3");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        // The request id follows isAgree so the success branch can show the matching toast.
        addRequestQueue(req, isAgree ? REQUEST_AGREE : REQUEST_DISAGREE, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_AGREE:
            	// Marks both fragments through their static flags before closing; the reject
            	// branch below does the same.
            	WaijidengjiFragment.isRefresh = true;
            	HomeFragment.isChange = true;
                showToast("完成审核");
                finish();
                break;
            case REQUEST_DISAGREE:
            	WaijidengjiFragment.isRefresh = true;
            	HomeFragment.isChange = true;
                showToast("驳回完成");
                finish();
                break;
            case REQUEST_DATA:
                // The cast relies on requestData building a BeanRequest typed with
                // YijingDetailData.
                detailData = (YijingDetailData) data;
                setText(R.id.tv_name, detailData.getListinfo().getName());
                setText(R.id.tv_card, detailData.getListinfo().getId_number());
                // Only sex "1" shows 男; any other value, null included, shows 女.
                setText(R.id.tv_sex, "1".equals(detailData.getListinfo().getSex()) ? "男" : "女");
                setText(R.id.tv_phone, detailData.getListinfo().getPhone());
                showImage(detailData.getActiveinfo().getImg(), findImageView(R.id.iv_img), ImageUtils.imgOptionsSmall);
                setText(R.id.tv_act_title, detailData.getActiveinfo().getName());
                setText(R.id.tv_act_name, detailData.getActiveinfo().getAuthor() + " " + detailData.getActiveinfo().getStart_time());
                TextView tv_act_state = findTextView(R.id.tv_act_state);
                // Timestatus "1" and "2" get their own label and background; any other value, null
                // included, falls to the ended style.
                if ("1".equals(detailData.getActiveinfo().getTimestatus())) {
                    tv_act_state.setText("正在进行");
                    tv_act_state.setBackgroundResource(R.drawable.bg_tag_green);
                } else if ("2".equals(detailData.getActiveinfo().getTimestatus())) {
                    tv_act_state.setText("未开始");
                    tv_act_state.setBackgroundResource(R.drawable.bg_tag_blue);
                } else {
                    tv_act_state.setText("已结束");
                    tv_act_state.setBackgroundResource(R.drawable.bg_tag_normal);
                }
                setText(R.id.tv_act_title, detailData.getActiveinfo().getName());
                // Finished records show the stored remark and any handle images; waiting records
                // skip this section.
                if(!isWait){
                    findViewById(R.id.view_reply).setVisibility(View.VISIBLE);
                    setText(R.id.tv_remark, detailData.getListinfo().getRemark());
                    // With no handle images the label, grid and divider are all hidden so no empty
                    // block is left.
                    if(detailData.getListinfo().getHandle_img()!=null&&detailData.getListinfo().getHandle_img().size()>0){
                        GridView listview = (GridView) findViewById(R.id.listview);
                        listview.setAdapter(new CommonAdapter<String>(context,detailData.getListinfo().getHandle_img(),R.layout.item_evalution_img){
                            @Override
                            public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                                holder.setImageByUrl(R.id.iv_img,itemData, ImageUtils.imgOptionsMiddle);
                            }
                        });
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            // The popup and its ImageView live in this listener, are built on the
                            // first tap only, and are reused for later taps.
                            private PopupWindow pw;
                            private ImageView iv;
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                if (pw == null) {
                                    View image = View.inflate(context, R.layout.image_view, null);
                                    iv = (ImageView) image.findViewById(R.id.image);
                                    // The popup takes full width and 90% of the second value from
                                    // getScreenSize as its height. Example: 1920 gives (int)
                                    // 1728.0 = 1728.
                                    pw = new PopupWindow(image, ViewGroup.LayoutParams.FILL_PARENT,
                                            (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
                                    pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {

                                        }
                                    });
                                    iv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Tapping the large image closes the popup.
                                            pw.dismiss();
                                        }
                                    });

                                    pw.setBackgroundDrawable(new BitmapDrawable());// 设置一个空的背景，要不然外部点击事件无效了
                                }
                                // The long-click listener is set again on each tap so it captures
                                // the current position and saves the image now shown, not the one
                                // tapped first.
                                iv.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        saveImgAND(detailData.getListinfo().getHandle_img().get(position));
                                        return true;
                                    }
                                });
                                // 从网络加载大图
                                ImageLoader.getInstance().displayImage(detailData.getListinfo().getHandle_img().get(position), iv, ImageUtils.imgOptionsBig);
                                // 居中显示
                                pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                            }
                        });

                    }else{
                        findViewById(R.id.tv_photo_tag).setVisibility(View.GONE);
                        findViewById(R.id.listview).setVisibility(View.GONE);
                        findViewById(R.id.divider_102).setVisibility(View.GONE);
                    }

                }
                break;
        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

    @Override
    protected void processClick(View v) {
        // Clicks from every view registered with this activity arrive here and are told apart by
        // view id.
        switch (v.getId()) {
            case R.id.tv_phone:
                if (detailData != null)
                    CommonUtils.readyCall(context,detailData.getListinfo().getPhone());
                break;
            // Tapping the mask outside the form closes both without sending anything.
            case R.id.view_mask:
                findViewById(R.id.view_mask).setVisibility(View.GONE);
                findViewById(R.id.view_handle).setVisibility(View.GONE);
                break;
            // Approve and reject open the same mask and form; only isAgree differs. Registering
            // view_handle makes the form take its own clicks, which match no case here.
            case R.id.tv_ok:
                isAgree = true;
                findViewById(R.id.view_mask).setVisibility(View.VISIBLE);
                findViewById(R.id.view_mask).setOnClickListener(this);
                findViewById(R.id.bt_handle).setOnClickListener(this);
                findViewById(R.id.view_handle).setOnClickListener(this);
                findViewById(R.id.view_handle).setVisibility(View.VISIBLE);
                break;
            case R.id.tv_cancel:
                isAgree = false;
                findViewById(R.id.view_mask).setVisibility(View.VISIBLE);
                findViewById(R.id.view_mask).setOnClickListener(this);
                findViewById(R.id.bt_handle).setOnClickListener(this);
                findViewById(R.id.view_handle).setOnClickListener(this);
                findViewById(R.id.view_handle).setVisibility(View.VISIBLE);
                break;
            case R.id.iv_call:
                if (detailData != null)
                    CommonUtils.readyCall(context, detailData.getListinfo().getPhone());
                break;
            case R.id.bt_handle:
                // A remark is required; with an empty field the form stays open and nothing is
                // sent.
                if (TextUtils.isEmpty(findTextView(R.id.et_beizhu).getText())) {
                    showToast("请输入备注");
                    break;
                }
                // The list is copied so removing the trailing "add_photo" entry leaves the
                // picker's own list unchanged.
                ArrayList<String> photoPaths = new ArrayList<>();
                photoPaths.addAll(showNativePics.photoPaths);
                // Example: [p1, add_photo] becomes [p1] and goes to PhotoAsyncTask, while
                // [add_photo] alone sends the decision with no images.
                if (photoPaths.size() > 1) {
                    if (photoPaths.get(photoPaths.size() - 1).equals("add_photo")) {
                        photoPaths.remove(photoPaths.size() - 1);
                    }
                    showProgressBar(null);
                    String[] imgs = new String[photoPaths.size()];
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i] = photoPaths.get(i);
                    }
                    new PhotoAsyncTask().execute(imgs);
                } else {
                    requestAgree(null);
                }
                // The form closes at once, whichever path was taken above.
                findViewById(R.id.view_mask).setVisibility(View.GONE);
                findViewById(R.id.view_handle).setVisibility(View.GONE);
                break;

        }
    }
    /**
     * Re-encodes each chosen photo off the main thread and passes the new file paths to
     * requestAgree; a failure yields null instead.
     */
    public class PhotoAsyncTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            try {
                List<String> list = new ArrayList<>();
                if (params != null && params.length > 0) {
                    for (String path : params) {
                        // Each photo is loaded by BitmapUtils.getImage, written as JPEG at quality
                        // 100 into the image folder and named by the current time plus the source
                        // extension. Example: "/x/a.png" at time 1700 becomes "1700.png".
                        Bitmap bitmap = BitmapUtils.getImage(path);
                        String name = System.currentTimeMillis() + path.substring(path.lastIndexOf("."));
                        String filePath = FileUtils.getImageFolder() + "/" + name;
                        File myCaptureFile = new File(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                        } finally {
                            // close runs in finally so the stream is released even when compress
                            // or flush throws.
                            bos.close();
                        }
                        list.add(filePath);
                    }
                }
                return list;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("执行失败");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("执行失败");
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> list) {
            super.onPostExecute(list);
            // A null list means the failure toast was shown, so the audit is not sent.
            if (list == null) {
                hideProgressBar(null);
                return;
            }
            requestAgree(list);
        }
    }

    private void initPicImgs() {
        // ShowNativePics gets this activity, the grid and the limit; its photoPaths list is read
        // by bt_handle and by the grid click below.
        showNativePics = new ShowNativePics(this, photos_gridview, picsLimit);
        photos_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the last cell counts as the add button, and only when lastPostion
                // is not -1. The pick size is the limit minus the real photos: with 9 allowed and
                // [p1, p2, add_photo], 9 - 3 + 1 = 7.
                if (position == showNativePics.photoPaths.size() - 1 && showNativePics.lastPostion != -1) {
                    // 选择本地图片
                    getNativePics(picsLimit - showNativePics.photoPaths.size() + 1);
                }
            }
        });
    }

    private void getNativePics(int picsNumLimit) {
        // Request code 100 ties this launch to onActivityResult; the slide animations are applied
        // right after.
        startActivityForResult(new Intent(YijingshenheDetailActivity.this, PickNativePics.class)
                .putExtra("picsLimit", picsNumLimit), 100);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 100 that carries a "photos" list replaces the shown
        // photos; a pick returned with no data leaves them as they were.
        if (data != null && requestCode == 100) {
            if (data != null && data.getStringArrayListExtra("photos") != null) {
                ArrayList<String> photoPaths = data.getStringArrayListExtra("photos");
                showNativePics.resetPhotos(photoPaths);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open approve or reject form; only with the mask hidden does it
        // leave the screen.
        if (findViewById(R.id.view_mask).getVisibility() == View.VISIBLE) {
            findViewById(R.id.view_mask).setVisibility(View.GONE);
            findViewById(R.id.view_handle).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }


    }
}
