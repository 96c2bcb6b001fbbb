/*
 * Category with an id, a name and a thumbnail.
 */
package com.torrero.mubl.models;

public class MThemaCategory {
	public int id;
	public String name;
	public String thumb;
}
