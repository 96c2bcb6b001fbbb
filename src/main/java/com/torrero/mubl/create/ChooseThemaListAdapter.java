/*
 * Renders each theme row for the list in ChooseThemaFragment, binding an MThema's thumbnail, name,
 * track and price2 badge. getView inflates a row once, caches its child views in an ItemHolder
 * stored as the view tag, and reuses that row when it is recycled. LoadLayout then rebinds every
 * field, so values from a previous row do not carry over. _items is the list passed to the
 * ArrayAdapter base, and LoadLayout indexes it directly by position.
 */
package com.torrero.mubl.create;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.models.MThema;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ChooseThemaListAdapter extends ArrayAdapter<MThema> 
{
	private Context 			_context = null;
	private ArrayList<MThema> 	_items = null;
	ImageLoader 				imageLoader = MublApplication.getInstance().getImageLoader(); 
	
	public ChooseThemaListAdapter(Context context, int textViewResourceId, ArrayList<MThema> items) 
	{
		super(context, textViewResourceId, items);
		
		_context = context;
		_items = items;
	}

	public void setList(ArrayList<MThema> items)
	{
		_items = items;
	}
	
	public class ItemHolder 
	{
		public CornerNetImageView imvThumb = null;
		public FrameLayout flyCoin = null;
		public TextView txvCoin = null;
		public TextView txvTitle = null;
		public TextView txvArtist = null;
		public ImageView imvLockScreen = null;
		public ImageView imvLockKey = null;
		
		/**
		 * Spacer groups that LoadLayout shows or hides according to the row's position.
		 */
		private ViewGroup mVgTopMargin;
        private ViewGroup mVgBottomMargin;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		
		ItemHolder holder;
		// A recycled convertView already carries its ItemHolder tag, so the view lookups are
		// skipped.
		if (convertView == null) 
		{
			LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated with a null parent, which is why the class carries the lint
			// suppression.
			v = vi.inflate(R.layout.row_choosethema_item, null);
			
			holder = new ItemHolder();
			holder.imvThumb = (CornerNetImageView) v.findViewById(R.id.imv_thema_item_thumb);
			holder.txvTitle = (TextView) v.findViewById(R.id.txv_thema_item_title);
			holder.txvArtist = (TextView) v.findViewById(R.id.txv_thema_item_artist);
			holder.imvLockScreen = (ImageView) v.findViewById(R.id.iv_choosethema_lock_screen);
			holder.imvLockKey = (ImageView) v.findViewById(R.id.iv_choosethema_lock_key);
			holder.mVgTopMargin = (ViewGroup) v.findViewById(R.id.vg_top_margin);
            holder.mVgBottomMargin = (ViewGroup) v.findViewById(R.id.vg_bottom_margin);
            holder.flyCoin = (FrameLayout) v.findViewById(R.id.flv_choosethema_coin);
            holder.txvCoin = (TextView) v.findViewById(R.id.txv_choosethema_coin);
			
			v.setTag(holder);
		}
		else 
		{
			holder = (ItemHolder) convertView.getTag();
		}
		
		LoadLayout(position, holder);
	
		return v;
	}
	
	private void LoadLayout(int index, ItemHolder holder)
	{
		MThema packItem = _items.get(index);
		
		// image
		int nWidth, nHeight;
		// The thumbnail is sized to 337 by 135 dp converted to pixels, with corner rounding 5. Its
		// path is prefixed with the content host and stripped of spaces.
		nWidth = Commons.GetPixelValueFromDp(_context, 337);
		nHeight = Commons.GetPixelValueFromDp(_context, 135);
		holder.imvThumb.setSize(nWidth, nHeight);
		holder.imvThumb.setRound(5);
		String thumbpath = "http://content.example"+packItem.thumb;
		thumbpath = Commons.RemoveSpaceInString(thumbpath);
		holder.imvThumb.setImageUrl(thumbpath, imageLoader);
		
		// title
		holder.txvTitle.setText("");
		holder.txvTitle.setText(packItem.theme_name);
		
		// artist
		holder.txvArtist.setText("");
		holder.txvArtist.setText(packItem.track);
		
		// lock
		holder.imvLockScreen.setVisibility(View.GONE);
		// Both lock icons are hidden for every row; locked is not read here.
		holder.imvLockKey.setVisibility(View.GONE);
		
		// consider to first item and last item
        if (index == 0){
            holder.mVgTopMargin.setVisibility(View.GONE);
            holder.mVgBottomMargin.setVisibility(View.GONE);
        } else if (index == _items.size() - 1) {
            holder.mVgTopMargin.setVisibility(View.GONE);
            holder.mVgBottomMargin.setVisibility(View.VISIBLE);
        } else {
            holder.mVgTopMargin.setVisibility(View.GONE);
            holder.mVgBottomMargin.setVisibility(View.GONE);
        }
        
		// Price
		if(packItem.price2 != 0)
		{
			holder.flyCoin.setVisibility(View.VISIBLE);
			holder.txvCoin.setText( ""+packItem.price2 );
		}
		else
		{
			holder.flyCoin.setVisibility(View.GONE);
			holder.txvCoin.setText("");
		}
	}
}
