package com.torrero.mubl.models;

/**
 * The video the trim screen plays.
 */
public class VideoPlayerState {
    private String filename;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
