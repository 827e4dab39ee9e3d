/*
 * With the offset capped at one page, position 0.5 gives alpha 0.75 and scale 0.95, and a page at
 * 1 or beyond stays at alpha 0.5 and scale 0.9.
 */
package com.jalrono.lib.components.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages fade and shrink a little as they slide away from the centre.
 */
public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.min(Math.abs(position), 1f);
        page.setAlpha(1f - offset / 2);
        page.setScaleX(1f - offset / 10);
        page.setScaleY(1f - offset / 10);
    }
}
