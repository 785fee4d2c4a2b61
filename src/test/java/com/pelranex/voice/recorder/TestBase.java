/*
 * Sets up the shared device for every Robolectric test and gives helpers to drive the UI and to
 * check the audio files made. Before each test, permissions are granted, storage is mounted with
 * free blocks, and every AudioRecord gets Tone as its source. After each test, the static
 * recorder, service, timer and broadcast state are reset. Tests press the record button, feed a
 * set number of seconds, and press it again. The file is then checked by walking MP3 frame headers
 * or by decoding Ogg Vorbis or MP3 audio to get sample counts and RMS levels.
 */
package com.pelranex.voice.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import com.github.axet.libogg.Jogg_packet;
import com.github.axet.libogg.Jogg_page;
import com.github.axet.libogg.Jogg_stream_state;
import com.github.axet.libogg.Jogg_sync_state;
import com.github.axet.libvorbis.Jvorbis_block;
import com.github.axet.libvorbis.Jvorbis_comment;
import com.github.axet.libvorbis.Jvorbis_dsp_state;
import com.github.axet.libvorbis.Jvorbis_info;
import com.github.axet.libvorbis.Jvorbis_pcm;

import de.sciss.jump3r.lowlevel.LameDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Timer;

/** Shared set-up: permissions granted, storage mounted with 2 GB free, a test microphone. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * These are the standard Layer III bitrate tables in kbps, indexed by the header's 4-bit
     * bitrate field. MPEG1_KBPS is used when the version field is 3, and MPEG2_KBPS for the other
     * versions.
     */
    static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    Application app;
    File recordDir;
    final Tone tone = new Tone();

    /** Test microphone: a 440 Hz sine; it gives only the samples fed to it. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Set by the source provider each time an AudioRecord asks for a source, so the rate and
         * channel count below follow the recorder's settings.
         */
        volatile AudioRecord record;
        /**
         * Shorts still to hand out, counted over all channels.
         */
        volatile long budget;
        /**
         * True once a read has found the budget empty, which means the recorder has come back for
         * more after taking everything.
         */
        volatile boolean starved;
        volatile int amplitude = 8000;
        /**
         * When non-zero, every read returns this value unchanged in place of samples.
         */
        volatile int error;
        long t;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            if (error != 0) return error;
            if (budget <= 0) {
                starved = true;
                sleep(2);
                // Sleeping before returning 0 keeps the recorder's read loop from spinning while
                // it waits for a feed.
                return 0;
            }
            starved = false;
            int n = (int) Math.min(size, budget);
            for (int i = 0; i < n; i++) {
                // Dividing t by the channel count gives interleaved channels the same value at
                // each instant. For example, with stereo, t = 0 and 1 both give time step 0.
                buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * (t++ / record.getChannelCount()) / record.getSampleRate()));
            }
            budget -= n;
            return n;
        }

        /** Gives seconds of sound and waits until the recorder has taken all of it. */
        void feed(double seconds) {
            // For example, 1 s at 22050 Hz in stereo gives 44100 shorts.
            budget = (long) (seconds * record.getSampleRate()) * record.getChannelCount();
            // Waits up to 5000 turns of 2 ms for the budget to drain and for a later read to find
            // it empty.
            for (int i = 0; i < 5000 && (budget > 0 || !starved); i++) sleep(2);
            assertTrue("recorder took the samples", budget <= 0 && starved);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeBlocks(500000);
        recordDir = new File(SoundRecorderPreferenceActivity.getRecordDir(app));
        recordDir.mkdirs();
        ShadowAudioRecord.setSourceProvider(r -> {
            tone.record = r;
            return tone;
        });
    }

    @After
    public void tearDownStatics() throws Exception {
        // The recorder, the service fields and the timer are static and outlive the per-test
        // application, so they are reset here. Otherwise a recording or a file path would leak
        // into the next test.
        new Recorder(app).stop();
        RecorderService.setFilePath(null);
        RecorderService.recordedSeconds = 0;
        ShadowAudioRecord.clearSource();
        Timer timer = (Timer) field(MainActivity.class, "recordTimer").get(null);
        if (timer != null) timer.cancel();
        // Clearing the singleton makes the next test build a new LocalBroadcastManager for its own
        // application.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Free space in 4096-byte blocks. */
    static void freeBlocks(int blocks) {
        // With 500000 blocks of 4096 bytes, about 2 GB are free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, blocks, blocks);
    }

    void setPref(String key, String value) {
        // commit() writes at once, so an activity started right after reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    static void idle() {
        // Runs the posted main-thread work so that clicks and starts take effect before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types a name into the rename dialog and presses OK. */
    static void renameTo(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Records seconds of tone with the record button and returns the finished file. */
    File record(MainActivity activity, double seconds) {
        click(activity, R.id.btn_record);
        tone.feed(seconds);
        click(activity, R.id.btn_record);
        // The service keeps the path of the last file, which setFilePath(null) clears in
        // tear-down.
        return new File(RecorderService.getFilePath());
    }

    /** {frames, sample rate, kbps, samples per frame} of an MP3 made only of Layer III frames. */
    static int[] mp3Frames(File file) throws Exception {
        byte[] d = Files.readAllBytes(file.toPath());
        int[] info = null;
        int pos = 0;
        int frames = 0;
        while (pos + 4 <= d.length) {
            // The 4 header bytes are joined big-endian. Sync is the top 11 bits, version is bits
            // 19-20, layer is bits 17-18, bitrate index is bits 12-15, rate index is bits 10-11
            // and padding is bit 9.
            int h = ((d[pos] & 255) << 24) | ((d[pos + 1] & 255) << 16) | ((d[pos + 2] & 255) << 8) | (d[pos + 3] & 255);
            assertEquals("frame sync at " + pos, 0x7FF, h >>> 21);
            assertEquals("layer III", 1, (h >> 17) & 3);
            int version = (h >> 19) & 3;
            int kbps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[(h >> 12) & 15];
            // The rate is halved for version 2 (MPEG-2) and quartered for other non-3 versions, so
            // index 1 at version 2 gives 24000.
            int rate = new int[]{44100, 48000, 32000}[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int samples = version == 3 ? 1152 : 576;
            if (info == null) info = new int[]{0, rate, kbps, samples};
            // Frame length in bytes is samples/8 × bitrate / rate, plus one padding byte. For
            // example, MPEG-2 at 32 kbps and 22050 Hz gives 72 × 32000 / 22050 = 104 bytes.
            pos += samples / 8 * kbps * 1000 / rate + ((h >> 9) & 1);
            frames++;
        }
        // Only the first frame's rate, bitrate and samples per frame are kept, and the frame count
        // is filled in last.
        info[0] = frames;
        return info;
    }

    static double mp3Seconds(File file) throws Exception {
        int[] info = mp3Frames(file);
        // For example, 39 frames × 576 samples / 22050 Hz ≈ 1.02 s.
        return (double) info[0] * info[3] / info[1];
    }

    /** {samples of the first channel, their RMS} of an Ogg Vorbis file, decoded with jvorbis. */
    static double[] oggDecode(File file) throws Exception {
        byte[] d = Files.readAllBytes(file.toPath());
        Jogg_sync_state sync = new Jogg_sync_state();
        sync.ogg_sync_init();
        // The whole file goes into the sync buffer in one write, so the page loop below sees every
        // page without reading again.
        int at = sync.ogg_sync_buffer(d.length);
        System.arraycopy(d, 0, sync.data, at, d.length);
        sync.ogg_sync_wrote(d.length);
        Jogg_stream_state stream = new Jogg_stream_state();
        Jogg_page page = new Jogg_page();
        Jogg_packet packet = new Jogg_packet();
        Jvorbis_info info = new Jvorbis_info();
        info.vorbis_info_init();
        Jvorbis_comment comment = new Jvorbis_comment();
        comment.vorbis_comment_init();
        Jvorbis_dsp_state dsp = new Jvorbis_dsp_state();
        Jvorbis_block block = new Jvorbis_block();
        int headers = 0;
        double sum = 0;
        long n = 0;
        while (sync.ogg_sync_pageout(page) == 1) {
            // Only the beginning-of-stream page starts the logical stream, using its serial
            // number.
            if (page.ogg_page_bos()) stream.ogg_stream_init(page.ogg_page_serialno());
            stream.ogg_stream_pagein(page);
            while (stream.ogg_stream_packetout(packet) == 1) {
                // The first three packets are the Vorbis identification, comment and setup
                // headers. Synthesis can start only after all three have been read in.
                if (headers < 3) {
                    assertEquals("vorbis header", 0, Jvorbis_info.vorbis_synthesis_headerin(info, comment, packet));
                    if (++headers == 3) {
                        dsp.vorbis_synthesis_init(info);
                        dsp.vorbis_block_init(block);
                    }
                } else if (block.vorbis_synthesis(packet) == 0) {
                    dsp.vorbis_synthesis_blockin(block);
                    Jvorbis_pcm pcm;
                    // Decoded PCM is drained until none is left, and each read frees those samples
                    // from the DSP state.
                    while ((pcm = dsp.vorbis_synthesis_pcmout(true)).samples > 0) {
                        for (int i = 0; i < pcm.samples; i++) {
                            // Float samples are scaled to the 16-bit range so the RMS can be
                            // compared with the Tone amplitude.
                            float s = pcm.pcm[0][pcm.pcmret + i] * 32768;
                            sum += s * s;
                        }
                        n += pcm.samples;
                        dsp.vorbis_synthesis_read(pcm.samples);
                    }
                }
            }
        }
        // If no audio packet was decoded, n is 0 and the RMS is NaN.
        return new double[]{n, Math.sqrt(sum / n)};
    }

    /** RMS of the first channel of each decoded frame. */
    static double[] mp3Levels(File file) throws Exception {
        int[] info = mp3Frames(file);
        LameDecoder decoder = new LameDecoder(file.getPath());
        // The buffer holds 4 bytes per sample, enough for 16-bit stereo of one frame.
        ByteBuffer buffer = ByteBuffer.allocate(info[3] * 4);
        double[] levels = new double[info[0]];
        for (int f = 0; f < levels.length; f++) {
            // Each call decodes one frame, so the loop runs once per frame counted by mp3Frames.
            decoder.decode(buffer, true);
            double sum = 0;
            for (int i = 0; i < info[3]; i++) {
                // Reads the first info[3] 16-bit values little-endian, low byte first, with the
                // high byte keeping its sign.
                short s = (short) ((buffer.get(2 * i) & 255) | (buffer.get(2 * i + 1) << 8));
                sum += s * s;
            }
            levels[f] = Math.sqrt(sum / info[3]);
        }
        decoder.close();
        return levels;
    }
}
