/*
 * Exercises the recordings list (PlayerActivity with PlayerListAdapter) and the full player
 * (FilePlayActivity) over three files made before each test. Tests build PlayerActivity and idle
 * the looper so the list loads. They then act on rows taken from the adapter, on the long-press
 * menu and on started intents. The last test keeps a MainActivity alive to see rename and delete
 * reach it. The media shadows report fixed durations, so list text and playback positions are
 * exact.
 */
package com.pelranex.voice.recorder;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.misoundrecorder.RecorderService;
import com.pelranex.voice.recorder.player.PlayerListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The recordings list and the player screen. */
public class PlayerTest extends TestBase {
    /**
     * Handles to two of the fixtures, for checks on their names, sizes and existence after a
     * rename or delete.
     */
    File older;
    File newest;
    ActivityController<PlayerActivity> controller;

    /** older.mp3, sub/inner.mp3 and newest.mp3, modified in that order; each plays 3 s. */
    @Before
    public void makeRecordings() throws Exception {
        // Runs AsyncTask bodies on the calling thread, so list loading finishes within idle()
        // rather than on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        older = recording("older.mp3", 1000, 2048);
        // Placed in a subfolder, so its presence in the list shows that subfolders are scanned.
        recording("sub/inner.mp3", 2000, 10);
        newest = recording("newest.mp3", 3000, 10);
    }

    File recording(String name, long modifiedSeconds, int bytes) throws Exception {
        File file = new File(recordDir, name);
        file.getParentFile().mkdirs();
        // The byte count drives the size column: 2048 bytes gives "2KB" for older.mp3.
        Files.write(file.toPath(), new byte[bytes]);
        // Times are given in seconds and scaled to milliseconds; the parent folder gets the same
        // time as its file.
        file.setLastModified(modifiedSeconds * 1000);
        file.getParentFile().setLastModified(modifiedSeconds * 1000);
        // The retriever reports 61000 ms, shown as 01:01 in the list, while the player reports
        // 3000 ms, shown as 00:03 in FilePlayActivity, so each screen's source of duration can be
        // told apart.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file;
    }

    PlayerListAdapter startList() {
        // setup() runs create through resume, and idle() then lets the load post its results.
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle();
        return (PlayerListAdapter) list().getAdapter();
    }

    ListView list() {
        return controller.get().findViewById(R.id.list_recordings);
    }

    View row(int position) {
        // A null convertView makes the adapter build a fresh row each time, so rows must be
        // fetched again after the data changes.
        return list().getAdapter().getView(position, null, list());
    }

    /** Long-presses a row and picks an item of its menu: 0 play, 1 delete, 2 rename, 3 send. */
    void menu(int position, int item) {
        // The long press goes on the name area, my_rl2, and the check on item 3 confirms that the
        // dialog is the row menu.
        assertTrue("long press consumed", row(position).findViewById(R.id.my_rl2).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send", shadowOf(menu).getAdapter().getItem(3));
        shadowOf(menu).clickOnItem(item);
        idle();
    }

    @Test
    public void listShowsRecordingsNewestFirstWithCurrentHighlighted() throws Exception {
        // Making older.mp3 the recorder's current file marks its row as selected.
        RecorderService.setFilePath(older.getAbsolutePath());
        click(startMain(), R.id.btn_play_list);
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PlayerListAdapter adapter = startList();
        assertEquals(3, adapter.getCount());
        // Rows are ordered by modification time, newest first: 3000 s, 2000 s, 1000 s.
        assertEquals("newest.mp3", text(row(0), R.id.tv_file_name));
        assertEquals("inner.mp3", text(row(1), R.id.tv_file_name));
        assertEquals(2, adapter.getSelectedPosition());
        View row = row(2);
        assertEquals("older.mp3", text(row, R.id.tv_file_name));
        assertEquals("2KB", text(row, R.id.tv_kb));
        // A modified time of 1000 s is 1000000 ms, formatted the way java.sql.Date formats it, as
        // a yyyy-mm-dd date in the default time zone.
        assertEquals(new java.sql.Date(1000000).toString(), text(row, R.id.tv_time));
        assertEquals("01:01", text(row, R.id.tv_total_time));
        // Only the selected row shows its option buttons.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_row_option).getVisibility());

        recording("later.mp3", 4000, 10);
        // A reload followed by a layout pass and an idle shows the newly added file, bringing the
        // count to 4.
        adapter.loadFiles();
        list().layout(0, 0, 1, 1);
        idle();
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void rowPlayButtonPlaysInlineUntilStoppedEndedOrLeft() throws Exception {
        PlayerListAdapter adapter = startList();
        View row = row(0);
        View play = row.findViewById(R.id.btn_listview_play);
        play.performClick();
        // The adapter keeps one player in a private field, read by reflection; the row's seek bar
        // max is the 3000 ms duration.
        assertTrue(((MediaPlayer) field(PlayerListAdapter.class, "mediaPlayer").get(adapter)).isPlaying());
        assertEquals(3000, ((SeekBar) row.findViewById(R.id.progressBar_player_player)).getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01", text(row, R.id.tv_player_start_time_play));
        // Tapping play again stops and drops the player, as do playback running past its 3 s end
        // and the activity pausing.
        play.performClick();
        assertNull(field(PlayerListAdapter.class, "mediaPlayer").get(adapter));

        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(field(PlayerListAdapter.class, "mediaPlayer").get(adapter));
        play.performClick();
        controller.pause();
        assertNull(field(PlayerListAdapter.class, "mediaPlayer").get(adapter));
    }

    @Test
    public void nameAreaOpensPlayerThatPausesSeeksAndSkips() throws Exception {
        startList();
        // A tap on the name area starts FilePlayActivity for that row, and the started intent is
        // replayed to build it.
        row(1).findViewById(R.id.my_rl2).performClick();
        FilePlayActivity play = Robolectric.buildActivity(FilePlayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("inner.mp3", text(play, R.id.tv_play_file_name));
        assertEquals("00:03", text(play, R.id.tv_play_total));
        MediaPlayer player = (MediaPlayer) field(FilePlayActivity.class, "mediaPlayer").get(play);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01", text(play, R.id.tv_play_elapsed));
        click(play, R.id.btn_play_pause);
        assertFalse(player.isPlaying());
        click(play, R.id.btn_play_pause);
        assertTrue(player.isPlaying());
        SeekBar seek = play.findViewById(R.id.sb_play);
        // Seeking happens when tracking stops, so the progress is set first and then the listener
        // is called by hand.
        seek.setProgress(2500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(2500, player.getCurrentPosition());

        // From inner.mp3 at index 1, next goes to older.mp3 at index 2, and two steps back reach
        // newest.mp3 at index 0.
        click(play, R.id.btn_play_next);
        assertEquals("older.mp3", text(play, R.id.tv_play_file_name));
        click(play, R.id.btn_play_prev);
        click(play, R.id.btn_play_prev);
        assertEquals("newest.mp3", text(play, R.id.tv_play_file_name));
    }

    @Test
    public void menuAndRowButtonsPlaySendRenameAndDelete() throws Exception {
        PlayerListAdapter adapter = startList();
        // Menu item 0 opens the player, and item 3 sends newest.mp3 as a file URI.
        menu(0, 0);
        assertEquals(FilePlayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu(0, 3);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(newest), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(0, 2);
        Dialog rename = latestDialog();
        // An empty name stays open, an existing name warns, and a free name renames the file on
        // disk and in the adapter's item.
        renameTo(rename, "");
        assertTrue(rename.isShowing());
        renameTo(rename, "older");
        assertEquals(app.getString(R.string.title_warning_file_exist), alertMessage());
        renameTo(rename, "fresh");
        assertFalse(newest.exists());
        assertEquals("fresh.mp3", adapter.getFiles().get(0).getFile().getName());

        // A confirmed delete removes both the file and the row, leaving two.
        menu(0, 1);
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals(2, adapter.getCount());
        assertFalse(new File(recordDir, "fresh.mp3").exists());

        // The selected row's own edit, send and delete buttons lead to the same rename dialog,
        // chooser and delete prompt as the menu.
        View row = row(adapter.getSelectedPosition());
        row.findViewById(R.id.btn_player_edit).performClick();
        idle();
        assertNotNull(latestDialog().findViewById(R.id.edt_file_name));
        row.findViewById(R.id.btn_player_send).performClick();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        row.findViewById(R.id.btn_player_delete).performClick();
        idle();
        assertTrue(alertMessage().endsWith(adapter.getFiles().get(0).getFile().getName()));
    }

    @Test
    public void renamingOrDeletingCurrentFileUpdatesRecordScreen() {
        MainActivity main = startMain();
        // Set after the record screen starts, so renaming or deleting newest.mp3 must reach the
        // still-open MainActivity.
        RecorderService.setFilePath(newest.getAbsolutePath());
        startList();
        menu(0, 2);
        renameTo(latestDialog(), "renamed");
        String renamed = new File(recordDir, "renamed.mp3").getAbsolutePath();
        // Idling delivers the update to MainActivity before its status is read.
        idle();
        assertEquals(renamed, text(main, R.id.recoder_status));
        assertEquals(renamed, RecorderService.getFilePath());

        menu(0, 1);
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        // Deleting clears the service path and returns the record screen to its no-file state.
        assertNull(RecorderService.getFilePath());
        assertFalse(main.findViewById(R.id.btn_play).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.recoder_status).getVisibility());
    }
}
