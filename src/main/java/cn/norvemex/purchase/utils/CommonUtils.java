/*
 * Gathers small static helpers: opening the dialer, reading screen metrics, converting dp to px,
 * checking a phone pattern, checking external storage, and converting between files and Base64 in
 * both directions.
 */
package cn.norvemex.purchase.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonUtils {
    public static void readyCall(Context context, String phone) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in. A null phone gives
            // "tel:". Runtime failures, such as no activity handling the intent, are caught and
            // printed.
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone == null ? "" : phone))));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** {width, height} in px */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** The file's bytes Base64-encoded; "" when it cannot be read. */
    public static String getImg(File file) {
        byte[] data = null;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // The whole file is read into memory in one array, sized by the file length cast
                // to int.
                data = new byte[(int) file.length()];
                in.readFully(data);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read failure leaves data null, which Base64.encode turns into "".
            data = null;
        }
        return Base64.encode(data);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isPhone(String phone) {
        // Accepts an optional leading 0, then 1 and ten more digits, so 11 or 12 characters in
        // all. A null phone throws NullPointerException.
        return phone.matches("^0?1[0-9]{10}$");
    }

    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void str2Voice(String base64, String filePath) throws IOException {
        // DEFAULT decoding accepts input with line breaks. The decoded bytes replace any existing
        // file at filePath.
        byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        FileOutputStream out = new FileOutputStream(filePath);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
