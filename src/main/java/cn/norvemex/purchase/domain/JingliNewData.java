/*
 * Pairs a group name with its list of JingliData entries, both read-only through their getters.
 */
package cn.norvemex.purchase.domain;

import java.util.List;

/**
 * A named group of JingliData.
 */
public class JingliNewData {
    private String name;
    private List<JingliData> list;

    public String getName() {
        return name;
    }

    public List<JingliData> getList() {
        return list;
    }
}
