/*
 * Collects a vehicle record (plate number, one photo, colour, remarks and the current location)
 * and uploads it, or, in look mode, loads an existing record by id and shows it read-only. In edit
 * mode, iv_img01 opens PickNativePics for one photo and onActivityResult stores its path in
 * card_img. bt_ok then validates the inputs, PhotoAsyncTask re-encodes the photo to a new JPEG off
 * the main thread, and onPostExecute hands the new path to requestOperate. A successful upload
 * opens YishangchuanActivity with type 6 and closes this screen. In look mode, requestData fetches
 * CarData, and tapping the image opens a reusable popup showing the fetched image URL.
 */
package cn.dorridex.jingwu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.ChoiseColorDialog;
import cn.norvemex.purchase.domain.CarData;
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

import com.amap.api.services.core.LatLonPoint;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheliangcaijiActivity extends BaseActivity {


    public static final int REQUEST_CODE_CAMERA = 1;
    /**
     * Request code for the PickNativePics result, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_CARD = 10;
    /**
     * Remote image URL from CarData, set only in look mode; the popup reads it.
     */
    private String car_img;
    /**
     * Local path of the picked photo in edit mode; bt_ok refuses to upload while it is empty.
     */
    private String card_img;
    /**
     * Network request ids matched in onResponseSuccess; they are separate from the activity
     * request codes above even where the values coincide.
     */
    private final int REQUEST_OPERATE = 1, REQUEST_DATA = 2;
    /**
     * Fixed once in initView from the "isLookMode" extra, default false, and used by both initView
     * and processClick to pick a branch.
     */
    private boolean isLookMode;
    private File mPhotoFile;
    /**
     * Built lazily on the first image tap in look mode and then reused.
     */
    private PopupWindow pw;
    /**
     * Created only in edit mode, which is also the only mode where the rl_color click that shows
     * it is registered.
     */
    private ChoiseColorDialog choiseColorDialog;
    /**
     * Set from the colour dialog callback; it is required before an upload starts.
     */
    private String color;


    @Override
    protected void initView() {
        setContentView(R.layout.activity_cheliangcaiji);
        isLookMode = getIntentExtra("isLookMode", false);
        // The right-hand title button, which opens the uploaded list, exists only in edit mode.
        initTitleBar("车辆采集", Constant.DEFAULT_LEFT_BACK, isLookMode ? null : "已上传");
        if (!isLookMode) {
            setText(R.id.tv_address, MyApplication.getInstance().getLocation().getAddress());
            // When the cached location has no address, queryAddress is asked to resolve one from
            // its latitude and longitude.
            if (TextUtils.isEmpty(MyApplication.getInstance().getLocation().getAddress())) {
                queryAddress(new LatLonPoint(MyApplication.getInstance().getLocation().getLatitude(),
                        MyApplication.getInstance().getLocation().getLongitude()));
            }
            findViewById(R.id.iv_position).setOnClickListener(this);
            findViewById(R.id.rl_color).setOnClickListener(this);
            findViewById(R.id.bt_ok).setOnClickListener(this);
            choiseColorDialog = new ChoiseColorDialog(context, R.style.dialog_sex);
            choiseColorDialog.setOnForResultCallBack(new ChoiseColorDialog.OnForResultCallBack() {
                @Override
                public void onCallBack(String result) {
                    findTextView(R.id.tv_color).setText(result);
                    color = result;
                }
            });
        } else {
            findViewById(R.id.iv_img01_tag).setVisibility(View.GONE);
            findViewById(R.id.tv_car_tag).setVisibility(View.GONE);
            findViewById(R.id.bt_ok).setVisibility(View.GONE);
            // Look mode loads the record named by the "id" extra and disables both text inputs.
            requestData(getIntentExtra("id"));
            findTextView(R.id.et_num).setEnabled(false);
            findTextView(R.id.et_beizhu).setEnabled(false);
        }
        // Registered in both modes; processClick decides between showing the popup and picking a
        // photo.
        findViewById(R.id.iv_img01).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_right:
                startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 6));
                break;
            case R.id.bt_ok:
                // Checks run in order (plate, then photo, then colour), and the first missing one
                // shows a toast and stops.
                if (TextUtils.isEmpty(findTextView(R.id.et_num).getText())) {
                    showToast("请输入车牌号码");
                } else if (TextUtils.isEmpty(card_img)) {
                    showToast("请输入拍摄汽车正面车牌");
                } else if (TextUtils.isEmpty(color)) {
                    showToast("请选择车辆颜色");
                } else {
                    // The progress bar stays up through compression and the upload; onPostExecute
                    // hides it if compression produced nothing.
                    showProgressBar(null);
                    new PhotoAsyncTask().execute(card_img);
                }
                break;
            case R.id.iv_img01:
                if (isLookMode) {
                    // Nothing happens until requestData has filled car_img.
                    if (!TextUtils.isEmpty(car_img)) {
                        if (pw == null) {
                            View image = View.inflate(context, R.layout.image_view, null);
                            ImageView iv = (ImageView) image.findViewById(R.id.image);
                            ImageLoader.getInstance().displayImage(car_img, iv, ImageUtils.imgOptionsBig);
                            pw = new PopupWindow(image, LayoutParams.MATCH_PARENT, (int) (CommonUtils
                                    .getScreenSize(context)[1] * 0.9), true);
                            pw.setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                }
                            });
                            iv.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    saveImgAND(car_img);
                                    return true;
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
                        pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                    }
                } else {
                    // A limit of 1 matches onActivityResult, which uses only the first returned
                    // path.
                    startActivityForResult(new Intent(context, PickNativePics.class).putExtra("picsLimit",
                            1), REQUEST_CODE_CARD);
                }
                break;
            case R.id.iv_position:
                reLocation();
                break;
            case R.id.rl_color:
                choiseColorDialog.show();
                break;
        }
    }

    public void selectPicFromCamera() {
        if (!isExitsSdcard()) {
            Toast.makeText(context, "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
            return;
        }
        String local_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jingwu/";
        File f = new File(local_file);
        if (!f.exists()) {
            f.mkdirs();
        }
        local_file = f.getAbsolutePath() + "/" + (System.currentTimeMillis() + ".jpg");
        mPhotoFile = new File(local_file);
        if (!mPhotoFile.exists()) {
            try {
                mPhotoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(mPhotoFile)), REQUEST_CODE_CAMERA);
    }

    public static boolean isExitsSdcard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the picker returned an intent carrying a "photos" list, and takes its
        // first path.
        if (requestCode == REQUEST_CODE_CARD && data != null) {
            if (data.getStringArrayListExtra("photos") != null) {
                card_img = data.getStringArrayListExtra("photos").get(0);
                findViewById(R.id.iv_img01_tag).setVisibility(View.GONE);
                showImage("file://" + card_img, findImageView(R.id.iv_img01), ImageUtils.imgOptionsMiddle);
            }
        }
    }

    private void requestData(String id) {
        showProgressBar(null);
        // The response is parsed into CarData and handled under REQUEST_DATA.
        BeanRequest<CarData, DefaultMamahaoServerError> req = new BeanRequest<>(context, "", this, CarData.class);
        req.setParam("apiCode", "_car_info_001");
        req.setParam("id", id);
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // As in requestOperate, the token covers the parameters already set, so it is added last.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_DATA, new ReqTag.Builder().handleSimpleRes(true));
    }

    /**
     * Receives the paths produced by PhotoAsyncTask; only the first one is sent.
     */
    private void requestOperate(List<String> list) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_car_set_001");
        req.setParam("car_number", findTextView(R.id.et_num).getText().toString().trim());
        req.setParam("car_image", CommonUtils.getImg(new File(list.get(0))));
        req.setParam("car_color", color);
        // Coordinates are turned into strings by concatenating them with an empty string.
        req.setParam("car_longitude", MyApplication.getInstance().getLocation().getLongitude() + "");
        req.setParam("car_latitude", MyApplication.getInstance().getLocation().getLatitude() + "");
        req.setParam("car_adress", MyApplication.getInstance().getLocation().getAddress());
        req.setParam("car_remarks", findTextView(R.id.et_beizhu).getText().toString());
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_OPERATE, new ReqTag.Builder().handleSimpleRes(true));
    }


    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_DATA:
                // Stored so the popup can show the image later.
                CarData d = (CarData) data;
                car_img = d.getCar_image();
                showImage(d.getCar_image(), findImageView(R.id.iv_img01), ImageUtils.imgOptionsMiddle);
                setText(R.id.et_beizhu, d.getCar_remarks(), "暂无备注");
                setText(R.id.et_num, d.getCar_number());
                setText(R.id.tv_address, d.getCar_adress());
                setText(R.id.tv_color, d.getCar_color());
                break;
            case REQUEST_OPERATE:
                showToast("上传成功");
                // Opens the same list as the title button and finishes, so pressing back does not
                // return to the submitted form.
                startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 6));
                finish();
                break;
        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }


    /**
     * For each input path, decodes it with BitmapUtils.getImage and writes it as a quality-100
     * JPEG into FileUtils.getImageFolder under a timestamp name. It returns the list of new paths,
     * or null after showing a failure toast when file output fails.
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
                        // The name is the current millisecond count plus the source extension; for
                        // example, "/x/a.png" at 123456 becomes "123456.png", even though the
                        // content written is JPEG.
                        String name = System.currentTimeMillis() + path.substring(path.lastIndexOf("."));
                        String filePath = FileUtils.getImageFolder() + "/" + name;
                        File myCaptureFile = new File(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                        try {
                            // close sits in finally, so the stream is released even if compress or
                            // flush throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                        } finally {
                            bos.close();
                        }
                        list.add(filePath);
                    }
                }
                return list;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // doInBackground runs on a worker thread, so the toast must be posted to the UI
                // thread.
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
            // Reached only after an exception; onPostExecute treats null as failure.
            return null;
        }

        @Override
        protected void onPostExecute(List<String> list) {
            super.onPostExecute(list);
            // Compression failed and the failure toast was already shown
            if (list == null || list.isEmpty()) {
                hideProgressBar(null);
                return;
            }
            // onPostExecute runs on the main thread, so requestOperate can read the text fields
            // directly.
            requestOperate(list);
        }
    }
}
