/*
 * Shows one location on an AMap 2D map within this page. initData looks up the map fragment
 * through the host activity's fragment manager, places a marker at the stored coordinates and
 * centres the camera there at zoom 16. setDatas stores new coordinates and, once the map exists,
 * moves the marker and camera to them.
 */
package cn.dorridex.jingwu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.base.BaseFragment;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

/**
 * A map with one marker at the point given by setDatas, which may be called before or after the
 * map exists.
 */
public class BiaozhuFragment extends BaseFragment {
	private AMap aMap;
	private Marker marker;
	/**
	 * Both start at 0.0 until setDatas is called, and initData uses whatever they hold at that
	 * moment.
	 */
	private double lat;
	private double lon;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return View.inflate(getActivity(), R.layout.fragment_biaozhu_map, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		aMap = ((SupportMapFragment) baseActivity.getSupportFragmentManager()
				.findFragmentById(R.id.biaozhu_map)).getMap();
		marker = aMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point)));
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16));
	}

	public void setDatas(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		// Before initData both aMap and marker are null, so only the fields change and initData
		// picks them up later.
		if (aMap != null) {
			marker.setPosition(new LatLng(lat, lon));
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16));
		}
	}

	@Override
	protected void processClick(View v) {

	}

}
