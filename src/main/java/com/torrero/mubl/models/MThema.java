/*
 * Data holder for a theme: ids, thumbnail and media, theme data and timing, music details, two
 * prices, publish and expiry dates, int fields for captions, titles, descriptions and
 * recommendation, status, and a locked flag.
 */
package com.torrero.mubl.models;

public class MThema {
	public int ROWID;
	public int id;
	public String thumb;
	public String media;
	public String theme_data;
	public String theme_id;
	public String time_info;
	public String track;
	public String title;
	public String description;
	public String content;
	public String theme_name;
	public String music_artist; // music artist name
	public String music_limit; // music play limit
	public String music_title; // music name
	public String theme_type;
	public int price1;
	public int price2;
	public String date_publish;
	public String date_expired;
	public int image_caption;
	public int text_title;
	public int text_description;
	public int recommended;
	public int status;
	public boolean locked; // check locked
}
