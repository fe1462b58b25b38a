/*
 * Backs a view pager with a fixed list of fragments plus parallel arrays of tab titles and item
 * ids, each override indexing one of them by the pager position.
 */
package com.ixrivex.space.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class MyPagerAdapter extends FragmentPagerAdapter{

    private List<Fragment> mFragments;
    private String[] mTitles;
    /**
     * Boxed ids: a null entry throws when unboxed in getItemId.
     */
    private Long[] itemIds;

    public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles, Long[] itemIds) {
        super(fm);
        mFragments = fragments;
        mTitles= titles;
        this.itemIds = itemIds;
    }

    @Override
    public long getItemId(int position) {
        return itemIds[position];
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }


}
