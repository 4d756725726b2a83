/*
 * Process-wide singleton holding the recording files, newest first. startLoading scans the
 * recording directory on a background thread, marks files older than the configured retention as
 * selected, and notifyListeners then hands the list to every registered listener on the main
 * thread. A listener added while no load is running is called at once with the current list, and
 * the loading flag stops a second load from starting until the first has notified.
 */
package com.ralrovo.acr.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralrovo.acr.R;
import com.ralrovo.acr.interfaces.OnRecordingListener;
import com.ralrovo.acr.models.CallRecordInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RecordingList {
    private List<CallRecordInfo> recordings = new ArrayList<>();
    private List<CallRecordInfo> loadedRecordings;
    private static RecordingList instance;
    private List<OnRecordingListener> listeners = new ArrayList<>();
    private boolean loading;
    private boolean hasExpiredRecords;

    private void notifyListeners(){
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        List<OnRecordingListener> listenerList = new ArrayList<>();
        listenerList.addAll(listeners);
        for (OnRecordingListener listener : listenerList) {
            listener.onRecordingsReady(recordings, hasExpiredRecords);
        }
        // Cleared only after notification, so a listener added during a load waits for this call
        // instead of receiving a half-built list.
        loading = false;
        listenerList.clear();
    }

    private void loadRecordings(Context context){
        // Rebuilt from scratch in a new list, so the one handed to listeners earlier is never
        // changed from this thread. A missing or empty directory leaves the list empty.
        recordings = new ArrayList<>();
        hasExpiredRecords = false;
        File[] calls = AppUtils.listRecordingFiles(context);
        if(calls == null || calls.length == 0){
            return;
        }

        // The stored value is an index into R.array.call_delete_values, default 4; the entry at
        // that index is the day count used for expiry.
        int position = Prefs.getInt(context, "PREF_RECORD_DELETE", 4);
        int dayLength = context.getResources().getIntArray(R.array.call_delete_values)[position];
        for (File file : calls) {
            String name = file.getName();

            if (TextUtils.isEmpty(name) ) {
                continue;
            }
            Date date = AppUtils.parseRecordDate(name);
            // Files whose name does not parse to a date are skipped, so stray files never appear
            // in the list.
            if (date == null){
                continue;
            }
            CallRecordInfo recordInfo = new CallRecordInfo();
            recordInfo.file = file;
            recordInfo.date = date;
            recordInfo.selected = AppUtils.isOlderThanDays(date, dayLength);
            // hasExpiredRecords tells the listeners that this load found recordings to delete.
            if (recordInfo.selected){
                hasExpiredRecords = true;
            }
            recordInfo.setValue(0);
            recordings.add(recordInfo);
        }

        Collections.sort(recordings,(o1,o2) -> compareByDateDesc(o1, o2));
    }
    private RecordingList(){

    }

    public static RecordingList getInstance(){
        if (instance == null){
            synchronized (RecordingList.class){
                if (instance == null){
                    instance = new RecordingList();
                }
            }
        }return instance;
    }

    public void addListener(OnRecordingListener listener){
        listeners.add(listener);
        if (!loading){
            listener.onRecordingsReady(recordings, hasExpiredRecords);
        }
    }

    public void startLoading(Context context){
        // A call during a running load is ignored; that load will notify all listeners, including
        // any added since.
        if (loading){
            return;
        }
        loading = true;
        new LoadRecordingsAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public List<CallRecordInfo> getLoadedRecordings() {
        return loadedRecordings;
    }

    /**
     * Changes only the in-memory list; the file on disk is not touched here.
     */
    public void removeRecording(CallRecordInfo recording){
        recordings.remove(recording);
    }

    public void removeListener(OnRecordingListener listener) {
        listeners.remove(listener);
    }

    private static class LoadRecordingsAsyncTask extends AsyncTask<Context, Void, Void>{

        private final RecordingList recordingList;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            recordingList.notifyListeners();
        }

        private LoadRecordingsAsyncTask(RecordingList recordingList) {
            this.recordingList = recordingList;
        }
        @Override
        protected Void doInBackground(Context... contexts) {
            recordingList.loadRecordings(contexts[0]);
            return null;
        }

    }

    private static int compareByDateDesc(CallRecordInfo o1, CallRecordInfo o2){
        // Comparing o2 to o1 reverses the natural order, so a later date sorts first.
        return ((Long) o2.date.getTime()).compareTo(o1.date.getTime());
    }

    public void setLoadedRecordings(List<CallRecordInfo> loadedRecordings) {
        this.loadedRecordings = loadedRecordings;
    }
}
