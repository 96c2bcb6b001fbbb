/*
 * Plain data holder for one video being created, including its render percent and its uploaded and
 * total counts.
 */
package com.torrero.mubl.models;

public class MCreateVideo {
    public String mubl_id;
    public String project_id;
    public String thema_id;
    public String title;
    public String content;
    public int render_percent;
    public int uploaded_count;
    public int all_count;
    public int ROWID;
    public int state;
    public String thumb;
}
