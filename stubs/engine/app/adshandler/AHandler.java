// Stand-in for the ad engine's ad handler. No ads are served: the ad views are empty layouts, no
// full-screen ad loads and nothing is for sale (the in-app page says so).
package engine.app.adshandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import engine.app.listener.OnBannerAdsIdLoaded;
import engine.app.listener.OnCacheFullAdLoaded;

public class AHandler {
    private static AHandler instance;

    public static synchronized AHandler getInstance() {
        if (instance == null) {
            instance = new AHandler();
        }
        return instance;
    }

    /** An ad slot with no ad: an empty layout, which takes no room. */
    private static View empty(Activity activity) {
        return new LinearLayout(activity);
    }

    public View getBannerView(Activity activity) {
        return empty(activity);
    }

    public View getBannerView(Activity activity, OnBannerAdsIdLoaded listener) {
        View view = empty(activity);
        listener.onBannerAdFailed();
        return view;
    }

    public View getBannerAd(Activity activity) {
        return empty(activity);
    }

    public View getNativeAd(Activity activity) {
        return empty(activity);
    }

    public void loadCacheFullAd(Activity activity, OnCacheFullAdLoaded listener) {
        listener.onCacheFullAdFailed();
    }

    public void showFullAds(Activity activity, boolean personalized) {
    }

    public void v2CallOnAppLaunch(Activity activity) {
    }

    public void onAHandlerDestroy() {
    }

    /** The billing page: nothing can be bought here, so it only says so and the app stays unpaid. */
    public void openInAppPage(Activity activity, String from) {
        new AlertDialog.Builder(activity)
                .setMessage("Nothing can be bought here.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void handleAppExit(Activity activity, View container) {
        activity.finish();
    }

    public void showAboutUs(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("Version " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
