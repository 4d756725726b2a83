/*
 * Callback delivering a loaded list of recordings with a delete-all flag.
 */
package com.ralrovo.acr.interfaces;

import com.ralrovo.acr.models.CallRecordInfo;

import java.util.List;

public interface OnRecordingListener {
    void onRecordingsReady(List<CallRecordInfo> model, boolean isDeleteAll);
}
