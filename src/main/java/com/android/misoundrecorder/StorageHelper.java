package com.android.misoundrecorder;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space where recordings go, and the encoding of the current recording.
 */
public class StorageHelper {
    private int bitRate;
    private int channels;
    private File file;
    private long maxSeconds = -1;

    /**
     * Free bytes on external storage, or -100000 when it is not mounted or can't be read.
     */
    public long getAvailableBytes() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return -100000;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            return -100000;
        }
    }

    /**
     * More than 1 MiB free.
     */
    public boolean hasDiskSpace() {
        return getAvailableBytes() > 1024 * 1024;
    }

    public void reset() {
        bitRate = 0;
        channels = 0;
        file = null;
        maxSeconds = -1;
    }

    public void setEncoding(int bitRate, int channels) {
        this.bitRate = bitRate;
        this.channels = channels;
    }

    public void setFileSizeLimit(File file, long seconds) {
        this.file = file;
        this.maxSeconds = seconds;
    }
}
