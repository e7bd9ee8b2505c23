package cn.norvemex.purchase.utils;

import cn.dorridex.jingwu.R;

public class Constant {

    /** Left title-bar icon: the back arrow, which finishes the screen. */
    public static final int DEFAULT_LEFT_BACK = R.drawable.ic_back;

    /** The app server's address; the "jingwu.server" system property overrides it. */
    public static String getServer() {
        return System.getProperty("jingwu.server", "http://203.0.113.10:8085");
    }
}
