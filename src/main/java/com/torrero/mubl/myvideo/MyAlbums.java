/*
 * Holds one album record built from the album list response, plus two client-side fields: a
 * selection flag that starts false and a random value from 0 to 2 that the edit grid uses to pick
 * a placeholder cover.
 */
package com.torrero.mubl.myvideo;

import java.util.Random;

public class MyAlbums {

	public int		_id;
	public int		_user_id;
	public String	_date_added;
	public String	_title;
	public int		_mubls;
	public int		_public;
	public int		_status;
	public int		_default;
	public String	_thumb;
	public Boolean	_isSelect;
	public int _rand;

	public MyAlbums(int id, int userid, String date_added, String title, int mubls, int pub, int status, int def, String thumb) {
		_id = id;
		_user_id = userid;
		_date_added = date_added;
		_title = title;
		// An empty title is replaced by a fixed placeholder title, so the grid never shows a blank
		// name; a null title would throw here.
		if( title.isEmpty() ) _title = "기본 앨범";
		_mubls = mubls;
		_public = pub;
		_status = status;
		_default = def;
		_thumb = thumb;
		_isSelect = false;
		_rand = new Random().nextInt(3);
	}

	public void setSelection(Boolean isSelect) {
		this._isSelect = isSelect;
	}
}
