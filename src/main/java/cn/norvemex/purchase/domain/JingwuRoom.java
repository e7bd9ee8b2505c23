/*
 * Holds a room's id and name as read-only strings, plus a sel flag that only its setter changes.
 */
package cn.norvemex.purchase.domain;

import java.io.Serializable;

/**
 * 警务室
 */
public class JingwuRoom implements Serializable {
    private String id, name;
    private boolean sel;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSel() {
        return sel;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }
}
