/*
 * Holds one foreigner registration record: personal and passport details, status, appointment and
 * handling information, and separate lists of image references per document kind. Several getters
 * return display-ready values: null text becomes "", the sex code becomes a label, and getImg
 * merges the per-kind image lists into one. The handler's name and phone are stored in the
 * station_name and room_name fields, so the handle-user accessors and those fields read and write
 * the same values.
 */
package cn.norvemex.purchase.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WaijidengjiData implements Serializable {

    public String getId_number() {
        return id_number;
    }

    public void setId_number(String id_number) {
        this.id_number = id_number;
    }

    // station_name 兼作 handle_user, room_name 兼作 handle_user_phone
    private String status, create_time, member_status, id, name, sex, passport, passport_num, phone,
            residence, reseon, member_id, country, auditing_user_id, station_name,
    appointment_time,appointment_user,appointment_user_phone,handle_time,id_number,housenumber;

    private String room_name;
    /**
     * The per-kind lists (head, passport, visa, entry, lease) are the source for the merged img
     * list that getImg builds.
     */
    private List<String> img, head_img, pass_img, visa_img, entry_img, lease_img;

    public List<String> getImg() {
        // Built only once. When img is null, it is filled from the per-kind lists in the fixed
        // order head, pass, visa, entry, lease, skipping null or empty ones, and then cached; head
        // [a] and visa [b, c] give [a, b, c]. Later changes to the per-kind lists are not
        // reflected until setImg(null) clears the cache. If every list is null or empty the result
        // is an empty list, so this getter never returns null.
        if (img == null) {
            img = new ArrayList<>();
            if (head_img != null && head_img.size() > 0) img.addAll(head_img);
            if (pass_img != null && pass_img.size() > 0) img.addAll(pass_img);
            if (visa_img != null && visa_img.size() > 0) img.addAll(visa_img);
            if (entry_img != null && entry_img.size() > 0) img.addAll(entry_img);
            if (lease_img != null && lease_img.size() > 0) img.addAll(lease_img);

        }
        return img;
    }

    /**
     * Setting a non-null list bypasses the merge, and getImg then ignores the per-kind lists.
     */
    public void setImg(List<String> img) {
        this.img = img;
    }

    public String getCountry() {
        // Null becomes "" so the value can be shown without a null check; getPassport and
        // getPassport_num follow the same rule.
        return country == null ? "" : country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {//1-男,其他-女
        // Any value other than "1", null included, shows as "女".
        return "1".equals(sex) ? "男" : "女";
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassport() {
        return passport == null ? "" : passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getPassport_num() {
        return passport_num == null ? "" : passport_num;
    }

    public void setPassport_num(String passport_num) {
        this.passport_num = passport_num;
    }

    public String getResidence() {
        return residence;
    }

    public void setResidence(String residence) {
        this.residence = residence;
    }

    public String getHousenumber() {
        return housenumber;
    }

    public void setHousenumber(String housenumber) {
        this.housenumber = housenumber;
    }

    public String getReseon() {
        return reseon;
    }

    public void setReseon(String reseon) {
        this.reseon = reseon;
    }

    public List<String> getHead_img() {
        return head_img;
    }

    public void setHead_img(List<String> head_img) {
        this.head_img = head_img;
    }

    public List<String> getPass_img() {
        return pass_img;
    }

    public void setPass_img(List<String> pass_img) {
        this.pass_img = pass_img;
    }

    public List<String> getVisa_img() {
        return visa_img;
    }

    public void setVisa_img(List<String> visa_img) {
        this.visa_img = visa_img;
    }

    public List<String> getEntry_img() {
        return entry_img;
    }

    public void setEntry_img(List<String> entry_img) {
        this.entry_img = entry_img;
    }

    public List<String> getLease_img() {
        return lease_img;
    }

    public void setLease_img(List<String> lease_img) {
        this.lease_img = lease_img;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getAuditing_user_id() {
        return auditing_user_id;
    }

    public void setAuditing_user_id(String auditing_user_id) {
        this.auditing_user_id = auditing_user_id;
    }

    public String getMember_status() {
        return member_status;
    }

    public void setMember_status(String member_status) {
        this.member_status = member_status;
    }

    public String getAppointment_time() {
        return appointment_time;
    }

    public void setAppointment_time(String appointment_time) {
        this.appointment_time = appointment_time;
    }

    public String getAppointment_user() {
        return appointment_user;
    }

    public void setAppointment_user(String appointment_user) {
        this.appointment_user = appointment_user;
    }

    public String getAppointment_user_phone() {
        return appointment_user_phone;
    }

    public void setAppointment_user_phone(String appointment_user_phone) {
        this.appointment_user_phone = appointment_user_phone;
    }

    public String getHandle_time() {
        return handle_time;
    }

    public void setHandle_time(String handle_time) {
        this.handle_time = handle_time;
    }

    /**
     * Reads station_name, so a record whose station_name was filled in returns that same value
     * here.
     */
    public String getHandle_user() {
        return station_name;
    }

    /**
     * Overwrites station_name, so the station name and the handler name cannot both be held at
     * once; setHandle_user_phone does the same to room_name.
     */
    public void setHandle_user(String handle_user) {
        this.station_name = handle_user;
    }

    public String getHandle_user_phone() {
        return room_name;
    }

    public void setHandle_user_phone(String handle_user_phone) {
        this.room_name = handle_user_phone;
    }
}
