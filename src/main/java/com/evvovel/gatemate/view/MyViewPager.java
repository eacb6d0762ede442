/*
 * Extends ViewPager with a flag that, when false, makes it both decline to intercept touches and
 * refuse to handle them, so swipes neither change the page nor are consumed.
 */
package com.evvovel.gatemate.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by touch can be switched off, so pages change only from code.
 */
public class MyViewPager extends ViewPager {

    private boolean scrollingOnTouch = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingBetweenPagesOnTouch(boolean enabled) {
        scrollingOnTouch = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With the flag false, both methods return false and child views keep the touch;
        // setCurrentItem still changes pages.
        return scrollingOnTouch && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollingOnTouch && super.onTouchEvent(event);
    }
}
