/*
 * Holds an uploaded record as read-only strings, one getter each. The patrol-count field and the
 * car number and colour fields share one bean, and any key missing from the parsed data simply
 * stays null. Even numeric-looking values are returned as text.
 */
package cn.norvemex.purchase.domain;

/**
 * An uploaded patrol (巡逻盘查) or car (车辆采集) record.
 */
public class YiShangchuanData {
    private String id, avatar_url, create_time, pator_person_num, nickname, car_number, car_color;

    public String getId() {
        return id;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getPator_person_num() {
        return pator_person_num;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCar_number() {
        return car_number;
    }

    public String getCar_color() {
        return car_color;
    }
}
