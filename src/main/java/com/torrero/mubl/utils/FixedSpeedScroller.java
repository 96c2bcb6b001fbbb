package com.torrero.mubl.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller that takes the same time for every scroll, whatever duration its caller asks for.
 * Set into a ViewPager's mScroller, it slows the page changes down.
 */
public class FixedSpeedScroller extends Scroller {
	private int _duration = 1000; // ms

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// the four-argument startScroll ends up here too
		super.startScroll(startX, startY, dx, dy, _duration);
	}
}
