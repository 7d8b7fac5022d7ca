/*
 * Supplies the main screen's pager with its fragment pages: position 0 is a BoltMapFragment, 1 a
 * BoltBookingScanQrCodeFragment and 2 a BoltProfileFragment, each created new whenever the pager
 * asks for it. The page count is the tabCount passed in, and getItem returns null for any position
 * past 2.
 */
package com.selviLix.android.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selviLix.android.fragments.BoltBaseFragment;
import com.selviLix.android.fragments.BoltBookingScanQrCodeFragment;
import com.selviLix.android.fragments.BoltMapFragment;
import com.selviLix.android.fragments.BoltProfileFragment;

public class BoltMainActivityViewPagerAdapter extends FragmentStatePagerAdapter {
    private CharSequence titles[];
    private int tabCount;
    private int[] drawableIds;
    private Context context;

    public BoltMainActivityViewPagerAdapter(FragmentManager fm, CharSequence titles[], int tabCount, int[] drawablesIds, Context context) {
        super(fm);

        this.titles = titles;
        this.tabCount = tabCount;
        this.drawableIds = drawablesIds;
        this.context = context;

    }

    /**
     * Gives the caller the icon resource for a tab; drawableIds needs an entry for every position
     * requested.
     */
    public int getDrawableId(int position) {
        return drawableIds[position];
    }

    @Override
    public Fragment getItem(int position) {
        BoltBaseFragment fragment = null;
        if (position == 0) {
            fragment = new BoltMapFragment();
        } else if (position == 1) {
            fragment = new BoltBookingScanQrCodeFragment();
        } else if (position == 2) {
            fragment = new BoltProfileFragment();
        }

        return fragment;
    }

    /**
     * Returns null, so no text title is supplied for any page.
     */
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return tabCount;
    }


    /**
     * POSITION_NONE tells the pager that every existing page is gone on notifyDataSetChanged, so
     * it rebuilds them through getItem.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
