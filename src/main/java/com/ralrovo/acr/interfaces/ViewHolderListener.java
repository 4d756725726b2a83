/*
 * Lets a view holder store and read back a weakly held RecordDataLoader, and be told when a record
 * loads.
 */
package com.ralrovo.acr.interfaces;

import com.ralrovo.acr.models.CallRecordInfo;
import com.ralrovo.acr.utils.RecordDataLoader;

import java.lang.ref.WeakReference;

public interface ViewHolderListener {
    WeakReference<RecordDataLoader> getDataLoader();

    void setDataLoader(WeakReference<RecordDataLoader> dataLoader);

    void onRecordLoaded(CallRecordInfo r);
}
