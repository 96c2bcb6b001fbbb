/*
 * One selectable video: file path, duration in milliseconds, and a selected flag that starts
 * false.
 */
package com.torrero.mubl.upload;

class VideoItem {
	public String _path;
	public long _duration;
	public Boolean _isSelect;
	
	public VideoItem( String path, long duration )
		{
		_path = path;
		_duration = duration;
		_isSelect = false;
		}

	public void setSelection( Boolean sel )
		{
		_isSelect = sel;
		}
	}
