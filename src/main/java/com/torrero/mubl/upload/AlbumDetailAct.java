/*
 * Shows the selected images from the "images" intent extra as swipeable pages under a title bar
 * that reads position/total. The user can drop the current image from the selection, and the
 * activity returns the whole list with updated flags. widget() builds the pages and the adapter
 * before listener() wires them, because the listener step walks the page list. Each page is an
 * AlbumDetailFrag whose image taps come back here to slide the title bar in or out. The selected
 * list holds the same AlbumItem objects as the full list, so clearing a flag on one shows up in
 * the result.
 */
package com.torrero.mubl.upload;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrero.mubl.BasePagerAdapter;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;

import java.util.ArrayList;

/**
 * 앨범 상세보기 엑티비티
 */
public class AlbumDetailAct extends StandardActivity implements View.OnClickListener, Animation.AnimationListener {
	private FrameLayout mTitleBarLyt;
	private Button mBackBtn;
	private TextView mTitleTxtV;
	private Button mRemoveBtn;
	
	private Animation mDropInAnim;
	private Animation mUpOutAnim;
	
	/**
	 * Set while the matching title-bar animation runs, so a second tap cannot restart it midway.
	 */
	private boolean mBlockUpOutAnim;
	private boolean mBlockDropInAnim;
	
	private ViewPager mPagerVPgr;
	private BasePagerAdapter mAdapter;
	
	private ArrayList<AlbumItem> mImageList;
	private ArrayList<AlbumItem> mSelectedImageList;
	
	private ArrayList<Fragment> mPageList;
	
	/**
	 * Zero-based index of the shown page. The page-change listener updates it and updateCount
	 * shows it one-based.
	 */
	private int mPageIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_detail);
		
		widget();
		anim();
		listener();
	}
	
	private void widget() {
		mTitleBarLyt = (FrameLayout)findViewById(R.id.lyt_title_bar);
		mBackBtn = (Button)findViewById(R.id.btn_back);
		mTitleTxtV = (TextView)findViewById(R.id.txtv_title);
		mRemoveBtn = (Button)findViewById(R.id.btn_ok);
		mPagerVPgr = (ViewPager)findViewById(R.id.vpgr_pager);
		
		mBackBtn.setText(R.string.str_back);
		mRemoveBtn.setText(R.string.album_detail_remove);
		mTitleTxtV.setTextColor(Color.WHITE);
		
		setSelectedImageList();
		updateCount();
	}
	
	private void anim() {
		mDropInAnim = AnimationUtils.loadAnimation(this, R.anim.album_detail_title_bar_drop_in);
		mUpOutAnim = AnimationUtils.loadAnimation(this, R.anim.album_detail_title_bar_up_out);
	}
	
	private void listener() {
		mBackBtn.setOnClickListener(this);
		mRemoveBtn.setOnClickListener(this);
		mDropInAnim.setAnimationListener(this);
		mUpOutAnim.setAnimationListener(this);
		
		mPagerVPgr.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				mPageIndex = index;
				updateCount();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		int size = mPageList.size();
		
		// Every page routes its image taps to this activity's onClick, where imgv_image toggles
		// the title bar.
		for (int i = 0; i < size; i++)
			((AlbumDetailFrag)mPageList.get(i)).setListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithResult();
			break;
		case R.id.btn_ok:
			// With one page left, remove finishes with the current flags instead of emptying the
			// pager, so that last image stays selected.
			if (mPageList.size() == 1)
				finishWithResult();
			else
				removeImage(mPageIndex);
			break;
		case R.id.imgv_image:
			showHideTitleBar();
			break;
		}
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		// Raises the block flag for whichever title-bar animation started.
		if (animation == mDropInAnim)
			mBlockDropInAnim = true;
		else if (animation == mUpOutAnim)
			mBlockUpOutAnim = true;
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The final visibility is applied only when the animation ends. The bar therefore stays
		// VISIBLE while sliding out, and a tap during the slide hits the blocked hide path.
		if (animation == mDropInAnim) {
			mTitleBarLyt.setVisibility(View.VISIBLE);
			mBlockDropInAnim = false;
		} else if (animation == mUpOutAnim) {
			mTitleBarLyt.setVisibility(View.GONE);
			mBlockUpOutAnim = false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<AlbumItem> getImageListFromIntent() {
		return (ArrayList<AlbumItem>)getIntent().getSerializableExtra("images");
	}
	
	/**
	 * Keeps only flagged items, in their original order, as the same object references rather than
	 * copies.
	 */
	private ArrayList<AlbumItem> getSelectedImageList(ArrayList<AlbumItem> imageList) {
		ArrayList<AlbumItem> selectedImageList = new ArrayList<AlbumItem>();
		int size = imageList.size();
		
		for (int i = 0; i < size; i++) {
			AlbumItem image = imageList.get(i);
			
			if (image._isSelect)
				selectedImageList.add(image);
		}
		
		return selectedImageList;
	}
	
	private void setSelectedImageList() {
		mImageList = getImageListFromIntent();
		mSelectedImageList = getSelectedImageList(mImageList);
		
		mPageList = getPageList(mSelectedImageList.size());
		setImages(mPageList, mSelectedImageList);
		
		mPagerVPgr.setAdapter(new BasePagerAdapter(getSupportFragmentManager(), mPageList));
	}
	
	/**
	 * Pages hold no fixed image, so the last fragment is dropped and the remaining paths are
	 * reassigned in order once the removed item is unflagged and filtered out. Example: with 3
	 * pages and index 2, the page list shrinks to 2, the check 2 <= 2 moves index to 1, and the
	 * pager shows page 1.
	 */
	private void removeImage(int index) {
		PagerAdapter adapter = mPagerVPgr.getAdapter();
		((AlbumDetailFrag)mPageList.get(index)).destroyItem(adapter, index);
		
		mPageList.remove(mPageList.size() - 1);
		mPagerVPgr.getAdapter().notifyDataSetChanged();
		// A fresh adapter makes the pager rebuild its pages from the shortened list.
		mPagerVPgr.setAdapter(new BasePagerAdapter(getSupportFragmentManager(), mPageList));
		
		// Clearing the flag on the shared object also marks it unselected in mImageList, which
		// finishWithResult returns.
		mSelectedImageList.get(index)._isSelect = false;
		
		ArrayList<AlbumItem> previousSelectedList = mSelectedImageList;
		mSelectedImageList = null;
		mSelectedImageList = getSelectedImageList(previousSelectedList);
		
		setImages(mPageList, mSelectedImageList);
		
		if (mPageList.size() <= index)
			index--;
		
		if (index >= 0)
			mPagerVPgr.setCurrentItem(index);
		
		updateCount();
	}
	
	private ArrayList<Fragment> getPageList(int size) {
		ArrayList<Fragment> pageList = new ArrayList<Fragment>();
		
		for (int i = 0; i < size; i++)
			pageList.add(new AlbumDetailFrag());
		
		return pageList;
	}
	
	/**
	 * Assigns the i-th path to the i-th page; the page list must be at least as long as the image
	 * list.
	 */
	private void setImages(ArrayList<Fragment> pageList, ArrayList<AlbumItem> imageList) {
		int size = imageList.size();
		
		for (int i = 0; i < size; i++) {
			((AlbumDetailFrag)pageList.get(i)).setImage(imageList.get(i)._path);
		}
	}
	
	private void showHideTitleBar() {
		switch (mTitleBarLyt.getVisibility()) {
		case View.VISIBLE:
			hideTitleBar();
			break;
		case View.GONE:
			showTitleBar();
			break;
		}
	}
	
	private void showTitleBar() {
		if (!mBlockDropInAnim) {
			mTitleBarLyt.setVisibility(View.VISIBLE); // a GONE view never runs its animation
			mTitleBarLyt.startAnimation(mDropInAnim);
		}
	}
	
	private void hideTitleBar() {
		if (!mBlockUpOutAnim)
			mTitleBarLyt.startAnimation(mUpOutAnim);
	}
	
	private void updateCount() {
		// Example: page index 0 of 3 pages shows 1/3.
		mTitleTxtV.setText((mPageIndex + 1) + "/" + mPageList.size());
	}
	
	/**
	 * Returns the full list, selected and unselected items alike, under the same "images" key it
	 * was read from.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		
		intent.putExtra("images", mImageList);
		setResult(RESULT_OK, intent);
		
		finish();
	}
}
