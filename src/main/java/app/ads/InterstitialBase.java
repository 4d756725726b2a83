package app.ads;

import android.content.Context;

import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.stats.StatsReceiver;

/**
 * Base of the interstitial loaders: the state they share and the stats hand-off.
 */
public abstract class InterstitialBase {
    protected Context context;
    protected AdProfileModel adProfileModel;
    protected AdLoadCallback listener;
    protected AdLoadCallback adLoadCallback;
    protected TargetingSource targetingSource;

    public abstract void load(Context context);

    public abstract boolean show();

    public abstract void release();

    public abstract boolean isRewarded();

    public abstract void cancelTimer();

    public void logEvent(Context context, String event, String provider, String adUnit, String extra) {
        StatsReceiver.c(context, adProfileModel, event, provider, adUnit, extra);
    }
}
