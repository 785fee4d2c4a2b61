/*
 * Shows every file with a dot in its name, found anywhere under a directory tree, as a list row
 * with name, date, size and duration, and can play a chosen file inside its own row. loadFiles
 * scans the tree on a background AsyncTask and swaps the result into files on the UI thread. It
 * then chains a second task that fills each item's duration text and refreshes again. The selected
 * row, tracked by selectedPosition, is highlighted and shows its option bar; a long press opens an
 * action dialog. Play opens FilePlayActivity, while delete, rename and send go out as local
 * broadcasts carrying only an action code. Inline playback shares mediaPlayer, the views set by
 * bindViewHolder and the static isPlaying flag, with a Handler refreshing progress every second.
 */
package com.pelranex.voice.recorder.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.pelranex.voice.recorder.FilePlayActivity;
import com.pelranex.voice.recorder.R;
import com.pelranex.voice.recorder.model.ActionCode;
import com.pelranex.voice.recorder.model.AudioFileItem;
import com.pelranex.voice.recorder.model.PlaybackData;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlayerListAdapter extends ArrayAdapter<AudioFileItem> {
    private Context context;
    /**
     * Replaced as a whole when a load finishes; getCount and getView read only this list, never
     * the base adapter's own storage.
     */
    private List<AudioFileItem> files;
    /**
     * Path of the recorder's current file, read once at construction; scanDirectory compares it,
     * ignoring case, to preselect that file's row.
     */
    private String currentPath;
    /**
     * Index into files of the highlighted row, whose option bar is shown. It starts at 0, so the
     * first row is highlighted when the recorder's file is not found.
     */
    private int selectedPosition = 0;
    /**
     * Null means nothing is loaded. A new player is made on each inline start and released and
     * nulled on stop or completion; the player passed to the constructor is released by the first
     * start.
     */
    private MediaPlayer mediaPlayer;
    /**
     * This field, progressBar and playButton point at the views of the row that last started
     * playback; they stay null until bindViewHolder first runs.
     */
    private TextView currentTimeText;
    private SeekBar progressBar;
    private ImageButton playButton;
    /**
     * Static, so the playing flag is shared by every instance of this adapter.
     */
    private static boolean isPlaying;
    /**
     * Both locks are static, so every instance of the adapter shares the same two monitors.
     */
    private static String updateLock = "lock";
    private static String loadLock = "lockLoadData";
    /**
     * Used only from one hour up; shorter times are shown as minutes and seconds.
     */
    private String timeFormat = "%02d:%02d:%02d";
    /**
     * Last playback position in milliseconds read by updateProgress.
     */
    private int currentPosition = 0;
    /**
     * The row currently painted highlighted, kept so the next selection can reset its background.
     */
    private RelativeLayout selectedRow;
    /**
     * The layout last bound for position 0; since that row is highlighted by default, it is
     * repainted plain whenever another row is selected.
     */
    private RelativeLayout firstRow;
    /**
     * Bound to the looper of the thread that constructs the adapter; progressUpdater runs on that
     * thread.
     */
    private Handler handler = new Handler();
    private File directory;
    private Activity activity;
    /**
     * Scan state shared by the recursive scanDirectory calls: fileCount is the flat-list index the
     * next listed file will get, and selectedFound stops path matching after the first hit.
     */
    boolean selectedFound = false;
    int fileCount = 0;

    /**
     * Each run calls updateProgress, which posts this runnable again, so once started it fires
     * about once a second.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * The load starts at once and runs asynchronously, so getCount is 0 until FileLoadTask
     * finishes. ctxt serves broadcasts, durations, dialogs and starting FilePlayActivity, and
     * showActionDialog casts it to Activity, so it must be one; activity is used only to inflate
     * rows.
     */
    public PlayerListAdapter(Activity activity, Context ctxt, File directory, MediaPlayer mPlayer) {
        super(activity, R.layout.row_player_layout);
        files = new ArrayList<>();
        currentPath = RecorderService.getFilePath();
        context = ctxt;
        this.activity = activity;
        mediaPlayer = mPlayer;
        this.directory = directory;
        loadFiles();
    }

    @SuppressLint("NewApi")
    private List<AudioFileItem> scanDirectory(File directory) {
        List<AudioFileItem> result = new ArrayList<AudioFileItem>();
        File[] files = directory.listFiles();
        // listFiles gives null for something that is not a directory or cannot be read, and that
        // yields an empty list here.
        if (files == null) return result;

        if (files.length > 0) {
            try {
                // Both branches sort oldest first. The second caches each timestamp in a
                // FileTimeKey, so a file's time is read once instead of at every comparison.
                // Object sorts are stable, so equal times keep the listFiles order.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return compareByLastModified(f1, f2);
                        }

                        int compareByLastModified(File f1, File f2) {
                            long modified1 = f1.lastModified();
                            long modified2 = f2.lastModified();

                            // An explicit three-way compare, since subtracting the longs and
                            // casting to int could overflow.
                            return modified1 < modified2 ? -1 : modified1 == modified2 ? 0 : 1;
                        }
                    });
                } else {
                    FileTimeKey[] sortedFiles = new FileTimeKey[files.length];
                    for (int i = 0; i < files.length; i++)
                        sortedFiles[i] = new FileTimeKey(files[i]);
                    Arrays.sort(sortedFiles);
                    for (int i = 0; i < files.length; i++)
                        files[i] = sortedFiles[i].file;
                }
            } catch (Exception e) {
                // On a sorting failure the walk still goes on, with whatever order the array then
                // has.
                e.printStackTrace();
            }
        }
        // Newest files first; remember where the recorder's current file sits
        for (int idx = files.length-1; idx >= 0; idx--) {
            File next = files[idx];
            if (next.isDirectory()) {
                result.addAll(scanDirectory(next));
            } else {
                // Only names containing a dot are listed, so files without an extension are
                // skipped; the dot may be anywhere in the name.
                if (next.getName().contains(".")) {
                    AudioFileItem item = new AudioFileItem(next, false, "", false);

                    result.add(item);
                    if (!selectedFound) {
                        if (currentPath != null) {
                            // selectedPosition takes fileCount, which counts files added across
                            // the whole recursion, so it is an index into the final flat list, not
                            // into this directory's result.
                            if (currentPath.equalsIgnoreCase(item.getFile().getPath())) {
                                selectedPosition = fileCount;
                                selectedFound = true;
                            }
                        }
                    }
                    // Counted only for listed files, keeping fileCount equal to the next item's
                    // flat index.
                    fileCount++;
                }
            }
        }

        return result;
    }

    /**
     * Pairs a file with its timestamp, read once at construction; keys order oldest first.
     */
    private class FileTimeKey implements Comparable<FileTimeKey> {
        public long lastModified;
        public File file;

        public FileTimeKey(File _file) {
            file = _file;
            lastModified = _file.lastModified();
        }

        @Override
        public int compareTo(FileTimeKey other) {
            long modified1 = lastModified;
            long modified2 = other.lastModified;

            return modified1 < modified2 ? -1 : modified1 == modified2 ? 0 : 1;
        }
    }

    /**
     * Starts a new scan and returns at once. The lock covers only starting the task; the scan
     * itself runs later, outside the block.
     */
    public void loadFiles() {
        try {
            synchronized (loadLock) {
                Log.d("synchronized", loadLock);
                (new FileLoadTask(directory)).execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * doInBackground scans on a worker thread, and onPostExecute publishes the result on the UI
     * thread and then chains DurationLoadTask.
     */
    class FileLoadTask extends AsyncTask {
        File directory;
        /**
         * Starts as the list already shown, so if the scan throws, onFilesLoaded puts that same
         * list back.
         */
        List<AudioFileItem> loaded = files;

        public FileLoadTask(File directory) {
            this.directory = directory;
        }

        protected String loadFileList(Object... params) {
            try {
                // Runs on a background thread; the new list replaces the shown one only in
                // onFilesLoaded, on the UI thread, just before the adapter is refreshed. The count
                // runs on through subdirectories, so the current file's position is its index in
                // the whole list.
                selectedFound = false;
                fileCount = 0;
                loaded = scanDirectory(directory);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The returned text carries no information; onFilesLoaded ignores it.
            return "";
        }

        /**
         * Runs on the UI thread. files is swapped before the refresh, so the list redraws from the
         * new data. Durations are then computed for that same list object, so their texts land in
         * the rows being shown.
         */
        protected void onFilesLoaded(String outcome) {
            try {
                files = loaded;
                broadcastUpdate(ActionCode.LOAD_COMPLETE, false);
                notifyDataSetChanged();
                (new DurationLoadTask(files)).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFileList(objects);
        }
        @Override
        protected void onPostExecute(Object o) {
            onFilesLoaded((String)o);
        }
    }

    /**
     * Fills each item's duration text off the UI thread, then refreshes once so the total-time
     * column appears.
     */
    class DurationLoadTask extends AsyncTask {
        /**
         * The same list object the adapter shows, so setDuration changes displayed items in place.
         */
        List<AudioFileItem> items;

        public DurationLoadTask(List<AudioFileItem> items) {
            this.items = items;
        }

        protected String computeDurations(Object... params) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // One retriever is reused for every item. An item that fails, for example a file
                // with no duration metadata, keeps its previous duration text; the loop goes on.
                for (int idx = 0; idx < items.size(); idx++) {
                    try {
                        // Each call replaces the reused retriever's previous source.
                        retriever.setDataSource(context, Uri.fromFile(items.get(idx).getFile()));
                        // Milliseconds are truncated to whole seconds. From one hour the text is
                        // H:M:S, so 3725 s gives "01:02:05"; otherwise it is M:S, so 125 s gives
                        // "02:05".
                        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

                        String text;
                        if (duration >= 3600) {
                            text = String.format(Locale.US, timeFormat, duration / 3600, (duration / 60) % 60, duration % 60);
                        } else {
                            text = String.format(Locale.US, "%02d:%02d", (duration / 60) % 60, duration % 60);
                        }
                        items.get(idx).setDuration(text);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Released once, after the whole list.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        /**
         * Runs on the UI thread; one refresh redraws every computed duration.
         */
        protected void applyDurations(String outcome) {
            try {
                notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return computeDurations(objects);
        }
        @Override
        protected void onPostExecute(Object o) {
            applyDurations((String)o);
        }
    }

    /**
     * Moves the highlight: repaints the previous row plain, paints this one and records its index.
     * Option bars are not touched here; getView shows or hides them on the next refresh.
     */
    private void highlightRow(RelativeLayout row, int position) {
        if (selectedRow != null) {
            selectedRow.setBackgroundResource(R.color.transfer);
        }
        row.setBackgroundResource(R.color.dark_orange);
        selectedRow = row;
        selectedPosition = position;
        if (selectedPosition != 0) {
            if (firstRow!= null) {
                firstRow.setBackgroundResource(R.color.transfer);
            }
        }
        broadcastUpdate(ActionCode.SELECT_FILE, files.get(position).isSelected());
    }

    /**
     * Binds this row's views, then plays the file. prepare blocks the calling thread until the
     * file is ready. The bar's maximum is the duration in milliseconds, the same unit
     * updateProgress uses for its position.
     */
    private void startPlayback(AudioFileItem item, ViewHolder holder) {
        Log.d("myPlayMedia getPath", item.getFile().getPath());
        if (mediaPlayer!= null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            // Must run before currentTimeText and progressBar are used below, since until now they
            // point at the views of the previous playing row or are null.
            bindViewHolder(holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String mediaPath = item.getFile().getPath();
            mediaPlayer = new MediaPlayer();
            currentTimeText.setText("00:00");
            mediaPlayer.setDataSource(mediaPath);
            mediaPlayer.prepare();
            progressBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();
            // Shows the position at once and schedules the next update a second later.
            updateProgress();
            // On natural end, resets the bar, frees the player and shows the play icon on the
            // views bound at start.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (mediaPlayer != null) {
                        progressBar.setProgress(0);
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isPlaying = false;
                    playButton.setBackgroundResource(R.drawable.player_play_state);
                }
            });
            isPlaying = true;
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops inline playback, then sends the whole list and the chosen index to FilePlayActivity as
     * one PlaybackData. It is stored under bundle_data inside a Bundle attached as the extra
     * bundle_object.
     */
    private void openPlayer(int position) {
        try {
            stopPlayback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Intent intent = new Intent(context, FilePlayActivity.class);
        PlaybackData data = new PlaybackData(files, position);

        Bundle args = new Bundle();
        args.putSerializable("bundle_data", data);
        intent.putExtra("bundle_object", args);
        context.startActivity(intent);
    }

    /**
     * Seeks only while the player is playing, so touching the bar of a paused or stopped player
     * does nothing. position is in milliseconds, the bar's unit.
     */
    private void seekTo(int position) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(position);
                }
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void showActionDialog() {
        // A finishing activity gets no dialog, since showing one there would fail.
        if (((Activity)context).isFinishing()) {
            return;
        }
        String[] labels = new String[] {
                context.getString(R.string.btn_play),
                context.getString(R.string.btn_delete),
                context.getString(R.string.rename_file_title),
                context.getString(R.string.btn_send) };
        Integer[] icons = { R.drawable.player_play,
                R.drawable.delete_icon_white_48,
                R.drawable.new_48_white,
                R.drawable.sharethis_48_white };
        IconArrayAdapter adapter = new IconArrayAdapter(context, labels, icons);

        AlertDialog.Builder builder;

        // Both newer-API branches build the same dark-themed dialog; only devices below Honeycomb
        // get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(context.getResources().getString(R.string.menu_choose_action_title));
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Play opens the full player at the selected row. The other three send
                            // just the action code; the row it applies to is selectedPosition, set
                            // before the dialog opened.
                            openPlayer(getSelectedPosition());
                        } else if (which == 1) {
                            sendPositionBroadcast(ActionCode.MENU_DELETE);
                        } else if (which == 2) {
                            sendPositionBroadcast(ActionCode.MENU_RENAME);
                        } else if (which == 3) {
                            sendPositionBroadcast(ActionCode.MENU_SEND);
                        } else {
                            return;
                        }
                    }
                });
        builder.show();
        // Redraws the rows so the newly selected row's option bar shows.
        notifyDataSetChanged();
    }

    /**
     * Resets the bound play button even with no player. isPlaying is cleared only when a player
     * existed, after stop and release.
     */
    private void stopPlayback() {
        try {
            playButton.setBackgroundResource(R.drawable.player_play_state);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * These three row buttons send the same action codes as dialog items 1 to 3.
     */
    private void onDeleteClicked() {
        Log.d("Inside playerDel", "OK");
        sendPositionBroadcast(ActionCode.MENU_DELETE);
    }

    private void onEditClicked() {
        Log.d("Inside playerEdit", "OK");
        sendPositionBroadcast(ActionCode.MENU_RENAME);
    }

    private void onSendClicked() {
        Log.d("Inside playerSend", "OK");
        sendPositionBroadcast(ActionCode.MENU_SEND);
    }

    /**
     * Changes only the index, with no range check; the highlight and option bar follow on the next
     * getView.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Points the playback views at one row's views and attaches a seek listener to that row's bar.
     * A bar bound earlier keeps its own listener, which also seeks the current player.
     */
    public void bindViewHolder(ViewHolder viewHolder) {
        this.currentTimeText = viewHolder.startTimeText;
        this.progressBar = viewHolder.seekBar;
        this.playButton = viewHolder.playButton;

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
    }

    // Both arguments are unused; the same update action is always broadcast
    public void broadcastUpdate(final String action, boolean forced) {
        final Intent intent = new Intent(ActionCode.UPDATE_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The intent carries only the action code under EXTRA_MENU_ITEM; the row it applies to is what
     * getSelectedPosition returns.
     */
    public void sendPositionBroadcast(int event) {
        Intent intent = new Intent(ActionCode.MENU_ACTION);

        intent.putExtra(ActionCode.EXTRA_MENU_ITEM, event);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the live list, not a copy, so durations set later by the load task appear in it.
     */
    public List<AudioFileItem> getFiles() {
        return files;
    }

    /**
     * Reads the position in milliseconds and shows it on the bound bar and time label, formatted
     * like durations: 65400 ms gives 65 s, shown as "01:05". It reposts itself each second even
     * when nothing plays; an exception before the repost ends the cycle.
     */
    public void updateProgress() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPosition = mediaPlayer.getCurrentPosition();

                String text;
                long seconds = currentPosition / 1000;
                if (seconds >= 3600) {
                    text = String.format(Locale.US, timeFormat, seconds / 3600, (seconds / 60) % 60, seconds % 60);
                } else {
                    text = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
                }
                currentTimeText.setText(text);
            }
            handler.postDelayed(progressUpdater, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks for a player first, so the play button is left alone when nothing is loaded.
     */
    public void stopIfPlaying() {
        if (mediaPlayer != null) {
            stopPlayback();
        }
    }

    @Override
    public int getCount() {
        // Counts the adapter's own files list; the base adapter's storage is never filled.
        return files.size();
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final AudioFileItem item = files.get(position);

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.row_player_layout, null);
            holder = new ViewHolder();

            holder.playButton = convertView.findViewById(R.id.btn_listview_play);
            holder.row = convertView.findViewById(R.id.row_of_list_file);
            holder.nameText = convertView.findViewById(R.id.tv_file_name);
            holder.timeText= convertView.findViewById(R.id.tv_time);
            holder.totalTimeText= convertView.findViewById(R.id.tv_total_time);
            holder.sizeText= convertView.findViewById(R.id.tv_kb);
            holder.seekBar = convertView.findViewById(R.id.progressBar_player_player);
            holder.startTimeText = convertView.findViewById(R.id.tv_player_start_time_play);
            holder.deleteButton = convertView.findViewById(R.id.btn_player_delete);
            holder.sendButton = convertView.findViewById(R.id.btn_player_send);
            holder.editButton = convertView.findViewById(R.id.btn_player_edit);
            holder.optionLayout = convertView.findViewById(R.id.layout_row_option);
            holder.menuRow = convertView.findViewById(R.id.my_rl2);

            // The plain tag holds the holder that the reuse branch reads back; the keyed tags
            // store the play button and row as well.
            convertView.setTag(holder);
            try {
                convertView.setTag(R.id.btn_listview_play, holder.playButton);
                convertView.setTag(R.id.row_of_list_file, holder.row);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RelativeLayout rowLayout = holder.row;
        final LinearLayout optionLayout = holder.optionLayout;

        // Listeners are set again on every bind, because a recycled view moves between positions;
        // each closure captures this position and this row's layout.
        holder.menuRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayer(position);
            }
        });

        convertView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap elsewhere on the row only moves the highlight; a tap on the menu
                        // row opens the full player instead.
                        highlightRow(rowLayout, position);
                    }
                });

        holder.playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is static and shared, so while any row plays, pressing play on
                        // any row stops playback instead of switching files.
                        if (!isPlaying) {
                            highlightRow(rowLayout, position);
                            AudioFileItem currentItem = files.get(position);
                            if (currentItem != null) {

                                startPlayback(currentItem, holder);
                                isPlaying = true;

                                holder.playButton.setBackgroundResource(R.drawable.play_stop);
                            }
                        } else {
                            stopPlayback();
                            isPlaying = false;
                            holder.playButton.setBackgroundResource(R.drawable.player_play_state);
                        }
                        // Refresh so the option bar follows the new selection.
                        notifyDataSetChanged();
                    }
                });

        // Repaints like highlightRow but broadcasts nothing, then opens the action dialog.
        holder.menuRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedRow != null) {
                    selectedRow.setBackgroundResource(R.color.transfer);
                }
                rowLayout.setBackgroundResource(R.color.dark_orange);
                selectedRow = rowLayout;
                selectedPosition = position;
                if (selectedPosition != 0) {
                    if (firstRow != null) {
                        firstRow.setBackgroundResource(R.color.transfer);
                    }
                }
                showActionDialog();
                // Consumed, so the click handler does not also run when the press ends.
                return true;
            }
        });

        // A long press anywhere else on the row behaves like one on the menu row.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedRow != null) {
                    selectedRow.setBackgroundResource(R.color.transfer);
                }
                rowLayout.setBackgroundResource(R.color.dark_orange);
                selectedRow = rowLayout;
                selectedPosition = position;
                if (selectedPosition != 0) {
                    if (firstRow != null) {
                        firstRow.setBackgroundResource(R.color.transfer);
                    }
                }
                showActionDialog();
                return true;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onDeleteClicked();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClicked();
            }
        });

        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });
        // Remembers the layout bound for position 0, so later selections can clear its default
        // highlight.
        if (position == 0) {
            firstRow = rowLayout;
        }

        if (rowLayout != null) {
            // The selected row shows its option bar and every other row hides it, which also
            // clears highlight and bar state left on a recycled view.
            if (selectedPosition == position) {
                // firstRow is repainted plain first, so when this row is position 0 it is painted
                // highlighted again just after.
                if (firstRow != null)
                    firstRow.setBackgroundResource(R.color.transfer);

                rowLayout.setBackgroundResource(R.color.dark_orange);
                optionLayout.setVisibility(View.VISIBLE);
                selectedRow = rowLayout;
            } else {
                rowLayout.setBackgroundResource(R.color.transfer);
                optionLayout.setVisibility(View.GONE);
            }
        }

        String name = item.getFile().getName();
        try {
            String duration = files.get(position).getDuration();
            holder.totalTimeText.setText(duration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // java.sql.Date prints only the date, as yyyy-mm-dd, with no time of day.
        Date date = new Date(item.getFile().lastModified());
        holder.timeText.setText(date.toString());

        long fileSize = item.getFile().length();

        // Any non-empty file shows its kilobytes rounded up, so 2049 bytes shows "3KB" and 2048
        // bytes "2KB". An empty file shows "1KB".
        String size = (fileSize > 0 ? (fileSize + 1023) / 1024 : 1) + "KB";
        holder.sizeText.setText(size);
        holder.nameText.setText(name);
        holder.playButton.setTag(position);

        return convertView;
    }

    /**
     * Caches one row's views, so a recycled row skips the lookups; startTimeText, seekBar and
     * playButton are what bindViewHolder takes for playback.
     */
    static class ViewHolder {
        public ImageButton playButton;
        public ImageButton deleteButton;
        public ImageButton sendButton;
        public ImageButton editButton;
        public RelativeLayout row;
        public RelativeLayout menuRow;
        public TextView nameText;
        public TextView timeText;
        public TextView totalTimeText;
        public TextView sizeText;
        public SeekBar seekBar;
        public TextView startTimeText;
        public LinearLayout optionLayout;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            synchronized (updateLock) {
                super.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
