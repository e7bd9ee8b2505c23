/*
 * Shows a user's track on a map. setDatas stores a start point and a user id, initData prepares
 * the marker and camera, and requestDatas fetches the track for a date. The reply's first item
 * supplies the points, which are drawn as a blue polyline with a marker on the first point. With
 * more than one point, a one-second timer moves the marker along the points in a loop. The point
 * list, currentPos and the timer are shared by the response handler and the timer ticks; a new
 * request or onDestroyView stops the timer.
 */
package cn.dorridex.jingwu.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.domain.GuijiData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuijiFragment extends BaseFragment implements
		AMap.OnMarkerClickListener {
	protected AMap aMap;
	protected double lat;
	protected double lon;
	private MarkerOptions markerOptions;
	private Timer timer;
	/**
	 * Index into latLngs2 of the point the moving marker currently sits on.
	 */
	private int currentPos;// 记录当前轨迹位置
	private String userId;
	private final int REQUEST_DATAS = 0;
	private PolylineOptions polylineOptions;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		View viewRoot = View.inflate(getActivity(), R.layout.fragment_location_map, null);
		return viewRoot;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// The map comes from a map fragment found by R.id.map in the activity's fragment manager,
		// not in this fragment's child manager.
		aMap = ((SupportMapFragment) baseActivity.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		aMap.setOnMarkerClickListener(this);
		markerOptions = new MarkerOptions();
		// Uses the coordinates from setDatas; if setDatas was not called first, both are 0.0.
		markerOptions.position(new LatLng(lat, lon));
		markerOptions.title("");
		markerOptions.visible(true);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.runpolice));
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));
		// A null date is passed straight through as the "date" parameter.
		requestDatas(null);
	}

	public void setDatas(double lat, double lon,String userId) {
		this.lat = lat;
		this.lon = lon;
		this.userId = userId;
		// Before initData, aMap is null, so the values are only stored and initData moves the
		// camera later.
		if (aMap != null)
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));

	}

	/**
	 * View转Bitmap
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its wanted size, so it can be rendered
		// without being attached to a window.
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
						.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	@Override
	protected void processClick(View view) {

	}
	/**
	 * Track points shared between onResponseSuccess, which fills the list, and the timer ticks,
	 * which read it.
	 */
	List<LatLng> latLngs2 = new ArrayList<LatLng>();
	public void requestDatas(String date) {
		// The timer is stopped with the points cleared, before the new request, so no stale tick
		// indexes into an emptied list.
		latLngs2.clear();
		currentPos = 0;
		aMap.clear();
		stopTimer();
		baseActivity.showProgressBar(this);
		PureListRequest<GuijiData, MamaHaoServerError> req = new PureListRequest<GuijiData, MamaHaoServerError>(context, "", this, GuijiData.class);
		req.setParam("apiCode", "_locus_list_001");
		req.setParam("user_id", userId);
		req.setParam("date", date);
		// The token covers only the parameters set before this line.
		String token = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", token);
		
		baseActivity.addRequestQueue(req, REQUEST_DATAS,new ReqTag.Builder().handleSimpleRes(true));
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void onResponseSuccess(ReqTag tag, Object data) {
		super.onResponseSuccess(tag, data);
		switch (tag.getReqId()) {
		case REQUEST_DATAS:
			List<GuijiData> datas = (List<GuijiData>) data;
			if(datas!=null && datas.size()>0){
				// Only the first element's locus is drawn; any further list elements are ignored.
				List<GuijiData.LocData> locus = datas.get(0).getLocus();
				if(locus !=null && locus.size() !=0){
					
					polylineOptions = new PolylineOptions();
					for (GuijiData.LocData d : locus) {
						latLngs2.add(new LatLng(d.getLatitude(), d.getLongitude()));
					}
					

					polylineOptions.addAll(latLngs2).width(15f).color(Color.parseColor("#006de3"));
					aMap.clear();
					// The reused markerOptions from initData is moved to the first track point.
					markerOptions.position(new LatLng(latLngs2.get(0).latitude, latLngs2.get(0).longitude));
					aMap.addMarker(markerOptions);
					aMap.addPolyline(polylineOptions);

					// With a single point the marker stays still and no timer starts.
					if(locus.size() >1)startBannerTimer();
					
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError error,
			AbstractRequest.MamaHaoError clientError) {
		super.onResponseFailure(tag, error, clientError);
	}

	private void startBannerTimer() {
		// The null check stops a second timer from starting while one is running.
		if (timer == null) {
			timer = new Timer();
			// The first tick comes after 1000 ms, then one every 1000 ms, on the timer's own
			// thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Map calls are posted to the UI thread because TimerTask runs on a background
					// thread.
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A tick posted before requestDatas or onDestroyView stopped the timer
							// finds it gone and draws nothing, since the points may be cleared.
							if (timer == null)
								return;
							// 当到达最后一个位置后，又重新从第一个位置开始循环
							currentPos++;
							// With three points, currentPos goes 1, 2, 0, 1 and so on, restarting
							// from the first point.
							if (currentPos == latLngs2.size()) {
								currentPos = 0;
							}
							// clear removes the polyline as well, so both the marker and the line
							// are redrawn on every tick.
							aMap.clear();
							MarkerOptions markerOptions = new MarkerOptions();
							markerOptions
									.position(new LatLng(latLngs2.get(currentPos).latitude,latLngs2.get(currentPos).longitude));
							markerOptions.title("");
							markerOptions.visible(true);
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.runpolice));
							aMap.addMarker(markerOptions);
							aMap.addPolyline(polylineOptions);
						}
					});
				}
			}, 1000, 1000);
		}
	}

	/**
	 * The timer is nulled after cancel so the next startBannerTimer can create a new one.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 视图销毁时取消定时
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the default marker click handling is skipped.
		marker.hideInfoWindow();
		return true;
	}

}
