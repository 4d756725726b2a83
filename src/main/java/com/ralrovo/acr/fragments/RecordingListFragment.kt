/*
 * Lists call recordings, plays them in an inline player, and lets the user select rows to share or
 * delete. scanFiles is the entry point. The first time the IS_FILE_MOVED preference is unset,
 * ScanFilesAsyncTask walks external storage and collects "call-recorder-" files into
 * callRecordFiles. MoveFileAsyncTask then moves them into the configured folder before
 * loadRecordings runs. Later calls go straight to loadRecordings, but only with READ_CONTACTS
 * granted. Loaded rows land in recordings, and showOldRecordingDialog starts a search whose
 * onSearchResults fills the adapter. The background tasks reach the fragment's fields through a
 * WeakReference, and playingPosition indexes adapter.records for both the list taps and the player
 * buttons.
 */
package com.ralrovo.acr.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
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

import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrovo.acr.R
import com.ralrovo.acr.activities.AddNoteActivity
import com.ralrovo.acr.activities.CallPlayerActivity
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

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Acts as the refresh listener of its own SwipeRefreshLayout, as the receiver of search results,
 * and as the AppListAdaptor's callback target for row taps and count updates.
 */
class RecordingListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    SearchRecordingListener, OnUpdateNumberListener {

    /**
     * Full loaded list, and the source every search runs over. DeleteRecordingAsyncTask rebuilds
     * it in place.
     */
    private val recordings = mutableListOf<CallRecordInfo>()
    /**
     * Files found by the storage scan that are waiting to be moved. It is cleared only in
     * scanFiles before a new scan and is filled from the scan task's background thread.
     */
    private val callRecordFiles = mutableListOf<File>()
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment; it drives progressUpdater.
     */
    private val handler = Handler()
    private var audioManager: AudioManager?=null

    /**
     * Created by showMoveProgress with one step per file. onProgressUpdate creates it if it is
     * still null when the first step arrives.
     */
    private var moveProgressDialog: ProgressDialog? = null
    private var mediaPlayer: MediaPlayer? = null
    private var utilities: Utilities? = null
    private var playerSeekBar: SeekBar? = null
    private var playerStartText: TextView? = null
    private var playerEndText: TextView? = null
    private var playButton: ImageButton? = null
    private var analytics: FirebaseAnalytics? = null

    private var adapter: AppListAdaptor? = null
    /**
     * Copied from the isDeleteAll flag the loader reports. While true, showOldRecordingDialog asks
     * to remove records.
     */
    private var deletePending = false
    /**
     * True from the start of a scan until loading or search ends; while true, a long press does
     * not start selection.
     */
    private var refreshing = false
    /**
     * Size of the last loaded list. onActivityResult decrements it, and reaching 0 there triggers
     * a rescan.
     */
    private var recordingCount = 0
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var listView: ListView? = null
    private var noDataLayout: LinearLayout? = null

    private var selectionMode = false
    /**
     * Kept incrementally by toggleItemSelection and reset by selectAll and exitSelectionMode.
     * confirmDelete and the action mode title read it.
     */
    private var selectedCount = 0
    var actionMode: ActionMode? = null
        private set
    private var actionModeCallback: ActionModeCallback? = null

    private var playerLayout: RelativeLayout? = null
    /**
     * initViews runs each time the view is created, so this keeps the activity's notification
     * extras from being acted on more than once per fragment instance.
     */
    private var notificationHandled = false
    private var accessibilityLayout: RelativeLayout? = null
    private var accessButton: Button? = null
    private var accessibilityRequested = false
    private var noListImage: ImageView? = null
    private var noListText: TextView? = null
    /**
     * Index into adapter.records of the row the player uses; -1 until something is picked.
     */
    @JvmField
    var playingPosition = -1

    private var volumeBoosterLayout: RelativeLayout? = null
    /**
     * Last value passed to setUserVisibleHint; onResume rescans only while it is true.
     */
    private var userVisible = false

    /**
     * Switches the adapter to checkbox rows and starts the contextual action mode. Its callback
     * calls exitSelectionMode when the mode ends. Pull-to-refresh is off while selecting and is
     * switched back on in exitSelectionMode.
     */
    private fun enterSelectionMode() {
        adapter?.setSelectionMode(true)
        actionModeCallback = ActionModeCallback(
            this@RecordingListFragment,
            R.menu.contextual_list_view
        )
        actionMode = activity?.startActionMode(actionModeCallback)
        swipeRefreshLayout?.isEnabled = false
        updateActionModeTitle()
    }


    /**
     * An existing MediaPlayer is kept if the view is recreated, so only the widgets and listeners
     * are rebound here.
     */
    private fun setupPlayer(view: View) {
        if (mediaPlayer == null) mediaPlayer = MediaPlayer()
        utilities = Utilities()
        playerSeekBar = view.findViewById(R.id.recording_player_seek)
        playerSeekBar?.setPadding(0, 0, 0, 0)

        playerStartText = view.findViewById(R.id.recording_player_start)
        playerEndText = view.findViewById(R.id.recording_player_end)
        view.findViewById<ImageView>(R.id.recording_previous)
            .setOnClickListener { playPrevious() }
        view.findViewById<ImageView>(R.id.recording_next).setOnClickListener { playNext() }

        playButton = view.findViewById(R.id.recording_player_play)
        // Toggles playback and mirrors the state in the button's selected flag. The adapter is
        // refreshed so rows can redraw their play state.
        playButton?.setOnClickListener { v ->
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer?.pause()
                v.isSelected = false
            } else {
                mediaPlayer?.start()
                v.isSelected = true
            }
            adapter?.notifyDataSetChanged()
        }

        // When a recording ends, the button resets and the whole player bar is hidden.
        mediaPlayer?.setOnCompletionListener {
            playButton?.isSelected = false
            adapter?.notifyDataSetChanged()
            playerLayout?.visibility = View.GONE
        }

        playerSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            // Periodic updates stop during a drag so they do not move the thumb under the finger.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                handler.removeCallbacks(progressUpdater)
            }

            // The bar's 0..100 position and the duration go through Utilities.progressToTimer to
            // get the seek target. Updates are scheduled again whether or not a duration was
            // available.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                handler.removeCallbacks(progressUpdater)
                val total = mediaPlayer?.duration
                if (total != null) {
                    utilities?.progressToTimer(seekBar.progress, total)
                        ?.let { mediaPlayer?.seekTo(it) }
                }
                schedulePlayerUpdate()
            }
        })

        view.findViewById<ImageView>(R.id.playerClose).setOnClickListener { hidePlayer() }
    }

    /**
     * Starts the RecordingList singleton loading, then registers a listener that removes itself
     * after its first callback, so each call handles exactly one delivery. A non-empty list is
     * copied into recordings by AppUtils.fillModelList; an empty one clears recordings. Either way
     * showOldRecordingDialog follows, which ends the spinner and repopulates the list.
     */
    @RequiresPermission
    private fun loadRecordings() {
        startRefreshing()
        RecordingList.getInstance().startLoading(context)
        RecordingList.getInstance().addListener(object : OnRecordingListener {
            override fun onRecordingsReady(list: List<CallRecordInfo>, isDeleteAll: Boolean) {
                recordingCount = list.size
                if (recordingCount > 0) {
                    AppUtils.fillModelList(list, recordings, CallRecordInfo::class.java)
                } else {
                    recordings.clear()
                }
                deletePending = isDeleteAll
                showOldRecordingDialog()
                RecordingList.getInstance().removeListener(this)
            }
        })
    }

    private fun moveRecordings() {
        // If the scan found no matching files, nothing is moved and the app loads directly.
        // Loading needs READ_CONTACTS; without it this ends the refresh with nothing loaded.
        if (callRecordFiles.size <= 0 && activity != null) {
            val permissionState =
                ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS)
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                stopRefreshing()
                return
            }
            loadRecordings()
            return
        }
        val destination = Prefs.getStringOrDefault(context, "PREF_RECORDING_PATH")
        val show = Prefs.getBoolean(context, "PREF_SHOW_SOUND_FILE", false)
        showMoveProgress(destination)
        // Files go into a "Call Recordings" subfolder of the configured path (".Call Recordings"
        // while hidden). The dialog shown just before has one step per file.
        MoveFileAsyncTask(this, destination).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            destination + File.separator + (if (show) "" else ".") + "Call Recordings"
        )
    }

    /**
     * Always ends refreshing and starts a full search to redisplay the rows, then asks about
     * deletion only when deletePending is set. OK clears the flag before running
     * DeleteRecordingAsyncTask. That task calls back into this method when done, so the second
     * pass finds the flag false and shows no dialog. The dialog can be dismissed with back but not
     * by touching outside.
     */
    private fun showOldRecordingDialog() {
        stopRefreshing()
        searchAllRecordings()
        if (deletePending) {
            try {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(resources.getString(R.string.delete_old_Recording))
                    .setCancelable(false)
                    .setNegativeButton(
                        resources.getString(R.string.settings)
                    ) { dialogInterface, i -> dialogInterface.cancel() }
                    .setPositiveButton(
                        resources.getString(R.string.ok)
                    ) { dialogInterface, i ->
                        dialogInterface.cancel()
                        deletePending = false
                        removeDeletedRecords()
                    }
                val alert = builder.create()
                alert.setCancelable(true)
                alert.setCanceledOnTouchOutside(false)
                alert.show()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Does nothing when there are no files or the fragment is detached. With 3 files the max is 3,
     * and each publishProgress from MoveFileAsyncTask adds 1.
     */
    private fun showMoveProgress(folderName: String) {
        val total = callRecordFiles.size
        if (total > 0) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                moveProgressDialog = ProgressDialog(fragmentActivity)
                moveProgressDialog!!.setTitle(null)
                moveProgressDialog?.setMessage(resources.getString(R.string.moving) + " " + folderName)
                moveProgressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                moveProgressDialog?.progress = 0
                moveProgressDialog?.setCancelable(false)
                moveProgressDialog?.setCanceledOnTouchOutside(false)
                moveProgressDialog?.max = total
                moveProgressDialog?.show()
            }
        }
    }

    /**
     * Runs from onViewCreated before setupPlayer. It binds the widgets and list listeners, starts
     * scanFiles, and then acts on notification extras from the hosting activity's intent.
     */
    private fun initViews() {
        analytics = FirebaseAnalytics.getInstance(requireActivity())
        val root = requireView()
        playerLayout = root.findViewById(R.id.playerLL)
        selectionMode = false
        noDataLayout = root.findViewById(R.id.rl_no_data)
        noListImage = root.findViewById(R.id.no_list_img)
        noListImage!!.visibility = View.VISIBLE
        noListText = root.findViewById(R.id.calltextv)
        noListText!!.text = resources.getText(R.string.no_call_record_found)

        listView = root.findViewById(R.id.play_file_list)
        swipeRefreshLayout = root.findViewById(R.id.swipe_container)
        swipeRefreshLayout?.setOnRefreshListener(this)
        // The refresh spinner is tinted with the app's primary color.
        swipeRefreshLayout?.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        adapter = AppListAdaptor(this, this)
        listView?.adapter = adapter

        volumeBoosterLayout = root.findViewById(R.id.volumeBoosterLL)
        // The volume panel replaces the player bar while open; "done" restores the player and
        // hides the panel.
        root.findViewById<View>(R.id.volumeBoosterBtn).setOnClickListener {
            view?.findViewById<View>(R.id.playerLL)?.visibility = View.GONE
            context?.let { setupVolumeBooster(it) }
        }
        root.findViewById<View?>(R.id.done)?.setOnClickListener {
            view?.findViewById<View>(R.id.playerLL)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.volumeBoosterLL)?.visibility = View.GONE
        }

        accessibilityLayout = root.findViewById(R.id.rl_accessibility)
        accessButton = root.findViewById(R.id.buttonAccess)
        accessButton?.setOnClickListener {
            accessibilityRequested = true
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        val dialBtn = root.findViewById<Button>(R.id.dial)
        dialBtn.visibility = View.VISIBLE
        dialBtn.setOnClickListener { dialNumber() }

        // Rows with value 1 are never played or selected. In selection mode a tap toggles the
        // row instead of opening the player.
        listView?.setOnItemClickListener { parent, itemView, position, id ->
            val info = parent.getItemAtPosition(position) as CallRecordInfo
            if (info.value == 1) return@setOnItemClickListener
            if (actionMode != null && selectionMode) {
                toggleItemSelection(itemView, position)
                return@setOnItemClickListener
            }
            AppUtils.logIntEvent(analytics, "RecordingFragment_List_Itemclcik", itemView.id, "AN_Recorded_list_item_click_for_play")
            openCallPlayer(info,position)
        }

        // Rows with value 1, and any long press during a refresh, return false, so no selection
        // starts. The first valid long press enters selection mode and selects that row. Later
        // long presses return true without toggling, and returning true consumes the press, so no
        // item click follows.
        listView?.setOnItemLongClickListener { parent, itemView, position, id ->
            val info = parent.getItemAtPosition(position) as CallRecordInfo
            if (info.value == 1) return@setOnItemLongClickListener false
            if (refreshing) return@setOnItemLongClickListener false
            if (!selectionMode) {
                selectionMode = true
                enterSelectionMode()
                if (itemView != null) {
                    toggleItemSelection(itemView, position)
                }
                adapter?.notifyDataSetChanged()
            }
            true
        }

        // Every view creation starts a scan or reload; the notification handling below does not
        // wait for it.
        scanFiles()

        // fromNotification is only null when there is no activity; both targets are started with
        // getRequestCode so onActivityResult can recognise their results.
        val filePath = activity?.intent?.getStringExtra("PARAM_FILE_PATH")
        val fileType = activity?.intent?.getStringExtra("PARAM_FILE_TYPE")
        val fromNotification: Boolean? = activity?.intent?.hasExtra("PARAM_FROM_NOTI")
        if (filePath != null && fileType != null && !notificationHandled) {
            notificationHandled = true
            // The file type picks the screen: PARAM_FILE_NOTE opens the note editor,
            // PARAM_FILE_PLAYER opens the player, and any other value opens nothing.
            if (fileType.equals("PARAM_FILE_NOTE", ignoreCase = true)) {
                AppUtils.logIntEvent(
                    analytics, "Recorded_Notification_AddNote", 1,
                    "AN_ADDNOTE_FROM_NOTIFICATION_CLICK"
                )
                val noteIntent = Intent(activity, AddNoteActivity::class.java)
                noteIntent.putExtra("PARAM_FILE_PATH", filePath)
                noteIntent.putExtra("PARAM_FROM_NOTI", fromNotification)
                startActivityForResult(noteIntent, getRequestCode())
            } else if (fileType.equals("PARAM_FILE_PLAYER", ignoreCase = true)) {
                AppUtils.logIntEvent(
                    analytics, "Recorded_Notification_PlayerPage", 1,
                    "AN_PLAYER_PAGE_FROM_NOTIFICATION_CLICK"
                )
                val playerIntent = Intent(activity, CallPlayerActivity::class.java)
                playerIntent.putExtra("PARAM_FILE_PATH", filePath)
                playerIntent.putExtra("PARAM_FROM_NOTI", fromNotification)
                startActivityForResult(playerIntent, getRequestCode())
            }
        }
    }

    private fun setupVolumeBooster(context: Context) {
        view?.findViewById<View>(R.id.volumeBoosterLL)?.visibility = View.VISIBLE
        // The seek bar spans 0..max music stream index. The label shows the index as a percentage
        // of max, so with max 15 and index 7 it reads "46%".
        audioManager=context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val tvCurrent=requireView().findViewById<TextView>(R.id.tvCurrent)
        val volumeSeekBar=requireView().findViewById<SeekBar>(R.id.seek_bar)
        Log.d("openVolumeBoostertag", "openVolumeBooster: "+audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)+"  "+audioManager?.getStreamMaxVolume(
            AudioManager.STREAM_MUSIC))
        System.out.println("CallPlayerActivityNew.onProgressChanged "+audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)+"  "+audioManager?.getStreamMaxVolume(
            AudioManager.STREAM_MUSIC))
        // The starting position is set before the listener is attached, so opening the panel does
        // not write the volume back.
        volumeSeekBar.progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeSeekBar.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        tvCurrent.text =
                "${audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / volumeSeekBar.max}%"
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Any progress change, including ones made in code after this point, sets the music
            // stream volume with no flags, so no system volume UI appears.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                System.out.println("CallPlayerActivityNew.onProgressChanged $progress  ${audioManager!!.getStreamVolume(
                    AudioManager.STREAM_MUSIC)}")
                tvCurrent.text =
                    "${progress * 100 / seekBar.max}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Assumes setupPlayer already created the player. It only acts while playing, so calling it
     * when paused changes nothing.
     */
    private fun pausePlayback() {
        if (mediaPlayer!!.isPlaying) {
            mediaPlayer?.pause()
            playButton?.isSelected = false
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Wraps to the first row after the last. With 5 records, position 4 goes to 0, and -1 goes to
     * 0.
     */
    private fun playNext() {
        playingPosition = if (playingPosition < adapter!!.records.size - 1) playingPosition + 1 else 0
        println("PlayerActivity.playNext $playingPosition")
        playRecording(playingPosition)
    }

    /**
     * Wraps to the last row from the first. With 5 records, position 0 or -1 becomes 5, then the
     * decrement makes it 4.
     */
    private fun playPrevious() {
        var position = playingPosition
        if (position <= 0) position = adapter!!.records.size
        position--
        playingPosition = position
        playRecording(position)
    }

    /**
     * Plays only rows of view type 0, and only when recordings is non-empty. The player bar is
     * shown before preparing. prepare is synchronous, so start follows immediately. The seek bar
     * is reset to a 0..100 range that progressUpdater fills as a percentage.
     */
    private fun playRecording(position: Int) {
        if (adapter?.getItemViewType(position) == 0 && recordings.size > 0) {
            playerLayout?.visibility = View.VISIBLE
            adapter?.notifyDataSetChanged()
            val recording = adapter!!.records[position]
            // A row without a file leaves the bar visible with nothing loaded.
            recording.file ?: return
            try {
                mediaPlayer?.reset()
                mediaPlayer?.setDataSource(recording.file?.absolutePath)
                mediaPlayer?.prepare()
                mediaPlayer?.start()
                playButton?.isSelected = true
                playerSeekBar?.progress = 0
                playerSeekBar?.max = 100
                schedulePlayerUpdate()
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

    // Refreshes the player times and seek bar every 100 ms while scheduled
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            // Both values are read fresh on each tick, and getPercentage turns them into the
            // 0..100 bar position.
            val duration = mediaPlayer?.duration?.toLong()
            val current = mediaPlayer?.currentPosition?.toLong()
            playerEndText?.text = "" + duration?.let { utilities?.formatDuration(it) }
            playerStartText?.text = "" + current?.let { utilities?.formatDuration(it) }
            val progress = if (current != null && duration != null) {
                utilities?.getPercentage(current, duration)
            } else null
            playerSeekBar?.progress = progress!!
            // Re-posts itself, so the loop keeps running while paused. Only the seek bar's touch
            // callbacks and onDestroy remove it.
            handler.postDelayed(this, 100L)
        }
    }

    /**
     * Recurses depth first and runs on the scan task's background thread. A directory whose
     * listFiles returns null is skipped.
     */
    private fun scanDirectory(directory: File?) {
        val files = directory?.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                scanDirectory(file)
            } else {
                addFileIfRecording(file)
            }
        }
    }

    /**
     * Only value 0 rows are counted, matching which rows can be selected by tap.
     */
    private fun selectAll(isChecked: Boolean) {
        // With row values 0, 0, 1, 0 the count becomes 3, the number of rows a tap can select.
        if (isChecked) {
            selectedCount = 0
            for (item in adapter?.records!!) {
                if (item.value == 0) selectedCount++
            }
        } else {
            selectedCount = 0
        }
        updateActionModeTitle()
        // The title is updated before the adapter flips every row's selection.
        adapter?.selectAll(isChecked)
    }

    /**
     * Reads the current state from the row's ViewHolder tag and flips it. The new state goes into
     * adapter.selected at the same position, so the share and delete tasks see it by index.
     * Assumes the tag is an AppListAdaptor.ViewHolder.
     */
    private fun toggleItemSelection(view: View, position: Int) {
        val holder = view.tag as AppListAdaptor.ViewHolder
        val selected = !holder.rowSelector.isSelected
        adapter?.selected?.set(position, selected)
        holder.checkBox.isChecked = selected
        holder.rowSelector.isSelected = selected
        if (selected) selectedCount++ else selectedCount--
        updateActionModeTitle()
        val callback = actionModeCallback
        if (selectedCount > 0 && actionMode != null && callback != null && callback.checkBox != null) {
            // Setting the header checkbox in code fires its listener. The flag stops that from
            // running selectAll and overwriting the per-row choices; the listener also clears the
            // flag itself.
            callback.suppressCheckCallback = true
            // The header checkbox shows checked once every value 0 row is selected.
            callback.checkBox?.isChecked = selectedCount >= adapter?.records!!.count { it.value == 0 }
            callback.suppressCheckCallback = false
        }
    }

    /**
     * A count of 1 uses the singular string and any other count the plural. Formatting errors are
     * logged rather than thrown.
     */
    private fun showRecordingCount(count: Int) {
        Log.d("RecordingListFragment", "Test setFileCount/...$count  ")
        try {
            val builder = SpannableStringBuilder()
            val totalText = SpannableString(getString(R.string.total) + ": ")
            totalText.setSpan(ForegroundColorSpan(Color.BLACK), 0, totalText.length, 0)
            builder.append(totalText)
            val countText = SpannableString(
                "$count " + getString(if (count == 1) R.string.recording else R.string.recordings)
            )
            countText.setSpan(ForegroundColorSpan(Color.BLACK), 0, countText.length, 0)
            builder.append(countText)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateAdapterList(newList: MutableList<CallRecordInfo>) {
        adapter?.setRecords(newList)
    }

    private fun updateActionModeTitle() {
        // Two selected rows give "2 Selected".
        actionMode?.title ="$selectedCount Selected"
    }

    /**
     * URIs for the selected rows are gathered off the main thread; the action mode then ends and
     * AppUtils.shareRecordings receives the list.
     */
    private fun shareSelected() {
        ShareToOtherAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * Deletion only proceeds after a Yes, and only when at least one row is counted as selected.
     * Otherwise a toast appears.
     */
    private fun confirmDelete() {
        if (selectedCount > 0) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(resources.getString(R.string.delete_item))
            builder.setCancelable(true)
            builder.setPositiveButton(
                resources.getString(R.string.yes)
            ) { dialog, _ ->
                dialog?.dismiss()
                deleteSelectedRecordings()
            }
            builder.setNegativeButton(
                resources.getString(R.string.no)
            ) { dialog, _ -> dialog?.dismiss() }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } else {
            Toast.makeText(context, "No Item Selected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The flag changes at once, but the spinner change is posted to the layout's queue, which also
     * covers calls made before it is laid out.
     */
    private fun startRefreshing() {
        refreshing = true
        swipeRefreshLayout?.post { swipeRefreshLayout?.setRefreshing(true) }
    }

    private fun hidePlayer() {
        playerLayout?.visibility = View.GONE
        pausePlayback()
    }

    private fun stopRefreshing() {
        refreshing = false
        swipeRefreshLayout?.post { swipeRefreshLayout?.isRefreshing = false }
    }

    /**
     * Matches the marker anywhere in the absolute path, so a file inside a folder whose name
     * contains it also qualifies; "/sdcard/a/call-recorder-12.amr" matches.
     */
    private fun addFileIfRecording(file: File) {
        val path = file.absolutePath
        Log.d("RecordingListFragment", "Test addFile..." + path + "  call-recorder-")
        if (path.contains("call-recorder-")) {
            callRecordFiles.add(file)
        }
    }

    private fun deleteSelectedRecordings() {
        DeleteFilesAsyncTask(this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            ""
        )
    }

    /**
     * Records without a file are skipped. The file is deleted before AppUtils.clearRecordingSuffix
     * is handed the same file.
     */
    private fun deleteRecordFile(record: CallRecordInfo) {
        val file = record.file ?: return
        file.delete()
        AppUtils.clearRecordingSuffix(record.file)
    }

    private fun removeDeletedRecords() {
        DeleteRecordingAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * The flag is written before the scan starts, so the full storage walk and move happen once
     * while the preference stays set; every later call only reloads. On the reload path the
     * spinner starts inside loadRecordings, and without READ_CONTACTS refreshing just ends.
     */
    fun scanFiles() {
        refreshing = true
        Log.d(
            "RecordingListFragment",
            "Test scanFiles..." + Prefs.getBoolean(context, "IS_FILE_MOVED", false)
        )
        if (!Prefs.getBoolean(context, "IS_FILE_MOVED", false)) {
            Prefs.putBoolean(context, "IS_FILE_MOVED", true)
            callRecordFiles.clear()
            ScanFilesAsyncTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    ""
            )
        } else {
            val permissionState =
                ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS)
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                stopRefreshing()
                return
            }
            loadRecordings()
        }
    }

    /**
     * The query is lowercased with Locale.ROOT and trimmed, so "  Bob " searches for "bob" over
     * recordings, newest calls first; results return to onSearchResults.
     */
    fun searchRecordings(query: String) {
        if (context != null) {
            SearchRecordingAsyncTask(requireContext(), query.lowercase(Locale.ROOT)
                .trim(), recordings, this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                SortEnum.RECENT_CALL
            )
        }
    }

    /**
     * An empty result shows the no-data view. A null result leaves the list visible with its old
     * rows.
     */
    override fun onSearchResults(newList: MutableList<CallRecordInfo>?) {
        stopRefreshing()
        if (newList?.isEmpty() == true) {
            listView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            if (newList != null) {
                Log.d("TAG", "onSearchPostExecute1: execute" + newList.size)
                updateAdapterList(newList)
            }
        }
    }

    /**
     * Tapping another row pauses the current one first. If playback is still running, it was the
     * same row, so the player hides. Otherwise the tapped row plays. Playing row 2 and tapping 2
     * hides the player; tapping 3 pauses and plays 3.
     */
    override fun onPositionSelected(position: Int) {
        if (playingPosition != position) pausePlayback()
        playingPosition = position
        if (isPlayerPlaying()) hidePlayer() else playRecording(position)
    }

    override fun onIdsSelected(values: Array<Int>) {
        val count = values[0]
        // A first value of -10 is ignored; any other first value is shown as the count.
        if (count == -10) return
        showRecordingCount(count)
    }

    /**
     * Handles results from the note and player screens started with getRequestCode. A "delete"
     * result with a valid pos removes that adapter row and lowers the count. When the count
     * reaches 0, a rescan brings up the empty state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getRequestCode() && resultCode == Activity.RESULT_OK &&
            "delete" == data?.getStringExtra("type")
        ) {
            val pos = data!!.getIntExtra("pos", -1)
            if (pos > -1) {
                adapter?.removeItem(pos)
                recordingCount--
                showRecordingCount(recordingCount)
            }
            Log.d("RecordingListFragment", "Test onActivityResult..." + recordingCount + "  " + pos)
            if (recordingCount == 0) scanFiles()
        }
    }

    /**
     * Resets the stored notification count, stops the progress loop and releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        Prefs.putInt(context, "PREF_NOTICICATION_COUNT", 0)
        handler.removeCallbacks(progressUpdater)
        mediaPlayer?.release()
    }

    override fun onResume() {
        super.onResume()
        // The accessibility prompt is hidden on every resume.
        accessibilityLayout?.visibility = View.GONE
        // Rescans at most once per set of AppUtils.recordingsChanged. The flag is cleared right
        // after. setUserVisibleHint does the same for visibility changes that come without a
        // resume.
        if (userVisible && AppUtils.recordingsChanged) {
            scanFiles()
            AppUtils.recordingsChanged = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run first; it starts the scan, and setupPlayer then creates the
        // MediaPlayer that later playback calls dereference.
        initViews()
        setupPlayer(view)
    }

    /**
     * Unlike searchRecordings, no query is passed; recordingCount is handed to the task along with
     * the full list, and results again arrive in onSearchResults.
     */
    fun searchAllRecordings() {
        if (context != null) {
            SearchRecordingAsyncTask(requireContext(), recordings, this, recordingCount)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SortEnum.RECENT_CALL)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Stored for onResume, which rescans only while the fragment is visible.
        userVisible = isVisibleToUser
        if (isVisibleToUser && AppUtils.recordingsChanged) {
            scanFiles()
            AppUtils.recordingsChanged = false
        }
    }

    /**
     * Called when the action mode ends, including after share or delete finish it. It resets the
     * count and every row's selection and turns pull-to-refresh back on.
     */
    fun exitSelectionMode() {
        selectedCount = 0
        adapter?.setSelectionMode(false)
        adapter?.selectAll(false)
        selectionMode = false
        swipeRefreshLayout?.isEnabled = true
    }

    fun handleBackPress() {
        // Back hides the player when audio is playing or the bar is showing, and pauses if
        // playing.
        if (isPlayerPlaying() || playerLayout?.visibility == View.VISIBLE) hidePlayer()
    }

    /**
     * False when no player exists yet.
     */
    fun isPlayerPlaying(): Boolean = mediaPlayer?.isPlaying?: false


    /**
     * A changed number rescans so the row is reloaded.
     */
    override fun onNumberUpdated(record: CallRecordInfo) {
        scanFiles()
    }

    override fun onRefresh() {
        scanFiles()
    }

    /**
     * Only starts the spinner; the next onSearchResults stops it.
     */
    override fun onSearchCleared() {
        startRefreshing()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int = R.layout.fragment_allrecording

    fun schedulePlayerUpdate() {
        // The first tick comes after 100 ms, and progressUpdater then keeps re-posting.
        handler.postDelayed(progressUpdater, 100L)
    }

    /**
     * Walks the top level of external storage and hands each entry to the fragment's scanDirectory
     * or addFileIfRecording, so results collect in callRecordFiles. If the fragment is gone,
     * entries are skipped. Either way onPostExecute goes on to moveRecordings.
     */
    private class ScanFilesAsyncTask(
        recordedFragment: RecordingListFragment
    ) : AsyncTask<String?, Void?, String?>() {
        private val fragmentRef: WeakReference<RecordingListFragment> = WeakReference(recordedFragment)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get() ?: return
            val group = fragment.swipeRefreshLayout ?: return
            group.post { fragmentRef.get()?.swipeRefreshLayout?.isRefreshing = true }
        }

        override fun doInBackground(vararg params: String?): String? {
            val root = File(Environment.getExternalStorageDirectory().absolutePath)
            // Unreadable storage returns early. moveRecordings then sees no files and loads
            // directly.
            val files = root.listFiles() ?: return null
            for (file in files) {
                val fragment = fragmentRef.get()
                if (file.isDirectory) {
                    fragment?.scanDirectory(file)
                } else {
                    fragment?.addFileIfRecording(file)
                }
            }
            return null
        }

        override fun onPostExecute(string: String?) {
            super.onPostExecute(string)
            fragmentRef.get()?.swipeRefreshLayout?.isRefreshing = false
            fragmentRef.get()?.moveRecordings()
        }
    }

    /**
     * Builds file URIs for selected rows, then finishes the action mode, which clears the
     * selection, and passes the URIs to AppUtils.shareRecordings.
     */
    private class ShareToOtherAsyncTask(
        recordedFragment: RecordingListFragment
    ) : AsyncTask<String?, Void?, ArrayList<Uri>?>() {
        private val fragmentRef: WeakReference<RecordingListFragment> = WeakReference(recordedFragment)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            if (fragment != null) {
                fragment.showProgress(fragmentRef.get()?.requireContext())
            }
        }

        override fun doInBackground(vararg params: String?): ArrayList<Uri>? {
            val fragment = fragmentRef.get()
            val uris = ArrayList<Uri>()
            // Assumes the fragment and adapter are still present; selected is read by the same
            // index as records.
            for (i in fragment!!.adapter!!.records.indices) {
                if (fragment.adapter!!.selected[i]) {
                    val info = fragment.adapter!!.records[i]
                    if (info.file != null) {
                        uris.add(Uri.fromFile(info.file))
                    }
                }
            }
            return uris
        }

        override fun onPostExecute(uris: ArrayList<Uri>?) {
            super.onPostExecute(uris)
            fragmentRef.get()?.dismissProgress()
            fragmentRef.get()?.actionMode?.finish()
            AppUtils.shareRecordings(fragmentRef.get()?.activity, uris)
        }
    }

    /**
     * Removes records flagged as selected from recordings and deletes their files, then calls
     * showOldRecordingDialog. That method finds deletePending false and only redisplays.
     */
    private class DeleteRecordingAsyncTask(
        recordedFragment: RecordingListFragment
    ) :
        AsyncTask<String?, CallRecordInfo?, String?>() {
        private val fragmentRef: WeakReference<RecordingListFragment> = WeakReference(recordedFragment)

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentRef.get()?.startRefreshing()
        }

        override fun doInBackground(vararg uris: String?): String? {
            val fragment = fragmentRef.get()
            // Works from a snapshot because recordings is cleared and rebuilt in the loop. With a
            // selected, b not, c selected, recordings ends as [b], with order kept.
            val tempList = ArrayList<CallRecordInfo>()
            if (fragment != null) {
                tempList.addAll(fragment.recordings)
            }
            fragment?.recordings?.clear()
            for (info in tempList) {
                if (info.selected) {
                    info.file.delete()
                    fragment?.recordings?.remove(info)
                } else {
                    fragment?.recordings?.add(info)
                }
            }
            tempList.clear()
            return "delete"
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            fragmentRef.get()?.showOldRecordingDialog()
        }
    }

    /**
     * Deletes the files of selected rows by adapter index. It then ends selection, shows
     * "Deleted", scrolls to the top and rescans, so the list is reloaded rather than patched.
     */
    private class DeleteFilesAsyncTask(
        recordedFragment: RecordingListFragment
    ) :
        AsyncTask<String?, Void?, String?>() {
        private val fragmentRef: WeakReference<RecordingListFragment> = WeakReference(recordedFragment)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef.get()
            if (fragment != null) {
                fragment.showProgress(fragmentRef.get()?.requireContext())
            }
        }

        override fun doInBackground(vararg params: String?): String? {
            val fragment = fragmentRef.get()
            // Only value 0 rows are deleted, matching which rows can be selected.
            for (i in fragment!!.adapter!!.records.indices) {
                if (fragment.adapter!!.selected[i]) {
                    val info = fragment.adapter!!.records[i]
                    if (info != null && info.value == 0) {
                        fragmentRef.get()?.deleteRecordFile(info)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // The fragment may be detached once the screen was left while deleting.
            fragmentRef.get()?.context ?: return
            fragmentRef.get()?.actionMode?.finish()
            fragmentRef.get()?.dismissProgress()
            val fragment = fragmentRef.get()
            if (fragment != null) {
                val context = fragment.requireContext()
                fragmentRef.get()?.showToast(context, "Deleted")
            }
            // The list is scrolled back to the first row before the rescan refills it.
            fragmentRef.get()?.listView?.setSelection(0)
            fragmentRef.get()?.scanFiles()
        }
    }

    /**
     * destination is only used for the dialog message; the folder files go into arrives as
     * params[0].
     */
    private class MoveFileAsyncTask(
        recordedFragment: RecordingListFragment,
        private val destination: String
    ) :
        AsyncTask<String?, Int?, String?>() {
        private val fragmentRef: WeakReference<RecordingListFragment> = WeakReference(recordedFragment)

        override fun doInBackground(vararg params: String?): String? {
            val fragment = fragmentRef.get()
            // Needs the fragment alive here; an empty file list ends the task at once.
            val size = fragment?.callRecordFiles?.size!!
            if (size <= 0) return null
            val path = params[0]
            if (path != null) {
                val newFolder = File(path)
                newFolder.mkdirs()
            }
            var index = 0
            val files = fragmentRef.get()?.callRecordFiles
            if (files != null) {
                for (file in files) {
                    val newFile = File(path + File.separator + file.name)
                    // If renaming into the folder fails, AppUtils.copyFile is used instead. Each
                    // file reports one progress step.
                    if (!file.renameTo(newFile)) {
                        AppUtils.copyFile(file, newFile)
                    }
                    index++
                    publishProgress(index)
                    try {
                        Thread.sleep(10L)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return null
        }

        /**
         * Dismissal errors are swallowed. After that the fragment must still have a context, and
         * READ_CONTACTS must be granted, before recordings load.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            try {
                fragmentRef.get()?.moveProgressDialog?.dismiss()
            } catch (ignored: Exception) {
            }
            val context = fragmentRef.get()?.context ?: return
            val permissionState =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                fragmentRef.get()?.stopRefreshing()
                return
            }
            fragmentRef.get()?.loadRecordings()
        }

        /**
         * Creates the dialog if it was never shown, for example when the activity was missing when
         * moveRecordings ran; each call then adds one step.
         */
        override fun onProgressUpdate(vararg progress: Int?) {
            super.onProgressUpdate(*progress)
            if (fragmentRef.get()?.moveProgressDialog == null) {
                fragmentRef.get()?.showMoveProgress(destination)
            }
            fragmentRef.get()?.moveProgressDialog?.incrementProgressBy(1)
        }
    }

    /**
     * Ties the contextual menu to the fragment. The menu's select_all item carries a CheckBox
     * action view that drives selectAll. The share and delete items run the matching fragment
     * methods.
     */
    private class ActionModeCallback(
        private val fragment: RecordingListFragment,
        private val menuResId: Int
    ) :
        ActionMode.Callback {
        var checkBox: CheckBox? = null
            private set
        /**
         * Set by toggleItemSelection around programmatic checks; the listener resets it after each
         * callback.
         */
        var suppressCheckCallback = false
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(menuResId, menu)
            val selectAll = menu.findItem(R.id.select_all)
            checkBox = selectAll.actionView as CheckBox
            checkBox?.setOnCheckedChangeListener { _, isChecked ->
                if (!suppressCheckCallback) {
                    fragment.selectAll(isChecked)
                }
                suppressCheckCallback = false
            }
            return true
        }

        /**
         * Returning false means the menu is not changed on prepare.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.action_share) {
                fragment.shareSelected()
            } else if (item.itemId == R.id.select_all) {
                // handled via checkbox callback
            } else if (item.itemId == R.id.delete_item) {
                fragment.confirmDelete()
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Ending the mode any way, through back, finish or the done button, clears the
            // selection in the fragment.
            fragment.exitSelectionMode()
        }
    }
}
