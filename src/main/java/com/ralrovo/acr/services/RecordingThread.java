/*
 * Records microphone audio on a background thread and appends it to the temporary recording file
 * until the thread is interrupted or a read fails. run() opens RawSamples for appending at
 * sampleTime, sets up an AudioRecord from sampleRate and RawSamples' channel and encoding
 * settings, then loops over read, filter and write. In its finally block it closes the file,
 * releases the recorder and stops RecordingService, whether the loop ended normally or threw.
 */
package com.ralrovo.acr.services;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrovo.acr.app.RawSamples;
import com.ralrovo.acr.app.Storage;

public class RecordingThread
        extends Thread {

    public static final String TAG = RecordingThread.class.getSimpleName();

    /**
     * Guards the check that sizes the read buffer to bufferSize inside the loop.
     */
    final Object lock = new Object();
    private int pitchTime;
    private int sampleRate;
    /**
     * Frame offset passed to openForAppending; it grows by each block written.
     */
    private long sampleTime;
    private int sampleUpdate;
    private int bufferSize;
    private Context context;
    private Storage storage;

    RecordingThread(Context context, int pitch_time, int sample_rate, long sample_time, int sample_update, int buffer_size) {
        System.out.println("<<<checking RecordingThread.RecordingThread");
        storage = new Storage(context);
        this.context = context;
        this.pitchTime = pitch_time;
        this.sampleTime = sample_time;
        this.sampleRate = sample_rate;
        this.sampleUpdate = sample_update;
        this.bufferSize = buffer_size;
        System.out.println("RecordingThread.RecordingThread "+pitch_time+" "+sampleRate+" "+sampleTime+" "+sampleUpdate+" "+bufferSize);
    }

    @Override
    public void run() {
        System.out.println("<<<checking RecordingThread.run");
        // Urgent audio priority reduces dropouts; if the priority cannot be set, the failure is
        // only logged.
        android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        if (android.os.Process.getThreadPriority(android.os.Process.myTid()) != android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) {
            Log.e(TAG, "Unable to set Thread Priority " + Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        short[] soundbuffer = null;

        long last = 0;
        RawSamples rs = null;
        AudioRecord r = null;
        try {
            rs = new RawSamples(storage.getTempRecording());
            rs.openForAppending(sampleTime);

            int min = AudioRecord.getMinBufferSize(sampleRate, RawSamples.channelConfig, RawSamples.encoding);
            // getMinBufferSize returns a negative error code for unsupported parameters, so any
            // value ≤ 0 aborts.
            if (min <= 0)
                throw new RuntimeException("Unable to initialize AudioRecord: Bad audio values");

            String encoding = PreferenceManager.getDefaultSharedPreferences(context).getString("encoding", "wav");
            // At least one second's worth of frames times channels, and never below the minimum.
            // Example: 44100 Hz mono gives 44100.
            int recordBufferSize = Math.max(sampleRate * (RawSamples.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2), min);
            System.out.println("RecordingThread.run1 "+recordBufferSize);
            // Example: 11025 Hz mono gives 11025, which falls in range, so a wav recording uses
            // 16000.
            if (encoding.equals("wav") && recordBufferSize >= 11000 && recordBufferSize < 12000)
                // wav recordings get a larger buffer when the size falls in the 11000..12000 range
                recordBufferSize = 16 * 1000;
            System.out.println("RecordingThread.run2 "+recordBufferSize);
            r = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, RawSamples.channelConfig, RawSamples.encoding, recordBufferSize);

            // A constructor that fails leaves the recorder uninitialized instead of throwing, so
            // the state is checked here.
            if (r.getState() != AudioRecord.STATE_INITIALIZED)
                throw new RuntimeException("Unable to initialize AudioRecord");

            last = System.currentTimeMillis();

            r.startRecording();

            // readSize is one second of samples, the bound that readCount wraps against below.
            int readSize = sampleRate * 1 * (RawSamples.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2); // samples in one second

            boolean written = false;

            int readCount = 0;

            while (!Thread.currentThread().isInterrupted()) {
                System.out.println("RecordingThread.RecordingThread  " + sampleRate+" "+sampleTime+" "+sampleUpdate+" "+bufferSize);
                System.out.println("RecordingThread.run in while ");
                synchronized (lock) {
                    System.out.println("RecordingThread.run in while inside1 ");
                    if (soundbuffer == null || soundbuffer.length != bufferSize) {
                        System.out.println("RecordingThread.run in while inside2 ");
                        soundbuffer = new short[bufferSize];
                    }
                }

                // Blocks until data arrives; returns the number of shorts read, or a negative
                // error code.
                long blockSize = r.read(soundbuffer, 0, soundbuffer.length);
                System.out.println("RecordingThread.run in while- "+blockSize);
                // Zero or an error ends the loop, and the finally block then stops the service.
                if (blockSize <= 0)
                    break;
                long now = System.currentTimeMillis();
                // Converts elapsed milliseconds to frames. Example: 100 ms at 44100 Hz gives 4410.
                long delay = (now - last) * sampleRate / 1000;

                // Turns the count of shorts into frames by dividing by the channel count.
                int samples = (int) blockSize / (RawSamples.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);

                System.out.println("RecordingThread.run in while1 "+written);

                // before the first write, skip blocks that came back faster than their own duration
                if (!written && delay < samples) {
                    // Resetting last makes each dropped block's test use only the time since the
                    // previous read.
                    last = now;
                    continue;
                }
                System.out.println("RecordingThread.run in while2 ");
                // Trimming to blockSize writes only the shorts this read filled.
                rs.writeSamples(java.util.Arrays.copyOf(soundbuffer, (int) blockSize));

                sampleTime += samples;

                readCount += samples;
                // Keeps readCount within one second of samples.
                if (readCount > readSize)
                    readCount -= readSize;
                written = true;
                last = now;
            }

        } catch (RuntimeException e) {
            System.out.println("RecordingThread.run exception "+e.toString());
            e.printStackTrace();
        } finally {
            if (rs != null)
                rs.closeStreams();
            if (r != null)
                r.release();
            // Stopping the service cancels its notification and timer.
            RecordingService.stop(context);
        }
    }
}
