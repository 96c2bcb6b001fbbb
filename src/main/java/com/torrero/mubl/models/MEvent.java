/*
 * Data holder for an event's key, type, command, progress, content, file name and time; toString
 * prints these with data always shown as null.
 */
package com.torrero.mubl.models;

public class MEvent {
    public String key;
    public String type;
    public String cmd;
    public String progress;
    public String content;
    public String filename;
    public Integer when;
    public int id;

    @Override
    public String toString(){
        return "{key: "+key+", type: "+type+", cmd: "+cmd+", progress: "+progress+", content:"+content+", filename:"+filename+", data: null, when:"+when+"}";
    }
}
