package cn.norvemex.purchase.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;

/**
 * A photo grid: local paths and http URLs, then the "add_photo" tile while below the limit. The
 * screens handle the tile's click themselves.
 */
public class ShowNativePics {
    private static final String ADD_PHOTO = "add_photo";
    public List<String> photoPaths = new ArrayList<String>();
    /** Index of the add tile, -1 when the limit is reached. */
    public int lastPostion;
    private final int picsLimit;
    private final CommonAdapter<String> adapter;

    public ShowNativePics(Activity activity, GridView gridView, int picsLimit) {
        this.picsLimit = picsLimit;
        adapter = new CommonAdapter<String>(activity, photoPaths, R.layout.item_evalution_img) {
            @Override
            public void convert(BaseViewHolder holder, String path, int position, ViewGroup parent) {
                String url = ADD_PHOTO.equals(path) ? "drawable://" + R.drawable.ic_add_photo
                        : path.startsWith("http") ? path : "file://" + path;
                holder.setImageByUrl(R.id.iv_img, url, ImageUtils.imgOptionsMiddle);
            }
        };
        gridView.setAdapter(adapter);
        resetPhotos(null);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /** Replaces the shown local photos with paths; a record's kept http URLs stay in front. */
    public void resetPhotos(List<String> paths) {
        for (int i = photoPaths.size() - 1; i >= 0; i--) {
            if (!photoPaths.get(i).startsWith("http")) {
                photoPaths.remove(i);
            }
        }
        if (paths != null) {
            photoPaths.addAll(paths);
        }
        if (photoPaths.size() < picsLimit) {
            photoPaths.add(ADD_PHOTO);
            lastPostion = photoPaths.size() - 1;
        } else {
            lastPostion = -1;
        }
        refresh();
    }
}
