/*
 * Base fragment that inflates the layout named by the subclass's getLayoutId and keeps that root
 * view so getViewById can search it until onDestroyView drops it and empties viewCache. It also
 * offers helpers used from subclasses: opening the dialer, starting CallPlayerActivity for a
 * result, showing full-screen ads directly or through the parent BaseActivity, and showing or
 * dismissing progress dialogs held here or in the parent activity.
 */
package com.ralrovo.acr.base

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.ralrovo.acr.activities.CallPlayerActivity
import com.ralrovo.acr.models.CallRecordInfo
import engine.app.adshandler.AHandler
import engine.app.openads.AppOpenAdsHandler
import engine.app.serviceprovider.Utils

abstract class BaseFragment : Fragment() {
    /**
     * Set in onCreateView and nulled in onDestroyView, so getViewById only finds views while the
     * fragment's view exists.
     */
    private var view: View? = null
    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    private var progressDialog: ProgressDialog? = null
    /**
     * Passed to startActivityForResult in openCallPlayer; getRequestCode exposes it so subclasses
     * can match the result.
     */
    private val requestCode = 1001

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(getLayoutId(), container, false)
        return view
    }
    protected fun dialNumber() {
        AppOpenAdsHandler.showAppOpenAd = false
        val intent = Intent(Intent.ACTION_DIAL)
        // Start the activity
        startActivity(intent)
    }

    fun dismissProgress() {
        // Does nothing if showProgress was never called; the reference is not cleared, so later
        // calls dismiss the same dialog again.
        progressDialog?.let {
            try {
                it.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun openCallPlayer(callRecordInfo: CallRecordInfo, position: Int) {

        Utils.b(context, "AN_FIREBASE_CALL_PLAYER")


        val intent = Intent(activity, CallPlayerActivity::class.java)
        intent.putExtra("call_data", callRecordInfo)
        intent.putExtra("pos", position)

        // The player's result comes back to this fragment's onActivityResult with code 1001.
        startActivityForResult(intent, requestCode)

        showParentAdIfAllowed()
    }

    private fun showParentAdIfAllowed() {
        // A null activity gives null and skips the ad, but an attached activity that is not a
        // BaseActivity makes the cast throw.
        val parentActivity = activity as BaseActivity?
        parentActivity?.showAdIfAllowed()
    }


    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    abstract fun getLayoutId(): Int

    fun getRequestCode(): Int {
        return requestCode
    }


    protected fun dismissParentProgress() {
        // Requires attachment to a BaseActivity: a null activity makes !! throw, another activity
        // type makes the cast throw.
        val parentActivity = activity as BaseActivity?
        parentActivity!!.dismissProgressDialog()
    }

    fun showAd() {
        AHandler.getInstance().showFullAds(activity, false)
    }

    fun showProgress(context: Context?) {
        // Each call replaces the stored dialog, so dismissProgress can only reach the most recent
        // one.
        progressDialog = ProgressDialog.show(context, null, "Please Wait...")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view = null
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    fun getViewById(id: Int): View? {
        // Returns null before onCreateView or after onDestroyView; every call runs a fresh
        // findViewById.
        return view?.findViewById(id)
    }

    protected fun showParentProgress() {
        val parentActivity = activity as BaseActivity?
        parentActivity!!.showProgressDialog()
    }
}
