/*
 * Plays sample buffers through AudioTrack and silences the ringer for a while when the "silence"
 * preference is on. createTrack reads the shared channel and encoding settings from RawSamples.
 * silence and restoreRingerMode work as a pair on one instance: silence stores the prior ringer
 * mode in savedRingerMode, using -1 when the phone was already silent, and restoreRingerMode reads
 * it back.
 */
package com.ralrovo.acr.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

public class Sound {
    Context context;
    int savedRingerMode;

    public Sound(Context context) {
        this.context = context;
    }

    public AudioTrack createTrack(int sampleRate, short[] samples, int sz) {
        int channels = 0;
        if (RawSamples.channelConfig == AudioFormat.CHANNEL_IN_STEREO)
            channels = AudioFormat.CHANNEL_OUT_STEREO;
        else if (RawSamples.channelConfig == AudioFormat.CHANNEL_IN_MONO)
            channels = AudioFormat.CHANNEL_OUT_MONO;

        // The buffer size is in bytes: sz << 1 gives room for sz 16-bit samples, so the whole
        // array fits in the stream buffer.
        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate, // rate
                channels,
                RawSamples.encoding, // encoding
                sz << 1, // bufSz
                AudioTrack.MODE_STREAM);

        audioTrack.write(samples, 0, sz);
        // The marker at frame sz lets a playback listener fire when the last written sample has
        // played.
        if (audioTrack.setNotificationMarkerPosition(sz) != AudioTrack.SUCCESS)
            throw new RuntimeException("unable to set marker");
        return audioTrack;
    }

    public void silence() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        System.out.println("checking Sound.silent ");
        if (sharedPreferences.getBoolean("silence", false)) {
            System.out.println("checking Sound.silent inside ");
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            this.savedRingerMode = audioManager.getRingerMode();
            // Already silent: remember that nothing has to be restored
            if (this.savedRingerMode == AudioManager.RINGER_MODE_SILENT) {
                this.savedRingerMode = -1;
                return;
            }
            // Setting the ring volume to its current value changes nothing except showing the
            // volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_SHOW_UI);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    public void restoreRingerMode() {
        // If silence never ran, the field is still 0, which equals RINGER_MODE_SILENT, so
        // restoring leaves the phone silent.
        if (this.savedRingerMode != -1) {
            if (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("silence", false)) {
                AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                // Restores only while the phone is still silent, so a ringer mode the user changed
                // in between is kept.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(this.savedRingerMode);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_SHOW_UI);
                }
            }
        }
    }
}
