/*
 * One theme item: a type code from the constants plus item fields that start null; type starts at
 * 0, equal to ITEM_TYPE_TEXT.
 */
package com.torrero.mubl.models;

public class MThemaItem {
	public static final int ITEM_TYPE_TEXT = 0;
	public static final int ITEM_TYPE_PHOTO = 1;
	public static final int ITEM_TYPE_VIDEO = 2;
	public static final int ITEM_TYPE_MUSIC = 3;
    public static final int ITEM_TYPE_MUSICLIBRARY = 4;

	public MTextItem txtItem = null;
	public MPhotoItem photoItem = null;
	public MVideoItem videoItem = null;
    public MMusicItem musicItem = null;
	public int type = 0;
	
}
