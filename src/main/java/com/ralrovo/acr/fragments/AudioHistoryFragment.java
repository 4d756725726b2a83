/*
 * Lists the audio recordings found in the storage's recording directory, plays them in an inline
 * player, and lets the user share or delete several at once from a contextual action bar.
 * setupList runs on every resume: it builds a new Storage, rescans files into audioFiles and wraps
 * that same list in a new HistoryAdapter, so adapter positions index audioFiles directly. Playback
 * uses the one MediaPlayer created in initPlayer; playAt swaps the default layout for the player
 * layout and starts a 100 ms progressUpdater loop on handler, which is removed while the seek bar
 * is dragged and in onDestroy. Selection mode is tracked by inSelectionMode and the static
 * activeActionMode, and both are reset through exitSelectionMode when the action mode is
 * destroyed.
 */
package com.ralrovo.acr.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.AudioRecordingActivity;
import com.ralrovo.acr.adapter.HistoryAdapter;
import com.ralrovo.acr.app.Storage;
import com.ralrovo.acr.base.BaseFragment;
import com.ralrovo.acr.models.AudioFile;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.Utilities;

import engine.app.openads.AppOpenAdsHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioHistoryFragment extends BaseFragment {
    /**
     * Static, so it is shared by every instance; while it is non-null, onItemClick toggles
     * selection instead of playing.
     */
    public static ActionMode activeActionMode = null;
    public RelativeLayout playerLayout;
    public ImageButton playButton;
    /**
     * Position in audioFiles of the track chosen last, or -1 before any choice; playNext and
     * playPrevious step from it.
     */
    public int currentIndex = -1;
    private Storage storage;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private TextView spaceLeftText;
    private HistoryAdapter adapter;
    private RelativeLayout defaultLayout;
    /**
     * The one list instance, refilled in place by scanFiles and handed to each new adapter.
     */
    private List<AudioFile> audioFiles = new ArrayList<>();
    /**
     * 0 sorts by last-modified time ascending and any other value sorts descending, so the
     * starting value of 1 puts the newest recording first.
     */
    private int sortOrder = 1;

    private boolean inSelectionMode;
    private final int startIndex = 0;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private TextView startTimeText, endTimeText;
    /**
     * A Handler created with no arguments posts to the looper of the thread that constructs the
     * fragment; it is used only to run progressUpdater.
     */
    private Handler handler = new Handler();
    private Utilities utilities;
    /**
     * Reads duration and position in milliseconds, shows both as text, turns them into a 0 to 100
     * value for the seek bar, which playAt sets to a maximum of 100, and reposts itself, so once
     * started it repeats until removeCallbacks is called.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            endTimeText.setText("" + utilities.formatDuration(totalDuration));
            startTimeText.setText("" + utilities.formatDuration(currentDuration));

            int progress = utilities.getPercentage(currentDuration, totalDuration);
            seekBar.setProgress(progress);

            handler.postDelayed(this, 100);
        }
    };

    /**
     * requestCode is ignored: any activity result of RESULT_OK triggers a rescan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // The view is inflated without being attached to viewGroup, because the fragment returns
        // it for the framework to attach.
        View view = layoutInflater.inflate(R.layout.fragment_audio_history, viewGroup, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.tv);
        spaceLeftText = view.findViewById(R.id.space_left);
        playerLayout = view.findViewById(R.id.playerLL);
        defaultLayout = view.findViewById(R.id.rl);
        view.findViewById(R.id.fab).setOnClickListener(view1 -> openRecording(view1));
        // Must run here because the player controls live in this view; playback methods rely on
        // mediaPlayer and utilities created here.
        initPlayer(view);
        return view;
    }

    /**
     * The update loop is removed before release so progressUpdater never queries a released
     * player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.release();
    }

    /**
     * Rebuilding the list on every resume makes recordings saved in AudioRecordingActivity appear
     * on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupList();
    }

    /**
     * Does nothing unless a track is playing; otherwise it pauses, clears the play button and
     * redraws every row.
     */
    public void pausePlayback() {
        if (!mediaPlayer.isPlaying() || mediaPlayer == null)
            return;
        mediaPlayer.pause();
        playButton.setSelected(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignored when the list is empty; otherwise index must be a valid position in audioFiles. The
     * layouts switch before loading, so a load error leaves the player visible but not started.
     */
    public void playAt(int index) {
        if (audioFiles.size() > 0) {
            defaultLayout.setVisibility(View.GONE);
            playerLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            AudioFile audioFile = audioFiles.get(index);

            try {
                // reset returns the player to the idle state, the only state in which
                // setDataSource is accepted; prepare then loads the file synchronously.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioFile.getPath());
                mediaPlayer.prepare();
                mediaPlayer.start();
                playButton.setSelected(true);
                seekBar.setProgress(0);
                seekBar.setMax(100);
                scheduleProgressUpdate();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends all the given files at once through ACTION_SEND_MULTIPLE, together with a text that
     * names the app and its store page built from the package name.
     */
    private void shareFiles(List<String> paths) {
        // Clears AppOpenAdsHandler.showAppOpenAd before the chooser opens.
        AppOpenAdsHandler.showAppOpenAd = false;
        Intent share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share_intent.putExtra(Intent.EXTRA_TEXT, "Download this cool " + getString(R.string.app_name) + " app from " + "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
        share_intent.setType("audio/*");
        // This flag lets the receiving app read the content URIs.
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();

        for (String path : paths) {
            File file = new File(path);
            // FileProvider turns each file path into a content URI under the authority
            // "<package>.provider"; it throws IllegalArgumentException for a file outside that
            // provider's configured paths.
            uris.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file));
        }

        share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(share_intent, "Share Sound File"));
    }

    /**
     * SparseBooleanArray keys are kept in ascending order, so walking the index down deletes the
     * highest position first. For selected {1, 3}, item 3 goes first and then item 1; going up,
     * removing 1 would shift the file at 4 into position 3.
     */
    private void deleteSelectedFiles() {

        SparseBooleanArray selected = adapter.getSelectedItems();
        for (int i = selected.size() - 1; i >= 0; i--) {
            Log.d("AudioHistoryFragment", "Test deleteFiles111..." + selected.valueAt(i));
            if (selected.valueAt(i)) {
                deleteFile(selected.keyAt(i));
            }
        }
        // setupList rescans and rebuilds the adapter, and finishing the action mode triggers
        // onDestroyActionMode, which clears the selection.
        Toast.makeText(getContext(), selected.size() + " Item Deleted.", Toast.LENGTH_SHORT).show();
        setupList();
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
    }

    /**
     * Asks before deleting: Yes leads to deleteSelectedFiles, No only dismisses. A touch outside
     * does not close the dialog, but Back still does because it is cancelable. With nothing
     * selected, a toast is shown instead.
     */
    private void confirmDelete() {
        if (adapter.getSelectedItems().size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.delete_item)));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getResources().getString(R.string.yes),
                    (dialog, id) -> onDeleteConfirmed(dialog, id));

            builder.setNegativeButton(
                    getResources().getString(R.string.no),
                    (dialog, id) -> onDeleteCancelled(dialog, id));

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } else {
            Toast.makeText(getContext(), "Please select item", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the single player and connects the previous, next, play and close buttons, the
     * completion callback and the seek bar.
     */
    private void initPlayer(View view) {
        mediaPlayer = new MediaPlayer();
        utilities = new Utilities();
        seekBar = view.findViewById(R.id.recording_player_seek);
        seekBar.setPadding(0, 0, 0, 0);
        startTimeText = view.findViewById(R.id.recording_player_start);
        endTimeText = view.findViewById(R.id.recording_player_end);
        view.findViewById(R.id.recording_previous).setOnClickListener(view1 -> onPreviousClick(view1));
        view.findViewById(R.id.recording_next).setOnClickListener(view1 -> onNextClick(view1));
        playButton = view.findViewById(R.id.recording_player_play);
        playButton.setOnClickListener(view1 -> {
            togglePlayPause(view1);
        });
        mediaPlayer
                .setOnCompletionListener(mp -> {
                    onPlaybackCompleted(mp);
                });
        // While the user drags, the update loop is stopped so it does not move the thumb back. On
        // release, progressToTimer turns the 0 to 100 position back into milliseconds of the
        // track, the player seeks there and the loop restarts.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        handler.removeCallbacks(progressUpdater);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        handler.removeCallbacks(progressUpdater);

                        int totalDuration = mediaPlayer.getDuration();
                        int currentPosition =
                                utilities.progressToTimer(seekBar.getProgress(), totalDuration);

                        mediaPlayer.seekTo(currentPosition);

                        scheduleProgressUpdate();
                    }
                });
        view.findViewById(R.id.playerClose).setOnClickListener(view1 -> onPlayerCloseClick(view1));
    }

    private void onPreviousClick(View view) {
        playPrevious();
    }

    private void onNextClick(View view) {
        playNext();
    }

    private void onDeleteConfirmed(Object dialog, int id) {
        // User confirmed deletion, so delete the file
        if (dialog != null)
            ((DialogInterface) dialog).dismiss();
        deleteSelectedFiles();
    }

    private static void onDeleteCancelled(Object dialog, int id) {
        // User cancelled deletion, dismiss the dialog
        if (dialog != null)
            ((DialogInterface) dialog).dismiss();
    }

    private void onPlayerCloseClick(View view) {
        showListView();
    }

    /**
     * Pauses or resumes the loaded track without reloading it; b is the play button, and its
     * selected state mirrors playback.
     */
    private void togglePlayPause(View b) {
        if (mediaPlayer.isPlaying()) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                b.setSelected(false);
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                b.setSelected(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when a track ends: resets the play button, redraws only the current row and hides the
     * player.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        playButton.setSelected(false);
        adapter.notifyItemChanged(currentIndex);
        playerLayout.setVisibility(View.GONE);
        defaultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * getContext is null while the fragment is detached; in that case no event is logged and no
     * activity starts.
     */
    private void openRecording(View view) {
        if (getContext() != null) {
            AppUtils.logIntEvent(FirebaseAnalytics.getInstance(getContext()),"Voice_Recording", R.id.fab,"AN_Fab_Audio_Recording_Page");
            getContext().startActivity(new Intent(getContext(), AudioRecordingActivity.class));
        }
    }


    /**
     * The entry is removed from audioFiles only if its file exists on disk; a file that is already
     * gone keeps its list entry until the next scan.
     */
    private void deleteFile(int pos) {
        File file = new File(audioFiles.get(pos).getPath());
        if (file.exists()) {
            file.delete();
            audioFiles.remove(pos);
            Log.d("AudioHistoryFragment", "Test deleteFiles222..." + audioFiles.size());

        }
    }

    /**
     * Toggles the item at position. The first selection starts the support action mode; a toggle
     * that leaves nothing selected finishes it. The title then shows the count, and invalidate
     * reruns onPrepareActionMode to keep the select-all icon in step.
     */
    private void enterSelectionMode(int position) {
        inSelectionMode = true;
        defaultLayout.setVisibility(View.GONE);
        playerLayout.setVisibility(View.GONE);
        adapter.toggleSelection(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && activeActionMode == null) {
            if (getActivity() != null) {
                activeActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        adapter.setSelectionMode(true);
                        mode.getMenuInflater().inflate(R.menu.menu_history_action, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                        // Select-all shows as checked only when every adapter item is selected.
                        MenuItem item = menu.findItem(R.id.action_select_all);
                        if (adapter.getSelectedCount() == adapter.getItemCount()) {
                            item.setChecked(true);
                            item.setIcon(R.drawable.ic_check_box);
                        } else {
                            item.setChecked(false);
                            item.setIcon(R.drawable.ic_check_box_outline);
                        }
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, @NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_multi_share: {
                                List<String> paths = new ArrayList<>();
                                SparseBooleanArray selected = adapter.getSelectedItems();
                                // Paths are gathered from the highest selected position down,
                                // reading audioFiles by adapter position.
                                for (int i = selected.size() - 1; i >= 0; i--) {
                                    if (selected.valueAt(i)) {
                                        paths.add(audioFiles.get(selected.keyAt(i)).getPath());
                                    }
                                }
                                shareFiles(paths);

                                // Close the CAB
                                if (activeActionMode != null) {
                                    activeActionMode.finish();
                                }
                                break;

                            }

                            case R.id.action_delete: {
                                confirmDelete();
                                break;
                            }

                            // Flips the checkbox state first and then applies that new state to
                            // every item.
                            case R.id.action_select_all: {
                                if (item.isChecked()) {
                                    item.setChecked(false);
                                    item.setIcon(R.drawable.ic_check_box_outline);
                                } else {
                                    item.setChecked(true);
                                    item.setIcon(R.drawable.ic_check_box);

                                }
                                adapter.selectAll(item.isChecked());
                                if (activeActionMode != null) {
                                    activeActionMode.setTitle(adapter.getSelectedCount() + " selected");
                                }
                                break;
                            }

                        }
                        return false;
                    }

                    // Runs both when finish is called and when the user closes the bar; it clears
                    // the adapter selection and resets the fragment through exitSelectionMode.
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        adapter.clearSelection();
                        adapter.setSelectionMode(false);
                        exitSelectionMode();
                    }

                });
            }
        } else if (!hasCheckedItems && activeActionMode != null) {
            activeActionMode.finish();
        }
        if (activeActionMode != null) {
            activeActionMode.setTitle(adapter.getSelectedCount() + " selected");
            activeActionMode.invalidate();
        }
    }

    /**
     * Reloads files and replaces the adapter, so any previous adapter's selection and placeholder
     * state is dropped.
     */
    private void setupList() {
        storage = new Storage(getContext());
        scanFiles();
        // onItemAction and onItemClick share the play/stop logic: choosing a different row pauses
        // the current one first. For example, with row 2 playing, a tap on row 5 pauses, sets
        // currentIndex to 5, finds nothing playing and calls playAt(5); a second tap on row 5
        // calls showListView.
        adapter = new HistoryAdapter(AudioHistoryFragment.this, audioFiles, new HistoryAdapter.RecyclerViewClickListener() {
            @Override
            public void onItemAction(View v, int position) {
                if (!inSelectionMode) {
                    if (currentIndex != position) {
                        pausePlayback();
                    }
                    currentIndex = position;

                    if (isPlaying()) {
                        v.setSelected(false);
                        showListView();
                    } else {
                        v.setSelected(true);
                        playAt(position);
                    }
                }
            }

            @Override
            public void onItemClick(int position) {
                // While the action bar is open, a tap adds or removes the item from the selection
                // instead of playing it.
                if (activeActionMode != null) {
                    enterSelectionMode(position);
                } else {
                    if (currentIndex != position) {
                        pausePlayback();
                    }
                    currentIndex = position;

                    if (isPlaying()) {
                        showListView();
                    } else {
                        playAt(position);
                    }
                }
            }

            @Override
            public void onItemLongClick(int position) {
                enterSelectionMode(position);
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        updateEmptyState();
    }

    /**
     * Brings back the default layout, hides the player and pauses any track.
     */
    private void showListView() {
        defaultLayout.setVisibility(View.VISIBLE);
        playerLayout.setVisibility(View.GONE);

        pausePlayback();
    }

    /**
     * Only drops the reference and does not call finish, because it is called from
     * onDestroyActionMode after the mode has already ended.
     */
    public void exitSelectionMode() {
        inSelectionMode = false;
        defaultLayout.setVisibility(View.VISIBLE);
        playerLayout.setVisibility(View.GONE);
        if (activeActionMode != null) {
            activeActionMode = null;

        }

    }

    /**
     * Compares lastModified values with Long.compare, so timestamps that differ widely cannot
     * overflow the way subtraction could; the direction depends on sortOrder.
     */
    class SortFileDate implements Comparator<AudioFile> {
        public int compare(AudioFile first, AudioFile second) {
            long firstDate = first.getLastModified();
            long secondDate = second.getLastModified();

            if (sortOrder == 0) {
                return Long.compare(firstDate, secondDate);
            } else {
                return Long.compare(secondDate, firstDate);
            }
        }
    }


    /**
     * Wraps around: with 3 files and currentIndex 2, the next index is 0; from -1 it becomes 0.
     */
    private void playNext() {
        if (currentIndex < audioFiles.size() - 1) {
            ++currentIndex;
        } else {
            currentIndex = 0;
        }
        System.out.println("PlayerActivity.playNext " + currentIndex);
        playAt(currentIndex);
    }

    /**
     * From 0 or -1 this goes to the last index; with an empty list that is -1, which playAt
     * ignores because the list size is 0.
     */
    private void playPrevious() {
        if (currentIndex > 0) {
            --currentIndex;
        } else {
            currentIndex = audioFiles.size() - 1;
        }

        playAt(currentIndex);
    }

    /**
     * Rescans into the same list and notifies the current adapter; any exception is printed and
     * the existing view is kept.
     */
    private void refresh() {
        Log.d("AudioHistoryFragment", "<<<checking HistoryActivity.refresh...." + audioFiles.size() + "   ");

        try {
            scanFiles();
            adapter.notifyDataSetChanged();
            updateEmptyState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list and rebuilds it from the regular files in the recording directory.
     * MediaPlayer.create returns null for a file it cannot open, so such files are logged and left
     * out; for the others, duration, size and modification time are read, and the list is sorted
     * with SortFileDate.
     */
    private void scanFiles() {
        audioFiles.clear();
        List<File> files = storage.listFiles(storage.getRecordingDir());
        Log.d("AudioHistoryFragment", "Dana Test scanFiles 00..." + audioFiles.size() + "   " + files.size());

        for (File file : files) {
            if (file.isFile()) {
                Log.d("AudioHistoryFragment", "Dana Test scanFiles 11..." + file.toString() + "   ");

                // A short-lived local player, separate from the playback field, used only to read
                // the duration and released at once.
                MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(file));
                if (mediaPlayer != null) {
                    int duration = mediaPlayer.getDuration();
                    mediaPlayer.release();
                    AudioFile audioFile = new AudioFile();
                    audioFile.setName(file.getName());
                    audioFile.setPath(file.getAbsolutePath());
                    audioFile.setDuration(duration);
                    audioFile.setSize(file.length());
                    audioFile.setLastModified(file.lastModified());
                    audioFiles.add(audioFile);
                } else {
                    Log.e("", file.toString());
                }

            }
        }
        Log.d("AudioHistoryFragment", "Dana Test scanFiles 222..." + audioFiles.size() + "   ");

        Collections.sort(audioFiles, new SortFileDate());
        Log.d("AudioHistoryFragment", "Test scanFiles..." + audioFiles.size() + "   ");
    }

    /**
     * Returns 0; the layout is inflated directly in onCreateView.
     */
    @Override
    public int getLayoutId() {
        return 0;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Posts the loop without removing an earlier post first.
     */
    public void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * The recording count excludes entries in adapter.placeholderIds: with 5 items and 2
     * placeholder ids, it reports 3. The count is passed as both the plural quantity and the
     * format argument.
     */
    private void updateEmptyState() {
        if (audioFiles.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            Log.d("AudioHistoryFragment", "Test deleteFiles333..." + audioFiles.size() + "  " + adapter.placeholderIds.size());
            adapter.updateAudioFiles(audioFiles);
            int total = adapter.getItemCount() - adapter.placeholderIds.size();
            spaceLeftText.setText(getResources().getQuantityString(R.plurals.total_recordings, total, total));
        } else {
            spaceLeftText.setText("");
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
