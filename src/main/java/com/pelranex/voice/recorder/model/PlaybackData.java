/*
 * Pairs the recordings list with the index of the file to play first. The list reference is stored
 * as given, and the position indexes into it.
 */
package com.pelranex.voice.recorder.model;

import java.io.Serializable;
import java.util.List;

/**
 * The list and the chosen position, handed to FilePlayActivity.
 */
public class PlaybackData implements Serializable {
    private List<AudioFileItem> files;
    private int position;

    public PlaybackData(List<AudioFileItem> files, int position) {
        this.files = files;
        this.position = position;
    }

    public List<AudioFileItem> getFiles() {
        return files;
    }

    public int getPosition() {
        return position;
    }
}
