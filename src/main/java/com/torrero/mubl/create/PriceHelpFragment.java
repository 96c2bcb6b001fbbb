/*
 * Supplies one page view for the price help pager. It inflates a single layout and sets its
 * image's background to one of four help drawables. Its startActivity also adds a fade transition
 * to any activity it launches.
 */
package com.torrero.mubl.create;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrero.mubl.R;

/**
 * Shows one help image, picked by the page number given at construction (kept in the arguments, so
 * that a recreated page shows the same image).
 */
public class PriceHelpFragment extends Fragment {
	private ImageView				ui_imvHelp;
	private int _pageNum = 0;
	
	/**
	 * The empty constructor lets the framework recreate the fragment; the page number then comes
	 * back from the kept arguments, not from a field.
	 */
	public PriceHelpFragment()
	{
	}
	
	public PriceHelpFragment(int num)
	{
		Bundle args = new Bundle();
		args.putInt("page", num);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.price_help_fragment, container, false);
		
		ui_imvHelp = (ImageView) v.findViewById(R.id.imv_pricehelp_img);
		_pageNum = getArguments().getInt("page");
		
		// Page numbers 0 to 3 pick help1 to help4; any other number leaves the image without a
		// background.
		switch(_pageNum)
		{
		case 0:
			ui_imvHelp.setBackgroundResource(R.drawable.help1);
			break;
		case 1:
			ui_imvHelp.setBackgroundResource(R.drawable.help2);
			break;
		case 2:
			ui_imvHelp.setBackgroundResource(R.drawable.help3);
			break;
		case 3:
			ui_imvHelp.setBackgroundResource(R.drawable.help4);
			break;
		}
		
		return v;
	}
	@Override
	public void startActivity(Intent intent) 
	{ 
	    super.startActivity(intent);
	    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
