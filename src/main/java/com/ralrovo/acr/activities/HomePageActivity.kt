/*
 * Runs the main screen of a call recorder: four tabbed recording lists in a ViewPager, a toolbar
 * search, a navigation drawer, a banner ad and the runtime permission prompts. onCreate sets
 * things up in order: the overlay or notification permission step, then the toolbar and drawer,
 * tabs and pager, the recording permissions, an in-app update check, intent deep links, the
 * version label, the banner and the drawer rows. Search text from the SearchView, or from a new
 * intent carrying SearchManager.QUERY, goes to whatever fragment the adapter returns for the
 * current page, chosen by type check. Permission request code 100 covers the recording set and
 * code 15 covers notifications. The settingsReturned flag lets onResume check the recording
 * permissions again after the user comes back from the settings screen. Several ad and launch
 * calls are skipped when isFromCallDorado() is true.
 */
package com.ralrovo.acr.activities

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.calldorado.Calldorado
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrovo.acr.R
import com.ralrovo.acr.adapter.ViewPagerAdapter
import com.ralrovo.acr.base.BaseActivity
import com.ralrovo.acr.fragments.AudioHistoryFragment
import com.ralrovo.acr.fragments.FavoriteFragment
import com.ralrovo.acr.fragments.IncomingFragment
import com.ralrovo.acr.fragments.OutgoingFragment
import com.ralrovo.acr.fragments.RecordingListFragment
import com.ralrovo.acr.utils.AppUtils
import com.ralrovo.acr.utils.DebugLogger
import com.ralrovo.acr.utils.Prefs

import engine.app.adshandler.AHandler
import engine.app.adshandler.PromptHander
import engine.app.inapp.InAppUpdateManager
import engine.app.listener.InAppUpdateListener
import engine.app.server.v2.DataHubPreference
import engine.app.server.v2.Slave
import engine.app.serviceprovider.Utils

/**
 * Acts as its own in-app update listener and search query listener, so update results and typed
 * queries both come back into this activity.
 */
class HomePageActivity : BaseActivity(), InAppUpdateListener,
    SearchView.OnQueryTextListener {
    /**
     * Stays null until onCreateOptionsMenu builds the menu, which is why setSearchQuery only
     * reaches it through safe calls.
     */
    private var searchView: SearchView? = null

    /**
     * Holds the root layout that onBackPressed hands to the ad handler's exit flow.
     */
    private var containerLayout: RelativeLayout? = null
    private var launchRate = 5
    /**
     * Set when the user taps Enable in the permission dialog. onResume reads it once and then
     * clears it, so the permission check repeats only on the first resume after that tap.
     */
    private var settingsReturned = false

    /**
     * Kept so onBackPressed can collapse an expanded search before anything else.
     */
    private var searchItem: MenuItem? = null
    /**
     * Assigned in setupViewPager during onCreate. The tab listener, the search callbacks and back
     * handling all read it, so setupViewPager must run before any of them.
     */
    private lateinit var adapter: ViewPagerAdapter
    private lateinit var drawer: DrawerLayout
    private lateinit var viewPager: ViewPager
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Created in onCreate and used again in onResume and onActivityResult.
     */
    private lateinit var inAppUpdateManager: InAppUpdateManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_main_viewpager)

        DebugLogger.log("HomePageActivity","Alex Test onCreate")

        // Each entry overwrites launchRate, so the last entry wins. For example, launch_rate
        // values "3" then "7" leave 7. With a null or empty list the default of 5 stays.
        if (Slave.LAUNCH_NON_REPEAT_COUNT != null && Slave.LAUNCH_NON_REPEAT_COUNT.size > 0) {
            for (i in 0 until Slave.LAUNCH_NON_REPEAT_COUNT.size) {
                launchRate = Utils.stringToInt(
                    Slave.LAUNCH_NON_REPEAT_COUNT[i].launch_rate
                )
            }
        }
        containerLayout = findViewById(R.id.rlContainer)

        val dh = DataHubPreference(this)
        // This is a persistent counter that limits this branch to five launches. A stored 4 is
        // below 5, so it is saved as 5 when the check returns false. On the next launch 5 fails
        // the test and the code goes straight to the notification request.
        val overlayRequestCount = dh.getOverlayRequestCount()

        if (overlayRequestCount < 5) {
            // When Calldorado.g returns false, the notification request waits for the callback set
            // up in initCalldorado. Otherwise the notification permission is requested at once.
            if (!Calldorado.g(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                // set the status of request
                dh
                    .setOverlayRequestCount(overlayRequestCount + 1)
                // initializing CallDorado library
                initCalldorado(savedInstanceState)

            } else {
                requestNotificationPermission()
            }
        } else {
            requestNotificationPermission()
        }

        analytics = FirebaseAnalytics.getInstance(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.app_name)
        // The toolbar must be the support action bar before ActionBarDrawerToggle attaches its
        // drawer icon to it.
        setSupportActionBar(toolbar)

        drawer = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // Aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState()

        viewPager = findViewById(R.id.viewpager)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // Creates four tabs in a fixed order: 0 all, 1 favorite, 2 incoming, 3 outgoing.
        // handleClickValue uses pages 1–3 and onBackPressed uses page 0, all by these positions.
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.getTabAt(0)!!.text = getString(R.string.all)
        tabLayout.getTabAt(1)!!.text = getString(R.string.favorite)
        tabLayout.getTabAt(2)!!.text = getString(R.string.incoming)
        tabLayout.getTabAt(3)!!.text = getString(R.string.outgoing)
        tabLayout.getTabAt(0)!!.select()
        viewPager.currentItem = 0
        // Must run before the listeners below, because they read adapter.
        setupViewPager(viewPager)
        // Page swipes move the tab indicator, and the tab listener below moves the pager. Together
        // they keep both in step.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                // Every tab selection can show an ad unless the screen was launched through the
                // Calldorado path.
                if (!isFromCallDorado()) {
                    showAdNonPersonalized()
                }
                // Rebuilding the menu rebinds searchView and searchItem through
                // onCreateOptionsMenu.
                invalidateOptionsMenu() // recall onCreateOptionsMenu
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // The position of the tab being left tells the adapter which fragment to finish.
                adapter.finishFragment(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // May run while the overlay or notification request from above is still pending.
        requestRequiredPermissions()

        //in app update
        inAppUpdateManager = InAppUpdateManager(this)
        // Passes this activity as the listener, so a "no update" result ends in
        // onUpdateNotAvailable.
        inAppUpdateManager.checkForAppUpdate(this)


        if (intent != null) {
            if (isFromCallDorado()) {
                // PARAM_OPEN_VOICE is honoured only for Calldorado launches. handleClickValue
                // below runs for every launch intent.
                if (intent.hasExtra("PARAM_OPEN_VOICE")) {
                    startActivity(Intent(this, AudioHistoryActivity::class.java))
                }
            }
            handleClickValue()
        }
        try {
            // A lookup failure is only printed, so the screen still loads without a version label.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            val tv_version = findViewById<TextView>(R.id.tv_version)
            tv_version.text = "Ver. $version"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val lnAds = findViewById<LinearLayout>(R.id.adsbanner)
        lnAds.addView(AHandler.getInstance().getBannerView(this))

        setupClickListeners()
    }


    private fun setupViewPager(viewPager: ViewPager) {
        // The page count of 4 matches the four tabs added in onCreate.
        adapter = ViewPagerAdapter(supportFragmentManager, 4)
        viewPager.adapter = adapter
    }

    private val notificationPermissions = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )

    /**
     * A code separate from 100, so onRequestPermissionsResult can tell the notification reply from
     * the recording-permission reply.
     */
    private val notificationRequestCode = 15
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // the notification runtime permission exists only from Android 13
            return
        }
        // Asks only when permission is missing, so a granted state causes no dialog.
        if (hasAllPermissions(notificationPermissions).not()) {
            requestPermissionsCompat(
                notificationPermissions,
                notificationRequestCode
            )
        }
    }

    /**
     * Used on API 23 to 32. The last entry is chosen when the array is built: FOREGROUND_SERVICE
     * from API 28, INTERNET below, so the array always has ten entries.
     */
    private val legacyPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.VIBRATE,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Manifest.permission.FOREGROUND_SERVICE else Manifest.permission.INTERNET,
    )

    /**
     * Used from API 33, where READ_MEDIA_AUDIO takes the place of the two external storage
     * permissions.
     */
    private val modernPermissions = arrayOf(
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.VIBRATE,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Manifest.permission.FOREGROUND_SERVICE
        else
            Manifest.permission.INTERNET,
    )

    /**
     * Finds the first permission not granted, then requests the whole set at once with code 100
     * and stops looping, so one system request covers everything. Below API 23 nothing is
     * requested.
     */
    private fun requestRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Fetching new modern permissions
            for (permission in modernPermissions) {
                // Checking with this process's own pid and uid makes this a self-permission check.
                val status = checkPermission(
                    permission,
                    Process.myPid(),
                    Process.myUid()
                )

                if (status != PackageManager.PERMISSION_GRANTED) {
                    // request for all modern permissions
                    requestPermissions(modernPermissions, 100)
                    break
                }
            }
        } else {
            // Fetching legacy storage permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (permission in legacyPermissions) {
                    val status = checkPermission(
                        permission,
                        Process.myPid(),
                        Process.myUid()
                    )

                    if (status != PackageManager.PERMISSION_GRANTED) {
                        // request for all legacy permissions
                        requestPermissions(legacyPermissions, 100)
                        break
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog only when drawing over other apps is not allowed. Otherwise it shows a toast.
     * It is called only from handleClickValue behind an API 23 guard, because
     * Settings.canDrawOverlays exists from that level.
     */
    @RequiresApi
    private fun requestOverlayPermission() {
        //lets check for overlay permission
        // check for draw over other app permission
        // for this functionality to work.
        if (!Settings.canDrawOverlays(this)) {
            val alertDialogBuilder = AlertDialog.Builder(this)
            // alert dialog title

            alertDialogBuilder.setTitle(resources.getString(R.string.app_name))
            // alert dialog icon
            alertDialogBuilder.setIcon(R.drawable.app_icon)
            // alert dialog message
            alertDialogBuilder.setMessage("Smart Caller ID would like to appear above other apps")
            // if the user clicks the Allow button
            alertDialogBuilder.setPositiveButton(
                "Allow"
            ) { dialog, which ->
                dialog.cancel()
                // The package: URI opens the overlay settings page for this app rather than the
                // general list.
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + applicationContext.packageName)
                )
                startActivityForResult(intent, 202)
            }
            // if the user clicks the Not Now button
            alertDialogBuilder.setNegativeButton(
                "Not Now"
            ) { dialog, which -> dialog.cancel() }
            //create the alert dialog
            val alertDialog = alertDialogBuilder.create()
            //show the alert dialog
            alertDialog.show()
        } else {
            showToastMessage("CallerID Activated")
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu from a tab change, so the search view and its
     * listeners are rebuilt each time.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        searchItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        searchView = searchItem?.getActionView() as SearchView
        searchView?.setPadding(16, 0, 0, 0)
        // Searchable info is looked up for this activity's own component.
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(this)
        // Consumes the ENTER key-up by returning true. Every other key returns false and passes
        // through.
        searchView?.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        v.cancelLongPress()
                        return@setOnKeyListener true
                    }

                    else -> {}
                }
            }
            false
        }
        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            // Restores the full list of the visible tab when search closes. RecordingListFragment
            // uses searchAllRecordings, and the other three list types reload. Any other fragment
            // type is left alone.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Reset the list of the visible tab when the search closes
                val pos: Int = viewPager.getCurrentItem()
                val fragment: Fragment = adapter.getItem(pos)
                if (fragment is RecordingListFragment) {
                    fragment.searchAllRecordings()
                } else if (fragment is FavoriteFragment) {
                    fragment.reloadRecordings()
                } else if (fragment is IncomingFragment) {
                    fragment.reloadRecordings()
                } else if (fragment is OutgoingFragment) {
                    fragment.reloadRecordings()
                }
                return true
            }
        })

        return true
    }

    /**
     * Opening settings is followed by a full-screen ad. The super result is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.menu_setting -> {
                startActivity(Intent(this@HomePageActivity, SettingActivity::class.java))

                AHandler.getInstance().showFullAds(this, false)
            }

            R.id.action_like -> showRatePrompt()
            R.id.action_pro -> AHandler.getInstance().openInAppPage(this, "SETTINGS_ACTIVITY_INAPP")
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing extra gives a null query. If the menu has not been built yet, searchView is
        // null and nothing happens.
        setSearchQuery(intent.getStringExtra(SearchManager.QUERY))
    }


    private fun setSearchQuery(query: String?) {
        hideKeyboardOfFocus()
        // Passing false sets the text without submitting, so onQueryTextSubmit is not called from
        // here.
        searchView?.setQuery(query, false)
    }

    /**
     * Filters the current tab as the user types. FavoriteFragment takes search, and the other
     * three take searchRecordings. Clearing the box passes "" to the fragment.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        val pos: Int = viewPager.getCurrentItem()
        val fragment: Fragment = adapter.getItem(pos)
        if (fragment is RecordingListFragment) {
            if (newText.length > 0) {
                fragment.searchRecordings(newText)
            } else if (newText.length == 0) {
                fragment.searchRecordings("")
            }
        } else if (fragment is FavoriteFragment) {
            if (newText.length > 0) {
                fragment.search(newText)
            } else if (newText.length == 0) {
                fragment.search("")
            }
        } else if (fragment is IncomingFragment) {
            if (newText.length > 0) {
                fragment.searchRecordings(newText)
            } else if (newText.length == 0) {
                fragment.searchRecordings("")
            }
        } else if (fragment is OutgoingFragment) {
            if (newText.length > 0) {
                fragment.searchRecordings(newText)
            } else if (newText.length == 0) {
                fragment.searchRecordings("")
            }
        }
        return true
    }

    /**
     * Hides the keyboard first, then sends the submitted text to the visible tab's fragment, with
     * the same type dispatch as onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        hideKeyboardOfFocus()
        val pos: Int = viewPager.getCurrentItem()
        val fragment: Fragment = adapter.getItem(pos)
        if (fragment is RecordingListFragment) {
            fragment.searchRecordings(query!!)
        } else if (fragment is FavoriteFragment) {
            fragment.search(query!!)
        } else if (fragment is IncomingFragment) {
            fragment.searchRecordings(query!!)
        } else if (fragment is OutgoingFragment) {
            fragment.searchRecordings(query!!)
        }
        return true
    }

    /**
     * Back is handled in order: an open drawer closes, a page other than 0 returns to 0, an
     * expanded search collapses, and only then does the app exit. For example, on the Incoming tab
     * with search open, the first back jumps to tab 0 and the second collapses the search.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
            return
        }

        if (viewPager.getCurrentItem() != 0) {
            // Stores position 0 through Utils before moving the pager.
            Utils.setCurrentPosition(this, 0)
            viewPager.setCurrentItem(0)
            return
        }

        val currentFragment: Fragment = adapter.getItem(viewPager.getCurrentItem())
        if (searchItem?.isActionViewExpanded() == true) {
            searchItem?.collapseActionView()
        } else if (currentFragment is AudioHistoryFragment) {
            viewPager.setCurrentItem(0)
        } else {
            if (isFromCallDorado().not()) {
                // Non-Calldorado launches leave through the ad handler's exit flow. Calldorado
                // launches simply finish.
                AHandler.getInstance().handleAppExit(this, containerLayout)
            } else {

                finish()
            }
        }
    }

    /**
     * Wires the drawer rows. Only the mobile locator and audio rows go through showAdIfAllowed.
     * The settings menu item and the language row call showFullAds directly.
     */
    private fun setupClickListeners() {

        findViewById<ImageView>(R.id.iv_drawer_cross).setOnClickListener {
            drawer.closeDrawer(Gravity.START)
        }

        findViewById<RelativeLayout>(R.id.layoutSetting).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.layoutMobileLoc).setOnClickListener {
            startActivity(Intent(this, MobileLocatorActivity::class.java))
            showAdIfAllowed()
        }

        findViewById<RelativeLayout>(R.id.layoutAudio).setOnClickListener {
            startActivity(Intent(this, AudioHistoryActivity::class.java))
            showAdIfAllowed()
        }

        findViewById<RelativeLayout>(R.id.layoutLang).setOnClickListener {
            // Logs an analytics event tagged with the tapped view's id before opening settings.
            AppUtils.logIntEvent(
                FirebaseAnalytics.getInstance(this),
                "Setting_Page",
                it.id,
                "AN_Navigation_Setting_Page"
            )
            startActivity(Intent(this, SettingActivity::class.java))
            AHandler.getInstance().showFullAds(this, false)
        }

        findViewById<RelativeLayout>(R.id.layoutRemoveAds).setOnClickListener {
            AHandler.getInstance().openInAppPage(this, "SETTINGS_ACTIVITY_INAPP")
        }

        findViewById<RelativeLayout>(R.id.layoutAboutUs).setOnClickListener {
            AHandler.getInstance().showAboutUs(this)
        }

        findViewById<RelativeLayout>(R.id.layoutRate).setOnClickListener {
            PromptHander().showRateDialog(true, this)
        }

        findViewById<RelativeLayout>(R.id.layoutFreeApp).setOnClickListener {
            Utils().moreApps(this)
        }

        findViewById<RelativeLayout>(R.id.layoutshare).setOnClickListener {
            Utils().shareApp(this)
        }

        findViewById<RelativeLayout>(R.id.layoutFeedback).setOnClickListener {
            Utils().sendFeedback(this)
        }

        findViewById<RelativeLayout>(R.id.layoutLanguage).setOnClickListener {
            showLanguageDialog(this)
        }
    }
    /**
     * Gets called when requested permissions get a response
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // checking if the permissions are given or not
            if (grantResults.size > 0 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                // fetching permission status
                requestRequiredPermissions()
            } else {
                // else inform the user for permission required
                AlertDialog.Builder(this)
                    .setTitle("Required Permissions")
                    .setMessage(
                        """
                                Please allow required permissions to use call recorder.
                                Go to App->Permissions and then enable all permissions.
                                """.trimIndent()
                    )
                    .setPositiveButton("Enable") { dialog, which ->
                        settingsReturned = true
                        dialog.dismiss()
                        // settingsReturned, set just above, makes onResume run the permission
                        // check again when the user returns from the app details screen.
                        val intent = Intent()
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.setData(Uri.fromParts("package", packageName, null))
                        startActivity(intent)
                    }
                    .setNegativeButton("Not Now") { dialog, which -> // not now option. Exit app
                        dialog.dismiss()
                        finish()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
        // Handles only the first result, since notificationPermissions holds a single entry.
        if (requestCode == notificationRequestCode && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Records the grant in Prefs under PREF_POST_NOTIFICATION.
                Prefs.putBoolean(this, "PREF_POST_NOTIFICATION", true)
            } else {
                var msg = resources.getString(R.string.dont_ask_noti_permission_header)
                // The rationale check picks the wording: true uses noti_permission_header, false
                // keeps the dont_ask header.
                val shouldShowRationale = shouldShowPermissionRationale(permissions)
                if (shouldShowRationale) {
                    msg = resources.getString(R.string.noti_permission_header)
                }
                showConfirmDialog(
                    msg,
                    resources.getString(R.string.grant),
                    resources.getString(R.string.deny),
                    object : BaseActivity.ADialogClicked {
                        @RequiresApi
                        override fun onPositiveClick(di: DialogInterface?) {

                            // If the rationale check returns false at tap time, the user goes to
                            // the app details screen. Otherwise the permission is requested again
                            // with code 15.
                            if (shouldShowPermissionRationale(permissions).not()) {
                                val intent = Intent()
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.setData(Uri.fromParts("package", packageName, null))
                                startActivity(intent)
                            } else {
                                requestPermissions(
                                    permissions, notificationRequestCode
                                )
                            }
                            di?.dismiss()
                        }

                        override fun onNegativeClick(di: DialogInterface?) {
                            di?.dismiss()
                        }
                    })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 530, any result other than RESULT_OK cancels the update and still
        // reaches onUpdateNotAvailable, so the launch call runs either way.
        if (requestCode == 530) {
            if (resultCode != RESULT_OK) {
                inAppUpdateManager.cancelAppUpdate()
                onUpdateNotAvailable()
                println("InAppUpdateManager MainActivityV2.onActivityResult RESULT_CANCELED $resultCode")
            } else {
                println("InAppUpdateManager MainActivityV2.onActivityResult RESULT_OK $resultCode")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume so an update flow in progress can continue.
        inAppUpdateManager.resumeAppUpdate()

        if (settingsReturned) {
            requestRequiredPermissions()
        }
        // Cleared even when it was already false, so one settings trip triggers exactly one
        // recheck.
        settingsReturned = false

        cancelNotification()
    }

    private fun cancelNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Removes the notification with id 1 each time the screen resumes.
        notificationManager.cancel(1)
    }

    /**
     * Maps the click_value extra to a screen or tab. Tab positions follow the tab order set in
     * onCreate. A null or unknown value does nothing.
     */
    private fun handleClickValue() {

        when (intent.getStringExtra("click_value")) {
            "DL_Permission_CDO" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestOverlayPermission()
                }
            }

            "DL_Voice_Recorder" -> {
                startActivity(Intent(this, AudioHistoryActivity::class.java))
            }

            "DL_Setting" -> {
                startActivity(Intent(this, SettingActivity::class.java))
            }

            "DL_Mobile_Tracker" -> {

                startActivity(Intent(this, MobileLocatorActivity::class.java))
            }

            "DL_Fav" -> {
                // The second argument true makes the pager scroll smoothly to the page.
                viewPager.setCurrentItem(1, true)
            }

            "DL_Incoming" -> {
                viewPager.setCurrentItem(2, true)
            }

            "DL_Outgoing" -> {
                viewPager.setCurrentItem(3, true)
            }

            "DL_Voice_Recording_Page" -> {
                startActivity(Intent(this, AudioRecordingActivity::class.java))
            }

            "DL_PERMANENT_NOTIFICATION_PROMPT" -> {
                showRunningNotificationAlert()
            }
        }
    }

    /**
     * Shows an untitled dialog built from a custom layout. Its OK text closes the dialog.
     */
    private fun showRunningNotificationAlert() {
        val dialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.MyDialogTheme)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.running_notification_alert, null)
        val tvOk = dialogView.findViewById<TextView>(R.id.tv_ok)
        dialogBuilder.setTitle(null)
        dialogBuilder.setView(dialogView)
        val alert: AlertDialog = dialogBuilder.create()
        alert.show()
        // The listener is attached after show, and it works because alert is already created.
        tvOk.setOnClickListener { alert.cancel() }
    }

    private fun showRatePrompt() {
        PromptHander().showRateDialog(true, this)
    }

    /**
     * Passes a callback to Calldorado.h. When the callback's a method runs, Calldorado.o is called
     * with this activity and the notification request follows. On this path the notification
     * prompt therefore comes only after the callback.
     */
    private fun initCalldorado(savedInstanceState: Bundle?) {
         Calldorado.h(this, object : Calldorado.OverlayCallback {
             override fun a(isNeedToShowOverlay: Boolean) {
                 Calldorado.o(this@HomePageActivity)
                 requestNotificationPermission()
             }
         })
    }

    /**
     * Reached from the update manager and directly from onActivityResult. It makes the ad
     * handler's launch call unless the launch came through Calldorado.
     */
    override fun onUpdateNotAvailable() {
        Log.d("AHandler", "Test v2CallonAppLaunch..." + isFromCallDorado())
        if (!isFromCallDorado()) {
            AHandler.getInstance().v2CallOnAppLaunch(this)
        }
    }

    /**
     * Nothing happens here when an update is available.
     */
    override fun onUpdateAvailable() {}

}
