// Stand-in for the ad engine's ad handler. No ads are served: the ad views are empty, no
// full-screen ad loads and nothing is for sale.
package engine.app.adshandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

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

    public View getBannerView(Activity activity) {
        return new View(activity);
    }

    public View getBannerView(Activity activity, OnBannerAdsIdLoaded listener) {
        View view = new View(activity);
        listener.onBannerAdFailed();
        return view;
    }

    public View getBannerAd(Activity activity) {
        return new View(activity);
    }

    public View getNativeAd(Activity activity) {
        return new View(activity);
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

    public void openInAppPage(Activity activity, String from) {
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
