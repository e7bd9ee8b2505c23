/*
 * Holds one activity's text fields and its image list as read-only values. The class is
 * Serializable, so a whole activity can be passed on as one object. Missing keys leave a field
 * null.
 */
package cn.norvemex.purchase.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 义警活动
 */
public class Yijinghuodong implements Serializable {
    /**
     * joinnumber and number stay strings, so any counting or comparison has to parse them first.
     */
    private String name, create_time, author, content, station_name, room_name, joinnumber, number, timestatus;
    private List<String> img;

    public String getName() {
        return name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public String getStation_name() {
        return station_name;
    }

    public String getRoom_name() {
        return room_name;
    }

    public String getJoinnumber() {
        return joinnumber;
    }

    public String getNumber() {
        return number;
    }

    public List<String> getImg() {
        return img;
    }

    public String getTimestatus() {
        return timestatus;
    }
}
