/*
 * Data holder for a user account: id, name, email, social flags, avatar URLs, content counts,
 * admin value and a notification setting.
 */
package com.torrero.mubl.models;

public class MUser {
    public int user_id;
    public String user_name;
    public String email;
    public boolean sns_facebook;
    public boolean sns_twitter;
    public String avatar_small_url;
    public String avatar_medium_url;
    public boolean avatar_isset;
    public int mubls;
    public int albums;
    public int comments;
    public int editing;
    public int is_admin;
    public int notification_converting_complete;
}
