/*
 * Holds the detail of one alarm: the reporter's personal fields, attached images and video, the
 * station and room it belongs to, its location, and the list of Alarmlog entries recording how it
 * was handled. Almost every field is a string returned as stored and may be null. Only the two
 * coordinates are converted: they are parsed to double, with defaults of longitude 120.19 and
 * latitude 30.26 when empty, the same defaults GuijiData uses.
 */
package cn.norvemex.purchase.domain;

import android.text.TextUtils;

import java.util.List;

public class JingqingDetail {


    /**
     * Handling history; each Alarmlog turns its own type code and level into display values.
     */
    private List<Alarmlog> alarmlog;
    private List<String> alarm_img;
    private String alarm_name;
    private String alarm_sex;
    private String alarm_longitude;
    private String id;
    /**
     * The video length is kept as a string beside alarm_vedio; nothing here checks that one is
     * present when the other is.
     */
    private String alarm_vedio_length;
    private String auditing_user_id;
    private String station_id;
    private String room_id;
    private String alarm_vedio;
    private String station_name;
    private String room_name;
    private String alarm_content;
    private String alarm_identification_num;
    private String alarm_phone;
    private String alarm_address;
    private String alarm_latitude;

    public List<Alarmlog> getAlarmlog() {
        return alarmlog;
    }

    public void setAlarmlog(List<Alarmlog> alarmlog) {
        this.alarmlog = alarmlog;
    }

    public String getStation_id() {
        return station_id;
    }

    public void setStation_id(String station_id) {
        this.station_id = station_id;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getStation_name() {
        return station_name;
    }

    public void setStation_name(String station_name) {
        this.station_name = station_name;
    }

    public String getRoom_name() {
        return room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public double getAlarm_longitude() {
        // Empty or null gives 120.19; a non-numeric string makes Double.valueOf throw
        // NumberFormatException rather than fall back.
        return TextUtils.isEmpty(alarm_longitude) ? 120.19 : Double.valueOf(alarm_longitude);
    }

    public void setAlarm_longitude(String alarm_longitude) {
        this.alarm_longitude = alarm_longitude;
    }

    public double getAlarm_latitude() {
        // Same rule as the longitude, with 30.26 as the fallback, so missing coordinates always
        // resolve to one fixed point.
        return TextUtils.isEmpty(alarm_latitude) ? 30.26 : Double.valueOf(alarm_latitude);
    }

    public void setAlarm_latitude(String alarm_latitude) {
        this.alarm_latitude = alarm_latitude;
    }

    public String getAlarm_phone() {
        return alarm_phone;
    }

    public void setAlarm_phone(String alarm_phone) {
        this.alarm_phone = alarm_phone;
    }

    public String getAlarm_identification_num() {
        return alarm_identification_num;
    }

    public void setAlarm_identification_num(String alarm_identification_num) {
        this.alarm_identification_num = alarm_identification_num;
    }

    public String getAlarm_sex() {
        return alarm_sex;
    }

    public void setAlarm_sex(String alarm_sex) {
        this.alarm_sex = alarm_sex;
    }

    public String getAlarm_address() {
        return alarm_address;
    }

    public void setAlarm_address(String alarm_address) {
        this.alarm_address = alarm_address;
    }

    public String getAlarm_vedio_length() {
        return alarm_vedio_length;
    }

    public void setAlarm_vedio_length(String alarm_vedio_length) {
        this.alarm_vedio_length = alarm_vedio_length;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returned as stored, so it may be null when no images were received, and callers must check
     * before iterating.
     */
    public List<String> getAlarm_img() {
        return alarm_img;
    }

    public void setAlarm_img(List<String> alarm_img) {
        this.alarm_img = alarm_img;
    }

    public String getAlarm_content() {
        return alarm_content;
    }

    public void setAlarm_content(String alarm_content) {
        this.alarm_content = alarm_content;
    }

    public String getAlarm_name() {
        return alarm_name;
    }

    public void setAlarm_name(String alarm_name) {
        this.alarm_name = alarm_name;
    }

    public String getAlarm_vedio() {
        return alarm_vedio;
    }

    public void setAlarm_vedio(String alarm_vedio) {
        this.alarm_vedio = alarm_vedio;
    }

    public String getAuditing_user_id() {
        return auditing_user_id;
    }

    public void setAuditing_user_id(String auditing_user_id) {
        this.auditing_user_id = auditing_user_id;
    }
}
