package com.android.misoundrecorder;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelranex.voice.recorder.R;

/**
 * Recording settings. The getters read the default SharedPreferences, with the defaults that
 * res/xml/preferences.xml shows. List values are stored as strings.
 */
public class SoundRecorderPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    private static String get(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static int getSampleRate(Context context) {
        return Integer.parseInt(get(context, "sample_rate", "44100"));
    }

    /**
     * 1 for mono, 2 for stereo.
     */
    public static int getAudioChannels(Context context) {
        return Integer.parseInt(get(context, "audio_channels", "1"));
    }

    /**
     * In kbps.
     */
    public static int getBitRate(Context context) {
        return Integer.parseInt(get(context, "bit_rate", "128"));
    }

    /**
     * A MediaRecorder.AudioSource value; 1 is the microphone.
     */
    public static int getAudioSource(Context context) {
        return Integer.parseInt(get(context, "audio_source", "1"));
    }

    /**
     * Seconds cut from the end of each recording.
     */
    public static float getTailTime(Context context) {
        return Float.parseFloat(get(context, "tail_time", "0"));
    }

    public static boolean isOggFormat(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ogg_format", false);
    }

    public static String getRecordDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";
    }
}
