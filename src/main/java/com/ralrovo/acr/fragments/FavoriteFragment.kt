/*
 * Shows favorite call recordings in a swipe-to-refresh list, with an inline player, a volume
 * booster panel and a multi-select mode for sharing and deleting. A load runs scanFiles, then
 * loadRecordings, which waits on RecordingList, copies the result into recordings and passes it to
 * a SearchRecordingAsyncTask with the ONLY_FAVORITE_CALL sort. onSearchResults then ends the
 * refresh and hands the rows to the adapter. The player indexes the adapter's rows by
 * currentPosition, and progressUpdater reposts itself on handler every 100 ms. Selection mode
 * opens a contextual action mode whose callback handles select-all, share and delete, and
 * finishing that mode clears the selection through exitSelectionMode.
 */
package com.ralrovo.acr.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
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
import android.widget.CompoundButton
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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
import java.util.ArrayList

import kotlin.jvm.JvmField

class FavoriteFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,SearchRecordingListener,
    OnUpdateNumberListener {


    /**
     * Created in setupPlayer and used to format player times and to convert between seek bar
     * progress and milliseconds.
     */
    private var utilities: Utilities? = null
    private var playerSeekBar: SeekBar? = null
    private var playerStartText: TextView? = null
    private var playerEndText: TextView? = null
    private var playButton: ImageButton? = null


    /**
     * True from showRefreshing until hideRefreshing, and also set by scanFiles. While it is true,
     * a long press does not start selection mode.
     */
    private var loading: Boolean = false
    /**
     * Size of the last unfiltered result from RecordingList, not of the favorite rows shown.
     * onActivityResult lowers it by one per deleted row and reloads when it reaches 0.
     */
    private var recordCount: Int = 0

    private var swipeRefresh: SwipeRefreshLayout? = null
    private var listView: ListView? = null
    private var noDataLayout: LinearLayout? = null
    private var adapter: AppListAdaptor? = null

    /**
     * Set on the first long press and cleared in exitSelectionMode. Together with a non-null
     * actionMode, it makes a tap toggle a row instead of opening it.
     */
    private var selectionMode: Boolean = false
    /**
     * Kept in step with the adapter's selected flags by toggleItemSelection and setAllSelected. It
     * drives the action mode title and the select-all check.
     */
    private var selectedCount: Int = 0
    private var actionMode: ActionMode? = null
    private var actionModeCallback: ActionModeCallback? = null
    private var playerLayout: RelativeLayout? = null
    private var accessibilityLayout: RelativeLayout? = null
    private var accessibilityButton: Button? = null
    /**
     * Set only when the accessibility settings screen is opened.
     */
    private var openedAccessibilitySettings =  false
    /**
     * Mirrors the last setUserVisibleHint value, so onResume rescans only while this page is the
     * visible one.
     */
    private var visibleToUser = false

    private var audioManager: AudioManager? = null
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler()

    /**
     * Working copy of every recording from RecordingList. Search and reload tasks read it, and
     * playAt checks that it is not empty before playing.
     */
    private val recordings = mutableListOf<CallRecordInfo>()

    /**
     * Index into the adapter's rows of the track the player uses, exposed as a plain field. It is
     * -1 until a row is chosen, and both playNext and playPrevious handle -1.
     */
    @JvmField
    var currentPosition: Int = -1



    /**
     * Registered in onViewCreated for the local action "fav-frag-refresh" and unregistered in
     * onDestroyView. A boolean extra set to true triggers a full rescan.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val listRefresh =
                    intent.getBooleanExtra("OnFavListRefresh", false)
                System.out.println("12345 got the message for listRefresh$listRefresh")
                if (listRefresh) {
                    onRefresh()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reposts itself every 100 ms once scheduleProgressUpdates starts it, so the time labels and
     * the seek bar follow playback. The seek bar listener removes it while the thumb is dragged so
     * the drag is not overwritten, and onDestroy removes it before the player is released.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            val totalDuration = mediaPlayer!!.duration.toLong()
            val currentDuration = mediaPlayer!!.currentPosition.toLong()


            playerEndText!!.setText("" + utilities!!.formatDuration(totalDuration))
            playerStartText!!.setText("" + utilities!!.formatDuration(currentDuration))


            // playAt sets the seek bar max to 100, so this value is read on that scale.
            val progress = utilities!!.getPercentage(currentDuration, totalDuration)


            playerSeekBar!!.progress = progress


            handler.postDelayed(this, 100)
        }
    }

    /**
     * A tap does nothing on a type 1 row, toggles the row in selection mode, and otherwise opens
     * the call player for the recording.
     */
    private fun onItemClick(av: AdapterView<*>, view: View, position: Int, rowId: Long) {

        val item = av.getItemAtPosition(position) as CallRecordInfo
        // items of type 1 are not opened
        if (item.value == 1) {
            return
        }

        if (actionMode != null && selectionMode) {
            toggleItemSelection(view, position)
        } else {
            // open the call player to play the recording
            openCallPlayer(item,position)
        }
    }

    /**
     * Returning true consumes the long press, so the ListView does not also deliver a tap for the
     * same touch. A long press returns false while loading, so the click is not used.
     */
    private fun onItemLongClick(parent: AdapterView<*>, view: View?, position: Int, rowId: Long): Boolean {
        val itemAtPosition = parent.getItemAtPosition(position) as CallRecordInfo
        // items of type 1 cannot be selected
        if (itemAtPosition.value == 1) {
            return false
        }
        if (!loading) {
            // enter selection mode
            if (!selectionMode) {
                selectionMode = true
                startSelectionMode()
                // select the pressed row
                view?.let { toggleItemSelection(it, position) }
                adapter!!.notifyDataSetChanged()
            }
            return true
        }
        return false
    }

    /**
     * Show the Volume Booster ui
     * @param view the view that trigger the event
     */
    private fun onVolumeBoosterClick(view: View?) {
        getViewById(R.id.playerLL)?.visibility = View.GONE
        context?.let { setupVolumeBooster(it) }
    }

    /**
     * Show the normal player ui
     * @param view the view that triggers the event
     */
    private fun onVolumeDoneClick(view: View?) {
        getViewById(R.id.playerLL)?.visibility = View.VISIBLE
        getViewById(R.id.volumeBoosterLL)?.visibility = View.GONE
    }

    /**
     * Setup audio manager and other views the volume booster
     */
    private fun setupVolumeBooster(context: Context) {
        // show the volume booster ui
        getViewById(R.id.volumeBoosterLL)?.visibility = View.VISIBLE
        // get the audio manager
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val currentText = getViewById(R.id.tvCurrent) as TextView
        val volumeSeekBar = getViewById(R.id.seek_bar) as SeekBar
        // used for debugging
        Log.d("openVolumeBoostertag", "openVolumeBooster: " + audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) + "  " + audioManager?.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC))

        // used for debugging
        System.out.println("CallPlayerActivityNew.onProgressChanged " + audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) + "  " + audioManager?.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC))
        // setup progress and max of the seek bar
        volumeSeekBar.progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeSeekBar.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // show the current volume
        currentText.text = (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / volumeSeekBar.max).toString() + "%"
        // set an listener to adjust the  volume
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                System.out.println("CallPlayerActivityNew.onProgressChanged " + progress + "  " + audioManager!!.getStreamVolume(
                        AudioManager.STREAM_MUSIC))
                currentText.text = "" + progress * 100 / seekBar.max + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Pauses only a playing track and clears the play button's selected state. The adapter is
     * redrawn so the rows can reflect the new state.
     */
    private fun pausePlayback() {
        if (mediaPlayer!!.isPlaying) {
            if (mediaPlayer != null) {
                mediaPlayer?.pause()
                playButton!!.isSelected = false
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Wraps past the end. With 5 rows, position 4 goes to 0, and the starting value -1 goes to 0.
     */
    private fun playNext() {
        currentPosition =
            if (currentPosition < adapter!!.records.size - 1) currentPosition + 1 else 0
        System.out.println("PlayerActivity.playNext $currentPosition")
        playAt(currentPosition)
    }

    /**
     * Wraps before the start. With 5 rows, position 0 (or -1) is first set to 5, and the
     * pre-decrement then plays row 4. Position 3 plays row 2.
     */
    private fun playPrevious() {
        currentPosition =
            if (currentPosition <= 0) adapter!!.records.size else currentPosition
        playAt(--currentPosition)
    }


    private fun playAt(position: Int) {
        // Only view type 0 rows are played. The same position then indexes the adapter's rows.
        if (adapter!!.getItemViewType(position) == 0) {
            if (recordings.size > 0) {
                playerLayout?.visibility = View.VISIBLE
                adapter?.notifyDataSetChanged()
                val item = adapter!!.records[position]
                try {
                    // MediaPlayer must be reset to its idle state before a new data source is set,
                    // then prepared before start. This order lets the same player switch tracks.
                    mediaPlayer!!.reset()
                    mediaPlayer!!.setDataSource(item.file.absolutePath)
                    mediaPlayer!!.prepare()
                    mediaPlayer!!.start()
                    playButton!!.isSelected = true

                    // Progress runs on a fixed 0 to 100 scale, whatever the track length.
                    playerSeekBar!!.progress = 0
                    playerSeekBar!!.max = 100
                    scheduleProgressUpdates()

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
     * Selecting all counts only type 0 rows. For row values [0, 1, 0], selectedCount becomes 2.
     * The title is updated before the adapter applies the change.
     */
    private fun setAllSelected(selected: Boolean) {
        if (selected) {
            selectedCount = 0
            adapter!!.records.forEach { item ->
                // count only items of type 0
                if (item.value == 0) {
                    selectedCount++
                }
            }
        } else {
            selectedCount = 0
        }
        updateActionModeTitle()
        adapter!!.selectAll(selected)
    }


    /**
     * The row's ViewHolder tag gives the current selector state, which is flipped. The same value
     * is then written to the adapter's selected flag, the checkbox and the selector, so all three
     * stay the same.
     */
    private fun toggleItemSelection(view: View?, position: Int) {
        if (view != null) {
            val holder = view.getTag() as AppListAdaptor.ViewHolder
            val selector = holder.rowSelector
            val select = !selector.isSelected

            adapter!!.selected[position] = select

            holder.checkBox.isChecked = select
            selector.isSelected = select

            if (select) {
                selectedCount++
            } else {
                selectedCount--
            }

            updateActionModeTitle()

            // Below one selection the header box is left as it is. setIgnoreCheckChange keeps the
            // programmatic check from reaching setAllSelected and selecting or clearing every row.
            if (selectedCount > 0 && actionMode != null) {
                val callback = actionModeCallback
                if (callback != null) {
                    val checkBox = callback.getCheckBox()
                    if (checkBox != null) {
                        callback.setIgnoreCheckChange(true)
                        // The header box is checked only once the selected count reaches the
                        // number of type 0 rows, the only ones that can be selected.
                        checkBox.isChecked = selectedCount >= adapter!!.records.count { it.value == 0 }
                        callback.setIgnoreCheckChange(false)
                    }
                }
            }
        }
    }

    private fun setItems(items: List<CallRecordInfo>) {
        adapter?.setRecords(items)
    }

    private fun updateActionModeTitle() {
        actionMode?.setTitle(selectedCount.toString() + " Selected")
    }


    /**
     * Collects the selected file URIs off the main thread, then shares them.
     */
    private fun shareSelected() {
        ShareToOtherAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * Deletes only after confirmation. The dialog can be cancelled with back but not by a touch
     * outside it.
     */
    private fun confirmDelete() {
        if (selectedCount > 0) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(resources.getString(R.string.delete_item))
            builder.setCancelable(true)
            builder.setPositiveButton(resources.getString(R.string.yes)) { dialog, which -> onDeleteConfirmed(dialog, which) }
            builder.setNegativeButton(resources.getString(R.string.no)) { dialog, which -> onDeleteCancelled(dialog, which) }
            val alert = builder.create()
            alert.setCanceledOnTouchOutside(false)
            alert.show()
        } else {
            Toast.makeText(context, "No Item Selected", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onDeleteConfirmed(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        deleteSelected()
    }

    private fun onDeleteCancelled(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }


    /**
     * The loading flag changes at once, but the spinner change is posted to the
     * SwipeRefreshLayout's queue. It therefore runs after any pending layout of that view.
     */
    private fun showRefreshing() {
        loading = true
        swipeRefresh?.post(Runnable { showRefreshingNow() })
    }

    /**
     * Hides the panel before pausing.
     */
    private fun hidePlayer() {
        playerLayout?.visibility = View.GONE
        pausePlayback()
    }

    private fun hideRefreshing() {
        loading = false
        swipeRefresh?.post(Runnable { hideRefreshingNow() })
    }


    /**
     * Deletes the selected files in the background, then rescans the list in onPostExecute.
     */
    private fun deleteSelected() {
        DeleteFilesAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    /**
     * A row without a file is skipped. Otherwise the file is deleted and the same file is passed
     * to AppUtils.clearRecordingSuffix.
     */
    private fun deleteRecording(item: CallRecordInfo) {
        item.file?.let { file ->
            file.delete()
            AppUtils.clearRecordingSuffix(item.file)
        }
    }

    /**
     * The callback holds this fragment and the contextual menu id. Swipe-to-refresh is disabled
     * while rows are selected, so a reload cannot replace the rows under the selection.
     * exitSelectionMode turns it back on.
     */
    private fun startSelectionMode() {
        adapter!!.setSelectionMode(true)
        actionModeCallback = ActionModeCallback(this, R.menu.contextual_list_view)
        actionMode = requireActivity().startActionMode(actionModeCallback)
        swipeRefresh!!.isEnabled = false
        updateActionModeTitle()
    }

    /**
     * Reuses an existing MediaPlayer, so recreating the view does not make a second one. The
     * player is released only in onDestroy.
     */
    private fun setupPlayer(view: View) {
        if (mediaPlayer == null) mediaPlayer = MediaPlayer()
        utilities = Utilities()

        // all view in player
        playerSeekBar = view.findViewById(R.id.recording_player_seek)
            playerSeekBar?.setPadding(0, 0, 0, 0)
        playerStartText = view.findViewById(R.id.recording_player_start)
        playerEndText = view.findViewById(R.id.recording_player_end)

        view.findViewById<ImageView>(R.id.recording_previous).setOnClickListener { v -> onPreviousClick(v) }
        view.findViewById<ImageView>(R.id.recording_next).setOnClickListener { v -> onNextClick(v) }
        playButton = view.findViewById(R.id.recording_player_play)
            playButton?.setOnClickListener { v -> onPlayPauseClick(v) }

        // When a track ends, the play button is cleared and the panel is hidden. Playback does not
        // move on to the next row.
        mediaPlayer!!.setOnCompletionListener { mp -> onPlaybackComplete(mp) }

        // add seek bar change listener
        playerSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The new thumb position is turned into milliseconds against the track length, the
            // player seeks there, and progress updates start again.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                handler.removeCallbacks(progressUpdater)
                val totalDuration = mediaPlayer!!.duration
                val seekPosition = utilities!!.progressToTimer(seekBar.progress, totalDuration)


                mediaPlayer!!.seekTo(seekPosition)


                scheduleProgressUpdates()
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                handler.removeCallbacks(progressUpdater)
            }
        })
        view.findViewById<ImageView>(R.id.playerClose).setOnClickListener { v -> onPlayerCloseClick(v) }
    }

    private fun onPreviousClick(view: View?) {
        playPrevious()
    }

    private fun onNextClick(view: View?) {
        playNext()
    }

    private fun onPlayerCloseClick(view: View?) {
        hidePlayer()
    }

    /**
     * Toggles between pause and resume on the same prepared track and mirrors the state in the
     * button's selected flag.
     */
    private fun onPlayPauseClick(view: View) {
        if (mediaPlayer!!.isPlaying) {
            if (mediaPlayer != null) {
                mediaPlayer?.pause()
                view.isSelected = false
            }
        } else {
            // resume playback
            if (mediaPlayer != null) {
                mediaPlayer?.start()
                view.isSelected = true
            }
        }
        adapter?.notifyDataSetChanged()
    }

    private fun onPlaybackComplete(mp: MediaPlayer?) {
        playButton?.isSelected = false
        adapter?.notifyDataSetChanged()
        playerLayout?.visibility = View.GONE
    }


    /**
     * Starts a load in RecordingList and listens for its result. The listener removes itself after
     * the first result, so each call handles exactly one delivery.
     */
    @RequiresPermission
    private fun loadRecordings() {
        showRefreshing()
        RecordingList.getInstance().startLoading(context)
        RecordingList.getInstance().addListener(object : OnRecordingListener {
            override fun onRecordingsReady(result: List<CallRecordInfo>, isDeleteAll: Boolean) {
                recordCount = result.size
                // An empty result clears the old list, so deleted recordings do not linger. Either
                // way the favorites filter then runs, and its callback ends the refresh.
                if (recordCount > 0) {
                    AppUtils.fillModelList(result, recordings, CallRecordInfo::class.java)
                }
                else {
                    recordings.clear()
                }

                reloadRecordings()
                RecordingList.getInstance().removeListener(this)
            }
        })
    }

    /**
     * Needs the fragment's view, so it runs from onViewCreated before setupPlayer. The adapter
     * gets this fragment in both of its constructor parameters.
     */
    private fun initViews() {
        playerLayout = getViewById(R.id.playerLL) as RelativeLayout
        noDataLayout = getViewById(R.id.rl_no_data) as LinearLayout

        listView = getViewById(R.id.play_file_list) as ListView
        swipeRefresh = getViewById(R.id.swipe_container) as SwipeRefreshLayout
        swipeRefresh?.setOnRefreshListener(this)
        swipeRefresh?.setColorSchemeColors(resources.getColor(R.color.colorPrimary))

        adapter =  AppListAdaptor(this@FavoriteFragment, this@FavoriteFragment)

        listView?.adapter = adapter
        accessibilityLayout = getViewById(R.id.rl_accessibility) as RelativeLayout
        accessibilityButton = getViewById(R.id.buttonAccess) as Button
        accessibilityButton?.setOnClickListener { v -> onAccessibilityClick(v) }

        getViewById(R.id.dial)?.setOnClickListener { v -> onDialClick(v) }

        listView!!.setOnItemClickListener { parent, view, position, id ->
            onItemClick(parent, view, position, id)
        }

        listView!!.setOnItemLongClickListener { parent, view, position, id ->
            onItemLongClick(parent, view, position, id)
        }

        getViewById(R.id.volumeBoosterBtn)!!.setOnClickListener { v -> onVolumeBoosterClick(v) }
        getViewById(R.id.done)?.setOnClickListener { v -> onVolumeDoneClick(v) }

    }

    /**
     * Opens the system accessibility settings screen.
     */
    private fun onAccessibilityClick(view: View?) {
        openedAccessibilitySettings = true
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    private fun onDialClick(view: View?) {
        dialNumber()
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_allrecording
    }

    fun scanFiles() {
        loading = true
        Log.d("RecordingListFragment", "Test scanFiles..." + Prefs.getBoolean(context, "IS_FILE_MOVED", false))
        // On the first call this only sets the flag, and nothing loads. Later calls load, but only
        // once READ_CONTACTS is granted. A return without a load ends the refresh with
        // hideRefreshing.
        if (Prefs.getBoolean(context, "IS_FILE_MOVED", false)) {

            if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.READ_CONTACTS
                    ) != PackageManager.PERMISSION_GRANTED) {
                hideRefreshing()
                return
            }
            loadRecordings()
        }
        else {
            Prefs.putBoolean(context, "IS_FILE_MOVED", true)
            hideRefreshing()
        }
    }

    /**
     * The query is lowercased and trimmed. The task filters the full recordings list with the
     * favorites sort and reports back through onSearchResults.
     */
    fun search(query: String) {
        SearchRecordingAsyncTask(requireContext(), query.lowercase().trim(), recordings, this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, SortEnum.ONLY_FAVORITE_CALL)
    }

    /**
     * Runs the same favorites task over recordings without a query, passing recordCount along.
     */
    fun reloadRecordings() {
        SearchRecordingAsyncTask(requireContext(), recordings,this, recordCount).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, SortEnum.ONLY_FAVORITE_CALL)
    }

    /**
     * When search complete
     * @param files the recordings matching the search
     */
    override fun onSearchResults(files: List<CallRecordInfo>?) {
        hideRefreshing()
        if (files!!.isEmpty()) {
            listView?.visibility = View.GONE
            noDataLayout?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            setItems(files)
        }
    }

    /**
     * A different row pauses the current track first. Tapping the row that is playing hides the
     * player. For example, tapping row 3 while row 3 plays hides the panel, and tapping row 5 then
     * pauses and plays row 5.
     */
    override fun onPositionSelected(position: Int) {
        if (currentPosition != position) {
            pausePlayback()
        }
        currentPosition = position
        if (isPlayerPlaying) {
            hidePlayer()
        } else {
            playAt(position)
        }
    }

    /**
     * Runs from the callback's onDestroyActionMode, so every way of closing the action mode resets
     * the count, the adapter flags and swipe-to-refresh.
     */
    fun exitSelectionMode() {
        selectedCount = 0
        adapter!!.setSelectionMode(false)
        adapter!!.selectAll(false)
        selectionMode = false
        actionMode = null
        swipeRefresh!!.isEnabled = true
    }

    /**
     * Hides the player if it is playing or if its panel is on screen.
     */
    fun closePlayerIfShown() {
        if (isPlayerPlaying || (playerLayout != null && playerLayout?.visibility == View.VISIBLE)) {
            hidePlayer()
        }
    }

    /**
     * A "delete" result with a valid pos removes that row directly, without a rescan. When the
     * last counted recording is gone, a full refresh runs so the no-data state can appear.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getRequestCode() && resultCode == Activity.RESULT_OK) {
            if ("delete" == data!!.getStringExtra("type")) {
                val pos = data.getIntExtra("pos", -1)
                if (pos > -1) {
                    adapter!!.removeItem(pos)
                    recordCount--
                }
                Log.d("RecordingListFragment", "Test onActivityResult..." + recordCount + "  " + pos)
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
     * Swipe gestures and the broadcast receiver both route to the same scan.
     */
    override fun onRefresh() {
        scanFiles()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The stored notification count is reset to 0 when the fragment is destroyed.
        Prefs.putInt(context, "PREF_NOTICICATION_COUNT", 0)
        handler.removeCallbacks(progressUpdater)
        mediaPlayer!!.release()
    }

    /**
     * The accessibility prompt is always hidden on resume. The list is rescanned only when this
     * page is marked visible, so hidden pages do not load.
     */
    override fun onResume() {
        super.onResume()
        accessibilityLayout?.visibility = View.GONE
        if (visibleToUser) {
            scanFiles()
        }
    }

    /**
     * Views are bound before the player, and the broadcast receiver is registered last.
     * onDestroyView undoes the registration.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setupPlayer(view)

        // register broadcast for file list refresh
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(refreshReceiver, IntentFilter("fav-frag-refresh"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver)
    }

    /**
     * Each time the page becomes visible, a scan starts.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        if (visibleToUser) {
            scanFiles()
        }
    }

    /**
     * Only starts the spinner. The task that follows ends it in onSearchResults.
     */
    override fun onSearchCleared() {
        showRefreshing()
    }


    private fun showRefreshingNow() {
        swipeRefresh!!.isRefreshing = true
    }

    private fun hideRefreshingNow() {
        swipeRefresh!!.isRefreshing = false
    }


    fun getActionMode(): ActionMode? {
        return actionMode
    }

    /**
     * False when no player exists or when it is paused or stopped.
     */
    val isPlayerPlaying: Boolean
        get() = if (mediaPlayer != null && mediaPlayer!!.isPlaying) true else false


    /**
     * Only queues the first run. The runnable keeps itself going after that.
     */
    fun scheduleProgressUpdates() {
        handler.postDelayed(progressUpdater, 100)
    }

    /**
     * Handles the contextual menu for selection mode. The header select-all checkbox drives
     * setAllSelected. ignoreCheckChange lets the fragment set that box without the change being
     * treated as a user choice.
     */
    private class ActionModeCallback(recordedFragment: FavoriteFragment, private val menuResId: Int) : ActionMode.Callback {

        private val fragment: FavoriteFragment
        private var checkBox: CheckBox? = null
        private var ignoreCheckChange = false

        init {
            fragment = recordedFragment
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(menuResId, menu)
            checkBox = menu.findItem(R.id.select_all).actionView as CheckBox
            checkBox!!.setOnCheckedChangeListener { buttonView, isChecked -> onSelectAllChanged(buttonView, isChecked) }
            return true
        }

        /**
         * The flag is reset after every change event, so a skipped programmatic change affects
         * only that one event.
         */
        private fun onSelectAllChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (!ignoreCheckChange) {
                fragment.setAllSelected(isChecked)
            }
            ignoreCheckChange = false
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            fragment.exitSelectionMode()
        }

        fun getCheckBox(): CheckBox? {
            return checkBox
        }

        /**
         * Share and delete are handled here. The select-all item does nothing, because its
         * checkbox action view handles it. Any item that is not share or select-all starts the
         * delete confirmation. The method always returns false.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.action_share) {
                fragment.shareSelected()
            } else if (item.itemId == R.id.select_all) {

            } else {
                fragment.confirmDelete()
            }
            return false
        }

        fun setIgnoreCheckChange(ignoreCheckChange: Boolean) {
            this.ignoreCheckChange = ignoreCheckChange
        }
    }

    /**
     * Background task to share recordings to other supported apps
     */

    private class ShareToOtherAsyncTask internal constructor(recordedFragment: FavoriteFragment) : AsyncTask<String?, Void?, ArrayList<Uri>>() {

        /**
         * Holds the fragment weakly, so the task alone does not keep it alive.
         */
        private val fragmentRef: WeakReference<FavoriteFragment?>

        init {
            fragmentRef = WeakReference(recordedFragment)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentRef.get()!!.showProgress(fragmentRef.get()?.requireContext())
        }

        /**
         * Walks the adapter's rows and selected flags by the same index and collects a file URI
         * for each selected row that has a file. Unlike the delete task, this does not check the
         * row type.
         */
        override fun doInBackground(vararg strings: String?): ArrayList<Uri> {
            val fragment = fragmentRef.get()
            val newList = ArrayList<Uri>()
            val records = fragment!!.adapter!!.records
            val size = records.size
            for (i in 0 until size) {
                if (fragment.adapter!!.selected[i]) {
                    val item = records[i]
                    item?.file?.let { file ->
                       newList.add(Uri.fromFile(file))
                    }
                }
            }
            return newList
        }

        /**
         * Finishing the action mode clears the selection through exitSelectionMode. This runs
         * after the URIs were collected, so the share list is not affected.
         */
        override fun onPostExecute(newList: ArrayList<Uri>) {
            super.onPostExecute(newList)
            fragmentRef.get()!!.dismissProgress()
            if (fragmentRef.get()!!.getActionMode() != null) {
                fragmentRef.get()!!.getActionMode()!!.finish()
            }
            AppUtils.shareRecordings(fragmentRef.get()!!.activity, newList)
        }
    }

    /**
     * Background task to delete selected recordings
     */
    private class DeleteFilesAsyncTask internal constructor(recordedFragment: FavoriteFragment) : AsyncTask<String?, Void?, String?>() {
        private val fragmentRef: WeakReference<FavoriteFragment?>

        init {
            fragmentRef = WeakReference(recordedFragment)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentRef.get()!!.showProgress(fragmentRef.get()?.requireContext())
        }

        /**
         * Deletes only selected rows of type 0, in the same index order as the adapter.
         */
        override fun doInBackground(vararg strings: String?): String? {
            val fragment = fragmentRef.get()
            val records = fragment!!.adapter!!.records
            val size = records.size
            for (i in 0 until size) {
                if (fragment.adapter!!.selected[i]) {
                    val item = records[i]
                    if (item.value == 0) {
                        fragmentRef.get()!!.deleteRecording(item)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // The fragment may be gone or detached once the screen was left while deleting.
            fragmentRef.get()?.context ?: return
            // Finishing the action mode resets selection before the list scrolls back to the top
            // and a rescan reloads the rows.
            if (fragmentRef.get()!!.getActionMode() != null) {
                fragmentRef.get()!!.getActionMode()!!.finish()
            }
            fragmentRef.get()!!.dismissProgress()
            fragmentRef.get()!!
                    .showToast(fragmentRef.get()!!.requireContext(), "Deleted")

            fragmentRef.get()!!.listView!!.setSelection(0)
            fragmentRef.get()!!.scanFiles()
        }
    }

    override fun onIdsSelected(ids: Array<Int>) {

    }

    /**
     * Any updated number triggers a full rescan.
     */
    override fun onNumberUpdated(record: CallRecordInfo?) {
        scanFiles()
    }
}
