/*
 * Supplies the main screen's pager with a fixed array of fragments given by the caller: page i is
 * element i, and the page count is the array length.
 */
package com.brilerix.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Description: 主页面的viewpager适配器。
 */
public class MainFramePagerAdapter extends FragmentPagerAdapter {

    //各页签的Fragment
    private final Fragment[] _fragments;

    public MainFramePagerAdapter(FragmentManager fm,Fragment[] fragments) {
        super(fm);
        _fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the caller's instance itself; the array must not contain nulls.
        return _fragments[position];
    }

    @Override
    public int getCount() {
        return _fragments.length;
    }
}
