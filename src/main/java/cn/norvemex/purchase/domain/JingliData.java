/*
 * Holds one map point, either a person or a site, as parsed from the server. Coordinate strings
 * are parsed on each getter call, and an empty value falls back to the app's default point 30.26,
 * 120.19. The green-point flag is read from text. The transient fields carry values the app
 * assigns and are excluded from Java serialization.
 */
package cn.norvemex.purchase.domain;

import android.text.TextUtils;

import java.util.List;

/**
 * 警力, 社区 or 站点 point; coordinates arrive as strings.
 */
public class JingliData {
    private String id, avatar_url, nickname, mobile, latitude, longitude, is_green_point, work_range, site_name,
            site_address, site_phone, site_latitude, site_longitude;
    private List<String> site_img;
    // set by the app, not by the server
    private transient int posType, type;
    private transient String titlename, mapDialogId;

    public String getId() {
        return id;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public double getLatitude() {
        // A null or empty string gives the default; any other text that is not a number throws
        // NumberFormatException.
        return TextUtils.isEmpty(latitude) ? 30.26 : Double.parseDouble(latitude);
    }

    public double getLongitude() {
        return TextUtils.isEmpty(longitude) ? 120.19 : Double.parseDouble(longitude);
    }

    public boolean getIs_green_point() {
        // Only the exact texts 1 and true count, so null, 0, TRUE and false all give false.
        return "1".equals(is_green_point) || "true".equals(is_green_point);
    }

    public String getWork_range() {
        return work_range;
    }

    public List<String> getSite_img() {
        return site_img;
    }

    public String getSite_name() {
        return site_name;
    }

    public String getSite_address() {
        return site_address;
    }

    public String getSite_phone() {
        return site_phone;
    }

    public double getSite_latitude() {
        // Same rule as getLatitude: an empty value gives 30.26, and non-numeric text throws.
        return TextUtils.isEmpty(site_latitude) ? 30.26 : Double.parseDouble(site_latitude);
    }

    public double getSite_longitude() {
        return TextUtils.isEmpty(site_longitude) ? 120.19 : Double.parseDouble(site_longitude);
    }

    public int getPosType() {
        return posType;
    }

    public void setPosType(int posType) {
        this.posType = posType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitlename() {
        return titlename;
    }

    public void setTitlename(String titlename) {
        this.titlename = titlename;
    }

    public String getMapDialogId() {
        return mapDialogId;
    }

    public void setMapDialogId(String mapDialogId) {
        this.mapDialogId = mapDialogId;
    }
}
