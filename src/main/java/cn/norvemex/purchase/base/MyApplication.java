package cn.norvemex.purchase.base;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.norvemex.purchase.utils.SharedPreference;

/**
 * The application: image loader set-up, the signed-in user's stored data and the last known
 * location of the device.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private AMapLocation location;
    private String alias;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            location = new AMapLocation(l);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        location = new AMapLocation("default");
        location.setLatitude(30.26);
        location.setLongitude(120.19);
        updateLocation();
    }

    /** Takes the newest last-known fix and asks GPS and network for updates, where permitted. */
    public void updateLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
                lm.requestLocationUpdates(provider, 10000, 10, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
        if (best != null) {
            location = new AMapLocation(best);
        }
    }

    /** Never null: the default point until the device reports a fix. */
    public AMapLocation getLocation() {
        return location;
    }

    public String getUserToken() {
        return SharedPreference.getString(this, "userToken");
    }

    public int getLevel() {
        try {
            return Integer.parseInt(SharedPreference.getString(this, "level"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return SharedPreference.getString(this, "nickname");
    }

    public String getPhone() {
        return SharedPreference.getString(this, "mobile");
    }

    /** The push alias; there is no push service here, so it is only kept. */
    public void setAlias(String alias) {
        this.alias = alias;
    }
}
