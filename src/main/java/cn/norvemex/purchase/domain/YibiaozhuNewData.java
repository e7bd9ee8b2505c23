package cn.norvemex.purchase.domain;

import java.util.List;

/**
 * A named group of marked sites.
 */
public class YibiaozhuNewData {
    private String name;
    private List<YibiaozhuData> list;

    public List<YibiaozhuData> getList() {
        return list;
    }
}
