/*
 * Holds one editing entry as public fields copied from the constructor's arguments, plus a
 * selection flag that callers change through setSelection.
 */
package com.torrero.mubl.editing;

class MyEditingItem {

	public int _id;
	public int _user_id;
	public String _mubl_pid;
	public int _theme_id;
	public String _date_added;
	public String _date_publish;
	public String _title;
	public String _description;
	public int _publish;
	public int _status;
	public String _thumb;
	public Boolean _isSelect;

	/**
	 * Constructor
	 * 
	 * @param theme_id
	 *            ,id,title,status,date_added,description,mubl_pid,userid,
	 *            publish,date_publish,thumb
	 */
	public MyEditingItem(int theme_id, int id, String title, int status,
			String date_added, String description, String mubl_pid, int userid,
			int publish, String date_publish, String thumb) {
		_id = id;
		_user_id = userid;
		_mubl_pid = mubl_pid;
		_theme_id = theme_id;
		_date_added = date_added;
		_date_publish = date_publish;
		_title = title;
		_description = description;
		_publish = publish;
		_status = status;
		_thumb = thumb;

		// Every new item starts unselected, whatever the other arguments are.
		_isSelect = false;
	}

	public void setSelection(Boolean isSelect) {
		this._isSelect = isSelect;
	}
}
