/*
 * Creates, shows, edits or deletes a population-count marker: a name, a count, one of four types,
 * a map position with address, and photos. Without isLookMode the screen starts from the
 * application's current location with all inputs live; in look mode it fills read-only fields from
 * a YibiaozhuData intent extra, and the title's right button first unlocks editing and then offers
 * deletion. Submitting splits photo entries into local paths and URLs, re-encodes local files in
 * PhotoAsyncTask, then requestOperate posts everything. selType, lat/lon, id and imgUrlPaths are
 * shared between click handlers, activity results and request building.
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

import cn.dorridex.jingwu.fragment.BiaozhuFragment;
import cn.dorridex.jingwu.fragment.YibiaozhuFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.YesOrNoDialog;
import cn.norvemex.purchase.dialog.YesOrNoDialogEntity;
import cn.norvemex.purchase.domain.YibiaozhuData;
import cn.norvemex.purchase.network.AbstractRequest;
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

import com.amap.api.services.core.LatLonPoint;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RenkoubiaozhuActivity extends BaseActivity {
    private GridView photos_gridview;
    private ShowNativePics showNativePics;
    /**
     * Passed to ShowNativePics as its capacity and used to work out how many more pictures the
     * picker may return.
     */
    private int picsLimit = 9;
    private BiaozhuFragment mapFragment;
    /**
     * These are what is posted as personnel_latitude/longitude; the locate button and the map
     * picker result overwrite them and push them to mapFragment.
     */
    private double lon, lat; //坐标
    /**
     * Index 0 to 3 into sel_tvs; requestOperate sends it as personnel_type selType + 1.
     */
    private int selType;
    /**
     * One indicator per type row; the handlers keep only the one at selType visible by hiding the
     * old index before showing the new one.
     */
    private View[] sel_tvs;
    private boolean isLookMode;
    /**
     * Set once the title button is pressed in look mode; after that the same button asks to
     * delete, and a successful save only flags the list for refresh.
     */
    private boolean isEditMode;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_renkoushuliang);
        isLookMode = getIntentExtra("isLookMode", false);
        // The right title text doubles as the mode switch: "编辑" in look mode, "已标注" otherwise.
        initTitleBar("人口数量标注", Constant.DEFAULT_LEFT_BACK, isLookMode ? "编辑" : "已标注");
        photos_gridview = (GridView) findViewById(R.id.photos_gridview);
        sel_tvs = new View[]{findViewById(R.id.iv_01), findViewById(R.id.iv_02), findViewById(R.id.iv_03), findViewById(R.id.iv_04)};
        if (!isLookMode) {
            lat = MyApplication.getInstance().getLocation().getLatitude();
            lon = MyApplication.getInstance().getLocation().getLongitude();
            setText(R.id.tv_address, MyApplication.getInstance().getLocation().getAddress());
            // The address shown comes from the stored location; only when it is empty is a lookup
            // started from the coordinates.
            if (TextUtils.isEmpty(MyApplication.getInstance().getLocation().getAddress()))
                queryAddress(new LatLonPoint(lat, lon));
            // Listeners are only attached in this branch, so in look mode these views do nothing
            // until edit mode attaches them.
            findViewById(R.id.bt_map).setOnClickListener(this);
            findViewById(R.id.iv_position).setOnClickListener(this);
            findViewById(R.id.bt_ok).setOnClickListener(this);
            findViewById(R.id.rl_num).setOnClickListener(this);
            findViewById(R.id.rl_01).setOnClickListener(this);
            findViewById(R.id.rl_02).setOnClickListener(this);
            findViewById(R.id.rl_03).setOnClickListener(this);
            findViewById(R.id.rl_04).setOnClickListener(this);

            // initPicImgs creates showNativePics, so it must run before refresh.
            initPicImgs();
            showNativePics.refresh();
        } else {
            // The caller must pass a "data" extra here; its fields seed coordinates, id and every
            // form field.
            yibiaozhuData = (YibiaozhuData) getIntent().getSerializableExtra("data");
            lat = yibiaozhuData.getPersonnel_latitude();
            lon = yibiaozhuData.getPersonnel_longitude();
            id = yibiaozhuData.getId();

            findViewById(R.id.et_name).setEnabled(false);
            setText(R.id.et_name, yibiaozhuData.getPersonnel_name());
            setText(R.id.tv_address, yibiaozhuData.getLocation_address());
            findViewById(R.id.et_count).setEnabled(false);
            setText(R.id.et_count, yibiaozhuData.getPersonnel_num());
            // Server types 2 to 4 map to indices 1 to 3 and move the mark off index 0; for example
            // type 3 gives selType 2 and shows sel_tvs[2]. Type 1 or any other value leaves
            // selType at 0 and the views untouched.
            switch (yibiaozhuData.getPersonnel_type()) {
                case 2:
                    selType = 1;
                    sel_tvs[0].setVisibility(View.INVISIBLE);
                    sel_tvs[1].setVisibility(View.VISIBLE);
                    break;
                case 3:
                    selType = 2;
                    sel_tvs[0].setVisibility(View.INVISIBLE);
                    sel_tvs[2].setVisibility(View.VISIBLE);
                    break;
                case 4:
                    selType = 3;
                    sel_tvs[0].setVisibility(View.INVISIBLE);
                    sel_tvs[3].setVisibility(View.VISIBLE);
                    break;
            }
            // Kept hidden until edit mode shows it again.
            findViewById(R.id.view_bottom).setVisibility(View.GONE);

            // Without images the grid gets no adapter and no click handling in look mode.
            if (yibiaozhuData.getPersonnel_img() != null && yibiaozhuData.getPersonnel_img().size() > 0) {
                photos_gridview.setAdapter(new CommonAdapter<String>(context, yibiaozhuData.getPersonnel_img(), R.layout.item_evalution_img) {
                    @Override
                    public void convert(BaseViewHolder holder, String itemData, int position, ViewGroup parent) {
                        holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
                    }
                });
                photos_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Created on the first tap and reused for later taps.
                    private PopupWindow pw;
                    private ImageView iv;

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        if (pw == null) {
                            View image = View.inflate(context, R.layout.image_view, null);
                            iv = (ImageView) image.findViewById(R.id.image);
                            // Height is 0.9 times the second value from getScreenSize, truncated;
                            // 1920 gives 1728.
                            pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
                            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                public void onDismiss() {
                                }
                            });
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pw.dismiss();
                                }
                            });
                            pw.setBackgroundDrawable(new BitmapDrawable());
                        }
                        // Replaced on every tap so a long press saves the image at the position
                        // just opened, not the first one tapped.
                        iv.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                saveImgAND(yibiaozhuData.getPersonnel_img().get(position));
                                return true;
                            }
                        });
                        ImageLoader.getInstance().displayImage(yibiaozhuData.getPersonnel_img().get(position), iv, ImageUtils.imgOptionsBig);
                        // Centered over the parent of the title bar.
                        pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                    }
                });
            }
        }

        // Added in both modes, centered on whichever coordinates were chosen above.
        mapFragment = new BiaozhuFragment();
        mapFragment.setDatas(lat, lon);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment).commit();
    }

    private YibiaozhuData yibiaozhuData;
    /**
     * Taken from the record in look mode; in new mode it stays null and is posted as is.
     */
    private String id;

    /**
     * Builds a fresh picture grid and replaces any earlier item listener, including the look-mode
     * popup one.
     */
    private void initPicImgs() {
        showNativePics = new ShowNativePics(this, photos_gridview, picsLimit);
        photos_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last cell opens the picker, and only when lastPostion is not -1. The
                // request asks for limit minus size plus one, counting the trailing entry as a
                // free slot: with three entries, 9 - 3 + 1 = 7.
                if (position == showNativePics.photoPaths.size() - 1 && showNativePics.lastPostion != -1) {
                    getNativePics(picsLimit - showNativePics.photoPaths.size() + 1);
                }
            }

        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            // The right title button has three roles, checked in order: delete in edit mode, enter
            // edit mode in look mode, otherwise open the list of uploaded markers.
            case R.id.bt_title_right:
                if (isEditMode) {
                    new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认删除？", "取消", "确认"), new YesOrNoDialog.OnYesOrNoDialogClickListener() {

                        @Override
                        public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
                            switch (yesOrNoType) {
                                case BtnOk:
                                    requestDelete();
                                    break;
                            }
                        }
                    }).show();
                    return;
                }
                // Turns the read-only view into the new-entry form: listeners, enabled fields,
                // bottom bar, and the record's image URLs loaded into the picture grid.
                if (isLookMode) {
                    isEditMode = true;
                    bt_title_right.setText("删除");
                    findViewById(R.id.bt_map).setOnClickListener(this);
                    findViewById(R.id.iv_position).setOnClickListener(this);
                    findViewById(R.id.bt_ok).setOnClickListener(this);
                    findViewById(R.id.rl_num).setOnClickListener(this);
                    findViewById(R.id.rl_01).setOnClickListener(this);
                    findViewById(R.id.rl_02).setOnClickListener(this);
                    findViewById(R.id.rl_03).setOnClickListener(this);
                    findViewById(R.id.rl_04).setOnClickListener(this);
                    findViewById(R.id.et_name).setEnabled(true);
                    findViewById(R.id.et_count).setEnabled(true);
                    findViewById(R.id.view_bottom).setVisibility(View.VISIBLE);
                    initPicImgs();
                    showNativePics.resetPhotos(yibiaozhuData.getPersonnel_img());
                } else {
                    startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 9));
                }
                break;
            case R.id.bt_ok:
                // Name and count are both required before anything is compressed or sent.
                if (TextUtils.isEmpty(findTextView(R.id.et_name).getText())) {
                    showToast("请输入名称");
                    return;
                }
                if (TextUtils.isEmpty(findTextView(R.id.et_count).getText())) {
                    showToast("请输入人员数量");
                    return;
                }
                List<String> photoPaths = new ArrayList<>();
                imgUrlPaths = new ArrayList<>();
                for (String path : showNativePics.photoPaths) {
                    if (!path.contains("http://"))
                        photoPaths.add(path);
                    else
                        imgUrlPaths.add(path);
                }
                // The placeholder is dropped so only real files reach PhotoAsyncTask; a full grid
                // shows none.
                if (!photoPaths.isEmpty() && photoPaths.get(photoPaths.size() - 1).equals("add_photo")) {
                    photoPaths.remove(photoPaths.size() - 1);
                }
                // With no local entry left, nothing is compressed and only the URL images are sent.
                if (photoPaths.isEmpty()) {
                    requestOperate(null);
                } else {
                    // Shown before compression starts; requestOperate shows it again when the task
                    // finishes.
                    showProgressBar(null);
                    String[] imgs = new String[photoPaths.size()];
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i] = photoPaths.get(i);
                    }
                    new PhotoAsyncTask().execute(imgs);
                }
                break;
            case R.id.iv_position:
                // The coordinates are read from the application's location straight after
                // reLocation is called, so they are whatever it holds at that moment.
                reLocation();
                lat = MyApplication.getInstance().getLocation().getLatitude();
                lon = MyApplication.getInstance().getLocation().getLongitude();
                mapFragment.setDatas(lat, lon);
                break;
            case R.id.bt_map:
                // Request code 200 is handled in onActivityResult, which takes the chosen
                // coordinates and address.
                startActivityForResult(new Intent(context, SelectSiteActivity.class).putExtra("lat", lat).putExtra("lon", lon), 200);
                break;
            case R.id.rl_01:
                // Each row hides the current mark first, then records and shows its own index.
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 0;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
            case R.id.rl_02:
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 1;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
            case R.id.rl_03:
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 2;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
            case R.id.rl_04:
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 3;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the picker started by getNativePics; its list replaces the grid contents.
        if (requestCode == 100) {
            if (data == null || data.getStringArrayListExtra("photos") == null) return;
            ArrayList<String> photoPaths = data.getStringArrayListExtra("photos");
            showNativePics.resetPhotos(photoPaths);
        }
        if (requestCode == 200 && data != null) {
            // Falls back to 30.26 and 120.19 when the result carries no coordinates; the address
            // key is read as "addresss", exactly as spelled.
            lat = data.getDoubleExtra("lat", 30.26);
            lon = data.getDoubleExtra("lon", 120.19);
            mapFragment.setDatas(lat, lon);
            setText(R.id.tv_address, data.getStringExtra("addresss"));
        }
    }

    /************************
     * 获取图片
     *****************************/
    private void getNativePics(int picsNumLimit) {
        // The code 100 must match the check in onActivityResult.
        startActivityForResult(new Intent(this, PickNativePics.class).putExtra("picsLimit", picsNumLimit), 100);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Request ids that onResponseSuccess switches on to tell a save from a delete.
     */
    private final int REQUEST_OPERATE = 1;
    private final int REQUEST_DELETE = 2;
    private List<String> imgUrlPaths;

    /**
     * list holds compressed local file paths from PhotoAsyncTask, or null when there were no local
     * pictures.
     */
    private void requestOperate(List<String> list) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(context, "", this);
        req.setParam("apiCode", "_personnelset_001");
        req.setParam("id", id);
        req.setParam("personnel_longitude", lon + "");
        req.setParam("personnel_latitude", lat + "");
        req.setParam("personnel_name", findTextView(R.id.et_name).getText().toString().trim());
        req.setParam("personnel_num", findTextView(R.id.et_count).getText().toString().trim());
        // personnel_type is always selType + 1, the inverse of the look-mode mapping in initView.
        switch (selType) {
            case 0:
                req.setParam("personnel_type", "1");
                break;
            case 1:
                req.setParam("personnel_type", "2");
                break;
            case 2:
                req.setParam("personnel_type", "3");
                break;
            case 3:
                req.setParam("personnel_type", "4");
                break;
        }


        // Every entry is prefixed with a comma and the first one is cut off at the end: local [a]
        // and URL [u] give ",getImg(a),u", sent as "getImg(a),u". Local images come first, then
        // URLs.
        StringBuilder imgs = new StringBuilder();
        if (list != null) {
            for (String img : list) {
                imgs.append(",").append(CommonUtils.getImg(new File(img)));
            }
        }
        if (imgUrlPaths != null && imgUrlPaths.size() > 0)
            for (String img : imgUrlPaths) {
                imgs.append(",").append(img);
            }
        // With no images at all the personnel_img parameter is left out entirely.
        if (!TextUtils.isEmpty(imgs) && imgs.length() > 1)
            req.setParam("personnel_img", imgs.toString().substring(1));

        // location_* comes from the application's current location, while personnel_* uses the
        // chosen lat/lon; both address fields get the same label text.
        req.setParam("location_longitude", MyApplication.getInstance().getLocation().getLongitude() + "");
        req.setParam("location_latitude", MyApplication.getInstance().getLocation().getLatitude() + "");
        req.setParam("location_address", findTextView(R.id.tv_address).getText().toString().trim());
        req.setParam("personnel_address", findTextView(R.id.tv_address).getText().toString().trim());
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // The token is derived from the parameters set so far, so it must be added last; any
        // parameter set after this line is not covered by it.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_OPERATE, new ReqTag.Builder().handleSimpleRes(true));
    }

    /**
     * Deletes by the record id loaded in look mode, signed the same way as requestOperate.
     */
    private void requestDelete() {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(context, "", this);
        req.setParam("apiCode", "_personneldelete_001");
        req.setParam("id", id);
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_DELETE, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_OPERATE:
                if (isEditMode) {
                    YibiaozhuFragment.isRefresh = true;
                } else {
                    startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 9));
                }
                showToast("上传成功");
                finish();
                break;
            case REQUEST_DELETE:
                // The list fragment reads this flag to reload after the deleted record is gone.
                YibiaozhuFragment.isRefresh = true;
                showToast("删除成功");
                finish();
                break;
        }

    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        // Failures only get the base activity's handling; the form stays open for another try.
        super.onResponseFailure(tag, error, clientError);
    }

    /**
     * 异步保存图片类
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
                        Bitmap bitmap = BitmapUtils.getImage(path);
                        String name = System.currentTimeMillis() + path.substring(path.lastIndexOf("."));
                        String filePath = FileUtils.getImageFolder() + "/" + name;
                        File myCaptureFile = new File(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                        try {
                            // Always encoded as JPEG at quality 100, whatever the extension in the
                            // file name.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                        } finally {
                            // Closing in finally releases the file even when compress or flush
                            // throws.
                            bos.close();
                        }
                        list.add(filePath);
                    }
                }
                // On a file error the method returns null, and onPostExecute then saves nothing.
                return list;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // doInBackground runs off the UI thread, so the toast has to be posted back to it.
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
        protected void onPostExecute(List<String> strs) {
            // A null list means the failure toast was shown, so the record is not saved.
            super.onPostExecute(strs);
            if (strs == null) {
                hideProgressBar(null);
                return;
            }
            // Passes the new file paths, in the order of the submitted local entries, on to
            // requestOperate.
            requestOperate(strs);
        }
    }


}
