package com.dorraro.saver.download.support;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Rotates each page about the middle of its bottom edge, further the further it is off centre.
 */
public class RotateDownTransformer implements ViewPager.PageTransformer {

    private static final float ROTATION_PER_PAGE = -15f;

    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight());
        page.setRotation(ROTATION_PER_PAGE * position);
    }
}
