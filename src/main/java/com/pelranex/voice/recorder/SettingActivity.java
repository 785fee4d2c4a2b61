package com.pelranex.voice.recorder;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

/**
 * The settings screen opened from the record screen; the same as SoundRecorderPreferenceActivity.
 */
public class SettingActivity extends SoundRecorderPreferenceActivity {
}
