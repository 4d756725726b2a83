/*
 * Adapts a MediaPlayer to MediaController.MediaPlayerControl for playing one recording, delivering
 * the prepare, info, error and completion callbacks to a CallPlayerActivity. The constructor only
 * starts asynchronous preparation, so start belongs after the activity's onPrepared callback.
 * start can raise the music stream to its maximum, saving the earlier level in originalVolume, and
 * pause and release put that level back. After release the player reference is null, and the query
 * methods return 0 or false.
 */
package com.ralrovo.acr.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.MediaController;

import com.ralrovo.acr.activities.CallPlayerActivity;

import java.io.IOException;

public class AudioPlayerControl implements MediaController.MediaPlayerControl {

    private MediaPlayer mediaPlayer = null;
    private String filePath;
    private Context context;
    private AudioManager audioManager;
    /**
     * -1 means the volume is not raised now, so there is nothing to restore.
     */
    private int originalVolume = -1;

    public AudioPlayerControl(Context context, String filePath, CallPlayerActivity listener) throws IOException {
        this.filePath = filePath;
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(filePath);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.prepareAsync();
    }

    /**
     * Stops and frees the player, then restores the saved music volume if start had raised it.
     */
    public void release() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(audioManager != null) {
            try {
                if (originalVolume != -1)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches to another file synchronously: reset, setDataSource and prepare block until the
     * player is ready, then playback starts at once. An IOException is only printed, and the
     * listeners are attached afterwards either way.
     */
    public void changeSource(String filePath, CallPlayerActivity listener) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        // Reports the file as fully buffered.
        return 100;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    @Override
    public void pause() {
        if(mediaPlayer != null)
            mediaPlayer.pause();
        if(audioManager != null) {
            try {
                if (originalVolume != -1)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                // Resetting originalVolume to -1 lets the next start save the current level again.
                originalVolume = -1;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void seekTo(int seekPositionMillis) {
        if(mediaPlayer != null)
            mediaPlayer.seekTo(seekPositionMillis);
    }

    @Override
    public void start() {
        // The volume boost is on unless PREF_INCREASE_CALL_VOLUME is set to false.
        if(Prefs.getBoolean(context, "PREF_INCREASE_CALL_VOLUME", true)) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Saved only while not raised yet: a second start would save the raised volume.
            if (originalVolume == -1)
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }

        if(mediaPlayer != null)
            mediaPlayer.start();
    }
}
