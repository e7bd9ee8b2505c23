/*
 * Builds the image loader's display options, which differ only in bitmap config: the large set
 * keeps the default, while the others use RGB_565.
 */
package cn.norvemex.purchase.utils;

import android.graphics.Bitmap;

import cn.dorridex.jingwu.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageUtils {
    /**
     * imgOptionsBig keeps the builder's default bitmap config, unlike every other set here.
     */
    public static DisplayImageOptions imgOptionsBig = builder(R.drawable.ic_img_default).build();
    /**
     * RGB_565 uses two bytes per pixel and has no alpha channel, so transparent areas are not
     * kept.
     */
    public static DisplayImageOptions imgOptionsMiddle = builder(R.drawable.ic_img_default)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * imgOptionsSmall and imgOptionsDefault are built the same way but as separate objects.
     */
    public static DisplayImageOptions imgOptionsSmall = getImageOptions(R.drawable.ic_img_default);
    public static DisplayImageOptions imgOptionsDefault = getImageOptions(R.drawable.ic_img_default);

    public static DisplayImageOptions getImageOptions(int placeholder) {
        return builder(placeholder).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    private static DisplayImageOptions.Builder builder(int placeholder) {
        // The placeholder shows while loading and for an empty URI, and a fixed drawable shows on
        // failure. Images are cached in memory and on disk, and EXIF orientation is applied.
        return new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder).showImageOnFail(R.drawable.ic_img_fail)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);
    }
}
