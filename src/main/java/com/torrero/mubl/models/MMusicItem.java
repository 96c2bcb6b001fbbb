package com.torrero.mubl.models;

/**
 * String fields default to "" and can be read without null checks. time defaults to 0.
 */
public class MMusicItem {
    public String music = "";// music name
    public String type = "";
    public String descryption = "";// music descryption
    public String limit = "";// music limit
    public double time = 0;
}
