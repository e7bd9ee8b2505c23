/*
 * Plots three kinds of server points (jingli, baoan and zhandian) on an AMap map, each kind
 * switchable by its own toggle, and draws an area outline whose centre comes from a separate
 * request. On first display onFirstUserVisible takes the map, centres it on the app's stored
 * location and starts both requests. The point requests run as a chain in which each success fills
 * its own list and starts the next, and the last step calls resetDatas. resetDatas merges the
 * toggled-on lists into showDatas, and addMarkers redraws the map from it, storing each marker's
 * id on its item so onMarkerClick can open MapPointDialog for the tapped point.
 */
package cn.dorridex.jingwu.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.MapPointDialog;
import cn.norvemex.purchase.domain.JingliData;
import cn.norvemex.purchase.domain.JingliNewData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.BeanRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The info-window callbacks return null, so no custom info window view is supplied; the
 * marker-click listener is registered in onFirstUserVisible.
 */
public class LianfangMapFragment extends BaseFragment implements AMap.OnMarkerClickListener ,AMap.OnInfoWindowClickListener,View.OnClickListener,AMap.InfoWindowAdapter {
    private MarkerOptions markerOptions;
    /**
     * Becomes true only at the end of onFirstUserVisible; until then reFreshDatas does nothing,
     * since the map and the first requests are not yet set up.
     */
    private boolean isActivie;

    @Override
    public View getInfoContents(Marker arg0) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker arg0) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker arg0) {
    }

    /**
     * 图标点击事件
     *
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        marker.hideInfoWindow();
        // Matches the tapped marker against the ids addMarkers stored on each item; ids change on
        // every redraw because aMap.clear() drops the old markers, so only items in the current
        // showDatas can match, and only the first match opens the dialog.
        for (JingliData data : showDatas) {
            if (marker.getId().equals(data.getMapDialogId())) {
                mDialog.show();
                mDialog.setData(data);
                break;
            }
        }
        return false;
    }

    /**
     * Centre for the ll_jingwushi button; these defaults stay until the REQUEST_ROOMS answer
     * parses index_coordinate into them.
     */
    private double room_lat = 30.273905;
    private double room_lon = 120.177293;

    /**
     * All three kinds start toggled on, so the first resetDatas draws every loaded point.
     */
    private boolean isJingliSel = true;
    private boolean isBaoanSel = true;
    private boolean isZhandainSel = true;

    /**
     * Indexed by an item's type: 0, 1 and 2 pick these icons in order, so a type outside 0..2
     * throws in addMarkers.
     */
    private int[] icon_res = {R.drawable.ic_jingqing, R.drawable.ic_baoan, R.drawable.ic_zhandian};

    private AMap aMap;

    private PolygonOptions polygonOptions;

    /**
     * Request id for the area request, kept apart from the ids 0, 1 and 2 that requestDatas uses,
     * so onResponseSuccess can tell the answers apart.
     */
    private final int REQUEST_ROOMS = 30;

    /**
     * 初始化布局
     */
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View viewRoot = View.inflate(getActivity(), R.layout.fragment_homemap, null);
        return viewRoot;
    }

    /**
     * 初始化数据
     *
     * @param savedInstanceState
     */
    protected void initData(Bundle savedInstanceState) {
        mDialog = new MapPointDialog(baseActivity);
        init();
    }

    protected void init() {

    }

    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // The map is fetched here rather than in initData, so aMap stays null and addMarkers draws
        // nothing until this fragment is first visible.
        aMap = ((SupportMapFragment) baseActivity.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        aMap.setOnMarkerClickListener(this);
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyApplication.getInstance().getLocation().getLatitude(), MyApplication.getInstance().getLocation().getLongitude()), 16));
        markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(MyApplication.getInstance().getLocation().getLatitude(), MyApplication.getInstance().getLocation().getLongitude()));
        markerOptions.title("");
        markerOptions.visible(true);
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_map_location));

        findView(R.id.ll_01).setOnClickListener(this);
        findView(R.id.ll_02).setOnClickListener(this);
        findView(R.id.ll_03).setOnClickListener(this);
        findView(R.id.ll_weizhi).setOnClickListener(this);
        findView(R.id.ll_jingwushi).setOnClickListener(this);

        // The area request runs alongside the point chain, so either may answer first. At level 5
        // the chain starts at request 2, so only zhandian points load and the jingli and baoan
        // lists stay empty; otherwise it runs 0, then 1, then 2.
        requestCoordinate();
        if (MyApplication.getInstance().getLevel() == 5) {
            requestDatas(2);
        } else {
            requestDatas(0);
        }
        isActivie = true;
    }


    /**
     * 点击事件
     *
     * @param v
     */
    protected void processClick(View v) {
        // Each toggle flips its flag, recolours its label (blue when on, grey when off), swaps its
        // icon and redraws through resetDatas from the lists already loaded, without a new
        // request; ll_01 drives zhandian, ll_02 jingli and ll_03 baoan.
        switch (v.getId()) {
            case R.id.ll_01:
                isZhandainSel = !isZhandainSel ? true : false;
                findTextView(R.id.tv_01).setTextColor(Color.parseColor(isZhandainSel ? "#006de3" : "#999999"));
                findImageView(R.id.iv_01).setImageResource(isZhandainSel ? R.drawable.ic_mapicon_zhandian_s : R.drawable.ic_mapicon_zhandian_n);
                resetDatas();
                break;
            case R.id.ll_02:
                isJingliSel = !isJingliSel ? true : false;
                findTextView(R.id.tv_02).setTextColor(Color.parseColor(isJingliSel ? "#006de3" : "#999999"));
                findImageView(R.id.iv_02).setImageResource(isJingliSel ? R.drawable.ic_mapicon_jingli_s2 : R.drawable.ic_mapicon_jingli_n);
                resetDatas();
                break;
            case R.id.ll_03:
                isBaoanSel = !isBaoanSel ? true : false;
                findTextView(R.id.tv_03).setTextColor(Color.parseColor(isBaoanSel ? "#006de3" : "#999999"));
                findImageView(R.id.iv_03).setImageResource(isBaoanSel ? R.drawable.ic_mapicon_baoan_s : R.drawable.ic_mapicon_baoan_n);
                resetDatas();
                break;
            case R.id.ll_jingwushi:
                // Uses the default centre until the area answer has replaced it.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(room_lat, room_lon), 16));
                break;
            case R.id.ll_weizhi:
                // Reads the stored location at click time, so the button follows any newer
                // location the application holds.
                double lat = MyApplication.getInstance().getLocation().getLatitude();
                double lon = MyApplication.getInstance().getLocation().getLongitude();
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16));
                break;
        }
    }

    private void resetDatas() {
        // Rebuilds showDatas from scratch, so turning a kind off and on again yields the same set
        // without duplicates.
        showDatas.clear();
        if (isJingliSel) {
            showDatas.addAll(jingliDatas);
        }
        if (isBaoanSel) {
            showDatas.addAll(baoanDatas);
        }
        if (isZhandainSel) {
            showDatas.addAll(zhandianDatas);
        }
        addMarkers();
    }

    /**
     * showDatas holds only what is drawn; the three per-kind lists keep every loaded point so
     * toggles can redraw without refetching.
     */
    private List<JingliData> showDatas = new ArrayList<>();
    private List<JingliData> jingliDatas = new ArrayList<>();
    private List<JingliData> baoanDatas = new ArrayList<>();
    private List<JingliData> zhandianDatas = new ArrayList<>();

    private MapPointDialog mDialog;

    /**
     * Clearing the map also removes the polygon, which is why it is re-added at the end; with aMap
     * still null nothing is drawn and no ids are set.
     */
    private synchronized void addMarkers() {
        if (aMap != null) {
            aMap.clear();
            for (JingliData d : showDatas) {
                // Types 0 and 1 read latitude and longitude, while type 2 reads the site_ fields;
                // any other type keeps 0, 0 here but then throws at icon_res[type].
                double lat = 0, lon = 0;
                int type = d.getType();
                if (type == 0) {
                    lat = d.getLatitude();
                    lon = d.getLongitude();
                } else if (type == 1) {
                    lat = d.getLatitude();
                    lon = d.getLongitude();
                } else if (type == 2) {
                    lat = d.getSite_latitude();
                    lon = d.getSite_longitude();
                }
                MarkerOptions markerOptions = new MarkerOptions().position(
                        new LatLng(lat, lon)).icon(
                        BitmapDescriptorFactory.fromResource(icon_res[type]));
                Marker m = aMap.addMarker(markerOptions);
                // This id is the only link from a tap in onMarkerClick back to this item.
                d.setMapDialogId(m.getId());
            }
            // The area may not have arrived yet; its own answer adds it then.
            if (polygonOptions != null) {
                aMap.addPolygon(polygonOptions);
            }
        }
    }

    public Bitmap getViewBitmap(View view) {
        // Measures with UNSPECIFIED specs so the view takes its natural size, lays it out at that
        // size from 0, 0, and returns its drawing cache as the bitmap.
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

    public void reFreshDatas() {
        // Shows the progress bar and empties all four lists so the chain does not append to old
        // points, then restarts the chain as on first display; old markers stay on the map until
        // the chain ends in resetDatas.
        if (isActivie) {
            baseActivity.showProgressBar(this);
            showDatas.clear();
            zhandianDatas.clear();
            jingliDatas.clear();
            baoanDatas.clear();
            if (MyApplication.getInstance().getLevel() == 5) {
                requestDatas(2);
            } else {
                requestDatas(0);
            }
        }
    }

    /**
     * 请求数据
     *
     * @param type
     */
    private void requestDatas(int type) {
        PureListRequest<JingliNewData, MamaHaoServerError> req = new PureListRequest<JingliNewData, MamaHaoServerError>(context,
                "", this, JingliNewData.class);
        // type picks the endpoint: 0 and 1 share _joint_police_force_001 with server type 1 or 2,
        // and 2 uses _sitelist_001; only page 1 of size 100 is requested, and no later pages are
        // fetched.
        if (type == 0) {
            req.setParam("apiCode", "_joint_police_force_001");
            req.setParam("type", "1");
        }
        else if (type == 1) {
            req.setParam("apiCode", "_joint_police_force_001");
            req.setParam("type", "2");
        }
        else if (type == 2) {
            req.setParam("apiCode", "_sitelist_001");
        }

        req.setParam("userToken", MyApplication.getInstance().getUserToken());

        req.setParam("page", "1");
        req.setParam("size", "100");

        // The token is computed from the parameters set so far, so every other parameter must be
        // set before this call, with token added last.
        String token = NetworkManager.getInstance().getPostToken(
                req.getParam());
        req.setParam("token", token);
        // type doubles as the request id, which is how onResponseSuccess routes the answer to the
        // right list.
        baseActivity.addRequestQueue(req, type, new ReqTag.Builder().handleSimpleRes(true));
    }

    /**
     * 请求警务室坐标及辖区范围
     */
    private void requestCoordinate() {
        BeanRequest<CoordinateData, MamaHaoServerError> req = new BeanRequest<>(context,
                "", this, CoordinateData.class);
        req.setParam("apiCode", "_jingwushi_info_001");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(
                req.getParam());
        req.setParam("token", token);
        baseActivity.addRequestQueue(req, REQUEST_ROOMS, new ReqTag.Builder().handleSimpleRes(true));
    }

    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        // Each chain step tags its items with the type that addMarkers and icon_res rely on, then
        // starts the next request; the interim additions to showDatas are replaced when case 2
        // calls resetDatas, which rebuilds showDatas from the lists and the toggles.
        switch (tag.getReqId()) {
            case 0:
                List<JingliNewData> newDatas = (List<JingliNewData>) data;
                for (JingliNewData nd : newDatas) {
                    for (JingliData d : nd.getList()) {
                        d.setType(0);
                        jingliDatas.add(d);
                    }
                }
                showDatas.addAll(jingliDatas);
                // Only this success path starts the next request, so a failure in any step stops
                // the chain there; onResponseFailure only defers to the base class.
                requestDatas(1);
                break;
            case 1:
                newDatas = (List<JingliNewData>) data;
                for (JingliNewData nd : newDatas) {
                    for (JingliData d : nd.getList()) {
                        d.setType(1);
                        baoanDatas.add(d);
                    }
                }
                showDatas.addAll(baoanDatas);
                requestDatas(2);
                break;
            case 2:
                newDatas = (List<JingliNewData>) data;
                for (JingliNewData nd : newDatas) {
                    for (JingliData d : nd.getList()) {
                        d.setType(2);
                        zhandianDatas.add(d);
                    }
                }
                resetDatas();
                break;
            case REQUEST_ROOMS:
                CoordinateData d = (CoordinateData) data;
                // index_coordinate is read as longitude then latitude: for "120.17,30.27" room_lon
                // becomes 120.17 and room_lat 30.27. A value without a comma leaves the defaults
                // and the camera unmoved, and a part that fails to parse, or a missing second
                // part, falls back to the stored location.
                if (!TextUtils.isEmpty(d.getIndex_coordinate()) && d.getIndex_coordinate().contains(",")) {
                    String[] latlon = d.getIndex_coordinate().split(",");
                    try {
                        room_lon = Double.valueOf(latlon[0]);
                        room_lat = Double.valueOf(latlon[1]);
                    } catch (Exception e) {
                        room_lon = MyApplication.getInstance().getLocation().getLongitude();
                        room_lat = MyApplication.getInstance().getLocation().getLatitude();
                    }
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(room_lat, room_lon), 16));
                }

                try {
                    // Each boundary entry is also longitude then latitude and is swapped into
                    // LatLng(latitude, longitude); polygonOptions is replaced before parsing, so
                    // if an entry or a null list throws, the empty catch leaves an options object
                    // without points that addMarkers still adds on its next redraw.
                    polygonOptions = new PolygonOptions();
                    LatLng[] latLngs = new LatLng[d.getCoordinate().size()];
                    for (int i = 0; i < d.getCoordinate().size(); i++) {
                        String[] latlons = d.getCoordinate().get(i).split(",");
                        latLngs[i] = new LatLng(Double.valueOf(latlons[1]), Double.valueOf(latlons[0]));
                    }
                    polygonOptions.add(latLngs);
                    polygonOptions.strokeWidth(5) // 多边形的边框
                            .strokeColor(Color.parseColor("#006de3")) // 边框颜色
                            .fillColor(Color.parseColor("#1E000000"));// 多边形的填充色
                    // Added directly because any point redraw that ran before this answer had no
                    // polygon to add.
                    aMap.addPolygon(polygonOptions);
                } catch (Exception e) {
                }
                break;
        }
    }

    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error,
                                     AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

    /**
     * Response bean for the area request: index_coordinate is the single centre point and
     * coordinate the boundary vertices, each a comma-separated longitude and latitude string.
     */
    public class CoordinateData {
        private String index_coordinate;
        private List<String> coordinate;

        public String getIndex_coordinate() {
            return index_coordinate;
        }

        public void setIndex_coordinate(String index_coordinate) {
            this.index_coordinate = index_coordinate;
        }

        public List<String> getCoordinate() {
            return coordinate;
        }

        public void setCoordinate(List<String> coordinate) {
            this.coordinate = coordinate;
        }
    }
}
