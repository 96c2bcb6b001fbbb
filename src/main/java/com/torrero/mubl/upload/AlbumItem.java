/*
 * Serializable image entry holding a file path and a selection flag that starts false.
 */
package com.torrero.mubl.upload;

import java.io.Serializable;

class AlbumItem implements Serializable {
	
	public String _path;
	public Boolean _isSelect;
	
	public AlbumItem(String path) {
		_path = path;
		_isSelect = false;
	}
	
	public void setSelection(Boolean selected) {
		_isSelect = selected;
	}
}
