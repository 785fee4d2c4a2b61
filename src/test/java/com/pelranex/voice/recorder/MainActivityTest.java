/*
 * Drives the record screen through Robolectric: the permission lock and request, playback of the
 * last recording, rename, delete and share from the bottom bar, the buy-pro prompt, the store
 * link, the list button and the back key. Each test launches MainActivity through the base class
 * helpers and makes a short recording where a file is needed. It then checks views, dialogs,
 * started intents and the recorder service's static file path.
 */
package com.pelranex.voice.recorder;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The record screen's own jobs. */
public class MainActivityTest extends TestBase {
    /**
     * The three permissions PermissionUtil checks, in the same order, so grants and denials made
     * here decide what MainActivity sees.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One denial per entry of PERMISSIONS, so onRequestPermissionsResult gets a full refusal.
     */
    static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Test
    public void startShowsRecordScreenAndAsksForPermissions() {
        // Denied before launch, so the screen starts locked and issues its request with code 9978.
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity activity = startMain();
        assertEquals(Color.BLUE, ((TextView) activity.findViewById(R.id.tv_record_tab)).getCurrentTextColor());
        assertTrue(text(activity, R.id.recoder_remain).startsWith(app.getString(R.string.Recording_remain)));
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
        for (int id : new int[]{R.id.img_bar_rename, R.id.img_bar_del, R.id.img_bar_share}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }

        View lock = activity.findViewById(R.id.lock_permiss_layout);
        assertEquals(View.VISIBLE, lock.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9978, request.requestCode);
        // Tapping the lock asks again, so a new request object replaces the one captured above.
        lock.performClick();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // A full denial opens an explanation dialog whose positive button leads to the app details
        // settings.
        activity.onRequestPermissionsResult(9978, PERMISSIONS, DENIED);
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings;
        // Other activities may have been started for result first, so the loop skips them until
        // the app-details intent comes up.
        do {
            settings = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.intent.getAction()));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Permissions are granted before the result arrives, so the screen's check on return
        // succeeds and hides the lock.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, lock.getVisibility());

        shadowOf(app).denyPermissions(PERMISSIONS);
        activity = startMain();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A fresh int[3] is all zeros, which is PERMISSION_GRANTED for each of the three; with
        // real grants in place the lock goes away without a trip to settings.
        activity.onRequestPermissionsResult(9978, PERMISSIONS, new int[3]);
        assertEquals(View.GONE, activity.findViewById(R.id.lock_permiss_layout).getVisibility());
    }

    /** Records, lets the recording last 3 s for the player, and taps play. */
    void playThreeSecondRecording(MainActivity activity) {
        String path = record(activity, 0.3).getPath();
        // The player is told the file lasts 3000 ms, which is why the end time reads 00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(activity, R.id.btn_play);
    }

    @Test
    public void playButtonPlaysLastRecording() throws Exception {
        MainActivity activity = startMain();
        playThreeSecondRecording(activity);
        assertEquals("00:03", text(activity, R.id.tv_recorder_end_time_play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_recorder_player).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_record).isEnabled());
        // One second of looper time moves the elapsed label to 00:01, while the record button
        // stays disabled during playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01", text(activity, R.id.tv_recorder_start_time_play));

        // A second tap stops playback, so record is enabled again and the progress bar hides.
        click(activity, R.id.btn_play);
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_recorder_player).getVisibility());

        click(activity, R.id.btn_play);
        MediaPlayer player = (MediaPlayer) field(MainActivity.class, "mediaPlayer").get(activity);
        // Four seconds runs past the 3 s end, so completion releases the player (State END) and
        // clears isPlaying; the private player is read by reflection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(activity.isPlaying);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
    }

    @Test
    public void renameButtonRenamesLastRecording() throws Exception {
        MainActivity activity = startMain();
        File file = record(activity, 0.3);
        String name = file.getName().replace(".mp3", "");
        // The rename dialog opened by stopping the recording is dismissed first, so the bar's
        // rename button opens its own.
        latestDialog().dismiss();
        click(activity, R.id.img_bar_rename);
        Dialog dialog = latestDialog();
        assertEquals(name, ((EditText) dialog.findViewById(R.id.edt_file_name)).getText().toString());
        // An empty name is refused and keeps the dialog open, while the unchanged name closes it.
        renameTo(dialog, "");
        assertTrue(dialog.isShowing());
        renameTo(dialog, name);
        assertFalse(dialog.isShowing());

        click(activity, R.id.img_bar_rename);
        dialog = latestDialog();
        // A file with the target name is created, so the rename must warn and stay open.
        new File(recordDir, "taken.mp3").createNewFile();
        renameTo(dialog, "taken");
        assertEquals(app.getString(R.string.title_warning_file_exist), alertMessage());
        assertTrue(dialog.isShowing());
        renameTo(dialog, "new");
        String renamed = new File(recordDir, "new.mp3").getAbsolutePath();
        assertTrue(new File(renamed).exists());
        assertFalse(file.exists());
        // After a rename, the status line and the service's file path both carry the new absolute
        // path.
        assertEquals(renamed, text(activity, R.id.recoder_status));
        assertEquals(renamed, RecorderService.getFilePath());
    }

    @Test
    public void deleteButtonAsksThenDeletes() throws Exception {
        MainActivity activity = startMain();
        File file = record(activity, 0.3);
        click(activity, R.id.img_bar_del);
        assertTrue(alertMessage().endsWith(file.getName()));
        // The negative button keeps the file; the positive one deletes it and returns the screen
        // to its no-file state, with play disabled and rename hidden.
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertTrue(file.exists());
        click(activity, R.id.img_bar_del);
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.img_bar_rename).getVisibility());
    }

    @Test
    public void shareButtonSendsFileOrWarns() {
        MainActivity activity = startMain();
        click(activity, R.id.img_bar_share);
        // With no current file, share warns instead; once the service holds a path, share starts a
        // chooser wrapping an audio/mpeg ACTION_SEND with that path as a file URI.
        assertEquals("No file was selected!", alertMessage());
        RecorderService.setFilePath("/sdcard/VoiceRecorder/a.mp3");
        click(activity, R.id.img_bar_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        assertEquals(Uri.parse("file:///sdcard/VoiceRecorder/a.mp3"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Launches the record screen and returns the buy-pro dialog when it shows. */
    static AlertDialog proPrompt() {
        // Each call is a new launch, and the count and flags stored in PREF_PRO_VERSION decide
        // whether the prompt shows; a dialog from an earlier launch is only returned while it is
        // still showing.
        startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void buyProPromptOnLaunchesFourNineFourteen() {
        // With 3 or 8 stored, the first launch shows no prompt and the second does, and those
        // prompts are closed with the neutral and then the negative button; with 14 stored, the
        // first launch again shows none.
        SharedPreferences pref = app.getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
        pref.edit().putInt("PREF_PRO_COUNT_VALUE", 3).commit();
        assertNull(proPrompt());
        press(proPrompt(), BUTTON_NEUTRAL);
        pref.edit().putInt("PREF_PRO_COUNT_VALUE", 8).commit();
        assertNull(proPrompt());
        press(proPrompt(), BUTTON_NEGATIVE);
        pref.edit().putInt("PREF_PRO_COUNT_VALUE", 14).commit();
        assertNull(proPrompt());

        // With PREF_PRO_CONTINUE_SHOW_DIALOG set, the next launch shows the prompt and its
        // positive button opens a market: link; a launch from a stored 19 then shows nothing.
        pref.edit().putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true).commit();
        press(proPrompt(), BUTTON_POSITIVE);
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
        pref.edit().putInt("PREF_PRO_COUNT_VALUE", 19).commit();
        assertNull(proPrompt());
    }

    @Test
    public void moreAppsOpensStoreWithBannerHidden() {
        MainActivity activity = startMain();
        // The banner view stays hidden, and the img_bar_xface button opens the app's own store
        // details page through ACTION_VIEW.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        click(activity, R.id.img_bar_xface);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelranex.voice.recorder", store.getDataString());
    }

    @Test
    public void playListButtonStopsPlaybackAndOpensList() throws Exception {
        MainActivity activity = startMain();
        playThreeSecondRecording(activity);
        // Opening the list stops the running playback before PlayerActivity starts.
        click(activity, R.id.btn_play_list);
        assertFalse(activity.isPlaying);
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesHomeWhileRecordingElseFinishes() {
        MainActivity activity = startMain();
        // While recording, back keeps the activity and sends the user to the home screen instead
        // of finishing.
        click(activity, R.id.btn_record);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The second tap stops recording; a notification posted under the service's foreground id
        // is then cancelled by back, which now finishes the activity.
        click(activity, R.id.btn_record);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(62343238, new Notification());
        activity.onBackPressed();
        assertNull(shadowOf(manager).getNotification(62343238));
        assertTrue(activity.isFinishing());
    }
}
