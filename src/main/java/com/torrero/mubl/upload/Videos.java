/*
 * One bucket row: the bucket name, how many videos it holds, and the first video's path.
 */
package com.torrero.mubl.upload;

	class Videos {
		public String	_bucket;
		public int		_cnt;
		public String	_path;
		
		public Videos( String bucket, int cnt, String path )
			{
			_bucket = bucket;
			_cnt = cnt;
			_path = path;
			}
		
		public void setCount( int cnt )
			{
			_cnt = cnt;
			}
	}
