/*
 * Carries a person's id, avatar URL, nickname and job as read-only strings, plus a sel flag that
 * is changed only through setSel, so the item can be marked as selected in a list.
 */
package cn.norvemex.purchase.domain;

/**
 * A person that can be picked for a delegation (委派).
 */
public class WeipaiData {
    private String id, avatar_url, nickname, job;
    private boolean sel;

    public String getId() {
        return id;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getJob() {
        return job;
    }

    public boolean isSel() {
        return sel;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }
}
