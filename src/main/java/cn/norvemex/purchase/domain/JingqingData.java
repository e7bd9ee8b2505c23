/*
 * Holds one list row as many string fields, five string lists and a nested room, with one getter
 * per field. Most getters return the raw value, which stays null when its key was absent. A few
 * getters derive their value instead: the image URL falls back to the avatar, the head image
 * reduces a list to its first entry, and the red-point flag and level are parsed from strings.
 * Because the class is Serializable, a whole row, including its room, can be passed on as one
 * object.
 */
package cn.norvemex.purchase.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the JingqingFragment lists; the keys of every list type share this bean.
 */
public class JingqingData implements Serializable {
    /**
     * None of these fields has a setter, so values arrive only through reflection-based parsing,
     * such as the Gson calls in the request classes. Any key missing from the data stays null
     * here.
     */
    private String id, status, time, alarm_img, alarm_name, alarm_content, population_name, population_sex,
            population_identification_num, phone_num, name, sex, id_number, onjob, phone, enterprise, hotel,
            remarks, code, create_time, audit_img, nickname, level_name, police_number, mobile, station_name,
            room_name, village_name, work_range, injoin, address, industry, legal, apply_name, apply_phone,
            community, house_number, describe_text, img_url, avatar_url, is_show_red_point, level;
    /**
     * These lists are returned as they are, so callers must handle null. Only head_img is reduced
     * to one value, by getHead_img.
     */
    private List<String> img, head_imgs, cert_img, population_img, head_img;
    /**
     * The nested room is parsed with the row and is carried along whenever the row is serialized.
     */
    private JingwuRoom roominfo;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getAlarm_img() {
        return alarm_img;
    }

    public String getAlarm_name() {
        return alarm_name;
    }

    public String getAlarm_content() {
        return alarm_content;
    }

    public String getPopulation_name() {
        return population_name;
    }

    public String getPopulation_sex() {
        return population_sex;
    }

    public String getPopulation_identification_num() {
        return population_identification_num;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getId_number() {
        return id_number;
    }

    public String getOnjob() {
        return onjob;
    }

    public String getPhone() {
        return phone;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public String getHotel() {
        return hotel;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getCode() {
        return code;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getAudit_img() {
        return audit_img;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLevel_name() {
        return level_name;
    }

    public String getPolice_number() {
        return police_number;
    }

    public String getMobile() {
        return mobile;
    }

    public String getStation_name() {
        return station_name;
    }

    public String getRoom_name() {
        return room_name;
    }

    public String getVillage_name() {
        return village_name;
    }

    public String getWork_range() {
        return work_range;
    }

    public String getInjoin() {
        return injoin;
    }

    public String getAddress() {
        return address;
    }

    public String getIndustry() {
        return industry;
    }

    public String getLegal() {
        return legal;
    }

    public String getApply_name() {
        return apply_name;
    }

    public String getApply_phone() {
        return apply_phone;
    }

    public String getCommunity() {
        return community;
    }

    public String getHouse_number() {
        return house_number;
    }

    public String getDescribe_text() {
        return describe_text;
    }

    public List<String> getImg() {
        return img;
    }

    public List<String> getHead_imgs() {
        return head_imgs;
    }

    public List<String> getCert_img() {
        return cert_img;
    }

    public List<String> getPopulation_img() {
        return population_img;
    }

    /**
     * Falls back to avatar_url when img_url is null or "". For example, img_url "" with avatar_url
     * "a.png" gives "a.png". When both are absent the result is null.
     */
    public String getImg_url() {
        return TextUtils.isEmpty(img_url) ? avatar_url : img_url;
    }

    /**
     * Returns the first entry, or "" when the list is null or empty, so callers never get null.
     * For example, ["x.jpg", "y.jpg"] gives "x.jpg".
     */
    public String getHead_img() {
        return head_img == null || head_img.isEmpty() ? "" : head_img.get(0);
    }

    /**
     * True only for the exact strings "1" and "true". Null, "0", "TRUE" and anything else give
     * false.
     */
    public boolean getIs_show_red_point() {
        return "1".equals(is_show_red_point) || "true".equals(is_show_red_point);
    }

    /**
     * Null or "" gives 0, and "3" gives 3. A non-numeric string such as "a" throws
     * NumberFormatException.
     */
    public int getLevel() {
        return TextUtils.isEmpty(level) ? 0 : Integer.valueOf(level);
    }

    public JingwuRoom getRoominfo() {
        return roominfo;
    }
}
