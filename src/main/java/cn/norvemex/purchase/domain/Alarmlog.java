/*
 * Holds one entry of an alarm's handling log, with getters that turn coded values into display
 * values: the level becomes a number with a default, and the type code becomes a Chinese status
 * label. Other fields are returned as stored.
 */
package cn.norvemex.purchase.domain;

import android.text.TextUtils;

import java.util.List;

public class Alarmlog {

    /**
     * Image references attached to this log entry, returned as stored and possibly null.
     */
    private List<String> img_list;
    private String type;
    private String remarks;
    private String username;
    private String phone;
    private String create_time;
    private List<NamePhone> delegation_user;
    private String transfer_address;
    private String station_name;
    private String level;


    /**
     * An empty or null level counts as 1; a non-numeric string makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getLevel() {
        return TextUtils.isEmpty(level) ? 1 : Integer.valueOf(level);
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getStation_name() {
        return station_name;
    }

    public void setStation_name(String station_name) {
        this.station_name = station_name;
    }

    public List<NamePhone> getDelegation_user() {
        return delegation_user;
    }

    public void setDelegation_user(List<NamePhone> delegation_user) {
        this.delegation_user = delegation_user;
    }

    public String getTransfer_address() {
        return transfer_address;
    }

    public void setTransfer_address(String transfer_address) {
        this.transfer_address = transfer_address;
    }

    public String getType() {
        // Codes "2" to "6" map to their labels, so "5" gives "解除警报"; any other code, null
        // included, falls through to "已处理".
        return "2".equals(type) ? "待审核" : "3".equals(type) ? "委派人" : "4".equals(type) ? "上报" : "5".equals(type) ? "解除警报" : "6".equals(type) ? "移交" : "已处理";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRemarks() {
        // Null remarks become an empty string so callers can display or concatenate them directly.
        return remarks == null ? "" : remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<String> getImg_list() {
        return img_list;
    }

    public void setImg_list(List<String> img_list) {
        this.img_list = img_list;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
