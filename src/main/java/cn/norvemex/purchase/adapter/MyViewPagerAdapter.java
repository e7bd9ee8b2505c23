package cn.norvemex.purchase.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Pages over a list of views; setSize(Integer.MAX_VALUE) makes it loop. */
public class MyViewPagerAdapter extends PagerAdapter {
    private final List<View> views;
    private int size;

    public MyViewPagerAdapter(List<View> views) {
        this.views = views;
        size = views.size();
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position % views.size());
        // a looping pager may ask for a view that another position still holds
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
