/*
 * Requests and shows one Ad Manager interstitial through the Google Mobile Ads SDK. load builds a
 * request from two sources: key/value targeting pairs, URL-encoded into an AdMob network-extras
 * bundle, and comma-separated keywords. It hands the request an InterstitialLoadCallback, which
 * stores the ad and sets isLoaded on this object. show displays the ad only when both of those are
 * set. Once the ad is on screen, the callback starts a timer whose finish logs an impression, and
 * a dismissal cancels that timer.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.calldorado.CalldoradoApplication;
import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.stats.StatsReceiver;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DfpInterstitial extends InterstitialBase {
    final static String TAG = "biK";

    /**
     * Cleared at the start of each load and set true only by InterstitialLoadCallback.onAdLoaded;
     * show needs it together with a non-null interstitialAd.
     */
    boolean isLoaded;

    InterstitialAd interstitialAd;

    /**
     * Created anew on each display by startImpressionTimer; cancelTimer and the dismissal callback
     * cancel it so that no impression event fires.
     */
    CountDownTimer timer;

    public DfpInterstitial(Context context, AdProfileModel adProfileModel, AdLoadCallback adLoadCallback) {
        this.context = context;
        this.adProfileModel = adProfileModel;
        this.listener = adLoadCallback;
    }

    private Bundle buildTargetingBundle() {
        CalldoradoApplication.H(context).b();

        Bundle bundle = new Bundle();


        // Each value is URL-encoded as UTF-8 before it goes into the bundle, so "new york" becomes
        // "new+york"; a value that fails to encode drops only its own key.
        Hashtable<String, String> targetingData = buildTargetingMap();
        for (String key : targetingData.keySet()) {
            try {
                String data = URLEncoder.encode(targetingData.get(key), "UTF-8");
                bundle.putString(key, data);
                Logger.debug(TAG, "Tageting info: " + key + "=" + data);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        return bundle;
    }

    private Hashtable<String, String> buildTargetingMap() {
        Hashtable<String, String> targetingMap = new Hashtable<String, String>();

        List<String> targetingData = null;


        TargetingSource targetingSource = this.targetingSource;

        if (targetingSource != null) {
            targetingData = targetingSource.getTargetingData();
        }

        // A list of odd length such as [age, 30, city] yields {age=30}: the second next() throws
        // for the lone key, the catch drops it and hasNext then ends the loop. A null key or value
        // makes Hashtable throw, which skips that pair, and a repeated key keeps its last value.
        if (targetingData != null) {
            // Entries alternate between key and value
            Iterator<String> i = targetingData.iterator();
            while (i.hasNext()) {
                try {
                    String key = i.next();
                    String data = i.next();
                    targetingMap.put(key, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return targetingMap;
    }

    public void startImpressionTimer() {
        // Runs for 1100 ms with 100 ms ticks that do nothing; only onFinish acts, logging the
        // impression once the ad has stayed up that long.
        timer = new CountDownTimer(1100, 100) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                logEvent(context, "ad_interstitial_impression", "dfp",
                        adProfileModel == null ? "" : adProfileModel.I(), adProfileModel.H());
            }
        };

        timer.start();
    }

    @Override
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void release() {
        // Dropping the ad makes show return false until a later load succeeds.
        interstitialAd = null;

        System.gc();
    }

    @Override
    public boolean isRewarded() {
        return false;
    }

    @Override
    public void load(Context context) {
        this.context = context;

        // Reset first so that show refuses an ad kept from an earlier load until this request
        // succeeds.
        isLoaded = false;

        if (adProfileModel != null) {
            // L is called with either a fixed ad unit string or the current I() value, depending
            // on k(context); I() is what InterstitialAd.load receives as the ad unit below.
            if (adProfileModel.k(context)) {
                adProfileModel.L("ca-app-pub-3940256099942544/1033173712");
            } else {
                adProfileModel.L(adProfileModel.I());
            }

            Logger.debug(TAG, "adProfileModel.getAdunitID() = " + adProfileModel.I());
        }

        InterstitialLoadCallback loadCallback = new InterstitialLoadCallback(this, context);

        Bundle bundle = buildTargetingBundle();

        AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();
        AdKeywords.init(context);
        String keywordsString = AdKeywords.getKeywords(context);
        if (!TextUtils.isEmpty(keywordsString)) {
            // Split on commas without trimming, so "news,sport" adds two keywords and "news,
            // sport" adds " sport" with its leading space.
            String[] keywords = keywordsString.split(",");
            for (String keyword : keywords) {
                adRequestBuilder.addKeyword(keyword);
            }
        }

        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

        AdManagerAdRequest adRequest = adRequestBuilder.build();

        // Without a profile or an ad unit, nothing is requested, counted or logged, and no load
        // callback ever fires.
        if (adProfileModel != null && adProfileModel.I() != null) {
            Logger.debug(TAG, "loading DFP interstitial");

            InterstitialAd.load(context, adProfileModel.I(),
                    adRequest, loadCallback);

            StatsReceiver.c(context, adProfileModel, "ad_interstitial_requested",
                    "dfp",
                    adProfileModel == null ? "" : adProfileModel.I(), adProfileModel.H());

            // Counted when the request is sent; the result arrives later on
            // InterstitialLoadCallback.
            AdPrefs.getCounters().setRequestedCount(AdPrefs.getCounters().getRequestedCount() + 1);
        }
    }

    @Override
    public boolean show() {
        if (interstitialAd != null) {
            Logger.debug(TAG, "Trying to display interstitial");
            if (isLoaded) {
                Logger.debug(TAG, "Displaying loaded interstitial");
                AdPrefs.getCounters().setShownCount(AdPrefs.getCounters().getShownCount() + 1);
                // context must be the Activity given to the last load, since the cast fails for
                // any other Context.
                interstitialAd.show((Activity) context);
                return true;
            } else {
                Logger.warn(TAG, "Interstitial not loaded");
            }
        } else {
            Logger.warn(TAG, "Can't display interstitial because it is null");
        }

        return false;
    }
}
