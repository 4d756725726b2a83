/*
 * Gates entry to the app behind a permission screen, consent handling and ad loading, then sends
 * the user on to the home flow. onCreate either shows the splash layout or first routes through
 * PermissionActivity. The splash flow then creates GCMPreferences, whose first-time flag splits
 * nearly every later branch, and the lambda passed to ConsentRequestHandler starts the full-screen
 * and banner ad loads. Those ad callbacks set two shared flags, adLoaded and adTimerElapsed;
 * whichever arrives second either reveals the start layout for a first-time user or launches the
 * home page for a returning user. Ten-second handlers act as fallbacks when the ad signals are
 * late, and mainLaunched keeps the home launch to a single call.
 */
package com.ralrovo.acr.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.calldorado.Calldorado
import com.calldorado.Calldorado.Condition
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrovo.acr.R
import com.ralrovo.acr.base.BaseActivity
import com.ralrovo.acr.engine.AppMapperConstant
import com.ralrovo.acr.engine.TransLaunchFullAdsActivity
import com.ralrovo.acr.fragments.OtherAppFragment
import com.ralrovo.acr.permission.PermissionActivity
import com.ralrovo.acr.services.CallRecordService
import com.ralrovo.acr.utils.AppUtils
import com.ralrovo.acr.utils.Prefs
import com.ralrovo.acr.utils.RecordingList

import engine.app.adshandler.AHandler
import engine.app.fcm.GCMPreferences
import engine.app.gdpr.ConsentRequestHandler
import engine.app.listener.OnBannerAdsIdLoaded
import engine.app.listener.OnCacheFullAdLoaded
import engine.app.server.v2.Slave
import engine.app.serviceprovider.Utils
import engine.util.LinearLayoutBannerAdsContainer

import java.sql.DriverManager
import java.util.HashMap

/**
 * Implements OnBannerAdsIdLoaded so that the banner container built in loadBannerAds can report
 * back through onBannerAdLoaded and onBannerAdFailed.
 */
class SplashActivityV3 : BaseActivity(), OnBannerAdsIdLoaded {

    /**
     * The tappable start area. It is found in checkConsentAndSetup and force-unwrapped elsewhere,
     * so it must be assigned before setupViews or any ad callback runs.
     */
    private var startLayout: RelativeLayout? = null
    private var tncLayout: LinearLayout? = null
    /**
     * Holds the handler for the returning-user launch fallback. proceedToMain and onDelayedCheck
     * remove launchMainRunnable through it once the ad signals have launched the home page.
     */
    private var splashHandler: Handler? = null
    /**
     * Holds the first-time reveal fallback posted by startTimeoutHandler. It is cancelled when
     * both ad signals arrive for a first-time user.
     */
    private var timeoutHandler: Handler? = null
    private var gcmPreferences: GCMPreferences? = null
    private var fadeInAnimation: Animation? = null

    /**
     * Guard read by launchMainOnce, so the ad path, both fallbacks and a tap cannot each start the
     * home page.
     */
    private var mainLaunched = false
    /**
     * Set in onDelayedCheck, 1.5 s after the banner reports that it loaded or failed.
     */
    private var adTimerElapsed = false
    /**
     * Set when the cached full ad reports either success or failure, so it marks that the load
     * finished, not that an ad is available.
     */
    private var adLoaded = false
    private var timeoutReached = false
    /**
     * Set when the permission dialog sends the user to app settings. onResume reads and clears it
     * so the splash flow restarts on return.
     */
    private var returnedFromSettings = false
    /**
     * Copied from the launching intent's "type" extra in launchHomePage, then forwarded by
     * launchNextActivity and by the file-path branch.
     */
    private var typeExtra: String? = null

    /**
     * Ten seconds, used both for the returning-user launch fallback and for the first-time reveal
     * fallback.
     */
    private val timeoutMillis = 10000L

    /**
     * Eight entries. The last one is FOREGROUND_SERVICE on API 28 and above, and INTERNET below
     * that.
     */
    private val permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.VIBRATE,
        if (VERSION.SDK_INT >= VERSION_CODES.P) Manifest.permission.FOREGROUND_SERVICE else Manifest.permission.INTERNET
    )

    // ── Runnables ─────────────────────────────────────────────────────────────

    private val launchMainRunnable = Runnable { onLaunchTimeout() }

    private val timeoutRunnable = Runnable { onTimeout() }

    // ── CacheFullAd callback logic ────────────────────────────────────────────

    private fun scheduleDelayedCheck() {
        Log.d(TAG, "onCacheFullAd: hi ads callinwaaa 005")
        // Posts to the main looper, so onDelayedCheck runs on the UI thread and may touch views.
        Handler(Looper.getMainLooper()).postDelayed({ onDelayedCheck() }, 1500)
    }

    /**
     * Second half of the two-signal gate. It marks the banner timer done and acts only if the
     * cached full ad has already reported; otherwise onAdLoaded acts when that report arrives.
     * Example: the banner fails at 2 s, so this runs at 3.5 s; if the full ad reported at 3 s, a
     * returning user is launched here at 3.5 s.
     */
    private fun onDelayedCheck() {

        this.adTimerElapsed = true

        // A first-time user gets the start layout, plus the TnC block when the TnC status is
        // "true". The 10 s reveal fallback is cancelled because the screen is already usable.
        if (gcmPreferences?.isFirstTime() == true && adLoaded) {
            this.setStartLayoutVisible(true)
            try {
                if (this.timeoutHandler != null) {
                    this.timeoutHandler!!.removeCallbacks(this.timeoutRunnable)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A returning user skips the start screen. The 10 s launch fallback is removed so it
        // cannot fire after this launch.
        if (!gcmPreferences!!.isFirstTime() && adLoaded) {
            this.launchMainOnce()
            try {
                if (this.splashHandler != null) {
                    this.splashHandler!!.removeCallbacks(this.launchMainRunnable)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Counterpart of onDelayedCheck for the full-ad signal, called on both success and failure. It
     * acts only if the banner timer has already elapsed.
     */
    private fun onAdLoaded() {
        Log.d(TAG, "onCacheFullAd: hi ads callinwaaa 008 ")
        this.adLoaded = true
        if (gcmPreferences!!.isFirstTime() && this.adTimerElapsed) {
            // Sets the start layout visible directly, without the TnC-status branch that
            // setStartLayoutVisible applies.
            this.startLayout!!.visibility = View.VISIBLE
            try {
                if (this.timeoutHandler != null) {
                    this.timeoutHandler!!.removeCallbacks(this.timeoutRunnable)
                }
            } catch (e: Exception) {
                DriverManager.println("exception splash 1 $e")
            }

        }
        // A returning user is launched through proceedToMain. Any exception it throws is caught
        // and passed to DriverManager.println.
        if (!gcmPreferences!!.isFirstTime() && this.adTimerElapsed) {

            try {
                this.proceedToMain()
            } catch (e: Exception) {
                DriverManager.println("exception splash 1 $e")
            }
        }
    }

    /**
     * Launches the home page once and cancels the returning-user fallback, so the pending runnable
     * does not outlive the finished activity.
     */
    private fun proceedToMain() {
        Log.d(TAG, "onCacheFullAd: hi ads callinwaaa 006")
        launchMainOnce()
        try {
            if (splashHandler != null) {
                splashHandler!!.removeCallbacks(launchMainRunnable)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts both ad signals and sets up the fallbacks and the logo animation. Both the success
     * and failure callbacks of the full ad call onAdLoaded, so a failed load still releases the
     * gate.
     */
    private fun loadBannerAds() {
        val layout = findViewById<LinearLayout>(R.id.adsbanner)
        AHandler.getInstance().loadCacheFullAd(this, object : OnCacheFullAdLoaded {
            override fun onCacheFullAd() {
                this@SplashActivityV3.onAdLoaded()
            }

            override fun onCacheFullAdFailed() {
                this@SplashActivityV3.onAdLoaded()
            }
        })
        // Passing this as the listener routes the banner result to onBannerAdLoaded or
        // onBannerAdFailed, which start the 1.5 s timer.
        val container = LinearLayoutBannerAdsContainer(this, this)
        container.addView(AHandler.getInstance().getBannerView(this, this))
        layout.removeAllViews()
        layout.addView(container)


        // A returning user gets the 10 s launch fallback. A first-time user gets the start layout
        // hidden and a 10 s reveal fallback; setupViews has already posted one for first-time
        // users as well.
        if (!gcmPreferences!!.isFirstTime()) {
            this.splashHandler = Handler(Looper.getMainLooper())
            splashHandler!!.postDelayed(this.launchMainRunnable, this.timeoutMillis)
        } else {
            this.setStartLayoutVisible(false)
            this.startTimeoutHandler()
        }

        val view = findViewById<ImageView>(R.id.imageView)

        // Fades in the plain image for a first-time user, or when either Calldorado condition is
        // not accepted. Otherwise it switches to the logo view.
        if (gcmPreferences!!.isFirstTime() || !this.areConditionsAccepted()) {

            view.animation = this.fadeInAnimation

        } else {
            findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            val logoImg = findViewById<ImageView>(R.id.Logo)
            logoImg.visibility = View.VISIBLE
            logoImg.animation = this.fadeInAnimation
            // For a returning user with accepted conditions, the start area stays invisible and a
            // second launch fallback is posted on a fresh Handler, which replaces the
            // splashHandler reference.
            this.startLayout!!.visibility = View.INVISIBLE
            splashHandler = Handler()
            splashHandler!!.postDelayed(this.launchMainRunnable, this.timeoutMillis)
            // Logs the start layout's view id under the FIREBASE_SPLASH_LETSTART event through
            // AppUtils.
            AppUtils.logIntEvent(
                FirebaseAnalytics.getInstance(this),
                "FIREBASE_SPLASH_LETSTART",
                this.startLayout!!.id,
                "AN_FIREBASE_SPLASH"
            )
        }
    }

    /**
     * Target of launchMainRunnable. launchMainOnce ignores it if the home page was already
     * started.
     */
    private fun onLaunchTimeout() {
        this.launchMainOnce()
    }

    /**
     * With visible true, the start layout and TnC block are shown only for a first-time user whose
     * stored TnC status is the string "true". Every other case, including visible false, sets the
     * start layout INVISIBLE. A null layout is skipped rather than dereferenced.
     */
    private fun setStartLayoutVisible(visible: Boolean) {
        if (visible) {
            if (gcmPreferences?.isFirstTime() == true && gcmPreferences?.getTncStatus().equals("true")) {
                if (this.startLayout != null) {
                    this.startLayout!!.visibility = View.VISIBLE
                }
                if (this.tncLayout == null) return
                this.tncLayout!!.visibility = View.VISIBLE
                return
            }
            if (this.startLayout != null) {
                this.startLayout!!.visibility = View.INVISIBLE
            } else return
        } else {
            if (this.startLayout != null) {
                this.startLayout!!.visibility = View.INVISIBLE
            } else return
        }
    }

    /**
     * Added by tag with no container view. It is called only for first-time users, from
     * checkConsentAndSetup.
     */
    private fun showOtherAppFragment() {
        val fragment = OtherAppFragment.newInstance()
        supportFragmentManager.beginTransaction().add(fragment, OtherAppFragment::class.java.name).commit()
    }

    /**
     * Entry point to splash setup. It is called from showSplashLayout, after a granted permission
     * request, and on return from app settings.
     */
    protected fun startSplashFlow() {
        checkConsentAndSetup()
    }

    /**
     * Starts the recording service only when both the record-calls and running-notification
     * preferences are on (each defaults to true when unset) and the device runs API 28 or higher.
     * Only launchNextActivity calls it, so the click and file-path launches skip it.
     */
    private fun startRecordServiceIfNeeded() {
        val runningNotification = Prefs.getBoolean(
            this@SplashActivityV3,
            "PREF_RUNNING_NOTIFICATION",
            true
        )
        if (Prefs.getBoolean(
                this@SplashActivityV3,
                "PREF_RECORD_CALLS",
                true
            ) && runningNotification && VERSION.SDK_INT >= VERSION_CODES.P
        ) {
            startCallRecordService(this@SplashActivityV3)
        }
    }

    /**
     * Marks EULA and PRIVACY_POLICY as true and passes the map to Calldorado.a. It is called when
     * a first-time user taps the start layout, before the home page launches.
     */
    private fun acceptCallDoradoConditions() {
        val conditionBooleanMap: MutableMap<Condition?, Boolean> = HashMap()
        conditionBooleanMap[Condition.EULA] = true
        conditionBooleanMap[Condition.PRIVACY_POLICY] = true
        Calldorado.a(this, conditionBooleanMap)
    }

    /**
     * Single exit to the home flow for the ad path, both fallbacks and the start tap. The finish()
     * here also closes the splash on the click-extras route, where launchWithClick does not
     * finish.
     */
    private fun launchMainOnce() {
        if (!mainLaunched) {
            mainLaunched = true
            launchHomePage(TransLaunchFullAdsActivity::class.java)
            finish()
        }
    }

    /**
     * Picks the route from the launching intent: click_type with click_value comes first, then a
     * file path with a file type, then the plain home launch. Example: an intent carrying only
     * PARAM_FILE_PATH falls through to launchMainActivity, because both file extras are required.
     */
    private fun launchHomePage(nextActivity: Class<*>) {

        val clickType = intent.getStringExtra("click_type")
        val clickValue = intent.getStringExtra("click_value")
        this.typeExtra = intent.getStringExtra("type")
        val filePath = getIntent().getStringExtra("PARAM_FILE_PATH")
        val fileType = getIntent().getStringExtra("PARAM_FILE_TYPE")
        // Only the presence of the extra is checked, so the forwarded PARAM_FROM_NOTI is this
        // boolean rather than the original value.
        val fromNotification = getIntent().hasExtra("PARAM_FROM_NOTI")

        Log.d("HomePageActivity", "Test onCreate111..."+this@SplashActivityV3.typeExtra +"  "+filePath+"  "+fileType+"  "+clickType+"  "+clickValue)

        if (clickType != null && clickValue != null) {
            this.launchWithClick(nextActivity, clickType, clickValue)
        } else if (filePath != null && fileType != null) {
            // Starts RecordingList loading before the target opens. It stores the nominal home
            // activity name even when the password page is substituted.
            RecordingList.getInstance().startLoading(this)
            Prefs.putString(
                this@SplashActivityV3,
                "PREF_HOME_PAGE_ACTIVITY",
                nextActivity.name
            )

            var target: Class<*> = nextActivity
            // When PREF_SHOW_PASSWORD is set, the password page opens instead and still receives
            // all the extras.
            if (Prefs.getBoolean(
                    this@SplashActivityV3.applicationContext,
                    "PREF_SHOW_PASSWORD",
                    false
                )
            ) {
                target = PasswordPageActivity::class.java
            }

            val launchIntent = Intent(this@SplashActivityV3, target)
            launchIntent.putExtra(AppMapperConstant.getInstance().launchExtraKey, AppMapperConstant.getInstance().launchExtraValue)
            launchIntent.putExtra("PARAM_FILE_TYPE", fileType)
            launchIntent.putExtra("PARAM_FILE_PATH", filePath)
            launchIntent.putExtra("PARAM_FROM_NOTI", fromNotification)
            launchIntent.putExtra("type", this@SplashActivityV3.typeExtra)
            startActivity(launchIntent)
            finish()
        } else {
            this.launchMainActivity()
        }
    }

    private fun launchMainActivity() {
        this.launchNextActivity(TransLaunchFullAdsActivity::class.java)
    }

    /**
     * Wires the splash views and runs after ConsentRequestHandler is constructed. It resets
     * mainLaunched so that a restarted flow, such as after returning from settings, can launch
     * again.
     */
    private fun setupViews() {
        mainLaunched = false

        if (Slave.isCalldoradoEnabled(this)) {
            Calldorado.p(this)
        }

        // A first-time user gets the 10 s reveal fallback here, separate from the one
        // loadBannerAds posts.
        if (gcmPreferences!!.isFirstTime()) {
            this.startTimeoutHandler()
        }

        // Loaded here and applied in loadBannerAds to either the image view or the logo view; its
        // listener callbacks are empty.
        this.fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_splash)
        if (this.fadeInAnimation != null) {
            this.fadeInAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
            })
        }

        // Taps go to onLayoutClick, which waits for the ad gate or the timeout.
        this.startLayout!!.setOnClickListener { v -> onLayoutClick(v) }
        this.tncLayout = findViewById(R.id.layout_tnc)

        // The last argument is true for a first-time user or when either Calldorado condition is
        // unaccepted. This is the same test loadBannerAds uses to choose the image animation.
        Utils().setTncLayout(
            this,
            this.tncLayout,
            this.gcmPreferences!!.isFirstTime() || !this.areConditionsAccepted()
        )
    }

    /**
     * Returns true only when both EULA and PRIVACY_POLICY map to true. A map missing either key
     * throws NullPointerException at the force-unwrap.
     */
    private fun areConditionsAccepted(): Boolean {
        val conditionBooleanMap = Calldorado.getAcceptedConditions(this)
        val eulaAccepted = conditionBooleanMap[Condition.EULA]!!
        val privacyAccepted = conditionBooleanMap[Condition.PRIVACY_POLICY]!!
        val result = eulaAccepted && privacyAccepted

        println("SplashActivity.getCallDoRadoConditions $result")

        return result
    }

    /**
     * Order matters: startLayout and gcmPreferences are set before anything reads them, and the
     * first-time fragment is added before consent handling starts the ad loads.
     */
    private fun checkConsentAndSetup() {
        startLayout = findViewById(R.id.layoutStart)
        if (this.gcmPreferences == null) {
            this.gcmPreferences = GCMPreferences(this)
        }

        if (gcmPreferences!!.isFirstTime()) {
            this.showOtherAppFragment()
        }

        // This lambda is the only caller of loadBannerAds; ConsentRequestHandler decides when it
        // runs.
        ConsentRequestHandler(this) {
            Log.d("ConsentRequestHandler", "Splash goForCaching ")
            this.loadBannerAds()
        }

        this.setupViews()

    }

    /**
     * The content view must be set before startSplashFlow, because its findViewById lookups depend
     * on this layout.
     */
    private fun showSplashLayout() {
        setContentView(R.layout.activity_splash_screen)

        startSplashFlow()
    }

    /**
     * Posts onTimeout 10 s ahead on the main looper. Each call creates a new Handler and
     * overwrites timeoutHandler.
     */
    private fun startTimeoutHandler() {
        this.timeoutHandler = Handler(Looper.getMainLooper())
        timeoutHandler!!.postDelayed(this.timeoutRunnable, this.timeoutMillis)
    }

    /**
     * Runs 10 s after start for first-time users. Setting timeoutReached lets onLayoutClick
     * proceed even if neither ad signal arrived.
     */
    private fun onTimeout() {
        Log.d(TAG, "onCacheFullAd: hi ads callinwaaa 007")
        // The first-time test passes whenever the user has not tapped start yet, so the layout is
        // revealed whatever the ad flags say, without the TnC branch.
        if (this.gcmPreferences!!.isFirstTime() || !this.adLoaded || !this.adTimerElapsed) {
            this.timeoutReached = true
            this.startLayout!!.visibility = View.VISIBLE
        }
    }


    /**
     * Gate for the start tap. Before the timeout, a first-time tap is ignored only while both ad
     * signals are missing, so one signal is enough. Example: adLoaded is true, adTimerElapsed is
     * false and timeoutReached is false, so the tap passes, the conditions are accepted and the
     * home page launches. For a returning user, a tap does nothing here.
     */
    private fun onLayoutClick(layoutstart: View?) {
        if (!this.timeoutReached) {
            if (gcmPreferences!!.isFirstTime() && !this.adTimerElapsed && !this.adLoaded) {
                return
            }
        }
        if (gcmPreferences!!.isFirstTime()) {
            acceptCallDoradoConditions()
            launchMainOnce()
            // Written after launchMainOnce. finish() does not stop this method, so the flag is
            // still stored.
            gcmPreferences!!.setFirstTime(false)
        }


    }

    /**
     * Default launch: starts the recording service if enabled, stores the home activity name,
     * swaps in the password page when PREF_SHOW_PASSWORD is set, and passes from_splash and the
     * type extra.
     */
    private fun launchNextActivity(nextActivity: Class<*>) {

        startRecordServiceIfNeeded()
        Prefs.putString(
            this@SplashActivityV3,
            "PREF_HOME_PAGE_ACTIVITY",
            nextActivity.name
        )

        var target: Class<*> = nextActivity
        if (Prefs.getBoolean(
                this@SplashActivityV3.applicationContext,
                "PREF_SHOW_PASSWORD",
                false
            )
        ) {
            target = PasswordPageActivity::class.java
        }

        val launchIntent = Intent(this@SplashActivityV3, target)
        launchIntent.putExtra("from_splash", true)
        launchIntent.putExtra(AppMapperConstant.getInstance().launchExtraKey, AppMapperConstant.getInstance().launchExtraValue)
        launchIntent.putExtra("type", typeExtra)
        startActivity(launchIntent)
        finish()
    }

    /**
     * Works like the file-path branch but forwards click_type, click_value and from_splash, and
     * not the type extra. It does not finish the activity, leaving that to launchMainOnce.
     */
    private fun launchWithClick(
        nextActivity: Class<*>, clickTypeExtra: String, clickValue: String
    ) {

        RecordingList.getInstance().startLoading(this)
        Prefs.putString(
            this@SplashActivityV3,
            "PREF_HOME_PAGE_ACTIVITY",
            nextActivity.name
        )


        var target: Class<*> = nextActivity
        if (Prefs.getBoolean(
                this@SplashActivityV3.applicationContext,
                "PREF_SHOW_PASSWORD",
                false
            )
        ) {
            target = PasswordPageActivity::class.java
        }

        val launchIntent = Intent(this@SplashActivityV3, target)
        launchIntent.putExtra(AppMapperConstant.getInstance().launchExtraKey, AppMapperConstant.getInstance().launchExtraValue)
        launchIntent.putExtra("from_splash", true)
        launchIntent.putExtra("click_type", clickTypeExtra)
        launchIntent.putExtra("click_value", clickValue)
        startActivity(launchIntent)
    }

    // ── Lifecycle & permissions ───────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A splash opened on top of an existing task closes at once, so a second launch does not
        // restart the flow.
        if (!isTaskRoot) {
            finish()
            return
        }
        // PREF_GRANT_PERMISSIONS (default false) decides whether PermissionActivity is shown
        // first. Request code 100 ties its result back to onActivityResult.
        if (Prefs.getBoolean(this, "PREF_GRANT_PERMISSIONS", false)) {
            showSplashLayout()
        } else {
            startActivityForResult(Intent(this, PermissionActivity::class.java), 100)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            // Any result other than RESULT_OK closes the splash.
            if (resultCode == RESULT_OK) {
                showSplashLayout()
            } else {
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                // Only the first grant result is checked, and an empty array counts as denied.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSplashFlow()
                } else {
                    // Back presses and outside taps cannot dismiss the dialog. "Allow" opens this
                    // app's details page in settings, and "Not Now" closes the splash.
                    AlertDialog.Builder(this).setTitle("Grant Permissions")
                        .setMessage("Few permissions are required to use this app. \nPlease go to App -> Permissions & allow all permissions.")
                        .setPositiveButton(
                            "Allow"
                        ) { dialogInterface, i ->
                            returnedFromSettings = true
                            dialogInterface.dismiss()
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts(
                                "package",
                                packageName,
                                null
                            )
                            intent.data = uri
                            startActivity(intent)
                        }.setNegativeButton(
                            "Not Now"
                        ) { dialog, which ->
                            dialog.dismiss()
                            this@SplashActivityV3.finish()
                        }.setCancelable(false).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared on every resume, so the splash flow restarts only once per trip to
        // settings.
        if (returnedFromSettings) {
            startSplashFlow()
        }
        returnedFromSettings = false
    }

    /**
     * Both banner outcomes start the same 1.5 s timer, so a failed banner still releases the gate.
     */
    override fun onBannerAdLoaded() {
        Log.d(
            TAG,
            "onCacheFullAd: hi ads callinwaaa 004 banner load"
        )
        scheduleDelayedCheck()
    }

    override fun onBannerAdFailed() {
        Log.d(
            TAG,
            "onCacheFullAd: hi ads callinwaaa 003 banner fail"
        )
        scheduleDelayedCheck()
    }

    /**
     * Sets the static recordingActive flag before starting the service. On API 26 and above it
     * uses startForegroundService; below that, a plain startService.
     */
    private fun startCallRecordService(context: Context) {

        CallRecordService.recordingActive = true
        val serviceIntent = Intent(context, CallRecordService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    companion object {
        private val TAG: String = SplashActivityV3::class.java.name
    }
}
