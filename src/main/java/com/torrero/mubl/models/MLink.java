/*
 * Holder for a response status, progress, a link and a paid value.
 */
package com.torrero.mubl.models;

public class MLink {
    public int status; // response status
    public int progress;
    public String href;
    public int paid;
}
