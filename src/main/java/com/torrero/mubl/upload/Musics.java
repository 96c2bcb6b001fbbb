/*
 * Holds an id, a name and a path together as one plain record.
 */
package com.torrero.mubl.upload;

class Musics {
    public int _id;
    public String _name;
    public String _path;

    public Musics(int id, String name, String path) {
        _id = id;
        _name = name;
        _path = path;
    }
}
