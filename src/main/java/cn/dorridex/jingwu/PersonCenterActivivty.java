/*
 * Lets the user pick, crop and upload a new avatar, then stores the URL the server returns.
 * Tapping the icon row opens a single-photo picker. Its result opens ClipingActivity with the
 * first chosen path. The clipped bytes come back in an intent. A background thread decodes them
 * and saves them to a file. Its path goes into img_path, and the image is shown on the UI thread.
 * The title-bar button calls requestSaveInfo, which uploads only when img_path is set. On success,
 * onResponseSuccess caches the returned URL under "avatar_url", which initData reads on the next
 * open, sets MyFragment.isInfoChange and finishes.
 */
package cn.dorridex.jingwu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.dorridex.jingwu.fragment.MyFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.utils.SharedPreference;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

public class PersonCenterActivivty extends BaseActivity {
    private ImageView iv_icon;
    private final int REQUEST_CODE_ICON = 100;
    private final int REQUEST_CODE_NAME = 101;
    private final int REQUEST_CODE_EDIT_PIC = 105;
    /**
     * Request id of the avatar upload, matched through tag.getReqId() in onResponseSuccess. The
     * constants above are matched against requestCode in onActivityResult.
     */
    private final int REQUEST_SAVE_INFO = 0;
    /**
     * Absolute path of the last clipped image file. It is written only on the UI thread: set after
     * a successful save, cleared after a failed one. requestSaveInfo refuses to upload while it is
     * null or empty.
     */
    private String img_path;
    @Override
    protected void initView() {
        setContentView(R.layout.person_center_activivty);
        initTitleBar(getString(R.string.person_info), Constant.DEFAULT_LEFT_BACK, "保存");
        iv_icon = findImageView(R.id.iv_icon);
        findViewById(R.id.rela_icon).setOnClickListener(this);
        findViewById(R.id.rela_password).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Shows the URL cached by the last successful save, with mmq_ic_weidenglu as the
        // placeholder image options.
        showImage(SharedPreference.getString(context, "avatar_url"),iv_icon, ImageUtils.getImageOptions(R.drawable.mmq_ic_weidenglu));
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_right:
                requestSaveInfo();
                break;
            case R.id.rela_icon:
                // "picsLimit" 1 asks the picker for one photo. Its result comes back under
                // REQUEST_CODE_ICON.
                startActivityForResult(new Intent(context, PickNativePics.class).putExtra("picsLimit", 1), REQUEST_CODE_ICON);
                break;
            case R.id.rela_password:
                jumpToNextActivity(UpdatepswActivivty.class, false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent is ignored for both request codes, so a cancelled pick or crop
        // leaves img_path unchanged.
        if (data != null) {
            switch (requestCode) {
                case REQUEST_CODE_ICON:
                    // Only element 0 of the "photos" list is sent on to clipping. An empty or
                    // missing list ends the flow.
                    if (data.getStringArrayListExtra("photos") != null
                            && data.getStringArrayListExtra("photos").size() > 0) {
                        startActivityForResult(
                                new Intent(this, ClipingActivity.class).putExtra("path",
                                        data.getStringArrayListExtra("photos").get(0)),
                                REQUEST_CODE_EDIT_PIC);
                    }
                    break;
                case REQUEST_CODE_EDIT_PIC:
                    // With result code 123 the cropped image is read from the "bitmap" extra as a
                    // byte array. With 321 the picker is reopened.
                    if (resultCode == 123) {
                        new Thread(new Runnable() { // 开启线程保存bitmap
                            @Override
                            public void run() {
                                byte[] bis = data.getByteArrayExtra("bitmap");

                                // Decoding and writing the file run on this worker thread to keep
                                // them off the UI thread.
                                final Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
                                // Bytes that do not decode (null bitmap) are dropped without a
                                // message, and img_path keeps its previous value.
                                if (bitmap != null) {
                                    try {
                                        String headPicName = "clipingPic.jpg"; // 保存的文件名
                                        final File file = ClipingActivity.saveFile(headPicName,
                                                bitmap, PersonCenterActivivty.this);
                                        // The path assignment and the image display are posted to
                                        // the UI thread, because views may only be touched there
                                        // and requestSaveInfo reads img_path there.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() { // 注意需要在UI主线程中才可以显示图片
                                                img_path = file.getAbsolutePath();
                                                ImageLoader.getInstance().displayImage(
                                                        "file://" + img_path, iv_icon);
                                            }
                                        });

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Clearing the path after a failed save makes
                                                // requestSaveInfo ask the user to choose an avatar
                                                // again.
                                                img_path = null;
                                                showToast("执行失败");
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    } else if (resultCode == 321) {
                        // Result 321 reopens the one-photo picker with the same request code, so
                        // the pick, clip and return cycle starts over.
                        startActivityForResult(
                                new Intent(this, PickNativePics.class).putExtra("picsLimit", 1),
                                REQUEST_CODE_ICON);
                    }
                    break;
            }
        }
    }

    private void requestSaveInfo() {
        // No upload without a clipped image; the user gets a toast instead.
        if(TextUtils.isEmpty(img_path)){
            showToast("请选择头像");
        }else {
            showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_changeavatarurl_001");
        // The avatar is sent as whatever CommonUtils.getImg produces from the saved file.
        req.setParam("avatarurl", CommonUtils.getImg(new File(img_path)));
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // The token is computed from the parameters set so far, so every other parameter must be
        // set before this line and "token" added last.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_SAVE_INFO, new ReqTag.Builder().handleSimpleRes(true));}
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_SAVE_INFO:
                showToast(getString(R.string.save_success));
                // The success payload is read as a single JSON string, the avatar URL. It is
                // cached under the same key initData reads.
                JsonElement jsonElement = (JsonElement) data;
                SharedPreference.saveToSP(context, "avatar_url",jsonElement.getAsString());
                // A static flag is set for MyFragment to read before this screen closes.
                MyFragment.isInfoChange = true;
                finish();

                break;

        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }
}
