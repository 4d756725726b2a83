/*
 * Shows call recordings in a swipe-to-refresh list, plays a chosen one in an inline player, and
 * lets the user multi-select rows to share or delete them. A load runs scanRecordings, then
 * loadRecordings, which starts the shared RecordingList, copies its ready list into recordings and
 * runs SearchRecordingAsyncTask with SortEnum.ONLY_RECEIVED_CALL. onSearchResults then gives the
 * result to the adapter or shows the empty layout. Selection state is spread over selectedCount,
 * isSelectionMode, actionMode and the adapter's selected array, and resetSelection clears it all
 * when the action mode ends. onViewCreated runs initViews and then initPlayer, which creates the
 * one MediaPlayer; onDestroy releases it.
 */
package com.ralrovo.acr.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrovo.acr.R
import com.ralrovo.acr.adapter.AppListAdaptor
import com.ralrovo.acr.base.BaseFragment
import com.ralrovo.acr.enums.SortEnum
import com.ralrovo.acr.interfaces.OnRecordingListener
import com.ralrovo.acr.interfaces.OnUpdateNumberListener
import com.ralrovo.acr.interfaces.SearchRecordingListener
import com.ralrovo.acr.models.CallRecordInfo
import com.ralrovo.acr.utils.AppUtils
import com.ralrovo.acr.utils.Prefs
import com.ralrovo.acr.utils.RecordingList
import com.ralrovo.acr.utils.SearchRecordingAsyncTask
import com.ralrovo.acr.utils.Utilities
import kotlin.jvm.JvmField
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Implements the refresh, search-result and number-update callbacks so the adapter and the async
 * tasks can report back here. initViews also passes this fragment to the adapter as its two
 * constructor arguments.
 */
class IncomingFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, SearchRecordingListener,
    OnUpdateNumberListener {
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var listView: ListView? = null
    private var noDataLayout: LinearLayout? = null

    private var adapter: AppListAdaptor? = null
    /**
     * Holds the full loaded list. The rows on screen are the filtered copy in adapter.records, so
     * currentPosition and adapter.selected index that copy, not this list.
     */
    private val recordings: MutableList<CallRecordInfo> = ArrayList()

    /**
     * Set by the first long press and cleared only by resetSelection. Item clicks toggle selection
     * only while both this and actionMode are set.
     */
    private var isSelectionMode = false
    /**
     * Kept by hand: toggleSelection adds or subtracts one, selectAll sets it to the number of
     * value 0 rows, and resetSelection zeroes it. It is never recounted from adapter.selected.
     */
    private var selectedCount = 0
    /**
     * Readable from outside so the delete and share tasks can finish the mode, which leads to
     * resetSelection.
     */
    var actionMode: ActionMode? = null
        private set
    private var actionModeCallback: ActionModeCallback? = null

    private var playerLayout: RelativeLayout? = null
    private var playButton: ImageButton? = null
    private var playerSeekBar: SeekBar? = null
    private var startTimeView: TextView? = null
    private var endTimeView: TextView? = null

    private var accessibilityLayout: RelativeLayout? = null
    private var accessButton: Button? = null
    private var accessibilityRequested: Boolean = false

    @JvmField
    var currentPosition = -1
    /**
     * Copy of the last setUserVisibleHint value; onResume rescans only while it is true.
     */
    private var isVisibleToUser = false
    /**
     * True from startRefreshing or scanRecordings until stopRefreshing. While it is set, long
     * presses are ignored, so selection cannot begin while the list may be replaced.
     */
    private var isLoading = false

    /**
     * Size of the last list that RecordingList delivered. It goes to SearchRecordingAsyncTask,
     * drops by one for each delete reported in onActivityResult, and a full rescan follows once it
     * reaches 0.
     */
    private var recordCount = 0

    private var audioManager: AudioManager? = null

    private var mediaPlayer: MediaPlayer? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * progressRunnable runs on that thread and updates views from it.
     */
    private val handler: Handler = Handler()

    private var utilities: Utilities? = null

    /**
     * Shows the volume panel and ties its seek bar to STREAM_MUSIC, so dragging changes the device
     * media volume directly. Flag 0 asks the system for no volume UI or sound.
     */
    private fun openVolumeBooster(context: Context) {
        getViewById(R.id.volumeBoosterLL)?.visibility = View.VISIBLE
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val tvCurrentVolume = getViewById(R.id.tvCurrent) as TextView
        val volumeSeekBar = getViewById(R.id.seek_bar) as SeekBar
        Log.d(
            "openVolumeBoostertag",
            "openVolumeBooster: " + audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) + "  " + audioManager?.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC
            )
        )
        println(
            (("CallPlayerActivityNew.onProgressChanged ") + audioManager?.getStreamVolume(
                AudioManager.STREAM_MUSIC
            ) + "  " + audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        )
        volumeSeekBar.progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeSeekBar.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The label shows the volume step as a percentage of the maximum. Step 7 of 15 reads 46%.
        tvCurrentVolume.setText(
            (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / volumeSeekBar.max)
                .toString() + "%"
        )
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // fromUser is not checked, so a progress change made in code also writes the
                // stream volume.
                audioManager!!.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    progress, 0
                )
                println(
                    (("CallPlayerActivityNew.onProgressChanged ") + progress + "  " + audioManager!!.getStreamVolume(
                        AudioManager.STREAM_MUSIC
                    ))
                )
                tvCurrentVolume.setText((progress * 100 / seekBar.max).toString() + "%")
            }


            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    // Pauses playback if it is playing
    private fun pausePlayback() {
        // The play button's selected flag tracks the play state, and the adapter refresh lets the
        // rows redraw against the paused player.
        if (mediaPlayer!!.isPlaying && mediaPlayer != null) {
            mediaPlayer!!.pause()
            playButton!!.isSelected = false
            adapter?.notifyDataSetChanged()
        }
    }

    // Plays the next recording
    private fun playNext() {
        // Wraps around: with 5 records, currentPosition 4 moves to 0, and 2 moves to 3.
        if (currentPosition < adapter!!.records.size - 1) {
            currentPosition++
        } else {
            currentPosition = 0
        }
        println("PlayerActivity.playNext " + currentPosition)
        playRecording(currentPosition)
    }

    // Plays recording preceding current one
    private fun playPrevious() {
        // At 0, or at -1 before anything has played, this jumps to size so the pre-decrement lands
        // on the last row. With 5 records it plays index 4; from 3 it plays index 2.
        if (currentPosition <= 0) {
            currentPosition = adapter!!.records.size
        }
        playRecording(--currentPosition)
    }

    /**
     * Only rows of view type 0 are played, and other types are ignored. Each play resets the
     * player so a new data source can be set from any state. prepare() is synchronous, so it runs
     * on the calling thread. The seek bar range is 0..100 because progressRunnable writes a
     * percentage to it.
     */
    private fun playRecording(index: Int) {
        if (adapter!!.getItemViewType(index) == 0) {
            // This tests the full recordings list, while the index itself reads from
            // adapter.records.
            if (recordings.size > 0) {
                playerLayout?.visibility = View.VISIBLE
                adapter?.notifyDataSetChanged()
                val recording = adapter!!.records[index]
                try {
                    // setDataSource is accepted only in the idle state, which reset returns the
                    // player to, whether it was playing, paused or completed.
                    mediaPlayer!!.reset()
                    mediaPlayer!!.setDataSource(recording.file.absolutePath)
                    mediaPlayer!!.prepare()
                    mediaPlayer!!.start()
                    playButton!!.isSelected = true

                    playerSeekBar!!.progress = 0
                    playerSeekBar!!.max = 100

                    scheduleProgressUpdate()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                    playerLayout?.visibility = View.GONE
                    Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The first update runs 100 ms later, and progressRunnable then keeps reposting itself.
     */
    fun scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 100)
    }

    /**
     * Reads the duration and position in milliseconds, shows both formatted, and writes the
     * position as a percentage to the 0..100 seek bar. It keeps reposting every 100 ms, even while
     * paused or after completion. Only removeCallbacks stops it, in the seek bar touch handlers
     * and in onDestroy.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {

            val totalDuration = mediaPlayer!!.duration.toLong()
            val currentDuration = mediaPlayer!!.currentPosition.toLong()

            // Updating progress bar time
            endTimeView!!.text = "" + utilities!!.formatDuration(totalDuration)
            startTimeView!!.text = "" + utilities!!.formatDuration(currentDuration)

            // Updating progress bar
            val progress = utilities!!.getPercentage(currentDuration, totalDuration)
            playerSeekBar!!.progress = progress

            // Running this runnable again after 100 millis
            handler.postDelayed(this, 100)
        }
    }

    //Asynctask to delete files
    private class DeleteFilesAsyncTask(recordedFragment: IncomingFragment) :
        AsyncTask<String, Void, String>() {
        /**
         * The weak reference does not keep the fragment alive while the task runs. Each callback
         * fetches the fragment from it again.
         */
        private val fragmentRef: WeakReference<IncomingFragment> = WeakReference(recordedFragment)

        /**
         * Runs on the main thread before doInBackground and shows the progress UI from
         * BaseFragment.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            fragment!!.showProgress(fragmentRef.get()?.requireContext())
        }

        /**
         * Runs on a pool thread. It walks adapter.records together with adapter.selected by index
         * and deletes only rows whose value is 0, so selected rows of any other value stay. The
         * list is only read here; the rescan in onPostExecute rebuilds it.
         */
        override fun doInBackground(vararg strings: String): String? {
            val fragment = fragmentRef.get()
            val adapter = fragment!!.adapter
            val list = adapter!!.records

            val len = list.size
            for (i in 0..<len) {
                if (fragment.adapter!!.selected[i]) {
                    val recording: CallRecordInfo = list[i]

                    if (recording.value == 0) {
                        fragmentRef.get()!!.deleteRecording(recording)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // The fragment may be gone or detached once the screen was left while deleting.
            fragmentRef.get()?.context ?: return
            val fragment = fragmentRef.get()
            // Finishing the mode calls onDestroyActionMode, which runs resetSelection and clears
            // the selection state before the rescan.
            if (fragment!!.actionMode != null) {
                fragment.actionMode!!.finish()
            }
            fragment.dismissProgress()
            fragment.showToast(fragment.requireContext(), "Deleted")
            // Jumps the list to the top before scanRecordings replaces its rows.
            fragment.listView!!.setSelection(0)

            fragment.scanRecordings()
        }
    }

    // Deletes a single recording file
    private fun deleteRecording(recording: CallRecordInfo) {
        val file = recording.file
        if (file != null) {
            file.delete()
            AppUtils.clearRecordingSuffix(recording.file)
        }
    }

    //Async task for sharing multiple items
    private class ShareToOtherAsyncTask(recordedFragment: IncomingFragment) :
        AsyncTask<String, Void, ArrayList<Uri>>() {
        private val fragmentRef: WeakReference<IncomingFragment> = WeakReference(recordedFragment)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            fragment!!.showProgress(fragmentRef.get()?.requireContext())
        }

        override fun doInBackground(vararg strings: String): ArrayList<Uri> {
            val uris = ArrayList<Uri>()
            val fragment = fragmentRef.get()
            val adapter = fragment!!.adapter
            val list = adapter!!.records

            val len = list.size
            for (i in 0..<len) {
                if (fragment.adapter!!.selected[i]) {
                    val recording: CallRecordInfo? = list[i]

                    if (recording != null) {
                        if (recording.file != null) {
                            uris.add(Uri.fromFile(recording.file))
                        }
                    }
                }
            }
            return uris
        }

        /**
         * The progress is dismissed and the mode finished, which clears the selection, before the
         * Uris go to AppUtils.shareRecordings with the host activity.
         */
        override fun onPostExecute(uris: ArrayList<Uri>) {
            super.onPostExecute(uris)
            val fragment = fragmentRef.get()
            fragment!!.dismissProgress()
            if (fragment.actionMode != null) {
                fragment.actionMode!!.finish()
            }
            AppUtils.shareRecordings(fragment.activity, uris)
        }
    }

    // Asks for confirmation before deleting the selected recordings
    private fun confirmDelete() {
        // With nothing selected only a toast appears. Otherwise the dialog ignores taps outside it
        // but can still be cancelled with back, since setCancelable is true.
        if (selectedCount > 0) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(resources.getString(R.string.delete_item))
            builder.setCancelable(true)
            builder.setPositiveButton(resources.getString(R.string.yes)) { dialog, which ->
                dialog?.dismiss()
                deleteFiles()
            }

            builder.setNegativeButton(resources.getString(R.string.no)) { dialog, which -> dialog?.dismiss() }

            val alert = builder.create()
            alert.setCanceledOnTouchOutside(false)
            alert.show()
        } else {
            Toast.makeText(context, "No Item Selected", Toast.LENGTH_SHORT).show()
        }
    }

    // Starts async task to delete files
    private fun deleteFiles() {
        // THREAD_POOL_EXECUTOR runs the task on the shared pool instead of AsyncTask's default
        // serial executor.
        DeleteFilesAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    // Starts async task to share the selected recordings
    private fun shareSelected() {
        ShareToOtherAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * Order matters here: the adapter enters selection mode first, then the callback is created
     * and the activity starts the mode. Swipe refresh is turned off so a refresh cannot swap rows
     * under a selection. On the first long press the title shows 0 until toggleSelection runs.
     */
    private fun startActionMode() {
        adapter!!.setSelectionMode(true)
        actionModeCallback = ActionModeCallback(this, R.menu.contextual_list_view)
        actionMode = activity?.startActionMode(actionModeCallback)
        swipeRefreshLayout!!.isEnabled = false
        updateActionModeTitle()
    }

    private fun updateActionModeTitle() {
        if (actionMode != null) {
            actionMode!!.title = "$selectedCount Selected"
        }
    }

    //Action mode callbck used to show actions while selecting multiple items
    private class ActionModeCallback(private val fragment: IncomingFragment, private val menuResId: Int) :
        ActionMode.Callback {
        var selectAllCheckBox: CheckBox? = null
        var suppressListener: Boolean = false

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(menuResId, menu)
            selectAllCheckBox = menu.findItem(R.id.select_all).actionView as CheckBox
            // The flag is cleared after every change event, so setting it swallows exactly one
            // event.
            selectAllCheckBox!!.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!suppressListener) {
                    fragment.selectAll(isChecked)
                }
                suppressListener = false
            }
            return true
        }


        /**
         * Returning false reports that the menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        /**
         * Share starts ShareToOtherAsyncTask, select_all does nothing because its checkbox
         * listener handles it, and any other item opens the delete confirmation. Every branch
         * returns false.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.action_share) {
                fragment.shareSelected()
                return false
            } else if (item.itemId == R.id.select_all) {
                return false
            }

            fragment.confirmDelete()
            return false
        }

        /**
         * Called when the mode is finished in code or closed by the user, so every way out clears
         * the selection.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            fragment.resetSelection()
        }
    }

    /**
     * isLoading is set at once, but the spinner change is posted to the view's message queue and
     * happens later.
     */
    private fun startRefreshing() {
        isLoading = true
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout!!.post(Runnable {
                swipeRefreshLayout!!.setRefreshing(
                    true
                )
            })
        }
    }

    // Loads the recordings and reloads the list once they are ready
    @RequiresPermission(Manifest.permission.READ_CONTACTS)
    private fun loadRecordings() {
        // Each call adds a new listener that removes itself after its first callback, so
        // overlapping loads each get one delivery. READ_CONTACTS is checked by scanRecordings
        // before this runs.
        startRefreshing()

        RecordingList.getInstance().startLoading(context)

        RecordingList.getInstance().addListener(object : OnRecordingListener {
            override fun onRecordingsReady(list: List<CallRecordInfo>, isDeleteAll: Boolean) {
                recordCount = list.size
                // A non-empty result goes to AppUtils.fillModelList with recordings as the target
                // list, and an empty one just clears recordings. Either way reloadRecordings
                // filters the result and sends it to onSearchResults.
                if (recordCount > 0) {
                    AppUtils.fillModelList(list, recordings, CallRecordInfo::class.java)
                } else {
                    recordings.clear()
                }
                reloadRecordings()
                RecordingList.getInstance().removeListener(this)
            }
        })
    }

    public override fun getLayoutId(): Int {
        return R.layout.fragment_allrecording
    }

    /**
     * Binds the list, the empty and accessibility layouts, the refresh and the adapter, and
     * installs the click handlers. Rows whose value is 1 ignore clicks and long presses, and only
     * value 0 rows are counted by select-all and deleted.
     */
    private fun initViews() {
        playerLayout = getViewById(R.id.playerLL) as RelativeLayout

        noDataLayout = getViewById(R.id.rl_no_data) as LinearLayout

        listView = getViewById(R.id.play_file_list) as ListView

        swipeRefreshLayout = getViewById(R.id.swipe_container) as SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener(this)

        swipeRefreshLayout?.setColorSchemeColors(
            resources.getColor(R.color.colorPrimary)
        )

        adapter = AppListAdaptor(this, this)

        listView?.setAdapter(adapter)

        accessibilityLayout = getViewById(R.id.rl_accessibility) as RelativeLayout

        accessButton = getViewById(R.id.buttonAccess) as Button
        accessButton?.setOnClickListener(View.OnClickListener {
            accessibilityRequested = true
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        })

        getViewById(R.id.dial)?.setOnClickListener(View.OnClickListener { v: View? ->
            dialNumber()
        })



        // In selection mode a tap toggles the row. Otherwise openCallPlayer gets the record and
        // its position, and onActivityResult reports a delete from there back by position.
        listView!!.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
            val rec = parent.getItemAtPosition(position) as CallRecordInfo

            if (rec.value == 1) {
                return@OnItemClickListener
            }

            if (actionMode != null && isSelectionMode) {
                toggleSelection(view, position)
            } else {
                openCallPlayer(rec, position)
            }
        })

        // Returning true consumes the long press, so no click follows. A long press while already
        // selecting changes nothing but is still consumed.
        listView!!.setOnItemLongClickListener(AdapterView.OnItemLongClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
            val rec = parent.getItemAtPosition(position) as CallRecordInfo

            if (rec.value == 1) {
                return@OnItemLongClickListener false
            }

            if (isLoading) {
                return@OnItemLongClickListener false
            }

            if (!isSelectionMode) {
                isSelectionMode = true
                startActionMode()
                if (view != null) {
                    toggleSelection(view, position)
                }
                adapter!!.notifyDataSetChanged()
            }
            true
        })

        // The volume panel replaces the player layout, and done swaps them back. Done shows the
        // player even if it was hidden before the panel opened.
        getViewById(R.id.volumeBoosterBtn)!!.setOnClickListener { v: View? ->
            getViewById(R.id.playerLL)?.visibility = View.GONE
            val c = context
            if (c != null) openVolumeBooster(c)
        }
        getViewById(R.id.done)?.setOnClickListener { v: View? ->
            getViewById(R.id.playerLL)?.setVisibility(View.VISIBLE)
            getViewById(R.id.volumeBoosterLL)
                ?.setVisibility(View.GONE)
        }
    }

    /**
     * The new state is the opposite of the row selector's current state, read from the ViewHolder
     * stored in the row's tag. It is written to adapter.selected, the checkbox and the selector so
     * all three agree.
     */
    private fun toggleSelection(view: View?, position: Int) {
        if (view == null) return
        val holder = view.tag as AppListAdaptor.ViewHolder
        val selected = !holder.rowSelector.isSelected
        adapter!!.selected[position] = selected

        holder.checkBox.isChecked = selected
        holder.rowSelector.isSelected = selected

        selectedCount += if (selected) 1 else -1
        updateActionModeTitle()

        if (selectedCount > 0) {
            if (actionMode != null && actionModeCallback != null && actionModeCallback!!.selectAllCheckBox != null) {
                actionModeCallback!!.suppressListener = true
                // The select-all box is ticked only once every value 0 row is selected. With 4
                // such rows and selectedCount 3 it stays unticked. The fourth tap ticks it.
                actionModeCallback!!.selectAllCheckBox!!.isChecked =
                    selectedCount >= adapter!!.records.count { it.value == 0 }
                actionModeCallback!!.suppressListener = false
            }
        }
    }

    // Select all items in list
    private fun selectAll(value: Boolean) {
        // Selecting all sets the count to the number of value 0 rows: 6 records with 2 of value 1
        // give 4. Deselecting sets it to 0, and the adapter updates its own flags.
        if (value) {
            selectedCount = 0
            // Get total selected
            for (r in adapter!!.records) {
                if (r.value == 0) selectedCount++
            }
        } else {
            selectedCount = 0
        }
        updateActionModeTitle()
        adapter!!.selectAll(value)
    }

    //Fill the listview array with recordings list
    private fun showRecordings(values: List<CallRecordInfo>) {
        adapter?.setRecords(values)
    }

    //Starts async task to reload list of recording
    fun reloadRecordings() {
        // requireContext throws if the fragment is not attached when the RecordingList callback
        // arrives. Results come back through onSearchResults.
        SearchRecordingAsyncTask(
            requireContext(),
            recordings,
            this,
            recordCount
        ).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            SortEnum.ONLY_RECEIVED_CALL
        )
    }

    //Show recording callback from async task
    override fun onSearchResults(result: MutableList<CallRecordInfo>?) {
        // The spinner stops first whatever the result. An empty result hides the list and shows
        // the no-data layout.
        stopRefreshing()
        if (result!!.isEmpty()) {
            listView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            showRecordings(result)
        }
    }

    /**
     * Called by the adapter. Picking a different row pauses the current one first, so isPlaying is
     * then false and the new row plays. Picking the row that is playing hides the player and
     * pauses it. For example, with row 2 playing, a tap on row 5 plays row 5, and a tap on row 2
     * hides the player.
     */
    override fun onPositionSelected(position: Int) {
        if (currentPosition != position) {
            pausePlayback()
        }
        currentPosition = position
        if (isPlaying()) {
            hidePlayer()
        } else {
            playRecording(position)
        }
    }

    /**
     * Triggered by the swipe gesture and by onActivityResult once recordCount hits 0.
     */
    override fun onRefresh() {
        scanRecordings()
    }

    // Start loading for recordings
    private fun scanRecordings() {
        // isLoading is set here without the spinner; loadRecordings turns the spinner on when it
        // actually loads.
        isLoading = true

        Log.d("RecordingListFragment", "Test scanFiles..." + Prefs.getBoolean(context, "IS_FILE_MOVED", false))
        // The first call only records that the flag is set and loads nothing. Later calls load,
        // but only once READ_CONTACTS is granted, because loadRecordings requires it. A return
        // without a load ends the refresh with stopRefreshing.
        if (Prefs.getBoolean(context, "IS_FILE_MOVED", false)) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                stopRefreshing()
                return
            }
            loadRecordings()
        } else {
            Prefs.putBoolean(context, "IS_FILE_MOVED", true)
            stopRefreshing()
        }
    }

    /**
     * Like startRefreshing, it clears isLoading at once and hides the spinner through a posted
     * runnable.
     */
    private fun stopRefreshing() {
        isLoading = false
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout!!.post(Runnable {
                swipeRefreshLayout!!.setRefreshing(
                    false
                )
            })
        }
    }

    fun searchRecordings(query: String) {
        // The query is lowercased with Locale.ROOT and trimmed, so "  Bob " becomes "bob". It
        // filters the already loaded recordings, and the matches arrive in onSearchResults.
        SearchRecordingAsyncTask(
            requireContext(),
            query.lowercase(Locale.ROOT).trim(),
            recordings,
            this
        ).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            SortEnum.ONLY_RECEIVED_CALL
        )
    }

    /**
     * Only starts the spinner and sets isLoading. Nothing here reloads, so both stay until
     * onSearchResults or stopRefreshing runs.
     */
    override fun onSearchCleared() {
        startRefreshing()
    }

    /**
     * Clears every part of the selection state together and turns swipe refresh back on. It runs
     * from onDestroyActionMode.
     */
    fun resetSelection() {
        selectedCount = 0
        adapter!!.setSelectionMode(false)
        adapter!!.selectAll(false)
        isSelectionMode = false
        actionMode = null
        swipeRefreshLayout!!.isEnabled = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles the result of the screen opened with getRequestCode. For a "delete" result, a
        // pos of 0 or more removes that row from the adapter and lowers recordCount. With
        // recordCount 1 a delete leaves 0, and onRefresh rescans. data is assumed non-null
        // whenever the result is OK.
        if (requestCode == getRequestCode() && resultCode == Activity.RESULT_OK) {
            if ("delete" == data!!.getStringExtra("type")) {
                val pos = data.getIntExtra("pos", -1)

                if (pos > -1) {
                    adapter!!.removeItem(pos)
                    recordCount--
                }

                Log.d(
                    "RecordingListFragment",
                    "Test onActivityResult..." + recordCount + "  " + pos
                )

                if (recordCount == 0) {
                    onRefresh()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * In a pager this runs each time the page is shown or hidden, and every show starts a rescan.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        if (isVisibleToUser) {
            scanRecordings()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initPlayer(view)
    }

    private fun initPlayer(view: View) {
        // The player is created only when absent, so the same instance survives the view being
        // rebuilt until onDestroy releases it.
        if (mediaPlayer == null) mediaPlayer = MediaPlayer()
        utilities = Utilities()

        playerSeekBar = view.findViewById(R.id.recording_player_seek)
        playerSeekBar?.setPadding(0, 0, 0, 0)
        startTimeView = view.findViewById(R.id.recording_player_start)
        endTimeView = view.findViewById(R.id.recording_player_end)

        view.findViewById<ImageView>(R.id.recording_previous)
            .setOnClickListener(View.OnClickListener { v: View? -> playPrevious() })
        view.findViewById<ImageView>(R.id.recording_next)
            .setOnClickListener(View.OnClickListener { v: View? -> playNext() })

        playButton = view.findViewById(R.id.recording_player_play)
        // Toggles between pause and start on whatever source is loaded. The button's selected flag
        // follows, and the rows redraw.
        playButton?.setOnClickListener(View.OnClickListener { v: View ->
            if (mediaPlayer!!.isPlaying) {
                if (mediaPlayer != null) {
                    mediaPlayer!!.pause()
                    v.isSelected = false
                }
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer!!.start()
                    v.isSelected = true
                }
            }
            adapter?.notifyDataSetChanged()
        })

        // On completion the player layout is hidden and the button deselected, but the progress
        // loop keeps posting.
        mediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener { mp: MediaPlayer? ->
            playButton?.setSelected(false)
            adapter?.notifyDataSetChanged()
            playerLayout?.visibility = View.GONE
        })

        if (playerSeekBar != null) {
            playerSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    handler.removeCallbacks(progressRunnable)
                }

                // The loop is stopped while seeking. The bar percentage becomes milliseconds
                // through progressToTimer with the total duration, the player seeks there, and the
                // loop restarts.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    handler.removeCallbacks(progressRunnable)
                    val totalDuration = mediaPlayer!!.duration
                    val seekPosition = utilities!!.progressToTimer(
                        seekBar.progress,
                        totalDuration
                    )

                    // Forward or backward to certain seconds
                    mediaPlayer!!.seekTo(seekPosition)

                    // Update timer progress again
                    scheduleProgressUpdate()
                }
            })
        }

        view.findViewById<ImageView>(R.id.playerClose).setOnClickListener(
            View.OnClickListener { v: View? ->
                hidePlayer()
            })
    }


    private fun hidePlayer() {
        playerLayout?.visibility = View.GONE
        pausePlayback()
    }

    /**
     * Hides the player when audio is playing or when the player layout is visible, and pauses
     * playback.
     */
    fun hidePlayerIfShown() {
        if (isPlaying() || (playerLayout != null && playerLayout!!.visibility == View.VISIBLE)) {
            hidePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // The accessibility banner is hidden on every resume. A rescan follows only when the page
        // is visible.
        accessibilityLayout?.visibility = View.GONE

        if (isVisibleToUser) {
            scanRecordings()
        }
    }

    public override fun onDestroy() {
        super.onDestroy()

        // Resets the stored PREF_NOTICICATION_COUNT value to 0 each time the fragment is
        // destroyed.
        Prefs.putInt(context, "PREF_NOTICICATION_COUNT", 0)

        // The loop is removed before release so progressRunnable never reads a released player.
        handler.removeCallbacks(progressRunnable)
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
        }
    }

    override fun onIdsSelected(idArray: Array<Int>) {
        //not implemented
    }

    /**
     * recordInfo is ignored, and the whole list is rescanned.
     */
    override fun onNumberUpdated(recordInfo: CallRecordInfo?) {
        scanRecordings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun isPlaying(): Boolean {
        // Returns false when no player exists and true only while it is actually playing.
        return mediaPlayer != null && mediaPlayer!!.isPlaying()
    }
}
