/*
 * Hosts two tabs, saved projects and created videos, and swaps the matching child fragment into
 * lly_editingmain_fragments. _curFragIndex picks the tab. Every switch greys both tab titles, then
 * highlights the chosen title and shows its underbar, and replaces the child with a new instance.
 * A new video child is published in Commons.g_editingCreateVideoFragment straight away.
 * UpdateSavedFragment reloads the current child's data and needs the saved tab to be showing.
 */
package com.torrero.mubl.editing;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.main.MainActivity;

public class EditingMainFragment extends Fragment implements View.OnClickListener
{
	private View						ui_rootView 			= null;
	private MainActivity 				_activity				= null;
	
	public static final int				EDITING_FRAGMENT_SAVED	= 0;
	public static final int				EDITING_FRAGMENT_VIDEO	= 1;

	/**
	 * 0 selects saved and any other value selects video; the three-argument constructor sets the
	 * initial tab.
	 */
	public int							_curFragIndex			= 0;
	
	private TextView					ui_txvSavedTitle		= null;
	private TextView					ui_txvVideoTitle		= null;
	private ImageView					ui_imvSavedTitle		= null;
	private ImageView					ui_imvVideoTitle		= null;
	
	
	public EditingMainFragment()
	{
	}
	
	public EditingMainFragment(MainActivity activity)
	{
		_activity = activity;
	}
	
	public EditingMainFragment(MainActivity activity, int type)
	{
		_curFragIndex = type;
		
		_activity = activity;
		
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws.
		_activity = (MainActivity) activity;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ui_rootView = inflater.inflate(R.layout.main_editingmain_fragment, container, false);
		
		LoadLayout();
		
		return ui_rootView;
	}
	
	@Override
	public void onDestroyView()
	{
	  super.onDestroyView();
	  
	  if (ui_rootView != null) 
	  {
		  ViewGroup parentViewGroup = (ViewGroup) ui_rootView.getParent();
	        if (parentViewGroup != null) {
	        	parentViewGroup.removeView(ui_rootView);
	        }
	    }
	}
	
	private void LoadLayout()
	{
		FrameLayout fLayout = (FrameLayout)ui_rootView.findViewById(R.id.fly_editingmain_saved);
		fLayout.setOnClickListener(this);
		
		fLayout = (FrameLayout)ui_rootView.findViewById(R.id.fly_editingmain_video);
		fLayout.setOnClickListener(this);
		
		ui_txvSavedTitle = (TextView)ui_rootView.findViewById(R.id.txv_editingmain_saved);
		
		ui_txvVideoTitle = (TextView)ui_rootView.findViewById(R.id.txv_editingmain_video);
		
		ui_imvSavedTitle = (ImageView)ui_rootView.findViewById(R.id.imv_editingmain_saved_underbar);
		
		ui_imvVideoTitle = (ImageView)ui_rootView.findViewById(R.id.imv_editingmain_video_underbar);
		
		// Sets the tab look before the first child is placed, so both match the initial index.
		UpdateTitleView();
		ChangeFragment();
	}
	
	private void UpdateTitleView()
	{
		// Both tabs are reset first, so exactly one ends up highlighted.
		ui_txvSavedTitle.setTextColor(Color.GRAY);
		ui_txvVideoTitle.setTextColor(Color.GRAY);
		
		ui_imvSavedTitle.setVisibility(View.GONE);
		ui_imvVideoTitle.setVisibility(View.GONE);
		
		if (_curFragIndex == EDITING_FRAGMENT_SAVED)
		{
			ui_txvSavedTitle.setTextColor(Color.WHITE);
			ui_imvSavedTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			ui_txvVideoTitle.setTextColor(Color.WHITE);
			ui_imvVideoTitle.setVisibility(View.VISIBLE);
		}
		
	}
	
	public void onClick(View v) 
	{
	   if (v.getId() == R.id.fly_editingmain_saved)
	   {
		   // A tap on the tab already shown does nothing, so its child is not rebuilt.
		   if (_curFragIndex != EDITING_FRAGMENT_SAVED)
		   {
			   _curFragIndex = EDITING_FRAGMENT_SAVED;
			   UpdateTitleView();
			   ChangeFragment();
		   }
	   }
	   else if (v.getId() == R.id.fly_editingmain_video)
	   {
		   if (_curFragIndex != EDITING_FRAGMENT_VIDEO)
		   {
			   _curFragIndex = EDITING_FRAGMENT_VIDEO;
			   UpdateTitleView();
			   ChangeFragment();
		   }
	   }
	}
	
	public void ChangeFragment()
	{
		Fragment subFragment = null;
		
		// Each switch builds a new child, so a replaced child's state is lost.
		switch(_curFragIndex)
		{
		case EDITING_FRAGMENT_SAVED:
			subFragment = new EditingSavedFragment(_activity);
			break;
		case EDITING_FRAGMENT_VIDEO:
			subFragment = new EditingCreateVideoFragment(_activity);
			// Registered before the child's own onCreateView sets it again, so callers can reach
			// it at once.
			Commons.g_editingCreateVideoFragment = (EditingCreateVideoFragment)subFragment;
			break;
		}
		
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		
		transaction.replace(R.id.lly_editingmain_fragments, subFragment);

		// Commits even after the activity has saved its state; such a change can be lost if the
		// activity is restored.
		transaction.commitAllowingStateLoss();
	}
	
	public void ChangeFragmentToCreateVideo()
	{
		
		// Unlike a tab tap, this rebuilds the video child even when that tab is already shown.
		_curFragIndex = EDITING_FRAGMENT_VIDEO;
		   UpdateTitleView();
		   ChangeFragment();
	}
	
	public void UpdateSavedFragment()
	{
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.lly_editingmain_fragments);

		// The cast throws ClassCastException unless the saved tab's fragment is the current child.
		EditingSavedFragment editingFrg = (EditingSavedFragment) fragment;
		
		editingFrg.GetData();
	}
}
