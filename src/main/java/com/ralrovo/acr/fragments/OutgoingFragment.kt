/*
 * Shows a list of call recordings with an inline audio player, a music-stream volume panel and a
 * multi-select mode for sharing or deleting files. Becoming visible, resuming, pull-to-refresh or
 * a number update all call scanFiles, which can start loadRecordings. Loaded rows are copied into
 * recordings and filtered by SearchRecordingAsyncTask, and onSearchResults hands the result to the
 * adaptor. Playback, selection and the background tasks all index the adaptor's records and
 * selected arrays by the same row position. onViewCreated must run initViews before initPlayer,
 * and onDestroy stops the progress loop and releases the player.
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

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Passes itself to AppListAdaptor twice, so row events come back through onPositionSelected,
 * onIdsSelected and onNumberUpdated. Search tasks report back through onSearchResults and
 * onSearchCleared.
 */
class OutgoingFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    SearchRecordingListener, OnUpdateNumberListener {
    private var playerSeekBar: SeekBar? = null
    private var startTimeView: TextView? = null
    private var endTimeView: TextView? = null
    /**
     * Set by startRefresh and scanFiles and cleared by stopRefresh; while it is true, a long press
     * does not start selection mode.
     */
    private var isScanning = false
    /**
     * Holds the size of the last loaded list and drops by one for each delete reported in
     * onActivityResult; reaching 0 there triggers onRefresh.
     */
    private var recordCount = 0
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var listView: ListView? = null
    private var noDataLayout: LinearLayout? = null
    private var adaptor: AppListAdaptor? = null
    /**
     * Set on the first long press and cleared in onActionModeFinished; a plain click toggles
     * selection only while both this and actionMode are set.
     */
    private var inActionMode = false
    /**
     * Kept by hand in toggleSelection and selectAll rather than counted from adaptor.selected; it
     * drives the action mode title, confirmDelete and the select-all box.
     */
    private var selectedCount = 0
    /**
     * Readable from outside so the nested tasks can finish the mode once their work is done.
     */
    var actionMode: ActionMode? = null
        private set
    private var actionModeCallback: ActionModeCallback? = null
    private var playerLayout: RelativeLayout? = null
    private var playButton: ImageButton? = null
    private var accessibilityLayout: RelativeLayout? = null
    private var accessButton: Button? = null
    private var openedAccessibilitySettings = false
    /**
     * Mirrors setUserVisibleHint, so onResume scans only when this page is the one being shown.
     */
    private var isVisibleToUser = false

    private var audioManager: AudioManager? = null
    /**
     * Shows the volume panel and binds its seek bar straight to STREAM_MUSIC, where one step is
     * one system volume step. The label is an integer percentage, so volume 7 of max 15 gives
     * 7*100/15 = 46 and shows "46%".
     */
    private fun openVolumeBooster(context: Context) {
        getViewById(R.id.volumeBoosterLL)?.visibility = View.VISIBLE

        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val tvCurrent = getViewById(R.id.tvCurrent) as TextView
        val volumeSeekBar = getViewById(R.id.seek_bar) as SeekBar
        Log.d(
            "openVolumeBoostertag",
            "openVolumeBooster: " + audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) + "  " + audioManager?.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC
            )
        )
        println("CallPlayerActivityNew.onProgressChanged " + audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) + "  " + audioManager?.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC
            )
        )
        volumeSeekBar.progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeSeekBar.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        tvCurrent.text = (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / volumeSeekBar.max).toString() + "%"
        // Every progress change, by the user or by code, writes the stream volume at once; flag 0
        // asks for no system volume UI.
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                println("CallPlayerActivityNew.onProgressChanged " + progress + "  " + audioManager!!.getStreamVolume(
                        AudioManager.STREAM_MUSIC
                    )
                )
                tvCurrent.text = "${progress * 100 / seekBar.max}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private var mediaPlayer: MediaPlayer? = null
    private var utilities: Utilities? = null

    /**
     * Stays -1 until a row is chosen; it indexes adaptor.records, the rows on screen, not the
     * recordings list.
     */
    @JvmField
    var currentPosition = -1
    /**
     * Full result of the last load; search and reload both filter from this list, and the adaptor
     * gets the filtered rows.
     */
    private val recordings: MutableList<CallRecordInfo> = ArrayList()

    /**
     * A no-argument Handler uses the looper of the thread that builds the fragment, so the
     * progress updates run there.
     */
    private val handler = Handler()

    /**
     * Reads position and duration in milliseconds and shows both as formatted text. The seek bar
     * gets the percentage from getPercentage, which matches the seek bar max of 100 set in playAt.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            val endTime = mediaPlayer!!.duration.toLong()
            val startTime = mediaPlayer!!.currentPosition.toLong()
            endTimeView!!.text = "" + utilities!!.formatDuration(endTime)
            startTimeView!!.text = "" + utilities!!.formatDuration(startTime)
            val currentProgress = utilities!!.getPercentage(startTime, endTime)
            playerSeekBar!!.progress = currentProgress
            // Reposting itself makes this a loop that also runs while paused. Only the seek-bar
            // touch callbacks and onDestroy remove it.
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Clears the play button and refreshes the adaptor so the rows can show the paused state.
     */
    private fun pausePlayback() {
        if (mediaPlayer!!.isPlaying) {
            if (mediaPlayer != null) {
                mediaPlayer!!.pause()
                playButton!!.isSelected = false
                adaptor?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Wraps to the first row after the last: with 5 rows, position 4 becomes 0. playAt then plays
     * the new row only if it is a recording row.
     */
    private fun playNext() {
        currentPosition = if (currentPosition < adaptor!!.records.size - 1) currentPosition + 1 else 0
        println("PlayerActivity.playNext $currentPosition")
        playAt(currentPosition)
    }

    /**
     * Wraps from the first row, or from -1, to the last: with 5 rows, position 0 becomes 5 and
     * then 4, while position 3 becomes 2.
     */
    private fun playPrevious() {
        var newPosition = currentPosition
        if (newPosition <= 0) {
            newPosition = adaptor!!.records.size
        }
        newPosition--

        currentPosition = newPosition
        playAt(currentPosition)
    }

    /**
     * The player is reset before each new file, because setDataSource is accepted only in the idle
     * state. prepare() runs on the calling thread. Only an IOException hides the player and shows
     * a toast; the other two exceptions are only logged and leave the player shown.
     */
    private fun playAt(position: Int) {
        // view type 0 is a recording row
        if (adaptor!!.getItemViewType(position) == 0) {
            // position indexes the adaptor's rows.
            if (recordings.size > 0) {
                if (playerLayout != null) {
                    playerLayout!!.visibility = View.VISIBLE
                }
                adaptor?.notifyDataSetChanged()
                val rowItem = adaptor!!.records[position]
                try {
                    mediaPlayer!!.reset()
                    mediaPlayer!!.setDataSource(rowItem.file!!.absolutePath)
                    mediaPlayer!!.prepare()
                    mediaPlayer!!.start()
                    playButton!!.isSelected = true
                    playerSeekBar!!.progress = 0
                    // Max is 100 because the progress loop and the seek handler both work in
                    // percent.
                    playerSeekBar!!.max = 100

                    schedulePositionUpdate()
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
     * A load starts only when the IS_FILE_MOVED flag is already set and READ_CONTACTS is granted.
     * Every other path ends the refresh spinner at once.
     */
    private fun scanFiles() {
        isScanning = true
        Log.d("RecordingListFragment", "Test scanFiles..." + Prefs.getBoolean(context, "IS_FILE_MOVED", false))
        // The first call only records IS_FILE_MOVED and returns; recordings load from the next
        // call on. A return without a load ends the refresh with stopRefresh.
        if (!Prefs.getBoolean(context, "IS_FILE_MOVED", false)) {
            Prefs.putBoolean(context, "IS_FILE_MOVED", true)
            stopRefresh()
            return
        }
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            stopRefresh()
            return
        }
        loadRecordings()
    }

    /**
     * Counts only value 0 rows, so headers never add to the count: 3 headers and 10 recordings
     * give 10 when checked. Unchecking resets the count to 0, and the adaptor marks or clears its
     * own rows.
     */
    private fun selectAll(checked: Boolean) {
        if (checked) {
            selectedCount = 0
            for (rowItem in adaptor!!.records) {
                if (rowItem.value == 0) {
                    selectedCount++
                }
            }
        } else {
            selectedCount = 0
        }
        updateActionModeTitle()
        adaptor!!.selectAll(checked)
    }

    /**
     * The new state is the opposite of the row view's current one. It is written to
     * adaptor.selected[position], which the share and delete tasks later read.
     */
    private fun toggleSelection(v: View, position: Int) {
        val holder = v.tag as AppListAdaptor.ViewHolder

        // The holder comes from the clicked view's tag, so that view must have been built by
        // AppListAdaptor.
        val selected = !holder.rowSelector.isSelected
        adaptor!!.selected[position] = selected
        holder.checkBox!!.isChecked = selected
        holder.rowSelector.isSelected = selected

        if (selected) {
            selectedCount++
        } else {
            selectedCount--
        }
        updateActionModeTitle()
        // ignoreCheckChange stops the select-all listener from treating this setter call as a user
        // action and reselecting every row.
        if (selectedCount > 0 && actionMode != null) {
            // Make sure selectAll check-box is in sync
            val callback = actionModeCallback
            if (callback != null && callback.selectAllBox != null) {
                callback.ignoreCheckChange = true
                // The box shows checked once selectedCount reaches the number of type 0 rows.
                callback.selectAllBox!!.isChecked = selectedCount >= adaptor!!.records.count { it.value == 0 }
                callback.ignoreCheckChange = false
            }
        }
    }

    /**
     * Does nothing until initViews has created the adaptor.
     */
    private fun updateList(list: MutableList<CallRecordInfo>) {
        if (adaptor != null) {
            adaptor?.setRecords(list)
        }
    }

    /**
     * Called after each change to selectedCount; it does nothing when no action mode is open.
     */
    private fun updateActionModeTitle() {
        val mode = actionMode
        if (mode != null) {
            mode.title = "$selectedCount Selected"
        }
    }

    /**
     * Runs on the thread pool; the empty string argument is not read by the task.
     */
    private fun shareSelected() {
        ShareToOtherAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * Deletion starts only after Yes. Touching outside does not close the dialog, but the back key
     * can, because it is cancelable.
     */
    private fun confirmDelete() {
        if (selectedCount > 0) {
            val builder = AlertDialog.Builder(
                context!!
            )
            builder.setMessage(resources.getString(R.string.delete_item))
            builder.setCancelable(true)
            builder.setPositiveButton(
                resources.getString(R.string.yes)
            ) { dialog, id ->
                dialog?.dismiss()
                deleteSelected()
            }

            builder.setNegativeButton(
                resources.getString(R.string.no)
            ) { dialog, id -> dialog?.dismiss() }
            val alert = builder.create()
            alert.setCanceledOnTouchOutside(false)
            alert.show()
        } else {
            Toast.makeText(context, "No Item Selected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posting to the layout's queue applies the spinner change on its thread after the current
     * work. stopRefresh does the same.
     */
    private fun startRefresh() {
        isScanning = true
        swipeRefreshLayout?.post(Runnable {
            swipeRefreshLayout!!.isRefreshing = true
        })
    }

    /**
     * Hides the panel and then pauses; the progress loop keeps running.
     */
    private fun hidePlayer() {
        if (playerLayout != null) {
            playerLayout!!.visibility = View.GONE
        }
        pausePlayback()
    }

    private fun stopRefresh() {
        isScanning = false
        swipeRefreshLayout?.post(Runnable {
            swipeRefreshLayout!!.isRefreshing = false
        })
    }

    private fun deleteSelected() {
        DeleteFilesAsyncTask(this)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * Runs on the delete task's background thread. The result of delete() is not checked before
     * clearRecordingSuffix is called for the file.
     */
    private fun deleteRecording(rowItem: CallRecordInfo) {
        val file = rowItem.file
        if (file != null) {
            file.delete()
            AppUtils.clearRecordingSuffix(rowItem.file)
        }
    }

    /**
     * The callback is stored before startActionMode because onCreateActionMode sets selectAllBox
     * on it. Disabling swipe stops a refresh from replacing the rows while they are being
     * selected.
     */
    private fun startActionMode() {
        adaptor!!.setSelectionMode(true)
        actionModeCallback = ActionModeCallback(this, R.menu.contextual_list_view)
        actionMode = requireActivity().startActionMode(actionModeCallback)
        swipeRefreshLayout!!.isEnabled = false
        updateActionModeTitle()
    }

    /**
     * Creates the player only once, so a new view reuses it. When playback ends, the completion
     * listener clears the play button and hides the panel.
     */
    private fun initPlayer(v: View) {
        if (mediaPlayer == null) mediaPlayer = MediaPlayer()
        utilities = Utilities()
        playerSeekBar = v.findViewById(R.id.recording_player_seek)
        playerSeekBar?.setPadding(0, 0, 0, 0)

        startTimeView = v.findViewById(R.id.recording_player_start)
        endTimeView = v.findViewById(R.id.recording_player_end)
        v.findViewById<ImageView>(R.id.recording_previous).setOnClickListener { playPrevious() }
        v.findViewById<ImageView>(R.id.recording_next).setOnClickListener { playNext() }
        playButton = v.findViewById(R.id.recording_player_play)
        if (playButton != null) {
            // Toggles between pause and start on the existing data source; it does not load a
            // file.
            playButton!!.setOnClickListener { view ->
                if (mediaPlayer!!.isPlaying) {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.pause()
                        view.isSelected = false
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.start()
                        view.isSelected = true
                    }
                }
                adaptor?.notifyDataSetChanged()
            }
        }
        mediaPlayer!!.setOnCompletionListener {
            if (playButton != null) {
                playButton!!.isSelected = false
            }
            if (adaptor != null) {
                adaptor?.notifyDataSetChanged()
            }

            if (playerLayout != null) {
                playerLayout!!.visibility = View.GONE
            }
        }
        if (playerSeekBar != null) {
            playerSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Converts the dragged percentage back to milliseconds with progressToTimer, seeks
                // there and restarts the progress loop that was stopped when the touch began.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    handler.removeCallbacks(progressRunnable)
                    val duration = mediaPlayer!!.duration
                    val seekPosition = utilities!!.progressToTimer(seekBar.progress, duration)
                    mediaPlayer!!.seekTo(seekPosition)
                    schedulePositionUpdate()
                }

                // Stops the loop while dragging so it does not overwrite the thumb position.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    handler.removeCallbacks(progressRunnable)
                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                }
            })
        }

        v.findViewById<ImageView>(R.id.playerClose).setOnClickListener { hidePlayer() }
    }

    /**
     * The listener removes itself after its first callback, so each call handles exactly one
     * result. A non-empty result is copied into recordings and an empty one clears it.
     * reloadRecordings then filters it, and its onSearchResults call ends the spinner.
     */
    @RequiresPermission
    private fun loadRecordings() {
        startRefresh()
        RecordingList.getInstance().startLoading(context)
        RecordingList.getInstance().addListener(object : OnRecordingListener {
            override fun onRecordingsReady(records: List<CallRecordInfo>, isDeleteAll: Boolean) {
                recordCount = records.size
                if (recordCount > 0) {
                    AppUtils.fillModelList(records, recordings, CallRecordInfo::class.java)
                } else {
                    recordings.clear()
                }
                reloadRecordings()
                RecordingList.getInstance().removeListener(this)
            }
        })
    }

    /**
     * Needs the fragment view to exist: these casts are non-null, so a missing id throws here.
     */
    private fun initViews() {
        playerLayout = getViewById(R.id.playerLL) as RelativeLayout
        noDataLayout = getViewById(R.id.rl_no_data) as LinearLayout
        listView = getViewById(R.id.play_file_list) as ListView
        swipeRefreshLayout = getViewById(R.id.swipe_container) as SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener(this)
        swipeRefreshLayout?.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        adaptor = AppListAdaptor(this, this)
        listView?.adapter = adaptor

        accessibilityLayout = getViewById(R.id.rl_accessibility) as RelativeLayout
        accessButton = getViewById(R.id.buttonAccess) as Button
        accessButton?.setOnClickListener {
            openedAccessibilitySettings = true
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        requireView().findViewById<Button>(R.id.dial).setOnClickListener { dialNumber() }
        // Headers are ignored. In selection mode a click toggles the row; otherwise the item and
        // its row position go to openCallPlayer.
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = parent.getItemAtPosition(position) as CallRecordInfo
            // type 1 is a header row
            if (item.value == 1) {
                return@OnItemClickListener
            }
            if (actionMode != null) {
                if (inActionMode) {
                    toggleSelection(view, position)
                    return@OnItemClickListener
                }
            }
            openCallPlayer(item, position)
        }
        // Returns true to consume the press, so no click follows. Selection mode starts only once,
        // and the pressed row becomes the first selected row.
        listView!!.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val item = parent.getItemAtPosition(position) as CallRecordInfo
            if (item.value == 1) {
                return@OnItemLongClickListener false
            }
            if (isScanning) {
                return@OnItemLongClickListener false
            }
            if (!inActionMode) {
                inActionMode = true
                startActionMode()
                if (view != null) {
                    toggleSelection(view, position)
                }
                adaptor!!.notifyDataSetChanged()
            }
            true
        }
        // The player panel and the volume panel swap places; Done swaps them back.
        getViewById(R.id.volumeBoosterBtn)!!.setOnClickListener(View.OnClickListener {
            getViewById(R.id.playerLL)?.visibility = View.GONE
            context?.let { ctx -> openVolumeBooster(ctx) }
        })
        val doneBtn = getViewById(R.id.done)
        if (doneBtn != null) {
            doneBtn.setOnClickListener(View.OnClickListener {
                getViewById(R.id.playerLL)?.visibility = View.VISIBLE
                getViewById(R.id.volumeBoosterLL)?.visibility = View.GONE
            })
        }
    }

    /**
     * The query is lowercased with the default locale and trimmed. The task filters the full
     * recordings list and reports back through onSearchResults.
     */
    fun searchRecordings(query: String) {
        Log.d("query", "searchRecordings: $query")
        SearchRecordingAsyncTask(
            requireContext(),
            query.lowercase(Locale.getDefault()).trim(),
            recordings,
            this
        )
            .executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, SortEnum.ONLY_DIALED_CALL
            )
    }

    /**
     * Filters without a query and passes recordCount along; the results arrive in onSearchResults.
     */
    fun reloadRecordings() {
        SearchRecordingAsyncTask(requireContext(), recordings, this, recordCount)
            .executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, SortEnum.ONLY_DIALED_CALL
            )
    }

    /**
     * An empty list shows the no-data layout. A null result still shows the list but leaves the
     * adaptor's rows as they were.
     */
    override fun onSearchResults(records: MutableList<CallRecordInfo>?) {
        stopRefresh()
        if (records != null && records.isEmpty()) {
            listView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            if (records != null) {
                Log.d("TAG", "onSearchPostExecute: execute" + records.size)
                updateList(records)
            }
        }

    }


    /**
     * Only starts the spinner; the task that produced this callback is expected to deliver
     * results, which stop it.
     */
    override fun onSearchCleared() {
        startRefresh()
    }

    /**
     * Tapping the row that is playing hides the player. Tapping another row pauses first, so
     * isPlaying is false and that row plays: with row 2 playing, tapping 4 pauses and plays 4, and
     * tapping 2 again hides the panel.
     */
    override fun onPositionSelected(position: Int) {
        if (currentPosition != position) {
            pausePlayback()
        }
        currentPosition = position
        if (isPlaying()) {
            hidePlayer()
        } else {
            playAt(position)
        }
    }

    /**
     * Reached through onDestroyActionMode, so finishing the mode from any place resets the count,
     * clears every selection and turns swipe refresh back on.
     */
    fun onActionModeFinished() {
        selectedCount = 0
        adaptor!!.setSelectionMode(false)
        adaptor!!.selectAll(false)
        inActionMode = false
        actionMode = null
        swipeRefreshLayout!!.isEnabled = true
    }

    /**
     * Also hides a panel left visible while paused, not only a playing one.
     */
    fun closePlayerIfShown() {
        if (isPlaying() || (playerLayout != null && playerLayout!!.visibility == View.VISIBLE)) {
            hidePlayer()
        }
    }

    fun isPlaying(): Boolean {
        return mediaPlayer != null && mediaPlayer!!.isPlaying
    }

    /**
     * The first tick comes after 100 ms; from then on progressRunnable reposts itself.
     */
    fun schedulePositionUpdate() {
        handler.postDelayed(progressRunnable, 100)
    }

    /**
     * Only acts on a delete result from the request code in getRequestCode. A position of -1
     * removes nothing but still logs, and an emptied list triggers a rescan.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                if ("delete" == data!!.getStringExtra("type")) {
                    val position: Int = data.getIntExtra("pos", -1)
                    if (position > -1) {
                        adaptor!!.removeItem(position)
                        recordCount--
                    }
                    Log.d("RecordingListFragment", "Test onActivityResult..." + recordCount + "  " + position)
                    if (recordCount == 0) {
                        onRefresh()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_allrecording
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initPlayer(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Resets the stored notification count to 0, stops the progress loop and releases the player,
     * which cannot be used again after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        Prefs.putInt(context, "PREF_NOTICICATION_COUNT", 0)
        handler.removeCallbacks(progressRunnable)
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
        }
    }

    /**
     * Scans only when this page is visible, so pages kept alive off screen do not reload on
     * resume.
     */
    override fun onResume() {
        super.onResume()
        accessibilityLayout?.visibility = View.GONE
        if (isVisibleToUser) {
            scanFiles()
        }
    }

    override fun onRefresh() {
        scanFiles()
    }

    /**
     * Each time the page becomes visible it scans again, as well as on every resume while visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        if (isVisibleToUser) {
            scanFiles()
        }
    }

    /**
     * Row id selections need no handling here.
     */
    override fun onIdsSelected(ids: Array<Int>) {

    }

    /**
     * A changed number can change how rows are shown or filtered, so the whole list is reloaded.
     */
    override fun onNumberUpdated(rowItem: CallRecordInfo?) {
        scanFiles()
    }

    /**
     * Holds the select-all box from the action bar and the flag that stops code-driven check
     * changes from reaching selectAll.
     */
    private class ActionModeCallback(private val recordedFragment: OutgoingFragment, private val menuResId: Int) :
        ActionMode.Callback {
        var selectAllBox: CheckBox? = null
        var ignoreCheckChange = false


        /**
         * Share and delete each start a task; select_all is handled by its checkbox listener
         * instead. Any other item, not only a delete item, asks to confirm deletion.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.action_share) {
                recordedFragment.shareSelected()
                return false
            } else if (item.itemId == R.id.select_all) {
                return false
            }
            recordedFragment.confirmDelete()
            return false
        }

        // Called when the action mode is created; startActionMode() was called
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(menuResId, menu)

            // Obtain the selectAllBox of type android.widget.CheckBox.
            selectAllBox = menu.findItem(R.id.select_all).actionView as CheckBox
            // The flag is cleared after every event, so it suppresses only the one change made
            // while it was set.
            selectAllBox!!.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!ignoreCheckChange) {
                    recordedFragment.selectAll(isChecked)
                }
                ignoreCheckChange = false
            }
            return true
        }

        // Called when the action mode is exited
        override fun onDestroyActionMode(mode: ActionMode) {
            recordedFragment.onActionModeFinished()
        }

        /**
         * The menu is never changed after it is created.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }
    }

    /**
     * Builds file URIs for selected rows that have a file, whatever their row type, reading the
     * adaptor off the main thread. On completion it hides the progress, finishes selection mode,
     * which clears the selection after the list was built, and hands the URIs to
     * AppUtils.shareRecordings.
     */
    private class ShareToOtherAsyncTask(recordedFragment: OutgoingFragment) : AsyncTask<String, Void, ArrayList<Uri>>() {
        private val fragmentRef: WeakReference<OutgoingFragment> = WeakReference(recordedFragment)

        protected override fun doInBackground(vararg params: String?): ArrayList<Uri> {
            val files = ArrayList<Uri>()
            val recordedFragment = fragmentRef.get()!!
            val list: List<CallRecordInfo> = recordedFragment.adaptor!!.records
            val length = list.size
            for (i in 0 until length) {
                if (recordedFragment.adaptor!!.selected[i]) {
                    val rowItem: CallRecordInfo? = list[i]
                    if (rowItem != null) {
                        val file = rowItem.file
                        if (file != null) {
                            files.add(Uri.fromFile(file))
                        }
                    }
                }
            }
            return files
        }

        protected override fun onPostExecute(newList: ArrayList<Uri>) {
            super.onPostExecute(newList)
            fragmentRef.get()!!.dismissProgress()
            if (fragmentRef.get()!!.actionMode != null) {
                fragmentRef.get()!!.actionMode!!.finish()
            }
            AppUtils.shareRecordings(fragmentRef.get()!!.activity, newList)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentRef.get()!!.showProgress(fragmentRef.get()?.requireContext())
        }
    }

    /**
     * Deletes files only for selected rows with value 0, so headers are skipped. On completion it
     * returns early if the fragment is gone or detached. Otherwise it finishes selection mode,
     * hides the progress, shows a toast, scrolls to the top and rescans so the list matches the
     * files left on disk.
     */
    private class DeleteFilesAsyncTask internal constructor(recordedFragment: OutgoingFragment) :
        AsyncTask<String?, Void?, String?>() {
        private val fragmentRef: WeakReference<OutgoingFragment> = WeakReference(recordedFragment)
        override fun doInBackground(vararg params: String?): String? {
            val recordedFragment = fragmentRef.get()
            val records: List<CallRecordInfo> = recordedFragment!!.adaptor!!.records
            val length = records.size
            for (i in 0 until length) {
                if (recordedFragment.adaptor!!.selected[i]) {
                    val rowItem = records[i]
                    if (rowItem.value == 0) {
                        fragmentRef.get()!!.deleteRecording(rowItem)
                    }
                }
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            fragmentRef.get()!!.showProgress(fragmentRef.get()?.requireContext())
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The fragment may be gone or detached once the screen was left while deleting.
            fragmentRef.get()?.context ?: return

            if (fragmentRef.get()!!.actionMode != null) {
                fragmentRef.get()!!.actionMode!!.finish()
            }
            fragmentRef.get()!!.dismissProgress()
            fragmentRef.get()!!.showToast(
                fragmentRef.get()!!.requireContext(), "Deleted"
            )
            fragmentRef.get()!!.listView!!.setSelection(0)
            // A rescan, rather than removing rows from the adaptor, rebuilds recordings and
            // recordCount from storage.
            fragmentRef.get()!!.scanFiles()
        }
    }

}
