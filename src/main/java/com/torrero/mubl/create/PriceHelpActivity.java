/*
 * Shows a four-page, swipeable price help screen with a row of four tabs, each made of an
 * indicator image and a label. LoadLayout binds the tab views and wires their containers and a
 * close button to onClick. It also fills the ViewPager from an inner adapter that builds one
 * PriceHelpFragment per page. A tab click moves the pager with setCurrentItem, and both those
 * moves and swipes reach onPageSelected, which stores the page in _curIndex and repaints the tabs
 * through ChangeIndicators. The count of four appears in the arrays, the indicator loop, the click
 * cases and the adapter, so they must change together.
 */
package com.torrero.mubl.create;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.utils.FixedSpeedScroller;

import java.lang.reflect.Field;

public class PriceHelpActivity extends StandardActivity implements View.OnClickListener {
	
	ViewPager ui_pgrPriceHelp = null;
	FragmentStatePagerAdapter	_priceHelpPageAdapter;	//도움말 페이지들을 뿌릴때 쓰는 Adapter

	/**
	 * Index i in both arrays is the tab for pager page i, in the same order as the onClick cases.
	 */
	private ImageView[]	ui_imvIndicators = new ImageView[4];
	private TextView[]	ui_txvIndicators = new TextView[4];
	/**
	 * Page currently shown; it starts at 0, the pager's first page, so the first repaint
	 * highlights the first tab.
	 */
	private int _curIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_help_activity);
		
		LoadLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void LoadLayout()
	{
		ui_imvIndicators[0] = (ImageView)findViewById(R.id.imv_pricehelp_scene);
		ui_imvIndicators[1] = (ImageView)findViewById(R.id.imv_pricehelp_upgrade);
		ui_imvIndicators[2] = (ImageView)findViewById(R.id.imv_pricehelp_thema);
		ui_imvIndicators[3] = (ImageView)findViewById(R.id.imv_pricehelp_myend);
		
		ui_txvIndicators[0] = (TextView)findViewById(R.id.txv_pricehelp_scene);
		ui_txvIndicators[1] = (TextView)findViewById(R.id.txv_pricehelp_upgrade);
		ui_txvIndicators[2] = (TextView)findViewById(R.id.txv_pricehelp_thema);
		ui_txvIndicators[3] = (TextView)findViewById(R.id.txv_pricehelp_myend);
		
		FrameLayout lytClick = (FrameLayout) findViewById(R.id.fly_pricehelp_scene);
		lytClick.setOnClickListener(this);
		lytClick = (FrameLayout) findViewById(R.id.fly_pricehelp_upgrade);
		lytClick.setOnClickListener(this);
		lytClick = (FrameLayout) findViewById(R.id.fly_pricehelp_thema);
		lytClick.setOnClickListener(this);
		lytClick = (FrameLayout) findViewById(R.id.fly_pricehelp_myend);
		lytClick.setOnClickListener(this);
		lytClick = (FrameLayout) findViewById(R.id.fly_pricehelp_close);
		lytClick.setOnClickListener(this);
		
        ui_pgrPriceHelp = (ViewPager)findViewById(R.id.vpr_pricehelp_bg);
        _priceHelpPageAdapter = new PriceHelpFragmentAdapter();
        ui_pgrPriceHelp.setAdapter(_priceHelpPageAdapter);
        
        // ViewPager의 스크롤 속도를 바꾸기 위해 내부 Scroller를 교체
        try 
        {
            Interpolator sInterpolator = new AccelerateInterpolator();

            Field mScroller;
            // The private field is looked up by name and replaced with a FixedSpeedScroller, so
            // page changes, including jumps from tab clicks, use its timing. If the field is
            // absent or cannot be set, the exceptions are swallowed and the pager keeps its
            // default scrolling.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(ui_pgrPriceHelp.getContext(), sInterpolator);           
            mScroller.set(ui_pgrPriceHelp, scroller);
        } 
        catch (NoSuchFieldException e) { } 
        catch (IllegalArgumentException e) { } 
        catch (IllegalAccessException e) {}
        
        
        // Paints the tabs for page 0 once up front, because the listener below only fires on later
        // page changes.
        ChangeIndicators();
        
        ui_pgrPriceHelp.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Fires for swipes and for setCurrentItem calls from onClick alike, so this is
				// where the tab highlight follows the page.
				_curIndex = position;
				ChangeIndicators();
			}
        });
	}
	
	private void ChangeIndicators()
	{
		// Exactly one tab is marked. For example, with _curIndex 2, tab 2 shows its image and gets
		// the first colour, while tabs 0, 1 and 3 hide theirs and get the second. A _curIndex
		// outside 0..3 would leave every tab unmarked.
		for(int i=0; i<4; i++)
			if(_curIndex == i)
			{
				ui_imvIndicators[i].setVisibility(View.VISIBLE);
				ui_txvIndicators[i].setTextColor(0xffe78b4a);
			}
			else
			{
				ui_imvIndicators[i].setVisibility(View.INVISIBLE);
				ui_txvIndicators[i].setTextColor(0xffa8a8a8);
			}
	}

	@Override
	public void onClick(View v) {
		// Each tab container moves the pager to the page with the same index as its indicator; the
		// close container ends the activity.
		switch(v.getId())
		{
		case R.id.fly_pricehelp_close:
			finish();
			break;
		case R.id.fly_pricehelp_scene:
			ui_pgrPriceHelp.setCurrentItem(0);
			break;
		case R.id.fly_pricehelp_upgrade:
			ui_pgrPriceHelp.setCurrentItem(1);
			break;
		case R.id.fly_pricehelp_thema:
			ui_pgrPriceHelp.setCurrentItem(2);
			break;
		case R.id.fly_pricehelp_myend:
			ui_pgrPriceHelp.setCurrentItem(3);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes the help; other keys go on to the system.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	private class PriceHelpFragmentAdapter extends FragmentStatePagerAdapter
	{
		public PriceHelpFragmentAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int arg0) {
			// Builds a new fragment on each call, and the page number travels in that fragment's
			// arguments.
			return new PriceHelpFragment(arg0);
		}

		@Override
		public int getCount() {
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return "title";
		}
		
		@Override
		public Parcelable saveState() {
			// Returning null means the pager stores no adapter state for these pages across
			// recreation.
			return null;
		}
	}

}
