package com.lanvero.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Creates the fragment for each pager position and passes the position as the "tab" argument.
 */
public class PCATabPagerAdapter extends FragmentPagerAdapter {

    public PCATabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {

        Bundle data = new Bundle();
        data.putInt("tab", index);
        Fragment fragobj = new PCASwipeTabFragment();
        fragobj.setArguments(data);

        return fragobj;
    }

    @Override
    public int getCount() {
        // Fixed at six, matching the activity's tabs array.
        return 6;
    }
}
