/*
 * Holds a home carousel item's image url and target url, with getters and no setters.
 */
package cn.norvemex.purchase.domain;

/**
 * A home carousel item.
 */
public class Banner {
    private String img_url, to_url;

    public String getImg_url() {
        return img_url;
    }

    public String getTo_url() {
        return to_url;
    }
}
