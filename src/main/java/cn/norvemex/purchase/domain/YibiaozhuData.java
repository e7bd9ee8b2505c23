/*
 * Holds a marked site's or group's fields as strings and image lists. Most getters return the raw
 * value. The coordinate and type getters parse their strings, substituting fixed defaults when a
 * value is null or "", so map code always gets a number. The class is Serializable, so an item can
 * be passed on as one object.
 */
package cn.norvemex.purchase.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A marked site (站点) or labour group (人口数量).
 */
public class YibiaozhuData implements Serializable {
    private String id, create_time, nickname, location_address, site_name, site_phone, site_latitude, site_longitude,
            personnel_name, personnel_num, personnel_type, personnel_latitude, personnel_longitude;
    private List<String> site_img, personnel_img;

    public String getId() {
        return id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLocation_address() {
        return location_address;
    }

    public List<String> getSite_img() {
        return site_img;
    }

    public String getSite_name() {
        return site_name;
    }

    public String getSite_phone() {
        return site_phone;
    }

    /**
     * Null or "" gives the fixed default 30.26. "30.5" gives 30.5. A non-numeric string throws
     * NumberFormatException. getSite_longitude applies the same rule with 120.19.
     */
    public double getSite_latitude() {
        return TextUtils.isEmpty(site_latitude) ? 30.26 : Double.parseDouble(site_latitude);
    }

    public double getSite_longitude() {
        return TextUtils.isEmpty(site_longitude) ? 120.19 : Double.parseDouble(site_longitude);
    }

    public List<String> getPersonnel_img() {
        return personnel_img;
    }

    public String getPersonnel_name() {
        return personnel_name;
    }

    public String getPersonnel_num() {
        return personnel_num;
    }

    /**
     * Null or "" gives 0, and "2" gives 2. A non-numeric string throws NumberFormatException.
     */
    public int getPersonnel_type() {
        return TextUtils.isEmpty(personnel_type) ? 0 : Integer.valueOf(personnel_type);
    }

    /**
     * Applies the same empty-string default as the site coordinates. The personnel latitude and
     * longitude use the same 30.26 and 120.19 values.
     */
    public double getPersonnel_latitude() {
        return TextUtils.isEmpty(personnel_latitude) ? 30.26 : Double.parseDouble(personnel_latitude);
    }

    public double getPersonnel_longitude() {
        return TextUtils.isEmpty(personnel_longitude) ? 120.19 : Double.parseDouble(personnel_longitude);
    }
}
