/*
 * Base for the app's screens, built on FragmentActivity. The title bar's back button finishes the
 * screen, and every other click registered here reaches processClick. Requests go through
 * addRequestQueue, which wraps the request's own listener so that, for simple responses, the
 * shared progress dialog is hidden and failures are toasted before that listener runs. It also
 * offers intent-extra and view helpers, image showing and saving, navigation, and a
 * reverse-geocoded address for the device's location.
 */
package cn.norvemex.purchase.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.RequestListener;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.FileUtils;

/**
 * Base of every screen: onCreate calls initView (which sets the layout) and initData; clicks go to
 * processClick; answers of requests go to onResponseSuccess/onResponseFailure.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, RequestListener {

    protected Context context;
    protected View title_bar;
    /**
     * Set by initTitleBar; stays null on screens that never call it.
     */
    protected TextView bt_title_right;
    /**
     * Created by the first showProgressBar and reused after that, so each screen has at most one
     * dialog.
     */
    private ProgressDialog progressDialog;

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void processClick(View v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screens and pages add their fragments afresh and keep their set-up in fields, so the
        // fragments saved before a recreation are not restored beneath the new ones.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        context = this;
        // initView runs first so initData can rely on the layout and views it sets up.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed first.
        hideProgressBar(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // initTitleBar registers this listener on both title buttons, so the left one finishes and
        // the right one reaches processClick like any other view.
        if (v.getId() == R.id.bt_title_left) {
            finish();
        } else {
            processClick(v);
        }
    }

    @Override
    public void onRequestSuccess(ReqTag tag, Object data) {
        // Subclasses override onResponseSuccess and onResponseFailure; these two only forward.
        onResponseSuccess(tag, data);
    }

    @Override
    public void onRequestFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        onResponseFailure(tag, error, clientError);
    }

    protected void onResponseSuccess(ReqTag tag, Object data) {
    }

    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
    }

    /** Fills the included title bar; a null rightText leaves the right button hidden. */
    protected void initTitleBar(String title, int left, String rightText) {
        title_bar = findViewById(R.id.title_bar);
        ImageView iv = findImageView(R.id.bt_title_left);
        iv.setImageResource(left);
        iv.setOnClickListener(this);
        setText(R.id.title_name, title);
        bt_title_right = findTextView(R.id.bt_title_right);
        bt_title_right.setOnClickListener(this);
        if (rightText != null) {
            bt_title_right.setText(rightText);
            bt_title_right.setVisibility(View.VISIBLE);
        }
    }

    protected void setText(int id, String text) {
        findTextView(id).setText(text);
    }

    protected void setText(int id, String text, String emptyText) {
        // Example: setText(id, "", "无") shows 无, and a null text falls back the same way.
        setText(id, TextUtils.isEmpty(text) ? emptyText : text);
    }

    protected TextView findTextView(int id) {
        return (TextView) findViewById(id);
    }

    protected ImageView findImageView(int id) {
        return (ImageView) findViewById(id);
    }

    public String getIntentExtra(String key) {
        // Returns null when the extra is missing.
        return getIntent().getStringExtra(key);
    }

    public int getIntentExtra(String key, int def) {
        return getIntent().getIntExtra(key, def);
    }

    protected boolean getIntentExtra(String key, boolean def) {
        return getIntent().getBooleanExtra(key, def);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** Shows the modal loading dialog; a second call while it shows does nothing. */
    public void showProgressBar(BaseFragment owner) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("加载中...");
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // Showing a dialog on a finishing activity fails with a window error, so it is skipped
        // then.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgressBar(BaseFragment owner) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void addRequestQueue(AbstractRequest req, int reqId) {
        // Uses a new builder, so the tag carries the id and the builder's defaults.
        addRequestQueue(req, reqId, new ReqTag.Builder());
    }

    /**
     * Sends req. The answer goes to the listener req was built with; with handleSimpleRes the
     * progress bar is hidden first and a failure is toasted.
     */
    public void addRequestQueue(AbstractRequest req, int reqId, ReqTag.Builder builder) {
        // Captured so the wrapper below can pass each answer on to the listener the request was
        // built with.
        final RequestListener target = req.getListener();
        // The wrapper does its simple-response handling before the original listener sees the
        // answer.
        NetworkManager.getInstance().send(req, builder.reqId(reqId).build(), new RequestListener() {
            @Override
            public void onRequestSuccess(ReqTag tag, Object data) {
                if (tag.isHandleSimpleRes()) {
                    hideProgressBar(null);
                }
                target.onRequestSuccess(tag, data);
            }

            @Override
            public void onRequestFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
                if (tag.isHandleSimpleRes()) {
                    hideProgressBar(null);
                    // When both errors are given, the server's message is the one shown.
                    showToast(error != null ? error.getMsg() : clientError.getMsg());
                }
                target.onRequestFailure(tag, error, clientError);
            }
        });
    }

    public void showImage(String url, ImageView iv, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, iv, options);
    }

    /** Saves the image at url (http, file:// or a path) into the image folder. */
    protected void saveImgAND(final String url) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url.startsWith("/") ? "file://" + url : url);
                // A failed load returns null here, and onPostExecute toasts that as a failure.
                if (bitmap == null) {
                    return null;
                }
                // The file is named after the current time in milliseconds and is written as JPEG
                // at quality 100, whatever the source format.
                String path = FileUtils.getImageFolder() + "/" + System.currentTimeMillis() + ".jpg";
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    return path;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String path) {
                // Runs on the main thread, where the toast may be shown.
                showToast(path == null ? "图片保存失败" : "图片已保存到" + path);
            }
        }.execute();
    }

    public void jumpToNextActivity(Class<?> cls, boolean finishSelf) {
        startActivity(new Intent(this, cls));
        if (finishSelf) {
            finish();
        }
    }

    public void jumpToWebview(String url, String title, boolean finishSelf) {
        // The screen is named by string, so this base needs no compile-time reference to it. The
        // extras use the keys WebViewActivity reads, and a null title makes it show the page's own
        // title.
        startActivity(new Intent().setClassName(this, "cn.dorridex.jingwu.WebViewActivity")
                .putExtra("URI", url).putExtra("title", title));
        if (finishSelf) {
            finish();
        }
    }

    /** Takes the device's newest fix and looks up its address into R.id.tv_address. */
    protected void reLocation() {
        // updateLocation takes last-known fixes at once, but the updates it requests arrive later,
        // so the address may be for an older fix or for the default point.
        MyApplication.getInstance().updateLocation();
        AMapLocation l = MyApplication.getInstance().getLocation();
        queryAddress(new LatLonPoint(l.getLatitude(), l.getLongitude()));
    }

    /** Reverse-geocodes p with AMap; on success the address goes into R.id.tv_address and the cached fix. */
    protected void queryAddress(LatLonPoint p) {
        GeocodeSearch search = new GeocodeSearch(this);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {
                // Any other code, or a result without an address, is ignored, and the view and
                // cached fix stay unchanged.
                if (code == AMapException.CODE_AMAP_SUCCESS && result != null && result.getRegeocodeAddress() != null) {
                    String address = result.getRegeocodeAddress().getFormatAddress();
                    // This writes to the application-wide location object, so other screens see
                    // the address too.
                    MyApplication.getInstance().getLocation().setAddress(address);
                    TextView tv = findTextView(R.id.tv_address);
                    // Screens without this view still get the address in the cached fix.
                    if (tv != null) {
                        tv.setText(address);
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int code) {
            }
        });
        // 200 is the search radius in metres, and GeocodeSearch.AMAP marks p as AMap coordinates.
        // The answer arrives later at the listener above.
        search.getFromLocationAsyn(new RegeocodeQuery(p, 200, GeocodeSearch.AMAP));
    }
}
