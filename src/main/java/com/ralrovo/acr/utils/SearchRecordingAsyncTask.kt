/*
 * Filters a list of call records on a background thread, choosing the filter by the SortEnum
 * passed to execute and, when a query is set, keeping records whose joined name, number and note
 * text contains any space-separated term. Before the work starts, onPreExecute calls
 * onSearchCleared. doInBackground then reports counts through publishProgress, which reaches the
 * listener's onIdsSelected. Finally onPostExecute hands the result list to onSearchResults. One
 * constructor sets a progressBase and leaves the query empty. The other sets a query and leaves
 * progressBase at 0. Several branches write recomputed incoming or favorite flags back onto the
 * shared record objects.
 */
package com.ralrovo.acr.utils

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import com.ralrovo.acr.enums.SortEnum
import com.ralrovo.acr.interfaces.SearchRecordingListener
import com.ralrovo.acr.models.CallRecordInfo
import java.util.Collections
import java.util.Locale

class SearchRecordingAsyncTask() : AsyncTask<SortEnum?, Int?, List<CallRecordInfo>>() {
    /**
     * The caller's list is held directly and not copied, so the flag updates below change the
     * caller's records.
     */
    private var records: MutableList<CallRecordInfo> = mutableListOf()
    private var query: String = ""
    private var context: Context? = null
    private lateinit var searchRecordingListener: SearchRecordingListener
    /**
     * Published as the only progress value when RECENT_CALL or the default branch returns all
     * records for an empty query.
     */
    private var progressBase: Int = 0

    constructor(
        context: Context,
        mList: MutableList<CallRecordInfo>,
        searchRecordingListener: SearchRecordingListener,
        progressBase: Int
    ) : this() {
        this.context = context
        this.records = mList
        this.progressBase = progressBase
        this.searchRecordingListener = searchRecordingListener
    }

    /**
     * Query form; progressBase stays 0, so an empty query here publishes 0 on the return-all path.
     */
    constructor(
        context: Context,
        query: String,
        mList: MutableList<CallRecordInfo>,
        searchRecordingListener: SearchRecordingListener
    ) : this() {
        this.context = context
        this.query = query
        this.records = mList
        this.searchRecordingListener = searchRecordingListener
    }

    /**
     * Only the first argument picks the branch; a null goes to else, and with no argument the
     * index throws inside the try, so an empty list is returned.
     */
    override fun doInBackground(vararg sortEnums: SortEnum?): List<CallRecordInfo> {
        // list collects matches, while copy is what most paths return; only the empty-query
        // RECENT_CALL and default paths return records itself.
        var list: MutableList<CallRecordInfo> = ArrayList()
        val copy: MutableList<CallRecordInfo> = ArrayList()
        try {
            when (sortEnums[0]) {
                SortEnum.ONLY_DIALED_CALL -> {
                    for (value in records) {
                        // Every filtering branch keeps only records whose value is 0.
                        if (value.value == 0) {
                            // Deleted records keep their stored incoming flag, because it is only
                            // recomputed from the file name for records still present.
                            if (!value.deleted) {
                                value.incoming = AppUtils.isIncomingCall(value.file.name)
                            }
                            if (!value.incoming) {
                                if (TextUtils.isEmpty(query)) {
                                    list.add(value)
                                } else {
                                    val stringBuilder = StringBuilder()
                                    stringBuilder.append(value.displayName)
                                    stringBuilder.append(value.phoneNumber)
                                    stringBuilder.append(value.note)
                                    val text = stringBuilder.toString()

                                    // A record matches when any space-separated term is a
                                    // substring of displayName, phoneNumber and note joined
                                    // with no separator. Only the record text is lowercased. For
                                    // "Anna" and "5551234", "bob 555" matches through "555", and
                                    // "a5" matches across the join. An empty term from a double
                                    // space matches every record.
                                    for (term in query.split(" ")) {
                                        if (text.lowercase(Locale.getDefault())
                                                .contains(term)
                                        ) {
                                            list.add(value)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Ignores the query and reverses the value-0 records relative to their order in
                // records; for records A, B, C the result is C, B, A.
                SortEnum.OLDEST_CALL -> {
                    for (value in records) {
                        if (value.value == 0) {
                            list.add(value)
                        }
                    }
                    Collections.reverse(list)
                }

                SortEnum.ONLY_RECEIVED_CALL -> {
                    for (value in records) {
                        if (value.value == 0) {
                            // Unlike the dialed branch, the flag is recomputed from the file name
                            // for deleted records too.
                            value.incoming = AppUtils.isIncomingCall(value.file.name)
                            if (value.incoming) {
                                if (TextUtils.isEmpty(query)) {
                                    list.add(value)
                                } else {
                                    val builder = StringBuilder()
                                    builder.append(value.displayName)
                                    builder.append(value.phoneNumber)
                                    builder.append(value.note)
                                    val text = builder.toString()
                                    // Uses the same any-term, lowercased-text match as the dialed
                                    // branch, written with an explicit iterator.
                                    val iterator = query.split(" ").listIterator()

                                    while (iterator.hasNext()) {
                                        if (text.lowercase(Locale.getDefault())
                                                .contains(iterator.next())
                                        ) {
                                            list.add(value)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                SortEnum.ONLY_FAVORITE_CALL -> {
                    for (value in records) {
                        if (value.value == 0) {
                            // Overwrites each value-0 record's favorite flag with the value read
                            // from its file name before filtering on it.
                            value.favorite = AppUtils.isFlagSet(value.file.name)
                            if (value.favorite) {
                                if (TextUtils.isEmpty(query)) {
                                    list.add(value)
                                } else {
                                    val builder = StringBuilder()
                                    builder.append(value.displayName)
                                    builder.append(value.phoneNumber)
                                    builder.append(value.note)
                                    val text = builder.toString()

                                    for (term in query.split(" ")) {
                                        if (text.lowercase(Locale.getDefault())
                                                .contains(term)
                                        ) {
                                            list.add(value)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                SortEnum.RECENT_CALL -> {
                    if (TextUtils.isEmpty(query)) {
                        // With no query every record is returned, including those whose value is
                        // not 0, and the count and -10 updates are skipped.
                        list = records
                        publishProgress(progressBase)
                        return list
                    }

                    for (value in records) {
                        if (value.value == 0) {
                            val stringBuilder = StringBuilder()
                            var info = value
                            if (!value.deleted) {
                                // For records that are not deleted, the refreshed object from
                                // enrichRecordInfo is matched and added.
                                info = AppUtils.enrichRecordInfo(context, value)
                            }
                            stringBuilder.append(info.displayName)
                            stringBuilder.append(info.phoneNumber)
                            stringBuilder.append(info.note)
                            val text = stringBuilder.toString()

                            // Same matching rule as above, but applied to the enriched copy's
                            // fields, so refreshed names and notes can match.
                            for (term in query.split(" ")) {
                                if (text.lowercase(Locale.getDefault())
                                        .contains(term)
                                ) {
                                    list.add(info)
                                    break
                                }
                            }
                        }
                    }
                }

                else -> {
                    // Covers any other SortEnum and a null argument, with the same behaviour as
                    // RECENT_CALL.
                    if (TextUtils.isEmpty(query)) {
                        list = records
                        publishProgress(progressBase)
                        return list
                    }

                    for (value in records) {
                        if (value.value == 0) {
                            val stringBuilder = StringBuilder()
                            var info = value
                            if (!value.deleted) {
                                info = AppUtils.enrichRecordInfo(context, value)
                            }
                            stringBuilder.append(info.displayName)
                            stringBuilder.append(info.phoneNumber)
                            stringBuilder.append(info.note)
                            val text = stringBuilder.toString()

                            for (term in query.split(" ")) {
                                if (text.lowercase(Locale.getDefault())
                                        .contains(term)
                                ) {
                                    Log.d("RecordingListFragment", "Task str....$term")
                                    list.add(info)
                                    break
                                }
                            }
                        }
                    }
                }
            }

            val count = list.size
            // The listener first receives the match count; with zero matches a second update of
            // -10 follows, so it sees [0] and then [-10].
            publishProgress(count)

            if (count == 0) {
                publishProgress(-10)
            }

            if (list.size > 0) {
                // copy only goes to fillModelList when there are matches, so with none the task
                // returns an empty list.
                AppUtils.fillModelList(list, copy, CallRecordInfo::class.java)
            }

        } catch (e: Exception) {
            // On an exception the result is whatever copy holds, which is empty unless
            // fillModelList had already run.
            e.printStackTrace()
        }
        return copy
    }

    override fun onPostExecute(list: List<CallRecordInfo>) {
        super.onPostExecute(list)
        searchRecordingListener.onSearchResults(list)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // Forwards the whole vararg array, for example [3] or [-10], to the listener on the UI
        // thread.
        searchRecordingListener.onIdsSelected(values)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Runs on the UI thread before doInBackground, so the listener is cleared before any
        // progress or results arrive.
        searchRecordingListener.onSearchCleared()
    }
}
