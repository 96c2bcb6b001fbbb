/*
 * Data holder for one entry: image, title, description, publish dates, owner's id, name and
 * avatar, album and theme ids, and status counts.
 */
package com.torrero.mubl.models;

public class MMubl {
	public int id;
	public String mubl_pid;
	public String image;
	public String title;
	public String description;
	public String date_publish;
	public String publish;
	public String date_added;
	
	public String user_id;
	public String avatar;
	public String username;
	
	public String album_id;
	public String theme_id;
	
	public int status;
	public int confirmed;
	public int comments;
}
