/*
 * Holds one vehicle's remarks, color, address, image reference and plate number as plain strings
 * returned exactly as stored, so any of them may be null. It is Serializable, so a record can be
 * written as a whole through Java serialization.
 */
package cn.norvemex.purchase.domain;

import java.io.Serializable;

/**
 * 车辆信息
 */
public class CarData implements Serializable{
    private String car_remarks;
    private String car_color;
    private String car_adress;
    /**
     * An image reference string; this class neither loads nor checks it.
     */
    private String car_image;
    private String car_number;

    public String getCar_number() {
        return car_number;
    }

    public void setCar_number(String car_number) {
        this.car_number = car_number;
    }

    public String getCar_image() {
        return car_image;
    }

    public void setCar_image(String car_image) {
        this.car_image = car_image;
    }

    public String getCar_adress() {
        return car_adress;
    }

    public void setCar_adress(String car_adress) {
        this.car_adress = car_adress;
    }

    public String getCar_color() {
        return car_color;
    }

    public void setCar_color(String car_color) {
        this.car_color = car_color;
    }

    public String getCar_remarks() {
        return car_remarks;
    }

    public void setCar_remarks(String car_remarks) {
        this.car_remarks = car_remarks;
    }
}
