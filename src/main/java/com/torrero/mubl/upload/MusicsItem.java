/*
 * Holds one listed track parsed from the API with its per-row state: a selection flag and a
 * playback state, both reset when the item is built.
 */
package com.torrero.mubl.upload;

class MusicsItem {
    public String _path;
    public String _title;
    public String _artist;
    public String _time;
    public int _id;
    public int _category_id;
    public String _category_name;

    public String _file;

    /**
     * 0 means stopped, 1 playing (pause icon and seek bar shown), 2 paused on the shared player.
     */
    public int _nPlay;
    public Boolean _isSelect;

    public MusicsItem(String path, String title, String artist, String time, int id, int cateid, String catename, String file) {
        _path = path;
        _title = title;
        _artist = artist;
        _time = time;
        _id = id;
        _category_id = cateid;
        _category_name = catename;
        _file = file;

        _isSelect = false;
        _nPlay = 0;
    }

    public void setSelection(Boolean sel) {
        _isSelect = sel;
    }

    public void setPlay(int play) {
        _nPlay = play;
    }
}
