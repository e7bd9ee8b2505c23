/*
 * Picks a map location and its address. initData centres a marker on the given or default point at
 * zoom 16 and starts a reverse geocode. Each map tap moves the marker, stores the new lat and lon
 * and starts another geocode. Results arrive asynchronously in onRegeocodeSearched, which keeps an
 * address only if it was asked for the point still chosen. 确定 returns the current point and
 * whatever address has arrived.
 */
package cn.dorridex.jingwu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * Picks a point on the map (a tap moves it). 确定 returns "lat", "lon" and "addresss", the
 * reverse-geocoded address of the point ("" when none came).
 */
public class SelectSiteActivity extends BaseActivity implements AMap.OnMapClickListener,
        GeocodeSearch.OnGeocodeSearchListener {

    private AMap aMap;
    private Marker marker;
    private GeocodeSearch geocodeSearch;
    /**
     * The chosen point; the marker, the geocode query and the result all follow these two fields.
     */
    private double lat;
    private double lon;
    /**
     * Cleared at each new search and empty until a matching answer arrives.
     */
    private String address = "";

    @Override
    protected void initView() {
        setContentView(R.layout.activity_select_site);
        initTitleBar("选择位置", Constant.DEFAULT_LEFT_BACK, "确定");
    }

    @Override
    protected void initData() {
        lat = getIntent().getDoubleExtra("lat", 30.26);
        lon = getIntent().getDoubleExtra("lon", 120.19);
        aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        aMap.setOnMapClickListener(this);
        marker = aMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point)));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16));
        geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(this);
        searchAddress();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        lat = latLng.latitude;
        lon = latLng.longitude;
        marker.setPosition(latLng);
        searchAddress();
    }

    private void searchAddress() {
        // Clearing first means that 确定 pressed before the answer arrives sends an empty address
        // rather than the previous point's.
        address = "";
        setText(R.id.tv_address, address);
        // Searches within a 200 metre radius of the point, with AMAP coordinates.
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(lat, lon), 200, GeocodeSearch.AMAP));
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // An answer for a point that is no longer the chosen one is dropped.
        if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null && result.getRegeocodeAddress() != null
                && result.getRegeocodeQuery().getPoint().getLatitude() == lat
                && result.getRegeocodeQuery().getPoint().getLongitude() == lon
                && result.getRegeocodeAddress().getFormatAddress() != null) {
            // The exact comparison above holds because the query point was built from these same
            // lat and lon values.
            address = result.getRegeocodeAddress().getFormatAddress();
            setText(R.id.tv_address, address);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_right:
                // The address key is spelled addresss, with three s.
                setResult(Activity.RESULT_OK, new Intent().putExtra("lat", lat).putExtra("lon", lon)
                        .putExtra("addresss", address));
                finish();
                break;
            default:
                break;
        }
    }
}
