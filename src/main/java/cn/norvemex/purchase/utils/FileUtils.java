/*
 * Returns the app's external pictures folder, or a fixed folder under external storage when that
 * is unavailable, creating it if needed.
 */
package cn.norvemex.purchase.utils;

import android.os.Environment;

import java.io.File;

import cn.norvemex.purchase.base.MyApplication;

public class FileUtils {
    /** A writable folder for compressed photos, created when missing. */
    public static String getImageFolder() {
        File dir = MyApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when external storage is not available, which is why the
        // fallback exists.
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), "jingwu/images");
        }
        // The result of mkdirs is ignored, so the returned path may still not exist.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
