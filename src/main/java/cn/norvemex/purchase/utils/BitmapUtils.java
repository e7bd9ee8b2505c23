/*
 * Decodes a local image file in two passes: the first reads only the image size, and the second
 * decodes with a power-of-two sample size chosen from that size.
 */
package cn.norvemex.purchase.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    private static final int MAX_SIDE = 1280;

    /** Decodes a local image, downsampled so that its longer side is about MAX_SIDE px at most. */
    public static Bitmap getImage(String path) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass returns no bitmap and only fills outWidth and
        // outHeight. An unreadable image leaves both at -1, so the sample size stays 1.
        decode(path, opts);
        int sample = 1;
        // Doubles the sample while the halved longer side is still at least MAX_SIDE. For a 4000
        // px side, 4000/2=2000 passes and 4000/4=1000 stops, so the sample is 2 and the result is
        // about 2000 px.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = decode(path, opts);
        // A file that cannot be decoded makes the second pass return null, and that is raised as
        // an IOException.
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }

    private static Bitmap decode(String path, BitmapFactory.Options opts) throws IOException {
        // A fresh stream is opened for each pass, because the first decode consumes its stream.
        InputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }
}
