/*
 * Holds the details of one patrol report: an ID number and phone, two string flags, an address and
 * remarks, a voice recording with its length, two image references, and a list of accompanying
 * people as TongxingData with a separate count. All values are plain strings or lists returned as
 * stored, and any of them may be null. Being Serializable, it serializes together with its
 * TongxingData list, whose elements are Serializable too, as long as the list implementation is.
 */
package cn.norvemex.purchase.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 巡逻上报数据详情
 */
public class XunluoData implements Serializable {
    private String identification_num;
    private String phone_num;
    /**
     * is_in_house and is_have_id are string flags passed through unchanged, with no parsing or
     * default here.
     */
    private String is_in_house;
    private String patorl_adress;
    private String patorl_remarks;
    private String patorl_voice;
    /**
     * The length is kept as a string beside patorl_voice; nothing here checks that the two agree.
     */
    private String patorl_voice_length;
    private String patorl_id_image;
    private String is_have_id;
    private String patorl_person_image;
    /**
     * pator_person_num is stored separately from this list, and nothing in the class keeps the
     * count equal to the list size.
     */
    private List<TongxingData> pator_person_info;
    private String pator_person_num;

    public String getPatorl_voice_length() {
        return patorl_voice_length;
    }

    public void setPatorl_voice_length(String patorl_voice_length) {
        this.patorl_voice_length = patorl_voice_length;
    }

    public String getIs_have_id() {
        return is_have_id;
    }

    public void setIs_have_id(String is_have_id) {
        this.is_have_id = is_have_id;
    }

    public String getIdentification_num() {
        return identification_num;
    }

    public void setIdentification_num(String identification_num) {
        this.identification_num = identification_num;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public String getIs_in_house() {
        return is_in_house;
    }

    public void setIs_in_house(String is_in_house) {
        this.is_in_house = is_in_house;
    }

    public String getPatorl_adress() {
        return patorl_adress;
    }

    public void setPatorl_adress(String patorl_adress) {
        this.patorl_adress = patorl_adress;
    }

    public String getPatorl_remarks() {
        return patorl_remarks;
    }

    public void setPatorl_remarks(String patorl_remarks) {
        this.patorl_remarks = patorl_remarks;
    }

    public String getPatorl_voice() {
        return patorl_voice;
    }

    public void setPatorl_voice(String patorl_voice) {
        this.patorl_voice = patorl_voice;
    }

    public String getPatorl_id_image() {
        return patorl_id_image;
    }

    public void setPatorl_id_image(String patorl_id_image) {
        this.patorl_id_image = patorl_id_image;
    }

    public String getPatorl_person_image() {
        return patorl_person_image;
    }

    public void setPatorl_person_image(String patorl_person_image) {
        this.patorl_person_image = patorl_person_image;
    }

    public List<TongxingData> getPator_person_info() {
        return pator_person_info;
    }

    public void setPator_person_info(List<TongxingData> pator_person_info) {
        this.pator_person_info = pator_person_info;
    }

    public String getPator_person_num() {
        return pator_person_num;
    }

    public void setPator_person_num(String pator_person_num) {
        this.pator_person_num = pator_person_num;
    }
}
