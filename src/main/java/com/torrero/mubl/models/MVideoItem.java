package com.torrero.mubl.models;

/**
 * The times are floats that default to 0. src defaults to "", but thumbpath stays null until it is
 * set.
 */
public class MVideoItem {
    public String src = "";// video path
    public float duration = 0;// video playing time
    public float origin_duration = 0; // video original duration time
    public float start = 0; // video playing start pos
    public String thumbpath;
    public boolean play_audio = false;//play video audio
    public boolean preparing = false; // check video preparing done.
}
