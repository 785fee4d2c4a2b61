/*
 * Runs as a foreground service while a recording is active, and passes phone call state changes on
 * as local broadcasts. Its static fields hold the recording state, the pause flag and the current
 * file path; Recorder writes them and the screens read them. Action 3 puts the service in the
 * foreground with a notification whose stop button sends action 5 back here. Action 5 stops the
 * Recorder, broadcasts is_recording false and ends the service, and onDestroy then removes the
 * call listener.
 */
package com.android.misoundrecorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelranex.voice.recorder.MainActivity;
import com.pelranex.voice.recorder.R;

/**
 * Keeps a recording in the foreground and relays call-state changes to the record screen. The
 * recording state is static and shared with MainActivity and Recorder.
 */
public class RecorderService extends Service {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;

    /**
     * Written by Recorder on start and on stop; it holds one of the three STATE_ values.
     */
    public static int recordingState = STATE_IDLE;
    /**
     * Read by the recording thread on every buffer. While it is true, captured audio is left out
     * of the file.
     */
    public static boolean isPaused = false;
    public static int recordedSeconds = 0;

    /**
     * Absolute path of the last started recording. It stays set after stop, until resetFilePath
     * clears it.
     */
    private static String filePath;

    private PhoneStateListener phoneStateListener;

    /**
     * True while recording or paused, so the record button stops a paused recording.
     */
    public static boolean isRecording() {
        return recordingState != STATE_IDLE;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static void resetFilePath(Context context) {
        filePath = null;
    }

    /**
     * "action_type" 3: a recording started, go foreground and listen to the call state; 5: stop
     * the recording, report it and stop this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives 0, which matches neither action and does nothing.
        int action = intent == null ? 0 : intent.getIntExtra("action_type", 0);
        if (action == 3) {
            startForeground(62343238, buildNotification());
            // When action 3 arrives again, the listener already registered is kept.
            listenCallState();
        } else if (action == 5) {
            // stop joins the recording thread, so the file is complete before the broadcast below
            // goes out.
            new Recorder(this).stop();
            Intent stopped = new Intent("com.android.misoundrecorder.broadcast");
            stopped.putExtra("is_recording", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(stopped);
            stopForeground(true);
            stopSelf();
        }
        // The system won't restart this service after killing it.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent(this, RecorderService.class);
        stopIntent.putExtra("action_type", 5);
        // Request code 5 keeps this PendingIntent apart from the activity one; tapping it delivers
        // action 5 to onStartCommand.
        PendingIntent stopPending = PendingIntent.getService(this, 5, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.mic_recording)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_recording))
                .setContentIntent(openIntent)
                .setOngoing(true)
                .addAction(R.drawable.player_stop_002, getString(R.string.btn_stop), stopPending)
                .build();
    }

    private void listenCallState() {
        // Prevents a second registration when action 3 arrives again.
        if (phoneStateListener != null) return;
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                Intent intent = new Intent("com.android.misoundrecorder.broadcast.call.listener");
                intent.putExtra("call_state", state);
                LocalBroadcastManager.getInstance(RecorderService.this).sendBroadcast(intent);
            }
        };
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        if (phoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE unregisters the listener.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can't be bound; it is driven only through start intents.
        return null;
    }
}
