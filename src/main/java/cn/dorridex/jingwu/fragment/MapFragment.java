/*
 * Sets up an AMap map with the my-location layer, centres it on the app's stored location and
 * moves the camera to places looked up by name. getLatlon sends an asynchronous geocode query
 * whose answer arrives in onGeocodeSearched, which animates to the first match or shows a toast.
 * Every finished camera move calls changePointDataOnMap and requestDatas with the new centre;
 * neither changes the map, and requestDatas only shows the progress bar.
 */
package cn.dorridex.jingwu.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.LoginData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.AMapUtil;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends BaseFragment implements
        AMap.OnCameraChangeListener, AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener, View.OnClickListener, AMap.InfoWindowAdapter,
        GeocodeSearch.OnGeocodeSearchListener {


    public boolean isFindPeijian;
    private boolean isInit;
    // ----高德地图相关变量-----
    private AMap aMap;
    /**
     * Screen size in pixels, read once in initData.
     */
    private int width;
    private int height;
    private UiSettings mUiSettings;
    private GeocodeSearch geocoderSearch;
    /**
     * The name last passed to getLatlon, kept as given even when empty.
     */
    private String key;
    /**
     * Request id matched by the REQUEST_DATAS branch of onResponseSuccess.
     */
    private final int REQUEST_DATAS = 0;

    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };

    /**
     * 初始化布局
     */
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View viewRoot = View.inflate(getActivity(), R.layout.fragment_jingwu,
                null);
        return viewRoot;
    }

    /**
     * 初始化数据
     *
     * @param savedInstanceState
     */
    protected void initData(Bundle savedInstanceState) {
        DisplayMetrics dm = new DisplayMetrics();
        baseActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        // initData creates the geocoder and registers this fragment for its answers, so getLatlon
        // must not be called before initData.
        geocoderSearch = new GeocodeSearch(baseActivity);
        geocoderSearch.setOnGeocodeSearchListener(this);
        init();
    }

    protected void init() {
        // The null check makes the one-time map setup (listeners, location style, my-location
        // layer) run only on the first call; the camera move to the stored location runs on every
        // call.
        if (aMap == null) {
            aMap = ((SupportMapFragment) baseActivity.getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            setUpMap();
            mUiSettings = aMap.getUiSettings();
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.strokeColor(Color.BLACK);
            // The accuracy circle is filled with blue at alpha 100 of 255 and outlined in black at
            // width 1.
            myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
            myLocationStyle.strokeWidth(1f);
            aMap.setMyLocationStyle(myLocationStyle);
            // moveCamera jumps to zoom 12 at once; the animateCamera below then pans to the stored
            // location at the same zoom.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
            // Hides the built-in locate button while the my-location layer stays on.
            mUiSettings.setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(true);
            aMap.setOnMarkerClickListener(this);
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyApplication.getInstance().getLocation().getLatitude(), MyApplication.getInstance().getLocation().getLongitude()), 12));
        isInit = true;
    }

    private void setUpMap() {
        // This registration is what makes every finished pan or zoom reach onCameraChangeFinish
        // and so requestDatas.
        aMap.setOnCameraChangeListener(this);
    }

    /**
     * 点击事件
     *
     * @param v
     */
    protected void processClick(View v) {
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Only the first address is used. Other codes are shown as the raw number.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {
                // When a name matches several places the camera centres on the first, at zoom 12
                // as in init.
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        AMapUtil.convertToLatLng(address.getLatLonPoint()), 12));
            } else {
                baseActivity.showToast("没有结果");
            }
        } else {
            baseActivity.showToast(rCode+"");
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        return false;
    }

    @Override
    public void onCameraChange(CameraPosition arg0) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // Passes longitude before latitude, matching the parameter order of requestDatas.
        changePointDataOnMap(position);
        requestDatas(position.target.longitude,position.target.latitude);
    }

    private ArrayList<MarkerOptions> markerOptionsList = new ArrayList<MarkerOptions>();

    private void addMarkers(List<LoginData> mDatas) {
        // The entry is built from the app's stored location, while aMap.getMyLocation() is only
        // checked for null; each qualifying call appends one more entry to markerOptionsList.
        if (aMap != null && aMap.getMyLocation() != null && MyApplication.getInstance().getLocation() != null) {
            markerOptionsList.add(new MarkerOptions().position(new LatLng(MyApplication.getInstance().getLocation().getLatitude(), MyApplication.getInstance().getLocation().getLongitude())).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.location_my_marker)));
        }
    }

    public Bitmap getViewBitmap(View view) {

        // Unspecified measure specs let the view take its natural size before it is laid out at 0,
        // 0 and its drawing cache is returned.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        return bitmap;
    }

    protected void changePointDataOnMap(CameraPosition position) {

    }

    public void getLatlon(String name) {
        // Only the query falls back to the stored location's city when name is empty; key keeps
        // the empty value.
        key = name;
        if (TextUtils.isEmpty(name)) {
            name = MyApplication.getInstance().getLocation().getCity();
        }
        GeocodeQuery query = new GeocodeQuery(name, "");
        // The call returns at once, and the result is delivered to onGeocodeSearched.
        geocoderSearch.getFromLocationNameAsyn(query);
    }

    public void requestDatas(double longitude, double latitude) {
        // Runs on every finished camera move, and its coordinates are not used.
        baseActivity.showProgressBar(this);
    }

    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_DATAS:

                break;
        }
    }

    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error,
                                     AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

}
