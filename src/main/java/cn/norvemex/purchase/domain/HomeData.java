package cn.norvemex.purchase.domain;

/**
 * A tile of the home grid; built in code, num is the badge count.
 */
public class HomeData {
    private String title;
    private int icon, num, type;

    public HomeData(String title, int icon, int num, int type) {
        this.title = title;
        this.icon = icon;
        this.num = num;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getType() {
        return type;
    }
}
