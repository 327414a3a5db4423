/*
 * Serves a fixed list of fragments as pager pages, with optional titles looked up by position. A
 * null list gives zero pages. Titles, once set, need an entry for every page index.
 */
package com.melbera.camera.ui.gallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melbera.camera.app.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<BaseFragment> fragments;
    private List<String> titles;

    public PhotoPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments != null) {
            return fragments.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        if (fragments != null) {
            return fragments.size();
        }
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // The default result keeps every page in place, so notifyDataSetChanged does not replace
        // fragments that are already attached.
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (titles != null) {
            return titles.get(position);
        }
        // Without titles, the base class supplies no title.
        return super.getPageTitle(position);
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }
}
