/*
 * Pair of text and subtext, both empty rather than null by default.
 */
package com.torrero.mubl.models;

public class MTextItem {
    public String text = "";
    public String subtext = "";
}
