/*
 * Receives the outcome of the interstitial request started in DfpInterstitial.load and writes it
 * back into that owner's fields. On success it stores the ad, attaches a full-screen callback,
 * sets isLoaded, bumps the loaded counter, notifies listener and adLoadCallback where set, and
 * logs a loaded event. On failure it bumps the failed counter, passes the error message and code
 * to those same two callbacks, and clears the shared load state.
 */
package app.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    final DfpInterstitial owner;
    final Context context;

    InterstitialLoadCallback(DfpInterstitial owner, Context context) {
        this.owner = owner;
        this.context = context;
    }


    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        owner.interstitialAd = interstitialAd;
        // Ties display to the impression timer: showing logs a displayed event and starts the
        // timer, and dismissal cancels it and logs a closed event.
        owner.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The timer starts at display, so an ad closed within 1100 ms of showing logs no
                // impression.
                if (owner.timer != null) {
                    owner.timer.cancel();
                }
                owner.logEvent(context, "ad_interstitial_closed",
                        "dfp",
                        owner.adProfileModel == null ? "" : owner.adProfileModel.I(),
                        owner.adProfileModel.H());
                super.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                owner.logEvent(context, "ad_interstitial_displayed",
                        "dfp",
                        owner.adProfileModel == null ? "" : owner.adProfileModel.I(),
                        owner.adProfileModel.H());
                owner.startImpressionTimer();
                super.onAdShowedFullScreenContent();
            }
        });
        // Set after the callback is attached, so show can only present an ad already wired for
        // display logging.
        owner.isLoaded = true;
        AdPrefs.getCounters().setLoadedCount(AdPrefs.getCounters().getLoadedCount() + 1);

        Logger.info(DfpInterstitial.TAG, "Interstitial ready");
        if (owner.listener != null) {
            // The listener receives null on success and the error message on failure, while
            // adLoadCallback gets onSuccess or the numeric error code.
            owner.listener.onLoaded(null);
        }

        if (owner.adLoadCallback != null) {
            owner.adLoadCallback.onSuccess();
        }

        owner.logEvent(context, "ad_interstitial_loaded",
                "dfp",
                owner.adProfileModel == null ? "" : owner.adProfileModel.I(),
                owner.adProfileModel.H());
        super.onAdLoaded(interstitialAd);
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        AdPrefs.getCounters().setFailedCount(AdPrefs.getCounters().getFailedCount() + 1);
        Logger.error(DfpInterstitial.TAG, "An errorcode : " + loadAdError.getMessage());
        if (owner.listener != null) {
            owner.listener.onFailed(loadAdError.getMessage());
        }

        if (owner.adLoadCallback != null) {
            owner.adLoadCallback.onFailure(loadAdError.getCode());
        }

        // In this callback, only the failure path writes the shared load state; success leaves it
        // as it was.
        AdPrefs.getLoadState().setLoaded(false);

        owner.logEvent(context, "ad_interstitial_failed",
                "dfp",
                owner.adProfileModel == null ? "" : owner.adProfileModel.I(),
                owner.adProfileModel.H());
        super.onAdFailedToLoad(loadAdError);
    }
}
