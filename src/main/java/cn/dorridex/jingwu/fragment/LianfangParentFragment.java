/*
 * Hosts LianfangFragment and LianfangMapFragment in one container and switches between them from
 * the title bar. Both children are created on first visibility, but only LianfangFragment is added
 * then; the map fragment is added on the first switch and afterwards only hidden and shown, so its
 * loaded points and map state survive switching. currentF records which child is showing, and the
 * left title button, which refreshes the map's data, is visible only while the map shows.
 */
package cn.dorridex.jingwu.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorridex.jingwu.R;
import cn.norvemex.purchase.base.BaseFragment;

public class LianfangParentFragment extends BaseFragment {

    private LianfangFragment lianfangFragment;
    private LianfangMapFragment lianfangMapFragment;

    /**
     * 0 while LianfangFragment shows and 1 while the map shows; it starts at 0 to match the child
     * added in onFirstUserVisible.
     */
    private int currentF;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_lianfang_parent, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    private ImageView bt_title_right;
    private TextView bt_title_left;

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        lianfangFragment = new LianfangFragment();
        lianfangMapFragment = new LianfangMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.fragment_container, lianfangFragment).commit();
        findView(R.id.bt_title_right).setOnClickListener(this);
        bt_title_right = findImageView(R.id.bt_title_right);
        bt_title_left = findTextView(R.id.bt_title_left);
        bt_title_left.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_left:
                // The map fragment's reFreshDatas ignores this call until that fragment has been
                // shown once.
                lianfangMapFragment.reFreshDatas();
                break;
            case R.id.bt_title_right:
                if (currentF == 0) {
                    currentF = 1;
                    bt_title_right.setImageResource(R.drawable.ic_barlist);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.hide(lianfangFragment);
                    // The isAdded check stops the same fragment being added twice on later
                    // switches to the map.
                    if (!lianfangMapFragment.isAdded()) {
                        ft.add(R.id.fragment_container, lianfangMapFragment);
                    }
                    ft.show(lianfangMapFragment).commit();
                    bt_title_left.setVisibility(View.VISIBLE);
                } else {
                    currentF = 0;
                    bt_title_right.setImageResource(R.drawable.icon_lianfang);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.hide(lianfangMapFragment);
                    ft.show(lianfangFragment).commit();
                    bt_title_left.setVisibility(View.GONE);
                }
                break;
        }
    }
}
