package com.pelranex.voice.recorder.util;

import java.io.File;
import java.util.Locale;

public class FileUtil {

    /**
     * Renames dir + oldName to dir + newName; both names start with "/".
     */
    public static boolean renameFile(String dir, String oldName, String newName) {
        return new File(dir + oldName).renameTo(new File(dir + newName));
    }

    /**
     * "MM:SS", or "HH:MM:SS" over an hour. Example: 3725 gives "01:02:05".
     */
    public static String formatTime(int seconds) {
        if (seconds > 3600) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
