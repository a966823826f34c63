package com.lanvero.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's pager: the layout inflates it and the activity drives it as a plain ViewPager.
 */
public class PCACustomViewPager extends ViewPager {

    public PCACustomViewPager(Context context) {
        super(context);
    }

    public PCACustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
