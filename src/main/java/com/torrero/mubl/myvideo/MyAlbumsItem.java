/*
 * Holds one item record inside an album, with ids, dates, title, description, comment count, image
 * path and status copied as given. It also has a selection flag that starts false and changes only
 * through setSelection or direct field writes.
 */
package com.torrero.mubl.myvideo;

class MyAlbumsItem {
	
	public int _id;
	public int _user_id;
	public int _album_id;
	public String _mubl_pid;
	public int _theme_id;
	public String _date_added;
	public String _date_publish;
	public String _title;
	public String _description;
	public int _comments;
	public String _imagePath;
	public int _status;
	/**
	 * This flag is not part of the record data; it tracks whether the item is selected on screen.
	 */
	public Boolean _isSelect;
	
	public MyAlbumsItem(int id, int userid, int album_id, String mubl_pid, int theme_id, String date_added, String date_publish, String title, String description, int comments, String imagePath, int status) {
		_id = id;
		_user_id = userid;
		_album_id = album_id;
		_mubl_pid = mubl_pid;
		_theme_id = theme_id;
		_date_added = date_added;
		_date_publish = date_publish;
		_title = title;
		_description = description;
		_comments = comments;
		_imagePath = imagePath;
		_status = status;
		_isSelect = false;
	}
	
	public void setSelection(Boolean isSelect) {
		this._isSelect = isSelect;
	}
	
}
