/*
 * Shows a form for checking a person and either uploads a new record or shows a stored one, chosen
 * by the isLookMode intent extra. In entry mode, bt_ok validates the inputs and PhotoAsyncTask
 * re-encodes both photos off the UI thread. Its onPostExecute hands the new paths to
 * requestOperate, whose successful reply opens the uploaded list and finishes. In look mode,
 * initView disables the inputs and calls requestData, and the reply fills the views through
 * setLookData. Voice notes are recorded by press-and-hold through PressToSpeakListen into a side
 * file that is renamed into place only when kept.
 */
package cn.dorridex.jingwu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.ChoiseNumDialog;
import cn.norvemex.purchase.domain.XunluoData;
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
import cn.norvemex.purchase.utils.RecordManager;
import cn.norvemex.purchase.utils.VoicePlayClickListener;
import cn.norvemex.purchase.widget.MyCheckBox;

import com.amap.api.services.core.LatLonPoint;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 巡逻盘查
 * 
 */
public class XunluoPanchaActivity extends BaseActivity {

    /**
     * Request ids given to addRequestQueue; onResponseSuccess switches on them to tell the upload
     * reply (1) from the record load (2).
     */
    private final int REQUEST_OPERATE = 1;
    private final int REQUEST_DATA = 2;

    /**
     * Local paths of the picked ID-card and person photos. Both must be set before bt_ok starts an
     * upload, and they are passed to PhotoAsyncTask in that order.
     */
    private String card_img, people_img;
    /**
     * The full-size image popup shown last; kept in a field so the image's click listener can
     * dismiss it.
     */
    private PopupWindow pw;

    /**
     * Read from the intent. True shows a stored record read-only and false shows the entry form;
     * it also picks the audio file and which listeners are attached.
     */
    private boolean isLookMode;

    /**
     * The record loaded by requestData. It stays null until that request succeeds, so the
     * look-mode click handlers check it before use.
     */
    private XunluoData data;

    /**
     * Activity result codes that tell onActivityResult which picker or companion screen has
     * returned.
     */
    private final int REQUEST_CODE_CARD = 101;
    private final int REQUEST_CODE_PEOPLE = 105;
    private final int REQUEST_CODE_TONGXING = 106;

    private ChoiseNumDialog choiseNumDialog;
    /**
     * Companion details, sent with the upload only when non-empty. Being public and static, it
     * outlives this instance, so initView clears it and choosing zero companions clears it again.
     */
    public static String pator_person_info;
    /**
     * Companion count returned by the companion screen; uploaded only together with
     * pator_person_info.
     */
    private String pator_person_num;

    /**
     * Records into path + ".tmp" and plays files back, animating the given view.
     */
    private RecordManager voiceRecorder;
    private String path;
    /**
     * Display text of the last kept recording's length, such as "1分15秒"; shown in tv_voice and
     * uploaded.
     */
    private String patorl_voice_length;
    /**
     * hasRecord decides whether the upload includes the voice file. hasDecode marks that the
     * look-mode voice string has already been written to path, so it is decoded only once.
     */
    private boolean hasRecord, hasDecode;

    /**
     * Screen-dim wake lock held only while the record button is pressed; released on lift, on
     * cancel, on a failed start and in onPause.
     */
    private PowerManager.WakeLock wakeLock;
    private ImageView iv_voice_anim, micImage;
    private View recordingContainer;
    private TextView recordingHint;
    private TextView bt_record_voice;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_xunluopancha);
        // Reset on every start because the static field would otherwise still hold companions from
        // an earlier form.
        pator_person_info = "";
        isLookMode = getIntentExtra("isLookMode", false);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        // The kept recording and the voice decoded in look mode use separate files, so playing a
        // record does not replace the recording of an open form. A new recording goes to a side
        // file and replaces the kept one only when kept.
        path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + (isLookMode ? "/audiorecordlook.amr" : "/audiorecordtest.amr");
        micImage = (ImageView) findViewById(R.id.mic_image);
        // The recorder writes only to the side file; the ACTION_UP handler renames it onto path
        // when the recording is kept.
        voiceRecorder = new RecordManager(new File(path + ".tmp"), micImage);
        findViewById(R.id.iv_voice).setOnClickListener(this);
        findViewById(R.id.rl_tongxing).setOnClickListener(this);
        iv_voice_anim = findImageView(R.id.iv_voice_anim);
        if (!isLookMode) {
            initTitleBar("巡逻盘查", Constant.DEFAULT_LEFT_BACK, "已上传");
            findViewById(R.id.iv_camera).setOnClickListener(this);
            findViewById(R.id.iv_position).setOnClickListener(this);
            findViewById(R.id.bt_ok).setOnClickListener(this);
            findViewById(R.id.iv_voice_del).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_voice_del).setOnClickListener(this);
            // Shows the cached address. When it is empty, queryAddress is given the cached
            // latitude and longitude instead.
            setText(R.id.tv_address, MyApplication.getInstance().getLocation().getAddress());
            if (TextUtils.isEmpty(MyApplication.getInstance().getLocation().getAddress())) {
                queryAddress(new LatLonPoint(MyApplication.getInstance().getLocation().getLatitude(),
                        MyApplication.getInstance().getLocation().getLongitude()));
            }

            bt_record_voice = findTextView(R.id.bt_record_voice);
            recordingContainer = findViewById(R.id.recording_container);
            recordingHint = (TextView) findViewById(R.id.recording_hint);

            // Count dialog: 0 clears the companion details and shows "0人"; any other count opens
            // the companion screen with that count and waits for REQUEST_CODE_TONGXING.
            choiseNumDialog = new ChoiseNumDialog(context, R.style.dialog_sex);
            choiseNumDialog.setOnForResultCallBack(new ChoiseNumDialog.OnForResultCallBack() {
                @Override
                public void onCallBack(int num) {
                    if (num == 0) {
                        pator_person_info = "";
                        setText(R.id.tv_tongxing, "0人");
                    } else {
                        startActivityForResult(
                                new Intent(context, XunluoTingxingActivity.class).putExtra("num", num),
                                REQUEST_CODE_TONGXING);
                    }
                }
            });
            bt_record_voice.setOnTouchListener(new PressToSpeakListen());
        } else {
            // Look mode: the title has no right button, inputs are disabled, the record and submit
            // buttons are hidden, and the record with the intent's "id" is fetched.
            initTitleBar("巡逻盘查", Constant.DEFAULT_LEFT_BACK, null);
            ((MyCheckBox) findViewById(R.id.checkbox_card)).setUnabled(true);
            ((MyCheckBox) findViewById(R.id.checkbox_caiji)).setUnabled(true);
            findViewById(R.id.et_card).setEnabled(false);
            findViewById(R.id.et_phone).setEnabled(false);
            findViewById(R.id.et_beizhu).setEnabled(false);
            findViewById(R.id.bt_record_voice).setVisibility(View.GONE);
            findViewById(R.id.bt_ok).setVisibility(View.GONE);

            requestData(getIntentExtra("id"));
        }
        // Both image views get the click handler in either mode; processClick then chooses between
        // picking a photo and viewing the stored one.
        findViewById(R.id.iv_img01).setOnClickListener(this);
        findViewById(R.id.iv_img02).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
        // Only entry mode shows this title button; it opens the uploaded list with type 5.
        case R.id.bt_title_right:
            startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 5));
            break;
        case R.id.bt_ok:
            // Checks stop at the first failure with a toast. The ID number must have 15 or 18
            // characters, so a 17-character entry is rejected; the phone must pass
            // CommonUtils.isPhone; both photos are required, while voice and companions are
            // optional.
            String identification_num = findTextView(R.id.et_card).getText().toString();
            if (TextUtils.isEmpty(identification_num)) {
                showToast("请输入身份证号码");
                return;
            }
            if (identification_num.length() != 15 && identification_num.length() != 18) {
                showToast("请输入正确的身份证号码");
                return;
            }
            String phone_num = findTextView(R.id.et_phone).getText().toString();
            if (TextUtils.isEmpty(phone_num)) {
                showToast("请输入手机号码");
                return;
            }
            if (!CommonUtils.isPhone(phone_num)) {
                showToast("请输入正确的手机号码");
                return;
            }
            if (TextUtils.isEmpty(card_img)) {
                showToast("请上传身份证正面照片");
                return;
            }
            if (TextUtils.isEmpty(people_img)) {
                showToast("请上传被查人员照片");
                return;
            }
            // The progress bar stays up through compression. If compression fails, onPostExecute
            // hides it; otherwise requestOperate carries on.
            showProgressBar(null);
            // Argument order sets list order: index 0 is the ID photo and index 1 the person
            // photo, which is how requestOperate reads them.
            new PhotoAsyncTask().execute(card_img, people_img);
            break;
        case R.id.iv_img01:
            // Entry mode opens the picker limited to one photo; look mode shows the stored ID
            // photo in a popup.
            if (!isLookMode)
                startActivityForResult(new Intent(context, PickNativePics.class).putExtra("picsLimit", 1),
                        REQUEST_CODE_CARD);
            else {
                if (data != null && !TextUtils.isEmpty(data.getPatorl_id_image())) {
                    View image = View.inflate(context, R.layout.image_view, null);
                    ImageView iv = (ImageView) image.findViewById(R.id.image);
                    ImageLoader.getInstance().displayImage(data.getPatorl_id_image(), iv,
                            ImageUtils.imgOptionsBig);
                    // The popup fills the width and 90% of the screen height, e.g. 1728 px on a
                    // screen 1920 px tall, and is created focusable.
                    pw = new PopupWindow(image, LayoutParams.MATCH_PARENT,
                            (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
                    pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                    // A tap on the image dismisses the popup; a long press passes the image URL to
                    // saveImgAND.
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pw.dismiss();
                        }
                    });
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            saveImgAND(data.getPatorl_id_image());
                            return true;
                        }
                    });
                    pw.setBackgroundDrawable(new BitmapDrawable());
                    pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                }
            }
            break;
        case R.id.iv_position:
            if (!isLookMode) {
                // Location can be refreshed only in entry mode.
                reLocation();
            }
            break;
        case R.id.iv_voice:
            if (voiceRecorder == null)
                return;
            if (!isLookMode) {
                // Entry mode plays the kept recording at path.
                voiceRecorder.playVoice(path, iv_voice_anim);
            } else {
                // The voice arrives as a string and is decoded into the look-mode file only once.
                // If decoding throws, hasDecode stays false, nothing plays and the next tap tries
                // again.
                if (!hasDecode) {
                    try {
                        CommonUtils.str2Voice(data.getPatorl_voice(), path);
                        hasDecode = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                voiceRecorder.playVoice(path, iv_voice_anim);
            }
            break;
        case R.id.iv_voice_del:
            // Only hides the voice row and clears hasRecord; the file at path stays, but
            // requestOperate leaves out the voice fields while hasRecord is false.
            hasRecord = false;
            findViewById(R.id.ll_voice).setVisibility(View.GONE);
            break;
        case R.id.iv_img02:
            if (!isLookMode)
                startActivityForResult(new Intent(context, PickNativePics.class).putExtra("picsLimit", 1),
                        REQUEST_CODE_PEOPLE);
            else {
                // Same popup as for the ID photo, showing the person photo instead.
                if (data != null && !TextUtils.isEmpty(data.getPatorl_person_image())) {
                    View image = View.inflate(context, R.layout.image_view, null);
                    ImageView iv = (ImageView) image.findViewById(R.id.image);
                    ImageLoader.getInstance().displayImage(data.getPatorl_person_image(), iv,
                            ImageUtils.imgOptionsBig);
                    pw = new PopupWindow(image, LayoutParams.MATCH_PARENT,
                            (int) (CommonUtils.getScreenSize(context)[1] * 0.9), true);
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
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            saveImgAND(data.getPatorl_person_image());
                            return true;
                        }
                    });
                    pw.setBackgroundDrawable(new BitmapDrawable());
                    pw.showAtLocation((View) title_bar.getParent(), Gravity.CENTER, 0, 0);
                }
            }
            break;
        case R.id.rl_tongxing:
            if (!isLookMode) {
                // Entry mode picks a companion count. Look mode opens the companion screen with
                // the whole record, and only when its companion list is non-empty.
                choiseNumDialog.show();
            } else {
                if (data != null && data.getPator_person_info() != null && data.getPator_person_info().size() > 0) {
                    startActivity(new Intent(context, XunluoTingxingActivity.class).putExtra("datas", data)
                            .putExtra("isLookMode", isLookMode));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * 请求数据
     */
    private void requestData(String id) {
        showProgressBar(null);
        BeanRequest<XunluoData, DefaultMamahaoServerError> req = new BeanRequest<XunluoData, DefaultMamahaoServerError>(
                context, "", this, XunluoData.class);
        req.setParam("apiCode", "_patrol_info_001");
        req.setParam("id", id);
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // getPostToken receives the parameters set so far, so it runs after every other parameter
        // and the token itself is added last.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_DATA, new ReqTag.Builder().handleSimpleRes(true));
    }

    /**
     * 请求操作
     */
    private void requestOperate(List<String> list) {
        showProgressBar(null);
        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<DefaultMamahaoServerError>(
                context, "", this);
        req.setParam("apiCode", "_patrol_set_001");
        // Checkboxes are sent as "1" when checked and "2" otherwise; setLookData reads "1" back as
        // checked.
        req.setParam("is_have_id", ((MyCheckBox) findViewById(R.id.checkbox_card)).isChecked() ? "1" : "2");
        req.setParam("identification_num", findTextView(R.id.et_card).getText().toString().trim());
        req.setParam("phone_num", findTextView(R.id.et_phone).getText().toString().trim());
        req.setParam("is_in_house", ((MyCheckBox) findViewById(R.id.checkbox_caiji)).isChecked() ? "1" : "2");
        // Position and address come from the application's cached location at send time, not from
        // the form.
        req.setParam("patorl_longitude", MyApplication.getInstance().getLocation().getLongitude() + "");
        req.setParam("patorl_latitude", MyApplication.getInstance().getLocation().getLatitude() + "");
        req.setParam("patorl_adress", MyApplication.getInstance().getLocation().getAddress());
        req.setParam("patorl_remarks", findTextView(R.id.et_beizhu).getText().toString());
        if (hasRecord) {
            // The voice file at path is encoded by CommonUtils.getImg and sent with its length
            // text only when a recording is kept.
            req.setParam("patorl_voice", CommonUtils.getImg(new File(path)));
            req.setParam("patorl_voice_length", patorl_voice_length);
        }
        // Uses the compressed copies from PhotoAsyncTask: index 0 is the ID photo, index 1 the
        // person photo.
        req.setParam("patorl_id_image", CommonUtils.getImg(new File(list.get(0))));
        req.setParam("patorl_person_image", CommonUtils.getImg(new File(list.get(1))));
        if (!TextUtils.isEmpty(pator_person_info)) {
            req.setParam("pator_person_info", pator_person_info);
            req.setParam("pator_person_num", pator_person_num);
        }
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        // The token is set last, after every other parameter, for the same reason as in
        // requestData.
        addRequestQueue(req, REQUEST_OPERATE, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
        case REQUEST_OPERATE:
            // Sets the static change flag on HomeFragment, opens the uploaded list and finishes,
            // so Back does not return to the sent form.
            HomeFragment.isChange = true;
            showToast("上传成功");
            startActivity(new Intent(context, YishangchuanActivity.class).putExtra("type", 5));
            finish();
            break;
        case REQUEST_DATA:
            // The parameter hides the field of the same name, hence this.data.
            this.data = (XunluoData) data;
            setLookData();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

    /**
     * 设置查看数据
     */
    private void setLookData() {
        MyCheckBox checkbox_card = (MyCheckBox) findViewById(R.id.checkbox_card);
        // Any value other than "1", including null, leaves the box unchecked.
        checkbox_card.setIsChecked("1".equals(data.getIs_have_id()));
        setText(R.id.et_card, data.getIdentification_num());

        setText(R.id.et_phone, data.getPhone_num());

        MyCheckBox checkbox_caiji = (MyCheckBox) findViewById(R.id.checkbox_caiji);
        checkbox_caiji.setIsChecked("1".equals(data.getIs_in_house()));

        setText(R.id.tv_address, data.getPatorl_adress());

        setText(R.id.et_beizhu, data.getPatorl_remarks(), "暂无备注");
        // The voice row appears only when the record holds a voice string; the iv_voice handler
        // decodes it on first tap.
        if (!TextUtils.isEmpty(data.getPatorl_voice())) {
            findViewById(R.id.ll_voice).setVisibility(View.VISIBLE);
            setText(R.id.tv_voice, data.getPatorl_voice_length());
        } else
            findViewById(R.id.ll_voice).setVisibility(View.GONE);
        showImage(data.getPatorl_id_image(), findImageView(R.id.iv_img01), ImageUtils.imgOptionsMiddle);
        showImage(data.getPatorl_person_image(), findImageView(R.id.iv_img02), ImageUtils.imgOptionsMiddle);
        // Shows the companion list size, e.g. "2" for two entries, or "0" when the list is
        // missing.
        setText(R.id.tv_tongxing, data.getPator_person_info() == null ? "0" : data.getPator_person_info()
                .size() + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, as when a picker is closed without choosing, changes nothing.
        if (data != null)
            switch (requestCode) {
            case REQUEST_CODE_CARD:
                if (data.getStringArrayListExtra("photos") != null
                        && data.getStringArrayListExtra("photos").size() > 0) {
                    card_img = data.getStringArrayListExtra("photos").get(0);
                    showImage("file://" + card_img, findImageView(R.id.iv_img01), ImageUtils.imgOptionsMiddle);
                }
                break;
            case REQUEST_CODE_PEOPLE:
                if (data.getStringArrayListExtra("photos") != null
                        && data.getStringArrayListExtra("photos").size() > 0) {
                    people_img = data.getStringArrayListExtra("photos").get(0);
                    showImage("file://" + people_img, findImageView(R.id.iv_img02), ImageUtils.imgOptionsMiddle);
                }
                break;
            case REQUEST_CODE_TONGXING:
                // Only a non-empty count is taken; this result does not set pator_person_info.
                if (!TextUtils.isEmpty(data.getStringExtra("pator_person_num"))) {
                    pator_person_num = data.getStringExtra("pator_person_num");
                    setText(R.id.tv_tongxing, pator_person_num + "人");
                }
                break;

            default:
                break;
            }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // 关闭正在播放的录音
        if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }
        // An interrupted recording is stopped and its overlay hidden, but the side file is not
        // renamed, so it is not kept. Exceptions are ignored so onPause always finishes.
        try {
            // 停止录音
            if (voiceRecorder.isRecording()) {
                voiceRecorder.stopRecord();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (voiceRecorder != null) {
            // Stops any playback still running when the activity goes away.
            voiceRecorder.stopVoice();
        }
    }

    /**
     * 相册照片压缩
     */
    public class PhotoAsyncTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<String> doInBackground(String... params) {
            try {
                List<String> list = new ArrayList<String>();
                if (params != null && params.length > 0) {
                    for (String path : params) {
                        Bitmap bitmap = BitmapUtils.getImage(path);
                        String name = System.currentTimeMillis() + path.substring(path.lastIndexOf("."));
                        String filePath = FileUtils.getImageFolder() + "/" + name;
                        File myCaptureFile = new File(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                        // The finally block closes the stream even when compress or flush throws.
                        try {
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
                // doInBackground runs on a worker thread, so the toast is posted to the UI thread;
                // the method then returns null.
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
            // Null means compression failed: hide the progress bar and skip the upload.
            if (list == null) {
                hideProgressBar(null);
                return;
            }
            requestOperate(list);
        }

    }

    /**
     * Press-and-hold recording on bt_record_voice. A press starts recording, a move above the
     * button's top edge (negative y) switches the hint to cancel, and the lift either discards or
     * keeps the recording.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN means the rest of this gesture is not delivered
                // to the listener.
                if (!CommonUtils.isExitsSdcard()) {
                    Toast.makeText(context, "录音需要sdcard支持", Toast.LENGTH_SHORT).show();
                    return false;
                }

                try {
                    v.setPressed(true);
                    wakeLock.acquire();
                    // Playback is stopped first so it does not run during the recording.
                    if (VoicePlayClickListener.isPlaying)
                        VoicePlayClickListener.currentPlayListener.stopPlayVoice();
                    recordingContainer.setVisibility(View.VISIBLE);
                    recordingHint.setText("手指上滑，取消录音");
                    recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    voiceRecorder.startRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If starting fails, the pressed state, wake lock, recorder and overlay are
                    // undone and the gesture is refused.
                    v.setPressed(false);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    if (voiceRecorder != null)
                        voiceRecorder.stopRecord();
                    recordingContainer.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, "录音失败", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (event.getY() < 0) {
                    recordingHint.setText("松开手指，取消发送");
                    recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                } else {
                    recordingHint.setText("手指上滑，取消发送");
                    recordingHint.setBackgroundColor(Color.TRANSPARENT);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                recordingContainer.setVisibility(View.INVISIBLE);
                if (wakeLock.isHeld())
                    wakeLock.release();
                // Lifting above the button discards: recording stops but the side file is not
                // renamed, so the kept recording and hasRecord stay as they were.
                if (event.getY() < 0) {
                    // discard the recorded audio.
                    voiceRecorder.stopRecord();
                } else {

                    // stop recording and show the recorded length
                    String st1 = getResources().getString(R.string.Recording_without_permission);
                    String st2 = getResources().getString(R.string.The_recording_time_is_too_short);
                    String st3 = getResources().getString(R.string.send_failure_please);
                    try {
                        // The returned length is shown in seconds; zero or less keeps nothing.
                        int length = voiceRecorder.stopRecord();
                        if (length > 0) {

                            // Renaming onto path makes this the kept recording for playback and
                            // upload, replacing the one kept before.
                            new File(path + ".tmp").renameTo(new File(path));
                            hasRecord = true;
                            findViewById(R.id.ll_voice).setVisibility(View.VISIBLE);

                            // Under 60 gives, e.g., "42秒"; otherwise minutes and seconds, e.g. 75
                            // gives 1分15秒.
                            if (length < 60)
                                patorl_voice_length = length + "秒";
                            else {
                                int fen = length / 60;
                                int miao = length % 60;
                                patorl_voice_length = fen + "分" + miao + "秒";
                            }
                            setText(R.id.tv_voice, patorl_voice_length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, st3, Toast.LENGTH_SHORT).show();
                    }

                }
                return true;
            default:
                // Other actions, such as a cancel, stop recording and hide the overlay like a
                // lift, keep nothing and return false.
                recordingContainer.setVisibility(View.INVISIBLE);
                if (wakeLock.isHeld())
                    wakeLock.release();

                if (voiceRecorder != null) {
                    voiceRecorder.stopRecord();
                }
                return false;
            }
        }

    }
}
