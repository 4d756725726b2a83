/*
 * Runs the public calls of app.ads end to end under Robolectric. The first half stores three
 * events, then checks the count per event, the limited fetch, deletion by age and by list, and a
 * stored active-user timestamp read back. The second half loads an interstitial that gets no ad
 * and checks the failure message, both counters and that show refuses. It then hands a loaded ad
 * straight to InterstitialLoadCallback to show that the impression event waits for the shown
 * callback.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.calldorado.ad.data_models.AdProfileModel;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The public calls of the app.ads library part: the stats database and an interstitial load.
 * Run it with `mvn test -Dtest=AdsExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    @Test
    public void statsDatabaseAndInterstitial() {
        Context ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();

        StatsDatabase stats = StatsDatabase.getInstance(ctx);
        // The first event is 25 hours old and the other two are one second old;
        // deleteEventsOlderThan(24) below relies on that split.
        stats.insertEvent(new StatEvent(0, "ad_interstitial_requested", now - TimeUnit.HOURS.toMillis(25), "unit-1", "1.0"));
        stats.insertEvent(new StatEvent(0, "ad_interstitial_requested", now - 1000, "unit-1", "1.0"));
        stats.insertEvent(new StatEvent(0, "ad_interstitial_failed", now - 1000, "unit-1", "1.0"));
        assertEquals(3, stats.getEventCount());

        Map<String, String> counts = new HashMap<>();
        for (CountedEvent counted : stats.getCountedEvents()) {
            counts.put(counted.getEvent(), counted.getCount());
        }
        // Counts come back as strings: two requested events and one failed.
        assertEquals("2", counts.get("ad_interstitial_requested"));
        assertEquals("1", counts.get("ad_interstitial_failed"));
        // The argument caps the fetch: three events are stored and two come back.
        assertEquals(2, stats.getEvents(2).size());

        // The argument is in hours, so only the event that is 25 hours old goes, leaving 2.
        stats.deleteEventsOlderThan(24);
        assertEquals(2, stats.getEventCount());
        // Deletes exactly the events just fetched, here one, leaving 1.
        stats.deleteEvents(stats.getEvents(1));
        assertEquals(1, stats.getEventCount());

        stats.setActiveUserTimestamp(ctx, 0, now);
        assertEquals(now, stats.getActiveUserTimestamp(ctx, 0));

        AdProfileModel model = new AdProfileModel();
        model.L("/1234/interstitial");
        String[] failure = new String[1];
        DfpInterstitial interstitial = new DfpInterstitial(ctx, model, new AdLoadCallback() {
            @Override public void onLoaded(Object ad) { }
            @Override public void onFailed(String message) { failure[0] = message; }
            @Override public void onSuccess() { }
            @Override public void onFailure(int errorCode) { }
        });
        interstitial.load(ctx);
        // Runs whatever the load posted to the main looper before failure[0] is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No fill: no ads are served", failure[0]);
        assertEquals(1, AdPrefs.getCounters().getRequestedCount());
        assertEquals(1, AdPrefs.getCounters().getFailedCount());
        assertFalse(interstitial.show());

        // An ad that loads logs its impression only once it is shown.
        List<String> events = new ArrayList<>();
        // Overriding logEvent collects the event names so that the test can check which were
        // logged.
        DfpInterstitial loaded = new DfpInterstitial(ctx, model, null) {
            @Override public void logEvent(Context c, String event, String provider, String unit, String extra) { events.add(event); }
        };
        FullScreenContentCallback[] shown = new FullScreenContentCallback[1];
        new InterstitialLoadCallback(loaded, ctx).onAdLoaded(new InterstitialAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { shown[0] = callback; }
            @Override public void show(Activity activity) { }
        });
        // Two seconds of looper time pass without an impression, so neither the load nor a delay
        // after it logs one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(events.contains("ad_interstitial_impression"));
        shown[0].onAdShowedFullScreenContent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(events.contains("ad_interstitial_impression"));
    }
}
