/*
 * A user registration screen that collects a phone number, an SMS code, a password, a nickname, an
 * optional officer number, a cropped avatar and a role picked from a fixed list. The chosen role
 * decides which of the station, police-room, neighbourhood and work-range rows are shown and which
 * must be filled. Station, room and neighbourhood lists are fetched from the server when first
 * needed and cascade: rooms need a chosen station, neighbourhoods need a chosen room, and changing
 * a parent clears everything below it. Every text edit and picker confirmation reruns
 * checkButtonIsOk to enable or disable the submit button. Submitting sends a signed request whose
 * level and ids depend on the role; when it succeeds, registration continues through
 * RegisterHttpClient and the user is sent to the login screen.
 */
package cn.dorridex.jingwu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.domain.NameIdData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.Base64;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.widget.PickerView;

import com.netease.nim.chatroom.demo.im.business.RegisterHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivivty extends BaseActivity {
  
  private EditText et_phone;
  private EditText et_password;
  private EditText et_number;
  private EditText et_checkcode;
  private EditText et_name;
  private Button bt_ok;
  private Button bt_check_code;
  private ImageView iv_img;
  
  /**
   * Holds one of the shenfens strings once the role picker is confirmed; while null,
   * checkButtonIsOk applies the same rule as 公安局管理员 and requires the officer number.
   */
  private String selType;
  private TextView tv_type;
  /**
   * These strings are compared literally in checkButtonIsOk, requestRegister and showPickerDialog,
   * so renaming an entry here means changing every one of those comparisons.
   */
  private List<String> shenfens;
  
  private String sel_work_fanwei;
  private List<String> workFanweis;
  private TextView tv_work_fanwei;
  /**
   * Set only from the work-range picker and required only for the 物业保安 role.
   */
  private String work_fanwei;
  
  private View rela_paichusuo;
  private TextView tv_paichusuo;
  /**
   * Stays null until the first station fetch returns a non-empty list, so processClick fetches
   * once and then reuses the cache; each entry is encoded as "name+id".
   */
  private List<String> paichusuoDatas;
  /**
   * Set only by the REQUEST_CODE_PAICHUSU result; requestRegister sends it as station_id, but
   * every role branch except 公安局管理员 overwrites that field.
   */
  private String pcsid;
  
  private View rela_jingwushi;
  private TextView tv_jingwushi;
  /**
   * Unlike the station cache, this list (and xiaoquDatas) is emptied whenever the parent selection
   * changes, so processClick tests for size 0 rather than null.
   */
  private List<String> jingwushiDatas;
  
  private View rela_xiaoqu;
  private TextView tv_xiaoqu;
  private List<String> xiaoquDatas;
  
  private View rela_work_fanwei;
  
  private View rl_number;
  
  // 验证码定时
  private Timer sendCodeThread;
  /**
   * Doubles as an idle marker: the phone watcher re-enables the code button only while it equals
   * 60, and the countdown puts it back to 60 when it finishes.
   */
  private int countDown = 60;
  /**
   * Request ids passed to addRequestQueue and switched on in onResponseSuccess to tell the
   * responses apart; the ids must stay distinct from each other.
   */
  private final int REQUEST_REGISTER = 0;
  private final int REQUEST_CODE = 1;
  private final int REQUEST_POLICE_DATAS = 3;
  private final int REQUEST_JINGWUSHI_DATAS = 4;
  private final int REQUEST_XIAOQU_DATAS = 5;
  
  /**
   * These start as empty objects instead of null, so getId() and getName() can be called on them
   * before the user has picked anything.
   */
  private NameIdData selPolice = new NameIdData();
  private NameIdData selJingwushi = new NameIdData();
  private NameIdData selXiaoqu = new NameIdData();
  
  /**
   * Activity request codes for the photo picker and the crop screen, both handled in
   * onActivityResult.
   */
  private final int REQUEST_CODE_ICON = 100;
  private final int REQUEST_CODE_EDIT_PIC = 105;
  
  private final int REQUEST_CODE_PAICHUSU = 108;
  private String imgPath;
  
  @Override protected void initView() {
    setContentView(R.layout.activity_register);
    rl_number = findViewById(R.id.rl_number);
    // Created here because processClick calls size() on them, which would fail if they were still
    // null.
    jingwushiDatas = new ArrayList<>();
    xiaoquDatas = new ArrayList<>();
    initTitleBar(getString(R.string.fast_register),
        R.drawable.qgh_ic_quxiao, getString(R.string.go_login));
    et_phone = (EditText) findViewById(R.id.et_phone);
    et_password = (EditText) findViewById(R.id.et_password);
    et_number = (EditText) findViewById(R.id.et_number);
    et_checkcode = (EditText) findViewById(R.id.et_checkcode);
    et_name = (EditText) findViewById(R.id.et_name);
    iv_img = findImageView(R.id.iv_img);
    
    // 派出所
    rela_paichusuo = findViewById(R.id.rela_paichusuo);
    rela_jingwushi = findViewById(R.id.rela_jingwushi);
    rela_xiaoqu = findViewById(R.id.rela_xiaoqu);
    rela_work_fanwei = findViewById(R.id.rela_work_fanwei);
    tv_paichusuo = findTextView(R.id.tv_paichusuo);
    tv_jingwushi = findTextView(R.id.tv_jingwushi);
    tv_xiaoqu = findTextView(R.id.tv_xiaoqu);
    tv_work_fanwei = findTextView(R.id.tv_work_fanwei);
    
    tv_type = findTextView(R.id.tv_type);
    findViewById(R.id.et_username).setOnClickListener(this);
    findViewById(R.id.rela_shenfen).setOnClickListener(this);
    bt_ok = (Button) findViewById(R.id.bt_ok);
    bt_ok.setOnClickListener(this);
    bt_check_code = (Button) findViewById(R.id.bt_check_code);
    bt_check_code.setOnClickListener(this);
    rela_paichusuo.setOnClickListener(this);
    rela_jingwushi.setOnClickListener(this);
    rela_xiaoqu.setOnClickListener(this);
    rela_work_fanwei.setOnClickListener(this);
    
    
    // The phone watcher also controls the code button, separately from the submit button.
    et_phone.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        setButtonState(checkButtonIsOk());
  
        String phone = et_phone.getText().toString().trim();
        // Example: "12345678901" with no countdown running turns the code button yellow and
        // clickable; after "1234" is typed, or while a countdown is running, it stays gray.
        if (!TextUtils.isEmpty(phone) && isPhone(phone) && countDown == 60) {
          bt_check_code.setClickable(true);
          bt_check_code.setBackgroundResource(R.drawable.bt_bottom_yellow);
          
        } else {
          bt_check_code.setClickable(false);
          bt_check_code.setBackgroundResource(R.drawable.bt_bottom_gray_normal);
        }
      }
      
      @Override
      public void afterTextChanged(Editable s) {
        
      }
    });
    
    // The code, number, password and name watchers below only re-evaluate the submit button.
    et_checkcode.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        setButtonState(checkButtonIsOk());
      }
      
      @Override
      public void afterTextChanged(Editable s) {
      
      }
    });
    
    et_number.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        setButtonState(checkButtonIsOk());
      }
      
      @Override
      public void afterTextChanged(Editable s) {
    
      }
    });
    
    et_password.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        setButtonState(checkButtonIsOk());
      }
      
      @Override
      public void afterTextChanged(Editable s) {
        
      }
    });
    
    et_name.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        setButtonState(checkButtonIsOk());
      }
      
      @Override
      public void afterTextChanged(Editable s) {
        
      }
    });
    
    
  }
  
  @Override protected void initData() {
    shenfens = new ArrayList<>();
    // The role picker preselects the first entry, 派出所, when no role has been chosen yet.
    shenfens.add("派出所");
    shenfens.add("民警");
    shenfens.add("协辅警");
    shenfens.add("物业保安");
    shenfens.add("群防群治");
    shenfens.add("公安局管理员");
    
    
    workFanweis = new ArrayList<>();
    workFanweis.add("负责人");
    workFanweis.add("大队长");
    workFanweis.add("保安");
  }
  
  @Override protected void processClick(View v) {
    switch (v.getId()) {
      case R.id.bt_title_right:
        jumpToNextActivity(LoginActivity.class, true);
        break;
      case R.id.bt_ok:
        // Reachable only after checkButtonIsOk has enabled bt_ok, so the fields are already
        // non-empty here.
        requestRegister(et_phone.getText().toString().trim(),
            et_checkcode.getText().toString().trim(),
            et_password.getText().toString().trim(),
            et_name.getText().toString().trim());
        break;
      case R.id.bt_check_code:
        // Checked again on click because the button state is only updated by the text watcher.
        if(isPhone(et_phone.getText().toString().trim())){
          requestCode(et_phone.getText().toString().trim());
        }
        break;
      case R.id.rela_paichusuo:
        // The first tap fetches the list and the picker opens from onResponseSuccess; later taps
        // open the cached list directly.
        if (paichusuoDatas == null) {
          requestPaichusuoDatas();
        } else {
          showPickerDialog2(R.id.rela_paichusuo, paichusuoDatas);
        }
        break;
      case R.id.rela_jingwushi:
        // An empty list means no fetch yet or a cleared parent; requestJingwushiDatas shows a
        // toast instead of fetching when no station is selected.
        if (jingwushiDatas.size() == 0) {
          requestJingwushiDatas();
        } else {
          showPickerDialog2(R.id.rela_jingwushi, jingwushiDatas);
        }
        break;
      case R.id.et_username:
        // Asks the picker for a single photo; the result returns as REQUEST_CODE_ICON and moves on
        // to cropping.
        startActivityForResult(new Intent(context, PickNativePics.class)
            .putExtra("picsLimit", 1), REQUEST_CODE_ICON);
        break;
      case R.id.rela_shenfen:
        showPickerDialog(R.id.rela_shenfen, shenfens);
        break;
      case R.id.rela_xiaoqu:
        if (xiaoquDatas.size() == 0) {
          requestXiaoquDatas();
        } else {
          showPickerDialog2(R.id.rela_xiaoqu, xiaoquDatas);
        }
        break;
      case R.id.rela_work_fanwei:
        showPickerDialog(R.id.rela_work_fanwei, workFanweis);
        
        break;
    }
  }
  
  /**
   * 设置按钮的状态
   * @param isEnabled 是否可用
   */
  private void setButtonState(boolean isEnabled) {
    // Changes both the enabled flag and the background, so the button's look always matches
    // whether it can be pressed.
    if (isEnabled) {
      bt_ok.setEnabled(true);
      bt_ok.setBackgroundResource(R.drawable.bt_bottom_yellow);
    } else {
      bt_ok.setEnabled(false);
      bt_ok.setBackgroundResource(R.drawable.bt_bottom_gray);
    }
  }
  
  /**
   * 判断按钮是否可用
   * @return true if can be OK else false
   */
  private boolean checkButtonIsOk() {
    String phone = et_phone.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) return false;
    String checkcode = et_checkcode.getText().toString().trim();
    if (TextUtils.isEmpty(checkcode)) return false;
    String psw = et_password.getText().toString().trim();
    if (TextUtils.isEmpty(psw)) return false;
    String name = et_name.getText().toString().trim();
    if (TextUtils.isEmpty(name)) return false;
    if(TextUtils.isEmpty(imgPath)) return false;
    
    // Fields common to every role are checked above, and the role-specific requirements follow.
    // Example: 协辅警 needs only a police-room id, with no officer number, while 物业保安 needs a
    // neighbourhood id and a work range.
    String number = et_number.getText().toString().trim();
    // 派出所
    if ("派出所".equals(selType)) {
      if (TextUtils.isEmpty(number) || TextUtils.isEmpty(selPolice.getId())) return false;
      // 民警
    } else if ("民警".equals(selType)) {
      if (TextUtils.isEmpty(number) || TextUtils.isEmpty(selJingwushi.getId())) {
        return false;
      }
      // 协辅警
    } else if ("协辅警".equals(selType)) {
      if (TextUtils.isEmpty(selJingwushi.getId())) return false;
      // 物业保安
    } else if ("物业保安".equals(selType)) {
      if (TextUtils.isEmpty(selXiaoqu.getId()) || TextUtils.isEmpty(work_fanwei)) return false;
      // 群防群治
    } else if ("群防群治".equals(selType)) {
      if (TextUtils.isEmpty(selXiaoqu.getId())) return false;
      // 公安局管理员及未选择类型
    } else {
      if (TextUtils.isEmpty(number)) return false;
    }
  
    // Reached only when every required field is present. Example: a trimmed password "abc12" has
    // length 5, so the button stays off even if the phone is valid.
    return isPhone(phone) && psw.length() >= 6;
  }
  
  private boolean isPhone(String phone){
    // An optional leading 0, then 1, then exactly 10 digits: "12345678901" and "012345678901"
    // match, while "22345678901" and "1234567890" do not.
    String regex = "^0?1[0-9]{10}$";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(phone);
    return matcher.matches();
  }
  
  private void handleCheckcode() {
    // Runs when the code request succeeds: it hides the progress bar shown by requestCode and
    // locks the button before the countdown starts.
    hideProgressBar(null);
    bt_check_code.setClickable(false);
    bt_check_code.setBackgroundResource(R.drawable.bt_bottom_gray_normal);
    
    // The timer is set to null when a countdown ends, so each new countdown gets a fresh Timer.
    if (sendCodeThread == null) {
      sendCodeThread = new Timer();
    }
    
    // Fires right away and then every 1000 ms. The first tick shows 60 and decrements, ticks 2 to
    // 60 show 59 down to 1, and tick 61 sees 0 and resets the button, so a countdown lasts about a
    // minute.
    sendCodeThread.schedule(new TimerTask() {
      @Override
      public void run() {
        // TimerTask runs on the timer's own thread, so the button changes and countDown updates
        // are posted to the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Cancelling inside the task stops further ticks; countDown goes back to 60 so the
            // phone watcher and a later countdown see the idle state.
            if (countDown == 0) {
              sendCodeThread.cancel();
              sendCodeThread = null;
              countDown = 60;
              bt_check_code.setText(context.getString(R.string.send_again));
              bt_check_code.setClickable(true);
              bt_check_code.setBackgroundResource(R.drawable.bt_bottom_yellow);
            } else {
              bt_check_code.setText(context.getString(R.string.rest) + countDown + "s");
              countDown--;
            }
          }
        });
      }
    }, 0, 1000);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops a running countdown so no more ticks are posted to a destroyed screen.
    if (sendCodeThread != null) {
      // 取消计时器
      sendCodeThread.cancel();
      sendCodeThread = null;
    }
  }
  
  private void requestRegister(String mobile, String code, String loginPass, String name) {
    // Builds a single request with fields common to every role, then adds role-specific level and
    // ids, and signs it last.
    showProgressBar(null);
    JsonElementRequest req = new JsonElementRequest<DefaultMamahaoServerError>(
        context, "", this);
    req.setParam("apiCode", "_register_001");
    req.setParam("mobile", mobile);
    req.setParam("police_number", et_number.getText().toString());
    req.setParam("login_pwd", loginPass);
    req.setParam("nickname", name);
    req.setParam("type", "appcheck");
    // Set first from pcsid, then replaced inside each role branch that has a station.
    req.setParam("station_id", pcsid);
    req.setParam("code", et_checkcode.getText().toString().trim());
    // imgPath is non-empty here because checkButtonIsOk requires it before bt_ok can be pressed.
    req.setParam("avatar_url", getImage(new File(imgPath)));
    // 派出所
    if ("派出所".equals(selType)) {
      // Level codes by role: 派出所 1, 民警 2, 协辅警 3, 公安局管理员 4, and both 物业保安 and 群防群治 5.
      req.setParam("level", "1");
      req.setParam("station_id", selPolice.getId());
      // 民警
    } else if ("民警".equals(selType)) {
      req.setParam("level", "2");
      req.setParam("station_id", selPolice.getId());
      req.setParam("room_id", selJingwushi.getId());
      // 协辅警
    } else if ("协辅警".equals(selType)) {
      req.setParam("level", "3");
      req.setParam("station_id", selPolice.getId());
      req.setParam("room_id", selJingwushi.getId());
      // 物业保安
    } else if ("物业保安".equals(selType)) {
      req.setParam("level", "5");
      req.setParam("station_id", selPolice.getId());
      req.setParam("room_id", selJingwushi.getId());
      req.setParam("village_id", selXiaoqu.getId());
      req.setParam("work_range", work_fanwei);
      // 群防群治
    } else if ("群防群治".equals(selType)) {
      req.setParam("level", "5");
      req.setParam("station_id", selPolice.getId());
      req.setParam("room_id", selJingwushi.getId());
      req.setParam("village_id", selXiaoqu.getId());
      // 公安局管理员
    } else if ("公安局管理员".equals(selType)){
      req.setParam("level", "4");
    }
    // The token is computed from the parameters set so far, so it has to come after every other
    // setParam; a parameter added afterwards would not be part of the token input.
    String token = NetworkManager.getInstance().getPostToken(req.getParam());
    req.setParam("token", token);
    // The response comes back through onResponseSuccess under REQUEST_REGISTER.
    addRequestQueue(req, REQUEST_REGISTER, new ReqTag.Builder().handleSimpleRes(true));
  }
  
  /**
   * Reads the saved avatar file into a byte array and returns it Base64-encoded for the avatar_url
   * parameter.
   */
  private String getImage(File file) {
    byte[] data = null;
    try {
      InputStream in = new FileInputStream(file);
      data = new byte[in.available()];
      in.read(data);
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return Base64.encode(data);
  }
  
  /**
   * On success, handleCheckcode starts the resend countdown.
   */
  private void requestCode(String mobile){
    showProgressBar(null);
    JsonElementRequest req = new JsonElementRequest<DefaultMamahaoServerError>(
        context, "", this);
    req.setParam("apiCode", "_sms_002");
    req.setParam("mobile", mobile);
    String token = NetworkManager.getInstance().getPostToken(req.getParam());
    req.setParam("token", token);
    addRequestQueue(req, REQUEST_CODE, new ReqTag.Builder().handleSimpleRes(true));
  }
  
  /**
   * Takes no parameters besides apiCode and token; the response is parsed into a list of
   * NameIdData and handled under REQUEST_POLICE_DATAS.
   */
  private void requestPaichusuoDatas(){
    showProgressBar(null);
    PureListRequest req = new PureListRequest<NameIdData, MamaHaoServerError>(
        context, "", this, NameIdData.class);
    req.setParam("apiCode", "_police_stations_001");
    String token = NetworkManager.getInstance().getPostToken(req.getParam());
    req.setParam("token", token);
    addRequestQueue(req, REQUEST_POLICE_DATAS,
        new ReqTag.Builder().handleSimpleRes(true));
  }
  
  private void requestJingwushiDatas(){
    // The room list is filtered by station, so nothing is sent until a station has been picked.
    if(TextUtils.isEmpty(selPolice.getId())){
      showToast("请先选择派出所");
      return;
    }
    
    showProgressBar(null);
    PureListRequest req = new PureListRequest<NameIdData, MamaHaoServerError>(
        context, "", this, NameIdData.class);
    req.setParam("apiCode", "_jingwushi_001");
    req.setParam("station_id", selPolice.getId());
    String token = NetworkManager.getInstance().getPostToken(req.getParam());
    req.setParam("token", token);
    addRequestQueue(req, REQUEST_JINGWUSHI_DATAS,
        new ReqTag.Builder().handleSimpleRes(true));
  }
  
  private void requestXiaoquDatas(){
    // The neighbourhood list is filtered by police room, so a room has to be picked first.
    if(TextUtils.isEmpty(selJingwushi.getId())){
      showToast("请先选择警务室");
      return;
    }
    
    showProgressBar(null);
    PureListRequest req = new PureListRequest<NameIdData, MamaHaoServerError>(
        context, "", this, NameIdData.class);
    req.setParam("apiCode", "_villagelist_001");
    req.setParam("room_id", selJingwushi.getId());
    String token = NetworkManager.getInstance().getPostToken(req.getParam());
    req.setParam("token", token);
    addRequestQueue(req, REQUEST_XIAOQU_DATAS,
        new ReqTag.Builder().handleSimpleRes(true));
  }
  
  @Override
  protected void onResponseSuccess(ReqTag tag, Object data) {
    super.onResponseSuccess(tag, data);
    // Chooses the handler from the request id given to addRequestQueue.
    switch (tag.getReqId()) {
      case REQUEST_REGISTER:
        // The progress bar stays visible while register makes its second call.
        showProgressBar(null);
        register(et_phone.getText().toString().trim(), et_name.getText().toString().trim(), et_phone.getText().toString().trim());
        break;
      case REQUEST_CODE:
        handleCheckcode();
        break;
      case REQUEST_POLICE_DATAS:
        // The list requests are built with NameIdData.class, so their data arrives as a list of
        // NameIdData.
        List<NameIdData> resultA = (List<NameIdData>) data;
        // An empty result opens no picker and leaves the cache empty or null, so the next tap
        // fetches again.
        if (resultA.size() > 0) {
          paichusuoDatas = new ArrayList<>();
          for (NameIdData nd : resultA) {
            // Example: name "Station A" with id "12" becomes "Station A+12", which
            // showPickerDialog2 splits back at the first "+".
            paichusuoDatas.add(nd.getName() + "+" + nd.getId());
          }
          
          showPickerDialog2(R.id.rela_paichusuo, paichusuoDatas);
        }
        break;
      case REQUEST_JINGWUSHI_DATAS:
        List<NameIdData> resultB = (List<NameIdData>) data;
        if (resultB.size() > 0) {
          // Cleared before refilling so a repeated fetch does not duplicate entries.
          jingwushiDatas.clear();
          for (NameIdData nd : resultB) {
            jingwushiDatas.add(nd.getName() + "+" + nd.getId());
          }
          
          showPickerDialog2(R.id.rela_jingwushi, jingwushiDatas);
        }
        break;
      case REQUEST_XIAOQU_DATAS:
        List<NameIdData> resultC = (List<NameIdData>) data;
        if (resultC.size() > 0) {
          xiaoquDatas.clear();
          for (NameIdData nd : resultC) {
            xiaoquDatas.add(nd.getName() + "+" + nd.getId());
          }
          
          showPickerDialog2(R.id.rela_xiaoqu, xiaoquDatas);
        }
        break;
    }
  }
  
  @Override
  protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
    super.onResponseFailure(tag, error, clientError);
  }
  
  /**
   * Bottom-sheet picker for the two fixed lists, role and work range; type is the id of the row
   * that opened it and decides the title, the default selection and which field OK writes.
   */
  private void showPickerDialog(final int type,
                                List<String> list) {
    // 存放数据的临时变量
    final String[] result = new String[1];
    View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_machine_lease_picker_view, null);
    PickerView pv = (PickerView) outerView.findViewById(R.id.pick_view);
    pv.setOnSelectListener(new PickerView.onSelectListener() {
      @Override
      public void onSelect(String text) {
        result[0] = text;
      }
    });
    pv.setData(list);
    
    TextView dialogTitle = (TextView) outerView.findViewById(R.id.tx_dialog_picker_title);
    switch (type) { // 根据功能设置默认的选中值
      case R.id.rela_shenfen:
        dialogTitle.setText("请选择注册类型");
        
        if(TextUtils.isEmpty(selType)){
          pv.setSelected("派出所");
        }else{
          pv.setSelected(selType);
        }
        
        break;
      case R.id.rela_work_fanwei:
        dialogTitle.setText("请选择工作范围");
        
        if(TextUtils.isEmpty(work_fanwei)){
          pv.setSelected("负责人");
        }else{
          pv.setSelected(work_fanwei);
        }
        break;
    }
    
    final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
    dialog.setContentView(outerView);
    Window dialogWindow = dialog.getWindow();
    dialogWindow.setGravity(Gravity.BOTTOM);
    dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.show();
    Button btnCancel = (Button) outerView.findViewById(R.id.btn_wheel_view_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialog.cancel();
        
        
      }
    });
    Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        switch (type){
          case R.id.rela_shenfen:
            // Applies the role: shows or hides the dependent rows to match the rules in
            // checkButtonIsOk. Selections in rows that become hidden are kept, but requestRegister
            // sends only the fields of the chosen role.
            selType = result[0];
            
            // 派出所
            if("派出所".equals(selType)){
              rela_paichusuo.setVisibility(View.VISIBLE);
              rela_jingwushi.setVisibility(View.GONE);
              rela_xiaoqu.setVisibility(View.GONE);
              rela_work_fanwei.setVisibility(View.GONE);
              rl_number.setVisibility(View.VISIBLE);
            // 民警
            }else if("民警".equals(selType)){
              rela_paichusuo.setVisibility(View.VISIBLE);
              rela_jingwushi.setVisibility(View.VISIBLE);
              rela_xiaoqu.setVisibility(View.GONE);
              rela_work_fanwei.setVisibility(View.GONE);
              rl_number.setVisibility(View.VISIBLE);
            // 协辅警
            }else if("协辅警".equals(selType)){
              rela_paichusuo.setVisibility(View.VISIBLE);
              rela_jingwushi.setVisibility(View.VISIBLE);
              rela_xiaoqu.setVisibility(View.GONE);
              rela_work_fanwei.setVisibility(View.GONE);
              rl_number.setVisibility(View.GONE);
              // 物业保安
            }else if("物业保安".equals(selType)){
              rela_paichusuo.setVisibility(View.VISIBLE);
              rela_jingwushi.setVisibility(View.VISIBLE);
              rela_xiaoqu.setVisibility(View.VISIBLE);
              rela_work_fanwei.setVisibility(View.VISIBLE);
              rl_number.setVisibility(View.GONE);
              // 群防群治
            }else if("群防群治".equals(selType)){
              rela_paichusuo.setVisibility(View.VISIBLE);
              rela_jingwushi.setVisibility(View.VISIBLE);
              rela_xiaoqu.setVisibility(View.VISIBLE);
              rela_work_fanwei.setVisibility(View.GONE);
              rl_number.setVisibility(View.GONE);
              // 公安局管理员
            }else if("公安局管理员".equals(selType)){
              rela_paichusuo.setVisibility(View.GONE);
              rela_jingwushi.setVisibility(View.GONE);
              rela_xiaoqu.setVisibility(View.GONE);
              rela_work_fanwei.setVisibility(View.GONE);
              rl_number.setVisibility(View.VISIBLE);
            }
            
            tv_type.setText(selType);
            break;
          case R.id.rela_work_fanwei:
            work_fanwei = result[0];
            tv_work_fanwei.setText(work_fanwei);
            break;
        }
        
        // Changing the role changes which fields are required, so the submit button is
        // re-evaluated before the sheet closes.
        setButtonState(checkButtonIsOk());
       
        dialog.cancel();
      }
    });
  }
  
  /**
   * Bottom-sheet picker for the server-fetched "name+id" lists; OK stores the picked entry as the
   * station, room or neighbourhood and clears the levels below it.
   */
  private void showPickerDialog2(final int type,
                                List<String> list) {
    // 存放数据的临时变量
    final NameIdData nd = new NameIdData();
  
    View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_machine_lease_picker_view, null);
    PickerView pv = (PickerView) outerView.findViewById(R.id.pick_view);
    pv.setOnSelectListener(new PickerView.onSelectListener() {
      @Override
      public void onSelect(String data) {
        // Splits at the first "+": "Station A+12" gives name "Station A" and id "12".
        nd.setName(data.substring(0, data.indexOf("+")));
        nd.setId(data.substring(data.indexOf("+") + 1));
      }
    });
    pv.setData(list);
  
    TextView dialogTitle = (TextView) outerView.findViewById(R.id.tx_dialog_picker_title);
    switch (type) {
      case R.id.rela_paichusuo:
        dialogTitle.setText("请选择所在派出所");
        if(selPolice != null && !TextUtils.isEmpty(selPolice.getName())){
          pv.setSelected(selPolice.getSelStr());
        }
        break;
      case R.id.rela_jingwushi:
        dialogTitle.setText("请选择所在警务室");
        if(selJingwushi != null && !TextUtils.isEmpty(selJingwushi.getName())){
          pv.setSelected(selJingwushi.getSelStr());
        }
        break;
      case R.id.rela_xiaoqu:
        dialogTitle.setText("请选择所在小区");
        if(selXiaoqu != null && !TextUtils.isEmpty(selXiaoqu.getName())){
          pv.setSelected(selXiaoqu.getSelStr());
        }
        break;
    }
  
    final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
    dialog.setContentView(outerView);
    Window dialogWindow = dialog.getWindow();
    dialogWindow.setGravity(Gravity.BOTTOM);
    dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.show();
    Button btnCancel = (Button) outerView.findViewById(R.id.btn_wheel_view_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialog.cancel();
      }
    });
    Button btnOk = (Button) outerView.findViewById(R.id.btn_wheel_view_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The sheet closes first, so the early returns below still close it.
        dialog.cancel();
        switch (type){
          case R.id.rela_paichusuo:
            // Picking the same station again keeps the current room and neighbourhood choices.
            if(nd.getId().equals(selPolice.getId())){ // 没有改变选择
              return;
            }
            
            selPolice = nd;
            tv_paichusuo.setText(nd.getName());
            tv_jingwushi.setText("");
            tv_xiaoqu.setText("");
            // The room and neighbourhood lists depend on the station, so they are emptied and
            // refetched on the next tap, and their selections are reset.
            jingwushiDatas.clear();
            xiaoquDatas.clear();
            // 下级选择随派出所一起清空
            selJingwushi = new NameIdData();
            selXiaoqu = new NameIdData();
           
            break;
          case R.id.rela_jingwushi:
            if(nd.getId().equals(selJingwushi.getId())){ // 没有改变选择
              return;
            }
  
            selJingwushi = nd;
            tv_jingwushi.setText(nd.getName());
            tv_xiaoqu.setText("");
            xiaoquDatas.clear();
            selXiaoqu = new NameIdData();
           
            break;
          case R.id.rela_xiaoqu:
            // Nothing depends on the neighbourhood, so it is stored without an unchanged check.
            selXiaoqu = nd;
            tv_xiaoqu.setText(nd.getName());
            break;
        }
  
        setButtonState(checkButtonIsOk());
      }
    });
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results that come back without an Intent are ignored.
    if(data != null){
      switch (requestCode) {
        case REQUEST_CODE_ICON:
      
          // The first picked photo path goes on to the crop screen.
          if (data.getStringArrayListExtra("photos") != null && data
              .getStringArrayListExtra("photos").size() > 0) {
      
            startActivityForResult(
                new Intent(this, ClipingActivity.class)
                    .putExtra("path",
                        data.getStringArrayListExtra("photos").get(0)),
                REQUEST_CODE_EDIT_PIC);
          }
          break;
        case REQUEST_CODE_EDIT_PIC:
          // Decoding and saving the cropped bitmap happen off the UI thread; the preview and
          // button update are posted back to it.
          if (resultCode == 123) { // 裁剪完成，保存并显示头像
            new Thread(new Runnable() {
              @Override
              public void run() {
                byte[] bis = data.getByteArrayExtra("bitmap");
                Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
                if (bitmap != null) {
                  
                  try {
                    // Prefixed with the current time in milliseconds so each crop gets its own
                    // file name.
                    String headPicName = System.currentTimeMillis() + "clipingPic.jpg";
                    File file = ClipingActivity
                        .saveFile(headPicName, bitmap, RegisterActivivty.this);
                    imgPath = file.getAbsolutePath();
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        showImage("file://" + imgPath, iv_img,
                            ImageUtils.imgOptionsSmall);
                        
                        setButtonState(checkButtonIsOk());
                      }
                    });
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              }
            }).start();
          } else if (resultCode == 321) { // 重新选择图片
            // Code 321 from the crop screen starts the photo picker again.
            startActivityForResult(new Intent(this, PickNativePics.class)
                .putExtra("picsLimit", 1), REQUEST_CODE_ICON);
          }
          break;
        case REQUEST_CODE_PAICHUSU:
          // The chosen station id is kept in pcsid and its name is shown in the station row.
          if(resultCode == Activity.RESULT_OK){
            pcsid = data.getStringExtra("id");
            setText(R.id.tv_paichusuo, data.getStringExtra("name"));
          }
          break;
      }
    }
  }
  
  /**
   * Called after the server accepts the registration request; it passes the account and nickname
   * to RegisterHttpClient, and on success shows the review-pending toast and opens the login
   * screen.
   */
  private void register(String account, String nickName, String password) {
    showProgressBar(null);
  
    // 注册
    RegisterHttpClient.getInstance().register(account, nickName, password, new RegisterHttpClient.ContactHttpCallback<Void>() {
      @Override public void onSuccess(Void aVoid) {
        showToast("已经成功提交审核，请耐心等待结果");
        jumpToNextActivity(LoginActivity.class, true);
      
        hideProgressBar(null);
      }
    
      @Override public void onFailed(int code, String errorMsg) {
        showToast("已经成功提交审核，请耐心等待结果");
        jumpToNextActivity(LoginActivity.class, true);
      
        hideProgressBar(null);
      }
    });
  }
}
