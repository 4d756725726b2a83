/*
 * Runs a voice memo take with one record/stop button and one pause/resume button, keeping the
 * state in targetName and paused. Starting a take names its file and sends RecordingService the
 * settings for a fresh take. Pausing tells the service to stop. Resuming starts it again with the
 * number of samples already in the temp file, so the new samples follow the old ones. Stopping
 * halts the service, turns the temp samples into a wav file in the memo folder and closes the
 * activity. While the fragment is started, a broadcast from the notification's pause button
 * toggles pause the same way.
 */
package com.ralrovo.acr.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrovo.acr.R;
import com.ralrovo.acr.app.RawSamples;
import com.ralrovo.acr.app.Sound;
import com.ralrovo.acr.app.Storage;
import com.ralrovo.acr.base.BaseFragment;
import com.ralrovo.acr.services.RecordingService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Voice memo recorder. RecordingService and its RecordingThread write the take into the temp
 * RawSamples file; stop turns that file into a wav in the memo folder.
 */
public class AudioRecordingFragment extends BaseFragment {

    /**
     * Broadcast by RecordingService when the notification's pause button is tapped.
     */
    public static final String PAUSE_BUTTON = AudioRecordingFragment.class.getCanonicalName() + ".PAUSE_BUTTON";

    /**
     * The same value goes to the service as sample_rate and into the wav header, so the header
     * rate matches the rate the service is asked to record at.
     */
    private static final int SAMPLE_RATE = 44100;
    // One read block of 100 ms.
    private static final int SAMPLE_UPDATE = SAMPLE_RATE / 10;
    private static final int PITCH_TIME = 20;

    private Storage storage;
    private Sound sound;
    private Button recordButton, pauseButton;
    /**
     * File name of the take in progress; null when idle.
     */
    private String targetName;
    private boolean paused;

    /**
     * Registered in onStart and removed in onStop, so taps on the notification are acted on only
     * while the fragment is started.
     */
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            togglePause();
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_audio_recording;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storage = new Storage(getContext());
        sound = new Sound(getContext());
        recordButton = view.findViewById(R.id.recording_record);
        pauseButton = view.findViewById(R.id.recording_pause);
        recordButton.setOnClickListener(v -> {
            // targetName gives the button its meaning: null means idle, so a tap starts a take;
            // otherwise a tap ends the current take.
            if (targetName == null)
                startRecording();
            else
                stopRecording();
        });
        pauseButton.setOnClickListener(v -> togglePause());
        updateButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        getContext().registerReceiver(pauseReceiver, new IntentFilter(PAUSE_BUTTON));
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(pauseReceiver);
    }

    private void startRecording() {
        // Uses a timestamp to the second, so memo names sort by the time each take started.
        targetName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date()) + ".wav";
        paused = false;
        // stopRecording undoes this with restoreRingerMode once the take ends.
        sound.silence();
        record(0);
        updateButtons();
    }

    /**
     * sampleTime is the number of samples already in the temp file; the thread appends after
     * them.
     */
    private void record(long sampleTime) {
        // Each call to record first calls start with true; pause and stop make the same call with
        // false. buffer_size and sample_update are both one block of 44100 / 10 = 4410 samples.
        RecordingService.start(getContext(), targetName, true);
        getContext().startService(new Intent(getContext(), RecordingService.class)
                .setAction(RecordingService.THREAD_RECORDING_ACTION)
                .putExtra("pitch_time", PITCH_TIME)
                .putExtra("sample_rate", SAMPLE_RATE)
                .putExtra("sample_time", sampleTime)
                .putExtra("sample_update", SAMPLE_UPDATE)
                .putExtra("buffer_size", SAMPLE_UPDATE)
                .putExtra("recording", true));
    }

    private void togglePause() {
        if (targetName == null)
            return;
        paused = !paused;
        // A pause only calls start with false and leaves the temp file in place. A resume counts
        // the samples already in that file and passes the count as sample_time. For example, 10 s
        // of mono gives 441000.
        if (paused)
            RecordingService.start(getContext(), targetName, false);
        else
            record(new RawSamples(storage.getTempRecording()).sampleCount());
        updateButtons();
    }

    /**
     * Any intent interrupts the thread; stopping the service as well ends it after a pause, when
     * no thread is left to stop it.
     */
    private void stopRecording() {
        RecordingService.start(getContext(), targetName, false);
        RecordingService.stop(getContext());
        sound.restoreRingerMode();
        // Runs while targetName still holds the take's name, because it is cleared just below.
        writeWav(new File(storage.getRecordingDir(), targetName));
        targetName = null;
        paused = false;
        updateButtons();
        getActivity().finish();
    }

    /**
     * 44-byte RIFF/WAVE header for 16-bit PCM, then the big-endian temp samples rewritten as
     * little-endian. Only the samples counted before writing are copied, in case the thread
     * still appends a last block. The temp file is deleted afterwards.
     */
    private void writeWav(File target) {
        File temp = storage.getTempRecording();
        RawSamples rs = new RawSamples(temp);
        long remaining = rs.sampleCount();
        // An empty or missing take writes no wav at all, but the temp file is still deleted below.
        if (remaining > 0) {
            // Any channel setting other than CHANNEL_IN_MONO is written to the header as stereo.
            int channels = RawSamples.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
            int dataSize = (int) RawSamples.samplesToBytes(remaining);
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts everything after its own field: the other 36 header bytes plus
            // the data. For example, a dataSize of 88200 gives 88236.
            header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
            // A chunk size of 16 and format code 1 mark plain PCM in the WAVE format.
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
            // Byte rate and block align follow from 16-bit samples. Mono at 44100 Hz gives 88200
            // bytes per second and 2 bytes per frame; stereo gives 176400 and 4.
            header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            header.put("data".getBytes()).putInt(dataSize);

            short[] samples = new short[SAMPLE_UPDATE];
            // The little-endian order of this buffer sets the byte order that the short view below
            // writes in.
            ByteBuffer block = ByteBuffer.allocate(SAMPLE_UPDATE * 2).order(ByteOrder.LITTLE_ENDIAN);
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
                output.write(header.array());
                rs.openForReading(SAMPLE_UPDATE);
                int read;
                // Stops when the counted total is reached or when readSamples returns 0 or less,
                // whichever comes first.
                while (remaining > 0 && (read = rs.readSamples(samples)) > 0) {
                    // Trims the last block. With 5000 samples counted, the first pass writes 4410
                    // samples and the second only 590, which is 1180 bytes.
                    int count = (int) Math.min(read, remaining);
                    // Resets the position so that the short view always starts at byte 0 of the
                    // block.
                    block.clear();
                    block.asShortBuffer().put(samples, 0, count);
                    output.write(block.array(), 0, count * 2);
                    remaining -= count;
                }
            } catch (IOException e) {
                // After a failed write the wav may be partial, and the temp file is still deleted
                // afterwards.
                e.printStackTrace();
            } finally {
                rs.closeStreams();
            }
        }
        temp.delete();
    }

    private void updateButtons() {
        // The labels depend only on targetName and paused, so every change of state ends with this
        // call.
        recordButton.setText(targetName == null ? R.string.record : R.string.stop);
        pauseButton.setEnabled(targetName != null);
        pauseButton.setText(paused ? R.string.resume : R.string.pause);
    }
}
