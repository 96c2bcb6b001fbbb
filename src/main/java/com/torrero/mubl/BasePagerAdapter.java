/*
 * Shows a ViewPager whose pages are the caller's fragments, in list order.
 */
package com.torrero.mubl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 주어진 Fragment 목록을 차례로 보여주는 ViewPager 어댑터.
 */
public class BasePagerAdapter extends FragmentPagerAdapter {

	/**
	 * The list is kept as passed, not copied, so later changes to it show in the pager.
	 */
	private ArrayList<Fragment> mFragments;

	public BasePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
