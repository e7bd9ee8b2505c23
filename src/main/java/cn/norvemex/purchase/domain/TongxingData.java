/*
 * Holds one person's pass details (ID number, phone, image) as plain strings. It is Serializable,
 * and XunluoData keeps a list of these.
 */
package cn.norvemex.purchase.domain;

import java.io.Serializable;

/**
 * 通行人员信息
 */
public class TongxingData implements Serializable {
    private String identification_num;
    private String phone_num;
    private String img;

    public TongxingData(String identification_num, String phone_num, String img) {
        this.identification_num = identification_num;
        this.phone_num = phone_num;
        this.img = img;
    }
    /**
     * Leaves img null for people recorded without an image.
     */
    public TongxingData(String identification_num, String phone_num) {
        this.identification_num = identification_num;
        this.phone_num = phone_num;
    }
    /**
     * Leaves every field null; values are then filled in through the setters.
     */
    public TongxingData() {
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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
