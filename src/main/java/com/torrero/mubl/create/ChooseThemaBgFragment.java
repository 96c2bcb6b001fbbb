/*
 * Hosts a two-tab theme picker: tapping the free or paid header swaps a child fragment into the
 * content container and restyles the headers. The selected tab lives in _curFragIndex.
 * UpdateTitleView reads it to highlight one header, and ChangeFragment reads it to build either a
 * ChooseThemaFragment or a ChooseThemaPurchaseFragment. Tapping the tab that is already selected
 * asks the current child to reload its whole theme list instead of rebuilding it. LoadLayout must
 * run after the root view is inflated, because it binds the header views that UpdateTitleView then
 * dereferences.
 */
package com.torrero.mubl.create;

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
import com.torrero.mubl.main.MainActivity;

public class ChooseThemaBgFragment extends Fragment implements View.OnClickListener
{
	private View					ui_rootView				= null;
	/**
	 * Set by the one-argument constructor and set again in onAttach. It is passed to each child
	 * fragment that ChangeFragment creates.
	 */
	private MainActivity 			_activity				= null;
	/**
	 * Index of the shown tab, one of the two constants below. It starts at free, so the first
	 * layout shows the free list.
	 */
	private int						_curFragIndex			= 0;
	private static final int		CTHEMA_FRAGMENT_FREE	= 0;
	private static final int		CTHEMA_FRAGMENT_CHARGE	= 1;
	
	private TextView				ui_txvFreeTitle			= null;
	private TextView				ui_txvChargeTitle		= null;
	private ImageView				ui_imvFreeTitle			= null;
	private ImageView				ui_imvChargeTitle		= null;
	
	/**
	 * Last created child of each kind. It is kept so that a repeat tap on its header can call
	 * UpdateWholeThemaList.
	 */
	private ChooseThemaFragment		_chooseThemaFrag		= null;
	private ChooseThemaPurchaseFragment _chooseThemaPurchFrag	= null;
	
	/**
	 * No-argument constructor; _activity stays null until onAttach casts the host.
	 */
	public ChooseThemaBgFragment()
	{
	}
	
	public ChooseThemaBgFragment(MainActivity activity)
	{
		super();
		
		_activity = activity;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		_activity = (MainActivity) activity;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		ui_rootView = inflater.inflate(R.layout.main_choosethema_bg_fragment, container, false);

		LoadLayout();
        
		return ui_rootView;
    }
    
    @Override
    public void onDestroyView() 
    {
        super.onDestroyView();
        
        // On view teardown the root view is removed from its parent if it is still attached.
        if (ui_rootView != null) 
        {
            ViewGroup parentViewGroup = (ViewGroup) ui_rootView.getParent();
            if (parentViewGroup != null) 
            {
            	parentViewGroup.removeView(ui_rootView);
            }
        }
    }
	
    /****************************************************************************************************/
	/**************************************** Load Layout ***********************************************/
	private void LoadLayout()
	{
		// Both header frames send their clicks to onClick, which tells them apart by view id.
		FrameLayout fLayout = (FrameLayout)ui_rootView.findViewById(R.id.fly_cthemabg_free);
		fLayout.setOnClickListener(this);
		FrameLayout fLayout1 = (FrameLayout)ui_rootView.findViewById(R.id.fly_cthemabg_charge);
		fLayout1.setOnClickListener(this);
		ui_txvFreeTitle = (TextView)ui_rootView.findViewById(R.id.txv_cthemabg_free);
		ui_txvChargeTitle = (TextView)ui_rootView.findViewById(R.id.txv_cthemabg_charge);
		ui_imvFreeTitle = (ImageView)ui_rootView.findViewById(R.id.imv_cthemabg_free_underbar);
		ui_imvChargeTitle = (ImageView)ui_rootView.findViewById(R.id.imv_cthemabg_charge_underbar);
		
		// Update Title ImageView
		UpdateTitleView();
		
		// Initial Fragment
		ChangeFragment();
	}
	
	/**************************************************************************/
	/************************** Update Title View *****************************/
	private void UpdateTitleView()
	{
		// Both headers are first reset to gray with a hidden underbar, then only the selected one
		// is highlighted. Any index other than free is treated as the paid tab.
		ui_txvFreeTitle.setTextColor(Color.GRAY);
		ui_txvChargeTitle.setTextColor(Color.GRAY);
		ui_imvFreeTitle.setVisibility(View.GONE);
		ui_imvChargeTitle.setVisibility(View.GONE);
		
		if(_curFragIndex == CTHEMA_FRAGMENT_FREE)
		{
			ui_txvFreeTitle.setTextColor(Color.WHITE);
			ui_imvFreeTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			ui_txvChargeTitle.setTextColor(Color.WHITE);
			ui_imvChargeTitle.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		// A tap on the current tab reloads its list instead of recreating it. Example: tapping
		// free while on free calls UpdateWholeThemaList on the existing free child. Tapping paid
		// while on free sets the index to 1, restyles the headers and replaces the child.
		if(v.getId() == R.id.fly_cthemabg_free)
		{
			if(_curFragIndex != CTHEMA_FRAGMENT_FREE)
			{
				_curFragIndex = CTHEMA_FRAGMENT_FREE;
				
				UpdateTitleView();
				ChangeFragment();
			}
			else
			{
				if(_chooseThemaFrag != null)
					_chooseThemaFrag.UpdateWholeThemaList();
			}
		}
		else if(v.getId() == R.id.fly_cthemabg_charge)
		{
			if(_curFragIndex != CTHEMA_FRAGMENT_CHARGE)
			{
				_curFragIndex = CTHEMA_FRAGMENT_CHARGE;
				
				UpdateTitleView();
				ChangeFragment();
			}
			else
			{
				if(_chooseThemaPurchFrag != null)
					_chooseThemaPurchFrag.UpdateWholeThemaList();
			}
		}
	}
	
	/**************************************************************************/
	/************************** Change Fragment*******************************/
	/** changeFragment */
	public void ChangeFragment()
	{
		Fragment newFragment = null;
		
		switch(_curFragIndex)
		{
		case CTHEMA_FRAGMENT_FREE:
			// A new child is built on every switch, so switching tabs fetches its data from the
			// server again.
			newFragment = new ChooseThemaFragment(_activity);
			_chooseThemaFrag = (ChooseThemaFragment) newFragment;
			break;
		case CTHEMA_FRAGMENT_CHARGE:
			newFragment = new ChooseThemaPurchaseFragment(_activity);
			_chooseThemaPurchFrag = (ChooseThemaPurchaseFragment) newFragment;
			break;
		}
		
		// The child fragment manager keeps the list fragment inside this fragment's container, and
		// replace drops whichever child was there. commitAllowingStateLoss lets the swap go
		// through even after state has been saved.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		transaction.replace(R.id.lly_cthemabg_fragments, newFragment);

		transaction.commitAllowingStateLoss();
	}
}
