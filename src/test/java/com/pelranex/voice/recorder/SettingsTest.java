/*
 * Checks that the settings screen shows each stored preference and its default, and that values
 * written into shared preferences reach the next recording. The tests write preferences with
 * TestBase.setPref, drive MainActivity or SettingActivity through Robolectric, and then read the
 * result back. They read it from the preference widgets, from the AudioRecord that the test
 * microphone captured, or from the MP3 frame headers of the finished file.
 */
package com.pelranex.voice.recorder;

import static com.android.misoundrecorder.SoundRecorderPreferenceActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** The settings screen and the settings' way into a recording. */
public class SettingsTest extends TestBase {
    /**
     * The order matters: gettersDefaultToWhatTheScreenShows pairs index i with the i-th getter in
     * its values array.
     */
    static final String[] LISTS = {"sample_rate", "audio_channels", "bit_rate", "audio_source", "tail_time"};

    static SettingActivity startSettings(Intent intent) {
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void settingsButtonOpensEverySettingWithItsValue() {
        // Only bit_rate is stored, so the summary check below uses a known value while the other
        // lists keep their defaults.
        setPref("bit_rate", "32");
        click(startMain(), R.id.img_bar_settings);
        // The settings button only fires an intent, so the test takes that intent and builds
        // SettingActivity from it by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = startSettings(intent);
        assertEquals("32 kbps", settings.findPreference("bit_rate").getSummary());
        for (String key : LISTS) {
            ListPreference list = (ListPreference) settings.findPreference(key);
            // Each summary must be the visible entry of the selected value, not the raw stored
            // string.
            assertEquals(list.getEntry(), list.getSummary());
        }
        assertFalse(((CheckBoxPreference) settings.findPreference("ogg_format")).isChecked());
    }

    @Test
    public void changedSettingsReachTheNextRecording() throws Exception {
        setPref("sample_rate", "22050");
        setPref("audio_channels", "2");
        setPref("bit_rate", "32");
        setPref("audio_source", "6");
        File file = record(startMain(), 1);
        // tone.record is the AudioRecord that the recorder opened, so these values show what the
        // preferences turned into.
        assertEquals(22050, tone.record.getSampleRate());
        assertEquals(2, tone.record.getChannelCount());
        assertEquals(6, tone.record.getAudioSource());
        int[] info = mp3Frames(file);
        // Index 2 is the bitrate from the first frame header.
        assertEquals(32, info[2]);
        assertEquals(1, mp3Seconds(file), 0.1);
    }

    @Test
    public void gettersDefaultToWhatTheScreenShows() {
        // The getters are read before the screen opens, so they return their own defaults. The
        // tail time is cast to int so that its text has no decimal part to compare.
        String[] values = {"" + getSampleRate(app), "" + getAudioChannels(app), "" + getBitRate(app), "" + getAudioSource(app), "" + (int) getTailTime(app)};
        boolean ogg = isOggFormat(app);
        SettingActivity settings = startSettings(null);
        for (int i = 0; i < LISTS.length; i++) {
            assertEquals(values[i], ((ListPreference) settings.findPreference(LISTS[i])).getValue());
        }
        assertEquals(ogg, ((CheckBoxPreference) settings.findPreference("ogg_format")).isChecked());
    }
}
