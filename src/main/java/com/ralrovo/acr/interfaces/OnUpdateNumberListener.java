/*
 * Callback for a record whose number changed and for a selected list position.
 */
package com.ralrovo.acr.interfaces;

import com.ralrovo.acr.models.CallRecordInfo;

public interface OnUpdateNumberListener {
    void onNumberUpdated(CallRecordInfo callRecordInfo);
    void onPositionSelected(int pos);
}
