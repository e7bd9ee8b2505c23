/*
 * Base list adapter that binds a list of items to rows of a single layout. getView gets a
 * BaseViewHolder for the row, new or recycled, and passes it with the item to the subclass's
 * convert, which fills it. addClickListener routes clicks on a row's view to processClick with
 * that row's item.
 */
package cn.norvemex.purchase.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** Keeps the caller's list: change it, then call notifyDataSetChanged(). */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> datas;
    protected int itemLayoutId;

    public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
        this.context = context;
        this.datas = datas;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getItem for an item.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = BaseViewHolder.get(context, convertView, parent, itemLayoutId);
        convert(holder, getItem(position), position, parent);
        return holder.getConvertView();
    }

    public abstract void convert(BaseViewHolder holder, T itemData, int position, ViewGroup parent);

    public void processClick(int viewId, T itemData) {
    }

    /**
     * convert should call this on every bind, so a recycled view's listener is replaced and
     * reports the new position.
     */
    protected void addClickListener(View v, final int position) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processClick(view.getId(), getItem(position));
            }
        });
    }
}
