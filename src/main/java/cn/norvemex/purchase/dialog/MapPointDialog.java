/*
 * Shows a dialog at the bottom of the screen for one map point. It gives the point's name and its
 * straight-line distance from the app's current location, and tapping the call area dials the
 * point's phone number and closes the dialog. The constructor positions the window, onCreate
 * inflates the layout and wires the click listener, setData fills the text views, and onClick
 * reads the same stored data. setData looks up views in the inflated layout, so it relies on
 * onCreate having run first.
 */
package cn.norvemex.purchase.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.JingliData;
import cn.norvemex.purchase.utils.CommonUtils;

/**
 * 地图底部的提示框
 */
public class MapPointDialog extends Dialog implements View.OnClickListener {
    /**
     * Earth radius in meters, so gps2m works in meters before it picks a unit.
     */
    private final double EARTH_RADIUS = 6378137.0;
    /**
     * Kept by setData so that onClick can pick the phone number; it stays null until setData runs,
     * and a click before then does nothing.
     */
    private JingliData data;

    public MapPointDialog(Context context) {
        super(context, R.style.dialog_re);
        Window window = getWindow();
        // 设置窗口弹出动画
        window.setWindowAnimations(R.style.main_menu_animstyle);
        // 获取对话框当前的参数值
        WindowManager.LayoutParams wl = window.getAttributes();

        // Anchored at the bottom center and lifted 10dp above the bottom edge by the y offset
        // below, with the size following the content.
        wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        wl.x = 0;
        wl.y = CommonUtils.dip2px(getContext(), 10);
        // 宽度
        wl.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // 高度
        wl.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // 设置窗口的属性
        this.onWindowAttributesChanged(wl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amp_view);
        initViews();
    }

    public void setData(JingliData data) {
        this.data = data;
        // Types 0 and 1 show the nickname and the person's coordinates, and type 2 shows the site
        // name and site coordinates. Any other type fills nothing, but the data is still stored
        // for clicks.
        if (data.getType() == 0) {
            ((TextView) findViewById(R.id.tv_title)).setText(data.getNickname());
            ((TextView) findViewById(R.id.tv_address)).setText("距离您" + gps2m(MyApplication.getInstance().getLocation().getLatitude(), MyApplication.getInstance().getLocation().getLongitude(), data.getLatitude(), data.getLongitude()));
        } else if (data.getType() == 1) {
            ((TextView) findViewById(R.id.tv_title)).setText(data.getNickname());
            ((TextView) findViewById(R.id.tv_address)).setText("距离您" + gps2m(MyApplication.getInstance().getLocation().getLatitude(), MyApplication.getInstance().getLocation().getLongitude(), data.getLatitude(), data.getLongitude()));
        } else if (data.getType() == 2) {
            ((TextView) findViewById(R.id.tv_title)).setText(data.getSite_name());
            ((TextView) findViewById(R.id.tv_address)).setText("距离您" + gps2m(MyApplication.getInstance().getLocation().getLatitude(), MyApplication.getInstance().getLocation().getLongitude(), data.getSite_latitude(), data.getSite_longitude()));
        }
    }


    private String gps2m(double lat_a, double lng_a, double lat_b,
                         double lng_b) {
        // Haversine formula: the central angle between the two points on a sphere, times
        // EARTH_RADIUS, gives meters.
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double s = 2 * Math
                .asin(Math
                        .sqrt(Math.pow(Math.sin(a / 2), 2)
                                + Math.cos(radLat1) * Math.cos(radLat2)
                                * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round returns a long, and dividing it by the int 10000 is integer division, so this
        // leaves whole meters. For example, 1234.5678 m becomes 12345678 / 10000 = 1234 and then
        // "1.234km", while 500.7 m becomes "500.0m".
        s = Math.round(s * 10000) / 10000;
        if (s >= 1000) {
            return s / 1000 + "km";
        } else {
            return s + "m";
        }

    }


    private void initViews() {
        findViewById(R.id.ll_loca).setOnClickListener(this);
    }


    /**
     * 展示控件的方法
     */
    @Override
    public void show() {
        super.show();
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_loca:
                if (data != null) {
                    try {
                        // Type 2 points dial the site phone and all others the mobile; any
                        // exception from the call attempt is swallowed and the dialog still
                        // closes.
                        CommonUtils.readyCall(getContext(), data.getType() == 2 ? data.getSite_phone() : data.getMobile());
                    } catch (Exception e) {
                    }
                    dismiss();
                }
                break;
        }
    }

}
