/*
 * Holds a tracked person's last known position, nickname and list of track points, with
 * coordinates kept as strings and parsed to doubles on read. Empty or null coordinates fall back
 * to fixed defaults (longitude 120.19, latitude 30.26). A non-numeric string makes
 * Double.parseDouble throw NumberFormatException instead of falling back.
 */
package cn.norvemex.purchase.domain;

import android.text.TextUtils;

import java.util.List;

public class GuijiData {
    private String lastlong;//经度
    private String lastlat;//纬度
    private String nickname;
    private List<LocData> locus;

    public double getLastlong() {
        return TextUtils.isEmpty(lastlong) ? 120.19 : Double.parseDouble(lastlong);
    }

    public void setLastlong(String lastlong) {
        this.lastlong = lastlong;
    }

    public double getLastlat() {
        return TextUtils.isEmpty(lastlat) ? 30.26 : Double.parseDouble(lastlat);
    }

    public void setLastlat(String lastlat) {
        this.lastlat = lastlat;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public List<LocData> getLocus() {
        return locus;
    }

    public void setLocus(List<LocData> locus) {
        this.locus = locus;
    }

    /**
     * One track point, declared as an inner (non-static) class; it uses the same defaults when a
     * coordinate is empty.
     */
    public class LocData {
        private String longitude; //经度
        private String latitude;
        public double getLongitude() {
            return TextUtils.isEmpty(longitude) ? 120.19 : Double.parseDouble(longitude);
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return TextUtils.isEmpty(latitude) ? 30.26 : Double.parseDouble(latitude);
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }


    }

}
