/*
 * Callback for search results, for a cleared search and for the ids of selected records.
 */
package com.ralrovo.acr.interfaces;

import com.ralrovo.acr.models.CallRecordInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SearchRecordingListener {
    void onSearchResults(List<CallRecordInfo> results);

    void onSearchCleared();

    void onIdsSelected(@NotNull Integer[] ids);
}
