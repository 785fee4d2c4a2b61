/*
 * Lists the recordings in the record directory through PlayerListAdapter and acts on local
 * broadcasts about that list. A MENU_ACTION broadcast names a menu item, which is applied to the
 * adapter's selected file: delete and rename go through dialogs, and send opens a share chooser.
 * After a successful delete or rename, onFileChanged reloads the list and, only for the recorder's
 * current file, broadcasts the new path. An UPDATE_ACTION broadcast scrolls the list to the
 * selected row.
 */
package com.pelranex.voice.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.pelranex.voice.recorder.model.ActionCode;
import com.pelranex.voice.recorder.player.PlayerListAdapter;
import com.pelranex.voice.recorder.util.ActCode;
import com.pelranex.voice.recorder.util.FileUtil;

import java.io.File;

/**
 * The recordings list. Carries out the list's menu actions on the selected file and tells the
 * record screen when its current file was renamed or deleted.
 */
public class PlayerActivity extends Activity {
    private PlayerListAdapter adapter;
    private ListView listView;

    /**
     * Looks up the file by the adapter's selected position when the broadcast arrives. Any
     * failure, such as a position outside the list, is logged and the action is dropped.
     */
    private BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                File file = adapter.getFiles().get(adapter.getSelectedPosition()).getFile();
                int item = intent.getIntExtra(ActionCode.EXTRA_MENU_ITEM, 0);
                if (item == ActionCode.MENU_DELETE) {
                    showDeleteDialog(file);
                } else if (item == ActionCode.MENU_RENAME) {
                    showRenameDialog(file);
                } else if (item == ActionCode.MENU_SEND) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                    share.setType("audio/mpeg");
                    startActivity(Intent.createChooser(share, "Share file "));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scrolls so the adapter's selected row is shown.
            listView.setSelection(adapter.getSelectedPosition());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        listView = findViewById(R.id.list_recordings);
        String recordDir = SoundRecorderPreferenceActivity.getRecordDir(this);
        adapter = new PlayerListAdapter(this, this, new File(recordDir), null);
        listView.setAdapter(adapter);
        // Both receivers stay registered for the activity's whole life and are removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(menuReceiver, new IntentFilter(ActionCode.MENU_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(ActionCode.UPDATE_ACTION));
    }

    @Override
    protected void onPause() {
        // Stops list playback whenever the activity leaves the foreground.
        adapter.stopIfPlaying();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(menuReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Reloads the list and, when file was the recorder's current one, sends its new path ("" after
     * a delete) to the record screen.
     */
    private void onFileChanged(File file, String newPath) {
        // Reloads first, so the list no longer shows the old name.
        adapter.loadFiles();
        // A null service path never matches, so nothing is sent when no recording has been
        // started.
        if (file.getAbsolutePath().equals(RecorderService.getFilePath())) {
            Intent intent = new Intent(ActCode.ACTION_FILE_NAME);
            intent.putExtra(ActCode.FILE_NAME, newPath);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void showDeleteDialog(final File file) {
        new AlertDialog.Builder(this).setTitle(R.string.delete_file_title)
                .setMessage(getString(R.string.delete_file_message) + " " + file.getName())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A failed delete leaves the list and the record screen as they were.
                        if (file.delete()) {
                            onFileChanged(file, "");
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * An empty name keeps the dialog open, and so does a name that exists (with a warning); the
     * extension is kept.
     */
    private void showRenameDialog(final File file) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename_file);
        TextView okBtn = dialog.findViewById(R.id.btn_ok);
        TextView cancelBtn = dialog.findViewById(R.id.btn_cancel);
        okBtn.setText(android.R.string.ok);
        cancelBtn.setText(android.R.string.cancel);
        final EditText edtFileName = dialog.findViewById(R.id.edt_file_name);

        final String name = file.getName();
        // Splits at the last dot: "rec.2.mp3" gives the extension ".mp3" and the name "rec.2", so
        // only the part before the extension can be edited.
        final String extension = name.substring(name.lastIndexOf('.'));
        final String oldName = name.substring(0, name.lastIndexOf('.'));
        edtFileName.setText(oldName);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = edtFileName.getText().toString();
                // Returns without dismissing, so the dialog stays open.
                if (newName.isEmpty()) return;
                // An unchanged name closes the dialog without touching the file.
                if (!newName.equals(oldName)) {
                    File outFile = new File(file.getParent(), newName + extension);
                    // Checked before renaming, so an existing file is never replaced.
                    if (outFile.exists()) {
                        new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.title_warning)
                                .setMessage(R.string.title_warning_file_exist)
                                .setPositiveButton(android.R.string.ok, null).show();
                        return;
                    }
                    // Both names are passed with a leading / and are taken relative to the parent
                    // directory.
                    if (FileUtil.renameFile(file.getParent(), "/" + name, "/" + outFile.getName())) {
                        onFileChanged(file, outFile.getAbsolutePath());
                    }
                }
                // Also reached when the rename returns false, so the dialog closes with nothing
                // changed.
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
}
