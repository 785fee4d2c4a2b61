/*
 * Intent action strings, extra keys and menu codes passed between the recordings list and the
 * player screen; the codes 1 to 3 match the positions of delete, rename and send in the row's
 * long-press menu.
 */
package com.pelranex.voice.recorder.model;

/**
 * Broadcasts between the recordings list (PlayerListAdapter) and PlayerActivity.
 */
public class ActionCode {
    public static final String UPDATE_ACTION = "com.pelranex.voice.recorder.action.UPDATE";
    public static final String MENU_ACTION = "com.pelranex.voice.recorder.action.MENU";
    public static final String EXTRA_MENU_ITEM = "menu_item";
    public static final String LOAD_COMPLETE = "load_complete";
    public static final String SELECT_FILE = "select_file";

    public static final int MENU_DELETE = 1;
    public static final int MENU_RENAME = 2;
    public static final int MENU_SEND = 3;
}
