/*
 * One entry in the recordings list, holding its file, whether it is the current one, and its
 * duration text. It is Serializable so a list of these can travel inside PlaybackData.
 */
package com.pelranex.voice.recorder.model;

import java.io.File;
import java.io.Serializable;

/**
 * One recording in the list. The duration text is filled in after the list shows.
 */
public class AudioFileItem implements Serializable {
    private File file;
    private boolean selected;
    /**
     * The only field with a setter, so it can be filled in after the item is built.
     */
    private String duration;
    private boolean playing;

    public AudioFileItem(File file, boolean selected, String duration, boolean playing) {
        this.file = file;
        this.selected = selected;
        this.duration = duration;
        this.playing = playing;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
