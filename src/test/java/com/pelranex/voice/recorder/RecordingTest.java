/*
 * Checks the recording engine end to end. A synthetic tone source feeds audio while MainActivity
 * and RecorderService record it, and the resulting mp3 or ogg file is decoded to check its length
 * and level. Tests cover pausing by button and by phone calls, the tail cut, the foreground
 * service and its stop action, failures, storage limits, and a second record screen joining a
 * running recording. Each timer check sleeps past a second and then idles the main looper.
 */
package com.pelranex.voice.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.android.misoundrecorder.RecorderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The recording engine, driven from the record screen and the service. */
public class RecordingTest extends TestBase {

    @Test
    public void recordMakesMp3OfTheToneAndOffersRename() throws Exception {
        MainActivity activity = startMain();
        click(activity, R.id.btn_record);
        assertTrue(RecorderService.isRecording());
        // The file name is a four-digit group and five two-digit groups joined by underscores,
        // ending in .mp3, inside recordDir.
        String path = RecorderService.getFilePath();
        assertTrue(path, path.matches(recordDir.getAbsolutePath() + "/\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.mp3"));
        assertEquals(path, text(activity, R.id.recoder_status));

        // Two seconds of tone are fed, and the mp3 later decodes to 2 s within 0.1.
        tone.feed(2);
        sleep(1100);
        idle();
        assertTrue("timer counts", text(activity, R.id.recoder_timer).matches("00:0[1-9]"));
        // smoothedPower is private and read by reflection; the tone lifts it above 100.
        assertTrue("level meter fed", (double) field(MainActivity.class, "smoothedPower").get(activity) > 100);
        MediaPlayer[] resync = new MediaPlayer[1];
        // Captures the player created at the minute mark: with recordedSeconds at 59, the next
        // tick crosses 60, and the player opened on the file must end released (State END).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> resync[0] = player);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecorderService.recordedSeconds = 59;
        sleep(1100);
        idle();
        assertEquals("minute resync releases its player", ShadowMediaPlayer.State.END, shadowOf(resync[0]).getState());

        // Stopping opens the rename dialog, prefilled with the file name without .mp3.
        click(activity, R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        Dialog rename = latestDialog();
        assertTrue(rename.isShowing());
        assertEquals(new File(path).getName().replace(".mp3", ""), ((EditText) rename.findViewById(R.id.edt_file_name)).getText().toString());

        // Frame header values and the mid-file level are compared with fixed expected numbers, and
        // the level allows 600 either way.
        int[] info = mp3Frames(new File(path));
        assertEquals(44100, info[1]);
        assertEquals(128, info[2]);
        assertEquals(2, mp3Seconds(new File(path)), 0.1);
        double[] levels = mp3Levels(new File(path));
        assertEquals(5657, levels[levels.length / 2], 600);
    }

    @Test
    public void oggSettingRecordsOggVorbisOfTheTone() throws Exception {
        // ogg_format lives in the default preferences file, named after the package plus
        // _preferences.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("ogg_format", true).commit();
        File file = record(startMain(), 2);
        assertTrue(file.getName().endsWith(".ogg"));
        double[] decoded = oggDecode(file);
        // The first decoded value must be within 2048 of 2 * 44100, and the second within 600 of
        // the same level as in the mp3 test.
        assertEquals(2 * 44100, decoded[0], 2048);
        assertEquals(5657, decoded[1], 600);
    }

    @Test
    public void pauseButtonAndCallsLeaveOutWhatIsReadWhilePaused() throws Exception {
        MainActivity activity = startMain();
        click(activity, R.id.btn_record);
        // The service is built from the intent the screen started, since Robolectric does not run
        // started services on its own.
        RecorderService service = Robolectric.buildService(RecorderService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        // Audio kept is 1 s here, 0.5 s after resume and 0.5 s after the call ends; the 1 s while
        // paused and the 2 s during ringing and off-hook are dropped, giving a 2 s file.
        tone.feed(1);
        click(activity, R.id.btn_pause_record);
        assertTrue(RecorderService.isPaused);
        tone.feed(1);
        String timer = text(activity, R.id.recoder_timer);
        sleep(1100);
        idle();
        assertEquals("timer stops while paused", timer, text(activity, R.id.recoder_timer));
        click(activity, R.id.btn_pause_record);
        tone.feed(0.5);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses recording, off-hook keeps it paused, and idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(RecorderService.isPaused);
        tone.feed(1);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tone.feed(1);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(RecorderService.isPaused);
        tone.feed(0.5);
        click(activity, R.id.btn_record);
        assertEquals(2, mp3Seconds(new File(RecorderService.getFilePath())), 0.1);
        // Destroyed by hand so the service is released after the test.
        service.onDestroy();
    }

    @Test
    public void tailTimeCutsTheLastSeconds() throws Exception {
        // A tail_time of 1 cuts the last second: 1.5 s of tone plus 1 s of silence leaves 1.5 s,
        // and the level near the end is still the tone.
        setPref("tail_time", "1");
        MainActivity activity = startMain();
        click(activity, R.id.btn_record);
        tone.feed(1.5);
        tone.amplitude = 0;
        tone.feed(1);
        click(activity, R.id.btn_record);
        File file = new File(RecorderService.getFilePath());
        assertEquals(1.5, mp3Seconds(file), 0.1);
        double[] levels = mp3Levels(file);
        assertTrue("kept part is the tone", levels[levels.length - 4] > 4000);
    }

    @Test
    public void serviceRunsInForegroundAndItsStopEndsTheRecording() throws Exception {
        MainActivity activity = startMain();
        click(activity, R.id.btn_record);
        Intent start = shadowOf(activity).getNextStartedService();
        // The start intent carries action_type 3, and the service then runs in the foreground
        // under id 62343238.
        assertEquals(3, start.getIntExtra("action_type", 0));
        RecorderService service = Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1).get();
        assertEquals(62343238, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's first action carries action_type 5; delivering it stops recording,
        // stops the service and returns the screen to idle with the rename dialog.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(5, stop.getIntExtra("action_type", 0));
        tone.feed(1);

        // One second recorded before the stop gives a 1 s file.
        service.onStartCommand(stop, 0, 2);
        idle();
        assertFalse(RecorderService.isRecording());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.recorder_tab), text(activity, R.id.tv_player_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());
        assertNotNull(latestDialog().findViewById(R.id.edt_file_name));
        assertEquals(1, mp3Seconds(new File(RecorderService.getFilePath())), 0.1);
    }

    @Test
    public void recordingFailureShowsToast() {
        MainActivity activity = startMain();
        click(activity, R.id.btn_record);
        // An error code from the tone source must surface as the recording_failed toast; the loop
        // polls up to 100 times at 20 ms each.
        tone.error = -3;
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            sleep(20);
            idle();
        }
        assertEquals(app.getString(R.string.recording_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedRecorderLeavesScreenIdle() throws Exception {
        // Replacing the folder with a plain file makes recording impossible, so the screen must
        // stay idle.
        recordDir.delete();
        recordDir.createNewFile();
        MainActivity activity = startMain();
        click(activity, R.id.btn_record);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_pause_record).getVisibility());
        sleep(1100);
        idle();
        assertEquals("timer still", "00:00", text(activity, R.id.recoder_timer));
    }

    @Test
    public void storageDecidesWhetherAndHowLongToRecord() {
        // Each pair multiplies to 32000, so with 1000 free blocks the remaining seconds fall as
        // the bit rate rises; 2000 s shows as 33:20, since minutes may pass 59.
        int[][] kbpsSeconds = {{16, 2000}, {32, 1000}, {64, 500}, {128, 250}, {160, 200}};
        freeBlocks(1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.btn_record);
        for (int[] pair : kbpsSeconds) {
            setPref("bit_rate", "" + pair[0]);
            // Pausing and resuming make the screen re-read bit_rate and redraw the remaining time.
            controller.pause().resume();
            assertEquals(app.getString(R.string.Recording_remain) + " " + String.format("%02d:%02d", pair[1] / 60, pair[1] % 60), text(controller.get(), R.id.recoder_remain));
        }
        click(controller.get(), R.id.btn_record);
        MainActivity activity = controller.get();
        int files = recordDir.list().length;
        // With storage unmounted, recording does not start, insert_sd_card is shown and no file is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(activity, R.id.btn_record);
        assertEquals(app.getString(R.string.insert_sd_card), alertMessage());
        assertFalse(RecorderService.isRecording());
        assertEquals(files, recordDir.list().length);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 free blocks is too little to start; 1000 starts, and dropping to 0 stops the
        // recording within a second with the storage-full alert.
        freeBlocks(100);
        click(activity, R.id.btn_record);
        assertEquals(app.getString(R.string.storage_is_full), alertMessage());
        assertFalse(RecorderService.isRecording());
        sleep(1100);
        idle();
        assertEquals("timer still", "00:00", text(activity, R.id.recoder_timer));

        freeBlocks(1000);
        click(activity, R.id.btn_record);
        assertTrue(RecorderService.isRecording());
        freeBlocks(0);
        sleep(1100);
        idle();
        assertFalse(RecorderService.isRecording());
        assertEquals(app.getString(R.string.storage_is_full), alertMessage());
    }

    @Test
    public void newRecordScreenShowsAndStopsTheRunningRecording() throws Exception {
        click(startMain(), R.id.btn_record);
        tone.feed(1);
        // A second record screen opened mid-recording shows the running file and can stop it.
        MainActivity again = startMain();
        assertEquals(app.getString(R.string.Recording), text(again, R.id.tv_player_title));
        assertEquals(RecorderService.getFilePath(), text(again, R.id.recoder_status));
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_pause_record).getVisibility());
        click(again, R.id.btn_record);
        assertFalse(RecorderService.isRecording());
        assertEquals(1, mp3Seconds(new File(RecorderService.getFilePath())), 0.1);
    }
}
