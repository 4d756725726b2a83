/*
 * Loads display details and then the contact photo for one call recording on a background thread.
 * It reports to a view-holder listener once after the display info is filled and again if a photo
 * was found. The listener is held weakly, so a holder that has been discarded receives nothing.
 */
package com.ralrovo.acr.utils;

import android.os.AsyncTask;

import com.ralrovo.acr.interfaces.ViewHolderListener;
import com.ralrovo.acr.models.CallRecordInfo;

import java.io.File;
import java.lang.ref.WeakReference;

public class RecordDataLoader extends AsyncTask<CallRecordInfo, CallRecordInfo, CallRecordInfo> {
    private final WeakReference<ViewHolderListener> listenerRef;
    private FetchData fetchData;
    private final File file;

    public RecordDataLoader(ViewHolderListener listener, FetchData fetchData, File file) {
        listenerRef = new WeakReference<>(listener);
        this.fetchData = fetchData;
        this.file = file;
    }

    private void notifyListener(CallRecordInfo info){
        if (info != null){
            ViewHolderListener viewHolderListener = listenerRef.get();
            if (viewHolderListener != null){
                viewHolderListener.onRecordLoaded(info);
            }
        }
    }
    @Override
    protected CallRecordInfo doInBackground(CallRecordInfo... callRecordInfos) {
        CallRecordInfo callRecordInfo = callRecordInfos[0];
        callRecordInfo = fetchData.fillDisplayInfo(callRecordInfo);
        // Publishing here lets the row show its details before the photo lookup runs.
        publishProgress(callRecordInfo);
        callRecordInfo.photo = fetchData.getContactPhoto(callRecordInfo.phoneNumber);
        return callRecordInfo;
    }

    @Override
    protected void onPostExecute(CallRecordInfo callRecordInfo) {
        // Without a photo the second callback is skipped, since the progress update already
        // delivered the same info.
        if (callRecordInfo.photo != null){
            notifyListener(callRecordInfo);
        }
    }

    @Override
    protected void onProgressUpdate(CallRecordInfo... values) {
        super.onProgressUpdate(values);
        notifyListener(values[0]);
    }

    public File getFile() {
        return file;
    }
}
