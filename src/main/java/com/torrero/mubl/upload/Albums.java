/*
 * Plain record of a bucket name, an image count and a path; only the count changes after
 * construction.
 */
package com.torrero.mubl.upload;

class Albums {
	public String _bucket;
	public int _cnt;
	public String _path;
	
	public Albums(String bkt,int cnt,String data)
	{
		this._bucket = bkt;
		this._cnt = cnt;
		this._path = data;
	}

	public void setCount(int cnt) {
		this._cnt = cnt;
	}

}
