/*
 * Callback for a tracked number and for loaded track history filters.
 */
package com.ralrovo.acr.interfaces;

import com.ralrovo.acr.db.TrackHistoryFilter;

import java.util.List;

public interface TrackNumberListener {
    void onNumberTracked(String number);
    void onTrackFiltersLoaded(List<TrackHistoryFilter> list);
}
