package com.ralrovo.acr.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.adapter.CallDetailsAdapter;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.models.CallRecordInfo;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.AudioPlayerControl;
import com.ralrovo.acr.utils.FetchData;
import com.ralrovo.acr.utils.RecordingList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one recording, given as "call_data" by the lists or as PARAM_FILE_PATH by the
 * notification and the after-call screen. A delete returns RESULT_OK with type "delete" and the
 * "pos" it was given, so the list can drop that row.
 */
public class CallPlayerActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        CallDetailsAdapter.RecyclerViewClickListener {

    private static final int REQUEST_ADD_NOTE = 1002;

    /**
     * Row of the recording the player holds. CallDetailsAdapter shows it as playing.
     */
    public int selectedIndex = 0;
    private final List<CallRecordInfo> records = new ArrayList<>();
    private CallDetailsAdapter adapter;
    private AudioPlayerControl playerControl;
    private boolean prepared;
    private int listPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_player);

        listPosition = getIntent().getIntExtra("pos", -1);
        CallRecordInfo record = (CallRecordInfo) getIntent().getSerializableExtra("call_data");
        String filePath = getIntent().getStringExtra("PARAM_FILE_PATH");
        File file = record != null ? record.file : filePath != null ? new File(filePath) : null;
        if (file == null || !file.exists()) {
            showToastResource(R.string.file_not_found);
            finish();
            return;
        }
        if (record == null) {
            // Built from the path: the name gives the date and direction, FetchData the texts.
            record = new CallRecordInfo();
            record.file = file;
            record.date = AppUtils.parseRecordDate(file.getName());
            record.incoming = AppUtils.isIncomingCall(file.getName());
            record = FetchData.getInstance(this).fillDisplayInfo(record);
        }
        records.add(record);
        setTitle(TextUtils.isEmpty(record.displayName) ? record.phoneNumber : record.displayName);

        RecyclerView recyclerView = findViewById(R.id.rv_call_details);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CallDetailsAdapter(this, records, this);
        recyclerView.setAdapter(adapter);

        try {
            // Playback starts in onPrepared.
            playerControl = new AudioPlayerControl(this, file.getPath(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        return playerControl != null && playerControl.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        playerControl.start();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // pause puts back the volume that start raised.
        if (playerControl != null) {
            playerControl.pause();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("CallPlayerActivity", "onError " + what + " " + extra);
        // The player is unusable after an error. AudioPlayerControl.release would call stop,
        // which throws in the error state, so the MediaPlayer is released here directly.
        mp.release();
        playerControl = null;
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPlayPause(View view, int position) {
        if (playerControl == null || !prepared) return;
        if (playerControl.isPlaying()) {
            playerControl.pause();
        } else {
            playerControl.start();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onShare(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        AppUtils.shareRecording(this, records.get(position).file);
    }

    @Override
    public void onDelete(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        showConfirmDialog(getString(R.string.delete_item), getString(R.string.yes), getString(R.string.no),
                new ADialogClicked() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog) {
                        dialog.dismiss();
                        deleteRecording(records.get(position));
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onNote(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        Intent intent = new Intent(this, AddNoteActivity.class);
        intent.putExtra("PARAM_FILE_PATH", records.get(position).file.getPath());
        startActivityForResult(intent, REQUEST_ADD_NOTE);
    }

    @Override
    public void onLongPress(int position) {
        // The player lists one recording, so there is nothing to select.
    }

    private void deleteRecording(CallRecordInfo record) {
        if (playerControl != null) {
            playerControl.release();
            playerControl = null;
        }
        record.file.delete();
        RecordingList.getInstance().removeRecording(record);

        Intent data = new Intent();
        data.putExtra("type", "delete");
        data.putExtra("pos", listPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The note is part of the file name, so the record follows the renamed file.
        if (requestCode == REQUEST_ADD_NOTE && resultCode == RESULT_OK && data != null) {
            records.get(selectedIndex).file = new File(data.getStringExtra("PARAM_FILE_PATH"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerControl != null) {
            playerControl.release();
            playerControl = null;
        }
    }
}
