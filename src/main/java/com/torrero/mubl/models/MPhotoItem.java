/*
 * Photo with caption text, a source, a width and a height; the caption defaults to empty.
 */
package com.torrero.mubl.models;

public class MPhotoItem {
    public String text = "";// image text
    public String src;
    public int width;
    public int height;
}
