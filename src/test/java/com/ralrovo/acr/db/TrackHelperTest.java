/*
 * Checks that TrackHelper's singleton stores each tracked number once, lists the numbers in a
 * fixed order and clears them, with every operation reporting its list through
 * onTrackFiltersLoaded from background work. One AtomicReference is shared by all calls: await
 * idles the main looper until the listener fills it, then empties it. Each operation must
 * therefore be awaited before the next one starts, or a later await could pick up an earlier list.
 */
package com.ralrovo.acr.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ralrovo.acr.interfaces.TrackNumberListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackHelperTest {

    /** Runs the main looper until the helper's background task has reported its list. */
    static List<TrackHistoryFilter> await(AtomicReference<List<TrackHistoryFilter>> result) throws InterruptedException {
        // Sleeps before idling, for up to 500 rounds of about 10 ms, so the background task has
        // time to post its report to the main looper.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getAndSet(null) empties the slot, so the next await waits for a fresh report instead of
        // returning this one again.
        List<TrackHistoryFilter> list = result.getAndSet(null);
        if (list == null) throw new AssertionError("no result");
        return list;
    }

    static TrackHistoryFilter number(String number) {
        TrackHistoryFilter filter = new TrackHistoryFilter();
        filter.setContactNumber(number);
        // Every entry gets the same date and time strings, so only the number tells the entries
        // apart.
        filter.setCreatedDate("16/12/2026");
        filter.setCreatedTime("10:00");
        return filter;
    }

    @Test
    public void storesEachNumberOnceNewestFirstAndClears() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AtomicReference<List<TrackHistoryFilter>> result = new AtomicReference<>();
        TrackNumberListener listener = new TrackNumberListener() {
            @Override public void onNumberTracked(String number) { }
            @Override public void onTrackFiltersLoaded(List<TrackHistoryFilter> list) { result.set(list); }
        };
        TrackHelper helper = TrackHelper.getInstance();
        helper.insert(context, number("9876543210"), listener);
        await(result);
        helper.insert(context, number("9123456780"), listener);
        await(result);
        // Re-inserting the first number still reports two entries. The later listing keeps
        // 9123456780 first, so the duplicate neither adds a row nor moves ahead of it.
        helper.insert(context, number("9876543210"), listener);
        assertEquals(2, await(result).size());

        helper.getAll(context, listener);
        List<TrackHistoryFilter> all = await(result);
        assertEquals("9123456780", all.get(0).getContactNumber());
        assertEquals("9876543210", all.get(1).getContactNumber());

        helper.clearAll(context, listener);
        // clearAll's report is awaited only to drain the slot before getAll reports the emptied
        // list.
        await(result);
        helper.getAll(context, listener);
        assertEquals(0, await(result).size());
    }
}
