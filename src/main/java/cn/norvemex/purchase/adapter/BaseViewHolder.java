/*
 * Caches the views of one list row so an adapter can fill it without repeated lookups. get either
 * inflates a new row and ties a new holder to it through the row's tag, or recovers the holder
 * from a recycled row. getView finds each id once and keeps it in a SparseArray, and the setters
 * build on getView and return the holder for chaining.
 */
package cn.norvemex.purchase.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseViewHolder {
    private final SparseArray<View> views = new SparseArray<View>();
    private final View convertView;

    private BaseViewHolder(Context context, ViewGroup parent, int layoutId) {
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag lets get recover this holder when the list hands the row back as convertView.
        convertView.setTag(this);
    }

    /**
     * A recycled convertView must have been made by this class, else the tag cast fails.
     */
    public static BaseViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        return convertView == null ? new BaseViewHolder(context, parent, layoutId)
                : (BaseViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return convertView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public BaseViewHolder setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    /** An empty url shows the options' empty-uri image, so recycled rows are reset. */
    public BaseViewHolder setImageByUrl(int viewId, String url, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, (ImageView) getView(viewId), options);
        return this;
    }

    public BaseViewHolder setImageBySDcard(int viewId, String path, DisplayImageOptions options) {
        return setImageByUrl(viewId, TextUtils.isEmpty(path) ? "" : "file://" + path, options);
    }
}
