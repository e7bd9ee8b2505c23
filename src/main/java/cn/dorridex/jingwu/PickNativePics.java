/*
 * Lets the user tick images from the public DCIM and Pictures folders and return their paths.
 * initData walks both folders recursively, collects .jpg, .jpeg and .png files, sorts them newest
 * first and refreshes the grid adapter created in initView, so initView must run first. Taps
 * toggle a path in selected, and adding is refused once picsLimit is reached; the adapter reads
 * selected to draw each check mark. The title bar's right button returns the list only when it is
 * non-empty.
 */
package cn.dorridex.jingwu;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;

/**
 * Picks up to "picsLimit" images found under DCIM and Pictures (newest first). 确定 returns their
 * absolute paths as the ArrayList "photos"; back returns nothing.
 */
public class PickNativePics extends BaseActivity {
    /**
     * Backing list of the adapter; it is filled in place, so the adapter sees the new files after
     * notifyDataSetChanged.
     */
    private final List<File> images = new ArrayList<File>();
    /**
     * Absolute paths in tap order; this same list is put into the result.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private int picsLimit;
    private CommonAdapter<File> adapter;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_pick_native_pics);
        initTitleBar("选择图片", Constant.DEFAULT_LEFT_BACK, "确定");
        // Defaults to 1 when the extra is missing.
        picsLimit = getIntentExtra("picsLimit", 1);
        GridView gridView = (GridView) findViewById(R.id.gv_pics);
        adapter = new CommonAdapter<File>(context, images, R.layout.item_pick_pic) {
            @Override
            public void convert(BaseViewHolder holder, File file, int position, ViewGroup parent) {
                holder.setImageBySDcard(R.id.iv_img, file.getAbsolutePath(), ImageUtils.imgOptionsMiddle);
                ((ImageView) holder.getView(R.id.iv_check)).setImageResource(selected.contains(file.getAbsolutePath())
                        ? R.drawable.ic_pick_checked : R.drawable.ic_pick_unchecked);
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position).getAbsolutePath();
                // Deselecting is always allowed, even at the limit. With picsLimit 3 and three
                // chosen, tapping a fourth shows the toast and changes nothing, while tapping a
                // chosen one frees a slot.
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= picsLimit) {
                    showToast("最多只能选择" + picsLimit + "张图片");
                    return;
                } else {
                    selected.add(path);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void initData() {
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b to a gives descending lastModified, so a later-changed file comes
                // earlier.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void findImages(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable folder, which is then skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lowercasing makes the extension check case-insensitive, so PHOTO.JPG matches.
            String name = file.getName().toLowerCase();
            // Names starting with a dot are skipped, and for folders that includes everything
            // inside them.
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findImages(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                images.add(file);
            }
        }
    }

    @Override
    protected void processClick(View v) {
        if (v.getId() == R.id.bt_title_right) {
            if (selected.isEmpty()) {
                showToast("请选择图片");
                return;
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("photos", selected));
            finish();
        }
    }
}
