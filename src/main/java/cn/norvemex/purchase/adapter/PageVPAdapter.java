/*
 * Supplies a fixed array of fragments to a ViewPager, with each page title taken from a parallel
 * array at the same index.
 */
package cn.norvemex.purchase.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class PageVPAdapter extends FragmentPagerAdapter {
    /**
     * Must hold at least as many entries as pages, since getCount counts pages alone.
     */
    private final String[] titles;
    private final Fragment[] pages;

    public PageVPAdapter(FragmentManager fm, String[] titles, Fragment[] pages) {
        super(fm);
        this.titles = titles;
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
