/*
 * Gives voice memos their two places. getRecordingDir builds the folder for finished memos under
 * the path kept in Prefs and creates it when needed, and listFiles reads any folder into a list.
 * getTempRecording names the single raw file that the take in progress grows in. Each call builds
 * a new File from the Context given at construction, so a changed path preference applies from the
 * next call on.
 */
package com.ralrovo.acr.app;

import android.content.Context;

import com.ralrovo.acr.utils.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where voice memos live: the finished files in "Voice Recordings" beside the call recordings,
 * and the raw samples of the take in progress in the app's own files folder.
 */
public class Storage {
    Context context;

    public Storage(Context context) {
        this.context = context;
    }

    /**
     * Preference path plus "/Voice Recordings", created when absent.
     */
    public File getRecordingDir() {
        File dir = new File(Prefs.getStringOrDefault(context, "PREF_RECORDING_PATH") + File.separator + "Voice Recordings");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * An empty list when the folder is missing or cannot be read.
     */
    public List<File> listFiles(File dir) {
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null)
            list.addAll(Arrays.asList(files));
        return list;
    }

    /**
     * Headerless RawSamples data, outside the memo folder so the history never lists it.
     */
    public File getTempRecording() {
        // One fixed name, so every take reuses the same file, and writeWav deletes it when the
        // take is saved.
        return new File(context.getFilesDir(), "recording.raw");
    }
}
