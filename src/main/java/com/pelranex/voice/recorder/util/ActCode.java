package com.pelranex.voice.recorder.util;

/**
 * States of the record screen (MainActivity.updateUiForState) and the broadcast that reports a
 * rename or delete of the recorder's current file.
 */
public class ActCode {
    public static final int CODE_RECORD_INIT = 0;
    public static final int CODE_RECORDING_START = 1;
    public static final int CODE_RECORDING_STOP = 2;
    public static final int CODE_MEDIA_PLAYING = 3;
    public static final int CODE_MEDIA_STOPED = 4;
    public static final int CODE_MENU_DELETE_FILE = 5;
    public static final int CODE_RENAME_FILE = 6;

    public static final String ACTION_FILE_NAME = "com.pelranex.voice.recorder.action.FILE_NAME";
    /**
     * The current file's new path, or "" when it was deleted.
     */
    public static final String FILE_NAME = "file_name";
}
