/*
 * Runs the recorder's main screen: starting and stopping a recording, pausing it by hand or during
 * a phone call, playing back the last file, and renaming, deleting or sharing it. Recording state
 * is not held here but in static fields of RecorderService (recordingState, isPaused,
 * recordedSeconds and the current file path), which this activity, its broadcast receivers and its
 * one-second timer all read and write. updateUiForState is the single place that shows or hides
 * the controls for each state code; most actions change RecorderService state first and then call
 * it. onCreate must find every view before setListeners, the receivers and updateUiForState run,
 * because all of them use those fields without null checks. Around this core the screen draws a
 * live level meter from sample buffers, shows how much recording time the free storage allows, and
 * drives ads, a rating prompt, a buy-pro prompt and the permission overlay.
 */
package com.pelranex.voice.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.Recorder;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.StorageHelper;
import com.banana.lib.AppSelfLib;
import com.banana.lib.CoreService;
import com.pelranex.voice.recorder.util.ActCode;
import com.pelranex.voice.recorder.util.PermissionUtil;
import com.pelranex.voice.recorder.util.FileUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.speech.levelmeter.BarLevelDrawable;
import com.google.speech.levelmeter.b;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All work happens on the main thread except the Timer task and the sample callback a, which hand
 * their UI changes back to it through runOnUiThread and View.post.
 */
public class MainActivity extends Activity implements b {

    /**
     * onRequestPermissionsResult ignores every other request code, so the permission request must
     * be made with this value.
     */
    private static final int PERMISSION_REQUEST_CONSTANT_STORAGE_RECORD = 9978;
    /**
     * Request code for the app-details settings screen; onActivityResult checks permissions again
     * only when this code comes back.
     */
    private static final int PERMISSIONS_REQUEST_SETTINGS = 1990;

    private ImageButton recordButton;
    private ImageButton pauseButton;
    private ImageButton playListButton;
    private ImageButton playButton;
    private TextView timerText;
    private TextView statusText;
    private ImageView saveStatusIcon;
    private TextView remainText;
    private TextView titleText;

    private TextView recordTabText;
    private ImageButton recordTab;

    private TextView playStartTimeText;
    private TextView playEndTimeText;

    private ImageView recordStateView;


    private LinearLayout statusLayout;


    private ImageView renameButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    private ImageView adButton;

    private ImageButton settingsButton;

    private SeekBar progressBar;

    private BarLevelDrawable levelDrawable;

    /**
     * Filled from the recorder preferences in onCreate. The rename and delete dialogs remove this
     * prefix from the full file path to get a "/name.ext" part, so the current file must live
     * directly inside this folder.
     */
    private String recordDir = "";
    private String fileName;
    private StorageHelper storageHelper;
    private int bitRate;
    /**
     * Set only after a recording starts successfully; the timer reopens this file every 60 ticks
     * to read its real duration.
     */
    private String lastFilePath;
    private Context context;

    private MediaPlayer mediaPlayer;

    private String remainPrefix = "";
    private String timeFormat = "";
    private AlertDialog dialog;
    private AdView adView;

    private InterstitialAd interstitialAd;

    /**
     * What to do after the interstitial ad closes: 0 means nothing, actionRate opens the store
     * page and actionSettings opens the recorder preferences. onAdClosed resets it to 0.
     */
    private int adAction = 0;
    private int actionRate = 1;
    private int actionSettings = 2;
    private Recorder recorderController;

    /**
     * -1 means no length limit; startRecording passes it to the Recorder and sets a file size
     * limit only when it is not -1.
     */
    private long durationInSeconds = -1L;

    /**
     * Decides whether the play button starts playback or stops it; playRecording sets it and
     * stopPlayback and the completion listener clear it.
     */
    boolean isPlaying = false;

    boolean enabled = true;

    /**
     * Static, so one timer is shared by every instance of the screen. startTimer replaces it,
     * while showPausedState and stopRecording cancel it.
     */
    private static Timer recordTimer;

    private static TimerTask timerTask;

    /**
     * check screen is created
     */
    static boolean isCreated;

    /**
     * user stop recording
     */
    static boolean userStoppedRecording;

    /**
     * Pauses an active recording when the call state leaves idle and resumes it when the call
     * ends. It only flips the shared flags and the UI; how the recorder reacts to them is up to
     * RecorderService.
     */
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without the extra gives -1, which is not CALL_STATE_IDLE (0), so it
                // is handled like a call in progress and pauses a running recording.
                int state = intent.getIntExtra("call_state", -1);
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (RecorderService.isPaused) {
                        RecorderService.isPaused = false;
                        RecorderService.recordingState = RecorderService.STATE_RECORDING;
                        showRecordingState();
                        // Stops the blinking that showPausedState started on the pause button.
                        pauseButton.clearAnimation();
                    }
                } else {
                    if (RecorderService.isRecording()) {
                        RecorderService.isPaused = true;
                        RecorderService.recordingState = RecorderService.STATE_PAUSED;
                        showPausedState();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes recording-state and error broadcasts from the service on to the Recorder, and brings
     * the UI to the stopped state when the service reports that recording has ended.
     */
    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            try {
                if (intent.hasExtra("is_recording")) {
                    int isRecording = intent.getBooleanExtra("is_recording", false) ? 1 : 0;
                    recorderController.setRecordingState(isRecording);
                    if (isRecording == 0) {//stop recording
                        // The record button sets userStoppedRecording before it stops, so a stop
                        // the user started is not handled a second time here; only a stop that
                        // came from the service runs this branch.
                        if (!userStoppedRecording) {
                            userStoppedRecording = true;
                            stopRecording();

                            recordStateView.setImageResource(R.drawable.mic_recording_stop);
                            updateUiForState(ActCode.CODE_RECORDING_STOP);
                        }
                    }
                } else if (intent.hasExtra("error_code")) {
                    // A missing error_code extra is passed on as 0.
                    int errCode = intent.getIntExtra("error_code", 0);
                    recorderController.setError(errCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps the screen in step when another screen renames or deletes the current file: a
     * non-empty path becomes the new current file, while null or empty means it was removed.
     */
    private BroadcastReceiver fileNameReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            try {
                // When the intent carries no extras, getExtras returns null and the next line
                // throws; the catch below swallows it and nothing changes.
                Bundle extras = intent.getExtras();
                String newPath = extras.getString(ActCode.FILE_NAME);
                if (newPath != null && newPath.length() > 0) {
                    RecorderService.setFilePath(newPath);

                    updateUiForState(ActCode.CODE_RENAME_FILE);
                } else {
                    // The UI is reset before the path is cleared; the delete branch of
                    // updateUiForState calls stopPlayback, which releases any player still using
                    // the old file.
                    updateUiForState(ActCode.CODE_MENU_DELETE_FILE);
                    RecorderService.resetFilePath(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Running average of the RMS sample level, kept between calls to a so the meter moves smoothly
     * rather than jumping with each buffer.
     */
    private double smoothedPower;
    // The smoothing factor for the low-pass filter.
    private double smoothingFactor = 0.9;
    // The scale and offset factors for level display conversion.
    private double levelOffset = 10;
    /**
     * About 0.0791, because 10^4.5 is about 31623. A smoothed RMS of about 12.65 (its reciprocal)
     * becomes 0 dB, and 0 dB maps to a meter level of 10/60, about 0.17.
     */
    private double levelScale = 2500 / Math.pow(10, 4.5);

    /**
     * Set in a before the meter redraw is posted and cleared on the UI thread after it runs;
     * volatile because the two run on different threads.
     */
    private volatile boolean isLevelBusy;


    private AlertDialog showDialog(String title, String msg) {
        // Plain message box with only an OK button that dismisses it; it is shown at once and also
        // returned.
        AlertDialog alert = (new AlertDialog.Builder(this)).setTitle(title).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alert.show();
        return alert;
    }


    /**
     * Delete confirmation. The message shows filePath with the record directory removed. Returns
     * null and shows nothing when filePath or recordDir is null.
     */
    private AlertDialog showDialog(String title, String message, final String filePath) {
        if (filePath == null || recordDir == null) return null;
        // Only the part after the record folder is shown. For example, with recordDir
        // "/storage/Rec" the path "/storage/Rec/memo.mp3" is shown as "/memo.mp3".
        String name = filePath.replaceFirst(recordDir, "");
        String text = message + " " + name;

        dialog = (new AlertDialog.Builder(this)).setTitle(title).setMessage(text).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The UI is reset only if the file was really deleted; when delete fails the
                // dialog just closes and the file stays current.
                if (new File(filePath).delete()) {
                    updateUiForState(ActCode.CODE_MENU_DELETE_FILE);
                }

                dialog.dismiss();
            }
        }).setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
        return dialog;
    }

    private void seekPlayer(int msec) {
        try {
            // Seeking happens only during playback; while stopped or after release the request is
            // dropped. The thumb position is in milliseconds because playRecording sets the bar's
            // maximum to the duration.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(msec);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sub-second durations show as 00:01, not 00:00. From an hour the localized timeFormat gets
     * hours, minutes and seconds. Example: 3725000 ms gives 3725 s, so 1, 2, 5.
     */
    private void updateDurationText(long duration) {
        // Integer division truncates, so 1999 ms gives 1 s and 59999 ms gives 59 s.
        long seconds = duration / 1000;
        if (seconds == 0) {
            seconds = 1;
        }
        String formatText;
        if (seconds >= 3600) {
            // timeFormat is a string resource and must take three integer arguments: hours,
            // minutes and seconds.
            formatText = String.format(Locale.US, timeFormat, (seconds / 3600), (seconds / 60) % 60, (seconds % 60));
        } else {
            formatText = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, (seconds % 60));
        }

        playEndTimeText.setText(formatText);
    }


    /**
     * Rename dialog for filePath, which is expected to be recordDir followed by "/name.ext". The
     * extension runs from the first '.', so "/a.b.mp3" keeps ".b.mp3" and offers "a". A path with
     * no '.' makes substring throw.
     */
    private void showRenameDialog(final String filePath, boolean flag) {
        if (filePath == null || recordDir == null) return;

        // A custom layout on a plain Dialog, with no title bar and a transparent background so
        // only the layout's own shape shows.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rename_file);
        // set width for dialog
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The dialog takes 80% of the screen width, for example 864 px on a 1080 px wide
            // screen; if this fails the default size is kept.
            int width = (int) (displayMetrics.widthPixels * 0.8);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Back and taps outside do not close it, so it closes only through the OK or Cancel
        // button.
        dialog.setCancelable(false);

        TextView okBtn = dialog.findViewById(R.id.btn_ok);
        TextView cancelBtn = dialog.findViewById(R.id.btn_cancel);
        String okStr = getResources().getString(android.R.string.ok);
        String cancelStr = getResources().getString(android.R.string.cancel);
        okBtn.setText(okStr);
        cancelBtn.setText(cancelStr);

        final EditText edtFileName = dialog.findViewById(R.id.edt_file_name);

        try {
            // The flags keep the keyboard from opening a full-screen editor and turn off
            // suggestions while the name is typed.
            edtFileName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            edtFileName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String relativePath = filePath.replaceFirst(recordDir, "");
        // For recordDir "/storage/Rec" and "/storage/Rec/memo.mp3": relativePath is "/memo.mp3",
        // extension is ".mp3", and oldName is "memo" (from just after the leading '/' up to the
        // first '.').
        final String extension = relativePath.substring(relativePath.indexOf("."));
        String oldName = relativePath.substring(1, relativePath.indexOf("."));

        edtFileName.setText(oldName);
        edtFileName.setSelection(edtFileName.getText().length());
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String newName = edtFileName.getText().toString();


                // An empty name does nothing, and the dialog stays open for another try.
                if (newName.equalsIgnoreCase(""))
                    return;
                // An unchanged name closes the dialog without touching the file.
                if (newName.equals(relativePath.substring(1, relativePath.indexOf(".")))) {//don't change name
                    dialog.dismiss();
                    return;
                }

                // Keeps the original extension, so typing "talk" for "/memo.mp3" gives "/talk.mp3"
                // and the target "/storage/Rec/talk.mp3".
                String newPathFile = "/" + newName + extension;

                File outFile = new File(recordDir + newPathFile);
                // An existing target is never overwritten; the warning shows over this dialog,
                // which stays open so the name can be changed.
                if (outFile.exists()) {
                    String titleWarning = getString(R.string.title_warning);
                    String msgFileExist = getString(R.string.title_warning_file_exist);
                    showDialog(titleWarning, msgFileExist);
                    return;
                } else {
                    // FileUtil.renameFile gets the folder and both relative names, each starting
                    // with '/'.
                    boolean result = FileUtil.renameFile(recordDir, relativePath, newPathFile);
                    if (!result) {
                        String title = context.getString(R.string.title_warning);
                        String message = "Error, File was not be renamed!";
                        showDialog(title, message);
                    } else {
                        // The service's current path is updated so that play, share, delete and
                        // the status line all follow the renamed file.
                        RecorderService.setFilePath(recordDir + newPathFile);
                        updateUiForState(ActCode.CODE_RENAME_FILE);
                    }
                }

                // Reached after a rename has succeeded or failed, but not when the target already
                // existed.
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Save whether the buy pro dialog should keep showing
     */
    private void saveProState(boolean isShow) {
        // Shares the PREF_PRO_VERSION preferences with checkProPrompt, which reads the same two
        // keys.
        SharedPreferences pref = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
        int lastCount = pref.getInt("PREF_PRO_COUNT_VALUE", 1);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", isShow);
        // Writes the count back unchanged; only checkProPrompt ever increments it.
        editor.putInt("PREF_PRO_COUNT_VALUE", lastCount);
        editor.apply();
    }

    /**
     * Sets which controls are shown or enabled for an ActCode state. Every branch except the
     * recording-start and rename ones ends at the shared tail, which hides and disables the pause
     * button; codes that are not handled change nothing.
     */
    private void updateUiForState(int state) {
        if (state == ActCode.CODE_RECORD_INIT) {
            Log.d("status", "ActCode.CODE_RECORD_INIT");
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainText.setVisibility(View.VISIBLE);

            playEndTimeText.setVisibility(View.GONE);
            playStartTimeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else if (state == ActCode.CODE_RECORDING_START) {
            titleText.setText(getString(R.string.Recording));
            recordButton.setImageResource(R.drawable.player_stop_002);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            playButton.setEnabled(false);
            remainText.setVisibility(View.VISIBLE);

            playEndTimeText.setVisibility(View.GONE);
            playStartTimeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            saveStatusIcon.setVisibility(View.VISIBLE);

            statusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);

            pauseButton.setEnabled(true);
            pauseButton.setVisibility(View.VISIBLE);
            // Returns before the shared tail because the pause button must stay usable while
            // recording.
            return;

        } else if (state == ActCode.CODE_RECORDING_STOP) {
            titleText.setText(getString(R.string.recorder_tab));
            Log.d("status", "ActCode.CODE_RECORDING_STOP");
            recordButton.setImageResource(R.drawable.recordhot_48);
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.player_play);
            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

            statusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);

        } else if (state == ActCode.CODE_MEDIA_PLAYING) {
            Log.d("status", "ActCode.CODE_MEDIA_PLAYING");
            playEndTimeText.setVisibility(View.VISIBLE);
            playStartTimeText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            playButton.setImageResource(R.drawable.player_stop_002);

            // Recording is blocked while playback runs; the media-stopped branch turns the record
            // button back on.
            recordButton.setEnabled(false);
            recordButton.setImageResource(R.drawable.record_disabled_icon);
            remainText.setVisibility(View.INVISIBLE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            saveStatusIcon.setVisibility(View.GONE);

            statusLayout.setVisibility(View.GONE);

        } else if (state == ActCode.CODE_MEDIA_STOPED) {
            Log.d("status", "ActCode.CODE_MEDIA_STOPED");
            playButton.setImageResource(R.drawable.player_play);
            recordButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.recordhot_48);
            recordButton.setVisibility(View.VISIBLE);

            playEndTimeText.setVisibility(View.GONE);
            playStartTimeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            remainText.setVisibility(View.VISIBLE);

            playStartTimeText.setText("");
            playEndTimeText.setText("");
            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            saveStatusIcon.setVisibility(View.VISIBLE);

            statusLayout.setVisibility(View.VISIBLE);

        } else if (state == ActCode.CODE_MENU_DELETE_FILE) {
            Log.d("status", "ActCode.CODE_MENU_DELETE_FILE");
            // When a player exists, stopPlayback calls this method with the media-stopped code,
            // which shows rename, delete and share. The lines after it then hide them again, so
            // the deleted state wins.
            stopPlayback();
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainText.setVisibility(View.VISIBLE);
            timerText.setText("00:00");
            statusText.setText("");

            playEndTimeText.setVisibility(View.GONE);
            playStartTimeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            saveStatusIcon.setVisibility(View.INVISIBLE);

        } else if (state == ActCode.CODE_RENAME_FILE) {
            //Refresh Status Screen
            String filePath = RecorderService.getFilePath();
            statusText.setText(filePath);
            return;
        } else {
            // Unknown codes return here without hiding the pause button.
            return;
        }

        // Shared tail for init, recording stop, media playing, media stopped and delete.
        pauseButton.setEnabled(false);
        pauseButton.setVisibility(View.GONE);
    }

    private boolean startRecording(String fileDirectory, String fileName) {
        // Every recording setting is read again from the preferences at each start, so changes
        // made in the settings screen apply to the next recording.
        int samplingRate = SoundRecorderPreferenceActivity.getSampleRate(MainActivity.this);
        int audioChannels = SoundRecorderPreferenceActivity.getAudioChannels(MainActivity.this);
        bitRate = SoundRecorderPreferenceActivity.getBitRate(MainActivity.this);
        int audioSourceType = SoundRecorderPreferenceActivity.getAudioSource(MainActivity.this);
        float tailTime = SoundRecorderPreferenceActivity.getTailTime(MainActivity.this);
        boolean isOggFormat = SoundRecorderPreferenceActivity.isOggFormat(MainActivity.this);
        String extension;
        // The extension follows the format setting: ".ogg" when the Ogg option is on, otherwise
        // ".mp3".
        if (isOggFormat) {
            extension = ".ogg";
        } else {
            extension = ".mp3";
        }

        // A new Recorder is made for each recording and replaces the one made in onCreate, so
        // later calls such as stop and getSampleFile act on this recording.
        recorderController = new Recorder(this);
        // The storage helper is reset and given the bit rate and channel count before the
        // recording starts.
        storageHelper.reset();
        storageHelper.setEncoding(bitRate, audioChannels);

        boolean result = recorderController.startRecording(fileName, extension, durationInSeconds, samplingRate, audioChannels, bitRate, audioSourceType, tailTime, isOggFormat);
        try {
            // The status line shows the new file's full path; if the Recorder has no sample file
            // the exception is caught and the line stays as it was.
            if (recorderController.getSampleFile().getAbsolutePath() != null) {

                statusText.setText(recorderController.getSampleFile().getAbsolutePath());
                saveStatusIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (durationInSeconds != -1) {
            storageHelper.setFileSizeLimit(recorderController.getSampleFile(), durationInSeconds);
        }

        // The caller reads this result to decide whether to start the timer and switch the UI to
        // the recording state.
        return result;
    }

    private void sendServiceAction(int actionNumber) {
        // Sends an action_type number to RecorderService, but only while it reports an active
        // recording; otherwise the action is dropped.
        if (RecorderService.isRecording()) {
            Intent intent = new Intent(this, RecorderService.class);
            intent.putExtra("action_type", actionNumber);
            startService(intent);
        }
    }

    private void initAds() {
        adView = findViewById(R.id.adView);
        // Layouts without an ad view skip both the banner and the interstitial.
        if (adView == null) return;
        // The banner stays hidden until an ad has loaded, so an empty slot never takes up space.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        String adUnitID = getString(R.string.str_ads_full_settings_voice_recorder);
        interstitialAd.setAdUnitId(adUnitID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                // Runs the action that was waiting behind the ad. Both paths use the context
                // field, which onCreate sets before initAds is called.
                if (adAction == actionRate) {
                    try {
                        AppSelfLib.openGooglePlayNewApp(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (adAction == actionSettings) {
                    // open config settings
                    Intent intent = new Intent(context, SoundRecorderPreferenceActivity.class);
                    startActivity(intent);
                }
                // The action is cleared and a new interstitial is requested, so the next tap can
                // show one again.
                adAction = 0;
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                super.onAdClosed();
            }
        });
        AdRequest adRequest2 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest2);
    }

    private void checkProPrompt() {
        try {
            // The prompt runs only when the installed package name equals the fixed value below;
            // any other name or a lookup failure returns early.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String pName = info.packageName;
            if (!pName.equals("com.pelranex.voice.recorder")) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        SharedPreferences pref = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);

        boolean continueShowDialog = true;
        try {
            // A missing or unreadable flag counts as true, so the prompt is allowed by default.
            continueShowDialog = pref.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true);
        } catch (Exception e) {
        }

        if (!continueShowDialog) return;

        try {

            int lastCount = 1;
            try {
                lastCount = pref.getInt("PREF_PRO_COUNT_VALUE", 1);
            } catch (Exception e) {
            }

            // The counter starts at 1 and rises once per call, so the dialog shows at counts 4, 9,
            // 14, 19 and so on, that is at 4 and then every 5th call.
            if (lastCount == 4 || (lastCount > 4 && (lastCount - 4) % 5 == 0)) {
                showBuyProDialog();
            }
            // The count is incremented and saved on every call, whether or not the dialog was
            // shown.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("PREF_PRO_COUNT_VALUE", lastCount + 1);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Show dialog for request buy pro version
     */
    private void showBuyProDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_buy_pro);
            builder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Later" keeps the flag true, so the prompt comes back on the next matching
                    // count.
                    saveProState(true);
                }
            });
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // "No" and "Yes" both clear the flag for good; "Yes" also opens the store
                    // page.
                    saveProState(false);
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    saveProState(false);
                    openMarketPage();
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMarketPage() {
        try {
            // Tries the market scheme first; when no app handles it, the same page opens as a web
            // link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.weather")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/com.example.weather")));
        }
    }

    private void setListeners() {
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If an interstitial is ready it is shown first and the store page opens when it
                // closes; otherwise the store page opens at once.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    // Set after show because it is only read in onAdClosed, which fires later when
                    // the user closes the ad.
                    adAction = actionRate;
                } else {
                    try {
                        AppSelfLib.openGooglePlayNewApp(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int code;

                    // The same button toggles: it stops when RecorderService reports an active
                    // recording and starts otherwise.
                    if (RecorderService.isRecording()) {//stop recording
                        // The flag is set before stopRecording so that recordingReceiver ignores
                        // the service's stop broadcast for this stop.
                        userStoppedRecording = true;
                        stopRecording();

                        code = ActCode.CODE_RECORDING_STOP;
                        recordStateView.setImageResource(R.drawable.mic_recording_stop);
                    } else {//start recording
                        // Cleared before starting so the level meter draws again and a later stop
                        // from the service is handled.
                        userStoppedRecording = false;
                        // On failure the UI stays as it was; a refused storage check has already
                        // shown its warning.
                        if (!startRecordingSession()) return;

                        recordStateView.setImageResource(R.drawable.mic_recording);
                        code = ActCode.CODE_RECORDING_START;
                    }

                    updateUiForState(code);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The remaining-time text is hidden on every tap; the media-stopped state
                    // shows it again.
                    remainText.setVisibility(View.GONE);
                    if (!isPlaying) {
                        playRecording();
                    } else {
                        stopPlayback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        playListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openPlayerList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seeks both when a drag starts and when it ends; the position changes in between
                // are not acted on.
                seekPlayer(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekPlayer(seekBar.getProgress());
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rename and delete both act on RecorderService's current path, which is the last
                // recording or a file picked elsewhere.
                final String filePath = RecorderService.getFilePath();
                showRenameDialog(filePath, true);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.delete_file_title);
                String message = getResources().getString(R.string.delete_file_message);
                String filePath = RecorderService.getFilePath();
                showDialog(title, message, filePath);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
            }
        });

    }

    private void stopPlayback() {
        try {
            // Stops and releases the player. When mediaPlayer is already null nothing happens, not
            // even the UI update.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isPlaying = false;
                // The UI is switched to the stopped state before release, and stays switched even
                // if stop threw.
                updateUiForState(ActCode.CODE_MEDIA_STOPED);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkStorageFull() {
        boolean isFull = false;
        long remainSeconds = updateRemainingSpace();
        // Unknown free space (the -100000 value from the storage helper) is treated as not full.
        if (remainSeconds == -100000) return isFull;
        // Zero or fewer seconds left stops the recording, switches the UI to the stopped state,
        // sends action 5 to the service and warns the user.
        if (remainSeconds <= 0) {
            isFull = true;
            try {
                remainText.setText(remainPrefix + " " + "0B");
                stopRecording();

                updateUiForState(ActCode.CODE_RECORDING_STOP);
                // Goes out after stopRecording has set recordingState to idle, so this action is
                // only sent if RecorderService.isRecording still reports true after that.
                sendServiceAction(5);

                String title = getResources().getString(R.string.title_warning);
                String message = getResources().getString(R.string.storage_is_full);
                // The dialog is skipped while the activity is finishing, so no window is shown for
                // a screen that is going away.
                if (!isFinishing()) {
                    showDialog(title, message);
                }

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return isFull;
    }

    /**
     * Show the recording time left for the available storage
     */
    private long updateRemainingSpace() {
        // Returns the seconds of recording left at the current bit rate, or -100000 when free
        // space is unknown; it also writes the result into the remaining-time text.
        long availableBytes = storageHelper.getAvailableBytes();
        if (availableBytes == -100000) {
            remainText.setText(remainPrefix + " " + "Unknown");
            return -100000;
        }

        long availableKBytes = availableBytes / 1024;
        // KB per second for each bit rate, found as bit rate divided by 8; any bit rate not listed
        // uses 16, the same as 128.
        long totalSeconds = 16;

        // find number-of-seconds available
        switch (this.bitRate) {
            case 32:
                totalSeconds = 4;
                break;
            case 64:
                totalSeconds = 8;
                break;
            case 128:
                totalSeconds = 16;
                break;
            case 160:
                totalSeconds = 20;
                break;
            case 16:
                totalSeconds = 2;
                break;

        }
        // Example: 1,048,576,000 free bytes are 1,024,000 KB; at 128 that is 1,024,000 / 16 =
        // 64,000 s, so 1066 minutes, 17 hours, 46 minutes after the modulo and 40 seconds, shown
        // as "17:46:40".
        totalSeconds = availableKBytes / totalSeconds;
        int minutes = (int) (totalSeconds / 60);
        int hours = minutes / 60;
        if (minutes >= 60) {
            minutes %= 60;
        }
        int seconds = (int) (totalSeconds % 60);
        String time = "";
        if (hours > 0) {
            // Hours are not limited, so a large free space simply shows a larger first field.
            time = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

        } else {
            time = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
        remainText.setText(remainPrefix + " " + time);
        return totalSeconds;

    }

    private void shareFile() {
        try {
            // Shares whatever the service currently holds as the file path; with no path a warning
            // is shown instead.
            String file = RecorderService.getFilePath();
            if (file == null) {
                String title = getResources().getString(R.string.title_warning);
                String message = "No file was selected!";
                showDialog(title, message);
                return;
            }

            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
                share.setType("audio/mpeg");
                startActivity(Intent.createChooser(share, "Share file "));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            String title = getResources().getString(R.string.title_warning);
            String message = context.getResources().getString(R.string.error_to_send_file);
            showDialog(title, message);
            e.printStackTrace();
        }
    }

    private void openPlayerList() {
        // Playback is stopped first so the list screen does not open while this player is still
        // running.
        stopPlayback();
        Intent intent = new Intent(this, PlayerActivity.class);
        startActivity(intent);
    }

    private void showPausedState() {
        titleText.setText(getString(R.string.btn_stop));
        // making the pause button blink
        pauseButton.post(new Runnable() {
            @Override
            public void run() {
                final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                animation.setStartOffset(500);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                pauseButton.startAnimation(animation);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        try {

            // Cancelling the timer freezes recordedSeconds while paused; showRecordingState starts
            // a fresh timer that goes on from the same count.
            recordTimer.cancel();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRecordingState() {
        titleText.setText(R.string.notification_recording);
        startTimer();
    }

    private void startTimer() {
        // The old timer and its task are both cancelled, so only one ticking task ever updates
        // recordedSeconds.
        if (recordTimer != null) recordTimer.cancel();

        recordTimer = null;

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        //Timer
        recordTimer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {

                // Timer runs its tasks on its own thread, so each tick moves to the UI thread
                // before it touches views or recorder state.
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The value is shown before it is incremented, so the first tick after a
                        // fresh start shows the count reset by stopRecording, then counts up once
                        // per second.
                        timerText.setText(FileUtil.formatTime(RecorderService.recordedSeconds));
                        RecorderService.recordedSeconds++;
                        //sync recorded duration
                        if (RecorderService.recordedSeconds % 60 == 0) {
                            try {
                                Uri uri = Uri.parse(lastFilePath);
                                MediaPlayer mediaPlayer = MediaPlayer.create(context, uri);
                                // getDuration is in milliseconds; for example 120,400 ms sets the
                                // counter to 120.
                                RecorderService.recordedSeconds = mediaPlayer.getDuration() / 1000;
                                mediaPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Storage is checked on every tick, so a recording stops within about a
                        // second of the remaining time reaching zero.
                        checkStorageFull();
                    }
                });
            }
        };

        // No start delay and a fixed one-second period; scheduleAtFixedRate catches up on late
        // ticks rather than skipping them.
        recordTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private void showPermissionRationale() {
        // Shown after a denial when the system will not ask again; OK leads to the app settings,
        // and Cancel leaves the permission overlay up.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.open_app_grant_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                }).setNegativeButton(getString(android.R.string.cancel), null)
                .create().show();
    }

    private void openAppSettings() {
        // Opens the system details page for this package, where permissions can be granted by
        // hand.
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Started for a result so that onActivityResult can check the permissions again when the
        // user comes back.
        startActivityForResult(myAppSettings, PERMISSIONS_REQUEST_SETTINGS);
    }

    // Receives audio samples for the level meter.
    @Override
    public void a(short buffer[]) {
        // Ensure no attempt to draw level meter before previous one finishes.
        if (isLevelBusy) return;
        isLevelBusy = true; // Guard against re-entrance.
        // Calculate level in volume of buffer and smooth it with an exponential low-pass filter.
        double sum = 0;
        // Computes the RMS level. For the buffer {3, 4} the sum of squares is 25, the mean is 12.5
        // and the level is about 3.54.
        for (int i = 0; i < buffer.length; i++) {
            sum += buffer[i] * buffer[i];
        }
        double level = Math.sqrt(sum / buffer.length);
        // Each buffer moves the average 10% of the way toward the new level; starting from 0, a
        // level of 3.54 gives about 0.354.
        smoothedPower = (smoothingFactor) * smoothedPower + (1 - smoothingFactor) * level;
        // For a smoothed power of 1000: 0.0791 × 1000 is about 79.1, log10 of that is about 1.898,
        // giving about 37.96 dB.
        final double decibels = 20 * Math.log10(levelScale * smoothedPower);
        // Now update the level meter view.
        levelDrawable.post(new Runnable() {
            @Override
            public void run() {
                if (!userStoppedRecording && !RecorderService.isPaused) {
                    // Maps the dB value onto the meter: 37.96 dB gives (10 + 37.96) / 60, about
                    // 0.80, and −10 dB gives 0. While paused or after a user stop the meter shows
                    // 0.
                    levelDrawable.setLevel((levelOffset + decibels) / (50 + levelOffset));
                } else {
                    levelDrawable.setLevel(0.0);
                }

                // Inform the guard that processing for current sample is done.
                isLevelBusy = false;
            }
        });
    }

    /**
     * Releases any player, checks that storage is mounted and has space, names the file from the
     * current time, and starts recording. Returns false when a check fails or startRecording
     * fails or throws.
     */
    public boolean startRecordingSession() {
        try {
            // Any player left from playback is stopped and released, so playback and recording
            // never overlap.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String state = Environment.getExternalStorageState();

        String errorMsg;
        // Recording needs mounted external storage and free space; either failing shows a warning
        // and returns false before anything is created.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            errorMsg = getResources().getString(R.string.insert_sd_card);
            showDialog(context.getString(R.string.title_warning), errorMsg);

            return false;
        } else if (!storageHelper.hasDiskSpace()) {
            errorMsg = getResources().getString(R.string.storage_is_full);
            showDialog(context.getString(R.string.title_warning), errorMsg);

            return false;
        }

        try {
            // The file name is the start time down to the second, with underscores between the
            // fields.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            fileName = dateFormat.format(new Date());

            File recordFolder = new File(recordDir);
            // A folder that cannot be created only warns; startRecording is still attempted and
            // reports the failure through its result.
            if (!recordFolder.exists() && !recordFolder.mkdir()) {
                errorMsg = context.getResources().getString(R.string.check_your_ad_card);
                showDialog(context.getString(R.string.title_warning), errorMsg);
            }

            boolean result = startRecording(recordDir, fileName);
            if (result) {
                // Started only once the recording runs, so a refused start leaves the timer still.
                startTimer();
                // Action 3 is sent only after a successful start, and like every service action
                // only while RecorderService reports recording.
                sendServiceAction(3);
                titleText.setText(getString(R.string.Recording));
                mediaPlayer = null;
                recordButton.setImageResource(R.drawable.player_stop_002);
                RecorderService.recordingState = RecorderService.STATE_RECORDING;

                // Saved for the timer's duration sync, which reopens this file every 60 ticks.
                lastFilePath = recorderController.getSampleFile().getAbsolutePath();
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = context.getResources().getString(R.string.check_your_ad_card);
            showDialog(context.getString(R.string.title_warning), errorMsg);
        }

        return false;
    }

    public void stopRecording() {
        // The shared state is reset first, so the service, the level meter and the receivers see
        // the recording as stopped even if the steps below throw.
        RecorderService.recordingState = RecorderService.STATE_IDLE;
        RecorderService.isPaused = false;
        pauseButton.clearAnimation();
        // The tick counter is stopped and then set back to 0 for the next recording.
        recordTimer.cancel();
        RecorderService.recordedSeconds = 0;

        try {
            if (recorderController != null) {
                // recorderController.stop() ends the capture only when a Recorder exists.
                recorderController.stop();
            }
            recordButton.setImageResource(R.drawable.player_stop_002);
            // The saved file is looked up through the service's current path, not through the
            // Recorder.
            String filePath = RecorderService.getFilePath();
            File file = new File(filePath);
            // A missing file resets the timer text, shows an SD card error in the status line and
            // warns the user.
            if (!file.exists()) {
                timerText.setText("00:00");
                statusText.setText(context.getResources().getString(R.string.error_to_check_sd_card));
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showDialog(getResources().getString(R.string.title_warning), context.getResources().getString(R.string.error_cant_save_file_sd_card));
            }
            // The rename dialog opens after every stop, even after the missing-file warning above.
            showRenameDialog(file.getAbsolutePath(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playRecording() {
        try {
            // Any earlier player is stopped and released before a new one is made for the current
            // file.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception inner) {
                String title = getResources().getString(R.string.title_warning);
                String message = context.getResources().getString(R.string.error_to_open_file);
                showDialog(title, message);
                inner.printStackTrace();
                return;
            }
        }

        try {
            mediaPlayer = new MediaPlayer();
            String file = RecorderService.getFilePath();
            playStartTimeText.setText("00:00");
            File filePath = new File(file);
            mediaPlayer.setDataSource(file);
            // prepare is synchronous, so the duration is known before the bar maximum is set and
            // playback starts.
            mediaPlayer.prepare();
            // The bar's maximum is the duration in milliseconds, so progress and seek values are
            // milliseconds as well.
            progressBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();

            // The duration is kept in playDuration and shown as the end time.
            playDuration = mediaPlayer.getDuration();
            updateDurationText(playDuration);

            // update progress
            try {
                updateProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On natural completion the bar is reset, the progress updates stop, the player is
            // released and the UI goes back to the stopped state.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mediaPlayer != null) {
                        progressBar.setProgress(0);
                        handler.removeCallbacks(progressUpdater);
                    }
                    mp.release();
                    mediaPlayer = null;
                    isPlaying = false;

                    updateUiForState(ActCode.CODE_MEDIA_STOPED);
                }
            });
            // Set only after prepare and start have succeeded; any failure above shows the
            // open-file error and leaves isPlaying false.
            isPlaying = true;
            updateUiForState(ActCode.CODE_MEDIA_PLAYING);

        } catch (Exception e) {
            String title = getResources().getString(R.string.title_warning);
            String message = context.getResources().getString(R.string.error_to_open_file);
            showDialog(title, message);
            e.printStackTrace();
        }
    }

    /**
     * Created with the activity, so it posts to the main thread; updateProgress uses it to run
     * once a second.
     */
    private Handler handler = new Handler();

    /**
     * Posted again by updateProgress after each run, which makes the one-second progress loop.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public void updateProgress() {
        try {
            // The bar and start time change only while the player is playing; the loop keeps
            // posting either way.
            if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                playPosition = mediaPlayer.getCurrentPosition();
                long seconds = playPosition / 1000;

                Log.d("currentPosition: " + playPosition, "" + mediaPlayer.getDuration());
                // Reaching the duration is treated as the end: the same cleanup as the completion
                // listener runs and the loop stops.
                if (playPosition >= mediaPlayer.getDuration()) {//Finished
                    progressBar.setProgress(0);
                    handler.removeCallbacks(progressUpdater);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isPlaying = false;
                    updateUiForState(ActCode.CODE_MEDIA_STOPED);
                    return;
                }

                String formatText;
                if (seconds >= 3600) {
                    formatText = String.format(Locale.US, timeFormat, (seconds / 3600), (seconds / 60) % 60, (seconds % 60));
                } else {
                    formatText = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, (seconds % 60));
                }
                playStartTimeText.setText(formatText);
            }
            // Queues the next update one second later.
            handler.postDelayed(progressUpdater, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Current playback position in milliseconds, updated by updateProgress.
     */
    private int playPosition = 0;
    private int playDuration = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a return from app settings the overlay is hidden or shown again based on the
        // current permissions.
        if (requestCode == PERMISSIONS_REQUEST_SETTINGS) {
            if (PermissionUtil.hasPermissions(this)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Playback always stops when leaving through back.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isRecording = RecorderService.isRecording();
        // When not recording, the notification with this id is cancelled and the activity closes
        // as usual.
        if (!isRecording) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(62343238);
            super.onBackPressed();
        } else {
            // While recording, back goes to the home screen instead, so the activity is not
            // finished and recording goes on.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }
    }

    /**
     * Overlay that is shown while the needed permissions are missing; tapping it asks for them
     * again.
     */
    LinearLayout permissionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-bar feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_main_layout);
        // Set before the check further down, so that check is always true here.
        isCreated = true;

        settingsButton = findViewById(R.id.img_bar_settings);
        renameButton = findViewById(R.id.img_bar_rename);
        deleteButton = findViewById(R.id.img_bar_del);
        shareButton = findViewById(R.id.img_bar_share);
        adButton = findViewById(R.id.img_bar_xface);
        recordStateView = findViewById(R.id.img_record_state);
        statusLayout = findViewById(R.id.rl_recoder_status);

        titleText = findViewById(R.id.tv_player_title);

        permissionLayout = findViewById(R.id.lock_permiss_layout);

        permissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("mLayoutLockPermisson", "onClick: " + PermissionUtil.hasPermissions(MainActivity.this));
                if (!PermissionUtil.hasPermissions(MainActivity.this)) {
                    PermissionUtil.requestPermissions(MainActivity.this);
                }
            }
        });

        pauseButton = findViewById(R.id.btn_pause_record);
        // The pause button toggles the shared paused flag and state. Resuming restarts the timer
        // through showRecordingState and stops the blinking.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderService.isPaused) {
                    RecorderService.isPaused = false;
                    RecorderService.recordingState = RecorderService.STATE_RECORDING;
                    showRecordingState();
                    pauseButton.clearAnimation();
                } else {
                    RecorderService.isPaused = true;
                    RecorderService.recordingState = RecorderService.STATE_PAUSED;
                    showPausedState();
                }
            }
        });

        // Must be set before the listeners, receivers and dialogs below use it.
        context = this;
        recordButton = findViewById(R.id.btn_record);
        playListButton = findViewById(R.id.btn_play_list);
        playButton = findViewById(R.id.btn_play);
        timerText = findViewById(R.id.recoder_timer);
        statusText = findViewById(R.id.recoder_status);
        saveStatusIcon = findViewById(R.id.img_save_status);
        remainText = findViewById(R.id.recoder_remain);
        recordTabText = findViewById(R.id.tv_record_tab);
        recordTab = findViewById(R.id.tab_record);
        levelDrawable = findViewById(R.id.bar_level_drawable_view);

        if (isCreated) {
            recordTab.setImageResource(R.drawable.recorder_blue_48);
            recordTabText.setTextColor(Color.BLUE);
        }

        playStartTimeText = findViewById(R.id.tv_recorder_start_time_play);
        playEndTimeText = findViewById(R.id.tv_recorder_end_time_play);
        progressBar = findViewById(R.id.progressBar_recorder_player);

        // The seek bar's starting progress is taken from the music stream volume.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        progressBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // initialize variables
        recordDir = SoundRecorderPreferenceActivity.getRecordDir(context);
        remainPrefix = getString(R.string.Recording_remain);
        timeFormat = getString(R.string.timer_format_remain);
        storageHelper = new StorageHelper();
        recorderController = new Recorder(this);

        // setup listeners for view list
        setListeners();

        // Each receiver registered here is unregistered in onDestroy; the action strings must
        // match what the service and other screens broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(recordingReceiver, new IntentFilter("com.android.misoundrecorder.broadcast"));

        LocalBroadcastManager.getInstance(this).registerReceiver(callStateReceiver, new IntentFilter("com.android.misoundrecorder.broadcast.call.listener"));

        LocalBroadcastManager.getInstance(this).registerReceiver(fileNameReceiver, new IntentFilter(ActCode.ACTION_FILE_NAME));

        // Fills the remaining-time text at once, using the bitRate field as it is now.
        updateRemainingSpace();

        updateUiForState(ActCode.CODE_RECORD_INIT);

        try {
            // init package name
            CoreService.initPackageName(context);
            CoreService.initCallRecorderPackageName(context);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String emailAddress = "support@example.com";
            String appName = getString(R.string.app_name);
            AppSelfLib.showRateActivityNewStyleHighScore(context, 1, emailAddress, appName);
        } catch (Exception e) {
            e.printStackTrace();

        }


        // When the service was already recording as this screen was created, the recording UI, the
        // file path and the timer are restored.
        if (RecorderService.isRecording()) {
            recordStateView.setImageResource(R.drawable.mic_recording);

            updateUiForState(ActCode.CODE_RECORDING_START);

            // This uses the Recorder created in onCreate, not the one that started the running
            // recording.
            statusText.setText(recorderController.getSampleFile().getAbsolutePath());

            startTimer();
        }

        try {
            // Ad setup failures are swallowed so they never block the screen.
            initAds();
        } catch (Exception e) {
        }

        // check pro prompt
        try {
            checkProPrompt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the needed permissions the overlay is shown and they are requested right away.
        if (PermissionUtil.hasPermissions(this)) {
            permissionLayout.setVisibility(View.GONE);
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
            PermissionUtil.requestPermissions(this);
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed, playback stops and all three receivers are unregistered,
        // matching what onCreate set up.
        if (adView != null) {
            adView.destroy();
        }

        stopPlayback();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileNameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The banner is paused together with the activity and resumed in onResume.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CONSTANT_STORAGE_RECORD) {
            Log.d("onRequestPermissionsResult", "" + PermissionUtil.hasPermissions(this));
            if (PermissionUtil.hasPermissions(this)) {
                permissionLayout.setVisibility(View.GONE);
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
                // When the system will not show its own prompt for either permission, the settings
                // dialog is offered instead.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Log.d("CheckPer :" + shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE), "" + shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
                    showPermissionRationale();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }

        // The bit rate is read again on return, so the remaining-time check below uses the current
        // setting.
        bitRate = SoundRecorderPreferenceActivity.getBitRate(MainActivity.this);
        super.onResume();
        // While recording, storage is checked at once and the recording controls are shown again.
        if (RecorderService.isRecording()) {
            checkStorageFull();
            updateUiForState(ActCode.CODE_RECORDING_START);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
