/*
 * Hosts one map fragment chosen by the isGuiji extra: a GuijiFragment given the start point and
 * userId when a track is wanted, otherwise a BiaozhuFragment given a single point. initView reads
 * isGuiji to set the title, and initData reads the coordinates and attaches the chosen fragment.
 */
package cn.dorridex.jingwu;

import android.view.View;

import cn.dorridex.jingwu.fragment.BiaozhuFragment;
import cn.dorridex.jingwu.fragment.GuijiFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

/**
 * Shows a point ("lat", "lon") on the map or, with "isGuiji", the track of user "userId".
 */
public class LocationActivity extends BaseActivity {

    private boolean isGuiji;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_location);
        isGuiji = getIntentExtra("isGuiji", false);
        initTitleBar(isGuiji ? "轨迹" : "位置", Constant.DEFAULT_LEFT_BACK, null);
    }

    @Override
    protected void initData() {
        // Missing coordinates fall back to 30.26 and 120.19, the same defaults SelectSiteActivity
        // uses.
        double lat = getIntent().getDoubleExtra("lat", 30.26);
        double lon = getIntent().getDoubleExtra("lon", 120.19);
        if (isGuiji) {
            GuijiFragment guijiFragment = new GuijiFragment();
            guijiFragment.setDatas(lat, lon, getIntentExtra("userId"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, guijiFragment).commit();
        } else {
            BiaozhuFragment mapFragment = new BiaozhuFragment();
            mapFragment.setDatas(lat, lon);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment).commit();
        }
    }

    @Override
    protected void processClick(View v) {

    }
}
