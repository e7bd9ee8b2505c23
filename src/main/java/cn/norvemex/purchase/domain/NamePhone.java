package cn.norvemex.purchase.domain;

/**
 * A delegated user of an Alarmlog entry.
 */
public class NamePhone {
    private String name, phone;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
