/*
 * Covers HomePageActivity's four recording tabs: all at position 0, favourite at 1, incoming at 2
 * and outgoing at 3. record writes empty files whose names carry the time, number, call type, note
 * and favourite flag between marker tokens. start builds the home page, whose tabs load those
 * files in the background, so await idles the main looper in 50 ms steps until the expected rows
 * appear. rows reads the visible list children and marks any row without a number view as an ad.
 * Before each test, setUp grants permissions and resets static state; tearDown closes the home
 * page if the test left it open.
 */
package com.ralrovo.acr.fragments;

import static com.ralrovo.acr.Recordings.grantAll;
import static com.ralrovo.acr.Recordings.list;
import static com.ralrovo.acr.Recordings.page;
import static com.ralrovo.acr.Recordings.reset;
import static com.ralrovo.acr.Recordings.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.FetchData;
import com.ralrovo.acr.utils.RecordingList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J1, J2, J4, J5: the four recording tabs of HomePageActivity over files in the recordings folder.
 * A is incoming with the note "hello", B and C outgoing, C a favourite; C is the newest.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTabsTest {

    /**
     * The month argument is zero-based. record adds whole minutes to this time, so C, ten minutes
     * later, is shown as 10:25 AM.
     */
    private static final long T0 = new GregorianCalendar(2026, 11, 16, 10, 15).getTimeInMillis();

    private Application app;
    private ActivityController<HomePageActivity> controller;
    private HomePageActivity home;
    /**
     * Set by threeRecordings; the favourite test replaces b's file under a new name and then
     * restores it.
     */
    private File a, b, c;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        grantAll(app);
        reset(RecordingList.class, FetchData.class);
        // A static flag would otherwise carry over from an earlier test.
        AppUtils.recordingsChanged = false;
    }

    @After
    public void tearDown() {
        // controller is null when a test has already closed the page itself, as the favourite test
        // does before it runs the held deletion.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A recording file named as AppUtils.buildRecordingName names them. */
    private File record(String number, String type, String note, String flag, int minutes) throws Exception {
        File folder = AppUtils.getRecordingsDirectory(app);
        folder.mkdirs();
        // minutes * 60000L is computed as a long; for example, 5 minutes adds 300000 ms to T0.
        File file = new File(folder, "call-recorder-1-TP1" + (T0 + minutes * 60000L) + "TP2TP3" + number
                + "TP4" + type + "TP5" + note + "TP6" + flag + "TP7.amr");
        assertTrue(file.createNewFile());
        return file;
    }

    private void threeRecordings() throws Exception {
        // A is the only file with a note and C the only one with the flag set to 1, which puts C
        // in the favourite tab.
        a = record("5550001", "incomming", "hello", "0", 0);
        b = record("5551234", "outgoing", "", "0", 5);
        c = record("5559876", "outgoing", "", "1", 10);
    }

    private void start() {
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, each a 10 ms sleep plus 50 ms of looper time, so delayed posts are run
        // as well as immediate ones.
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out waiting for " + what);
    }

    private void selectTab(int position) {
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        // Lets the pager's scroll end: the pages it then drops rebuild the menu (search view).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The rows the list shows: the number of each recording row, "ad" for an ad row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A hidden list counts as empty, so a list swapped for the no-data view gives no rows.
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Ad rows have no R.id.number view.
            rows.add(row.findViewById(R.id.number) == null ? "ad" : text(row, R.id.number));
        }
        return rows;
    }

    private void awaitRows(Class<? extends Fragment> type, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        try {
            // The exception is caught only to add the rows actually shown to the failure message.
            await(type.getSimpleName() + " rows " + want, () -> want.equals(rows(list(home, type))));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown " + rows(list(home, type)));
        }
    }

    private View row(Class<? extends Fragment> type, int position) {
        ListView list = list(home, type);
        // getChildAt indexes the visible children, so the adapter position is offset by the first
        // visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void tabsListTheirRecordings() throws Exception {
        threeRecordings();
        start();

        // Newest first, with an ad row after the second recording.
        awaitRows(RecordingListFragment.class, "5559876", "5551234", "ad", "5550001");
        View newest = row(RecordingListFragment.class, 0);
        // tv_duration holds the date in this row; it is awaited because it is filled in after the
        // row appears.
        await("date and time", () -> text(newest, R.id.tv_duration).equals("16-12-2026"));
        assertEquals("10:25 AM", text(newest, R.id.tv_time));
        // Row 3 is A, since the ad takes row 2; tv_location shows its note.
        assertEquals("hello", text(row(RecordingListFragment.class, 3), R.id.tv_location));

        selectTab(2);
        awaitRows(IncomingFragment.class, "5550001");
        selectTab(3);
        // With two recordings, the ad row still follows the second one even though it ends the
        // list.
        awaitRows(OutgoingFragment.class, "5559876", "5551234", "ad");
        selectTab(1);
        awaitRows(FavoriteFragment.class, "5559876");

        // A pull to refresh without the contacts permission loads nothing, and its spinner stops.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        pull(IncomingFragment.class);
        selectTab(3);
        pull(OutgoingFragment.class);
    }

    /** A pull to refresh on the tab: its spinner must stop again. */
    private void pull(Class<? extends Fragment> type) {
        SwipeRefreshLayout swipe = page(home, type).findViewById(R.id.swipe_container);
        // The spinner is set on by hand and onRefresh is called directly, in place of a swipe
        // gesture.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) tab(type)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(type.getSimpleName(), swipe.isRefreshing());
    }

    @Test
    public void folderWithoutDatedRecordingsShowsNoData() throws Exception {
        File folder = AppUtils.getRecordingsDirectory(app);
        folder.mkdirs();
        // A name without the TP1..TP2 time is left out of the list.
        assertTrue(new File(folder, "call-recorder-1-TP3" + "5550001TP4outgoingTP5TP60TP7.amr").createNewFile());
        start();
        View page = page(home, RecordingListFragment.class);
        // Awaited because the tab decides on its no-data view only after the background load.
        await("no data", () -> page.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.play_file_list).getVisibility());
    }

    private MenuItem searchItem() {
        // Idles first so the toolbar menu and its search item exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // Expanding the item brings up the search view before any query is typed.
        item.expandActionView();
        return item;
    }

    @Test
    public void searchFiltersTheShownTab() throws Exception {
        threeRecordings();
        start();
        awaitRows(RecordingListFragment.class, "5559876", "5551234", "ad", "5550001");

        MenuItem item = searchItem();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("123", false);
        // "123" matches only B's number.
        awaitRows(RecordingListFragment.class, "5551234");
        search.setQuery("hel", false);
        // "hel" matches A's note, so the search looks at notes as well as numbers.
        awaitRows(RecordingListFragment.class, "5550001");
        search.setQuery("", false);
        // An empty query brings back every row and the ad.
        awaitRows(RecordingListFragment.class, "5559876", "5551234", "ad", "5550001");
        search.setQuery("123", false);
        awaitRows(RecordingListFragment.class, "5551234");
        // Collapsing the search after a non-empty query also restores the full list.
        item.collapseActionView();
        awaitRows(RecordingListFragment.class, "5559876", "5551234", "ad", "5550001");

        selectTab(3);
        awaitRows(OutgoingFragment.class, "5559876", "5551234", "ad");
        ((SearchView) searchItem().getActionView()).setQuery("987", false);
        awaitRows(OutgoingFragment.class, "5559876");
    }

    @Test
    public void favouriteStarTogglesTheFlagAndTheFavouriteTab() throws Exception {
        threeRecordings();
        start();
        awaitRows(RecordingListFragment.class, "5559876", "5551234", "ad", "5550001");
        List<Intent> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Catches the local broadcast a star tap is expected to send.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("fav-frag-refresh"));

        // Row 1 of the all tab is B.
        View star = row(RecordingListFragment.class, 1).findViewById(R.id.fav);
        star.performClick();
        // Starring renames the file with the flag segment changed from 0 to 1, so b's old name no
        // longer exists.
        File starred = new File(b.getPath().replace("TP60TP7", "TP61TP7"));
        assertTrue(starred.exists());
        assertFalse(b.exists());
        // Constant states are compared because every getDrawable call returns a new drawable
        // object.
        assertEquals(app.getDrawable(R.drawable.ic_favourite_selected).getConstantState(),
                star.getBackground().getConstantState());
        await("broadcast", () -> broadcasts.size() == 1);
        // The favourite tab now lists C and B, followed by an ad row.
        awaitRows(FavoriteFragment.class, "5559876", "5551234", "ad");

        // A second tap renames the file back and sends a second broadcast.
        star.performClick();
        assertTrue(b.exists());
        assertEquals(app.getDrawable(R.drawable.ic_favourite).getConstantState(),
                star.getBackground().getConstantState());
        awaitRows(FavoriteFragment.class, "5559876");
        assertEquals(2, broadcasts.size());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        // C deleted from the favourite tab; its work is held until the home page has closed.
        ListView favourites = list(home, FavoriteFragment.class);
        // A long press on C, then delete from the action mode, which asks for confirmation.
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, favourites.getChildAt(0), 0, 0);
        tab(FavoriteFragment.class).getActionMode().getMenu().performIdentifierAction(R.id.delete_item, 0);
        List<Runnable> deletion = new ArrayList<>();
        // Captures the AsyncTask work instead of running it, so the deletion can be held until
        // after the page closes.
        ShadowPausedAsyncTask.overrideExecutor(deletion::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Restores the usual executor before any other AsyncTask is started.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(1, deletion.size());
        // The page is closed before the held work runs, and the file must still be deleted without
        // a live screen.
        controller.pause().stop().destroy();
        controller = null;
        deletion.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(c.exists());
    }

    private <T extends Fragment> T tab(Class<T> type) {
        // Returns the first attached fragment of the requested class.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Long-presses row 0, then taps row 1; returns the action mode. */
    private ActionMode selectNewestTwo() {
        ListView list = list(home, RecordingListFragment.class);
        // Calls the long-click listener directly, in place of a real long press.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActionMode mode = tab(RecordingListFragment.class).getActionMode();
        assertEquals("1 Selected", mode.getTitle().toString());
        // Row 1 is B; the title counts the selected rows.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("2 Selected", mode.getTitle().toString());
        return mode;
    }

    @Test
    public void selectAllCountsOnlyRecordingRowsAndDeleteNeedsOne() throws Exception {
        threeRecordings();
        start();
        awaitRows(RecordingListFragment.class, "5559876", "5551234", "ad", "5550001");

        ActionMode mode = selectNewestTwo();
        CheckBox all = (CheckBox) mode.getMenu().findItem(R.id.select_all).getActionView();
        all.performClick();
        // Select all counts three, not four: the ad row is not selectable.
        assertEquals("3 Selected", mode.getTitle().toString());
        all.performClick();
        // A second tap clears the whole selection.
        assertEquals("0 Selected", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.delete_item, 0);
        // Delete with nothing selected only shows a toast, and every file stays.
        assertEquals("No Item Selected", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists() && b.exists() && c.exists());
    }

    @Test
    public void selectedRecordingsAreSharedOrDeleted() throws Exception {
        threeRecordings();
        start();
        awaitRows(RecordingListFragment.class, "5559876", "5551234", "ad", "5550001");

        // Empties the queue so the share chooser is the first intent read afterwards.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops what the home screen started itself (the overlay settings)
        }
        selectNewestTwo().getMenu().performIdentifierAction(R.id.action_share, 0);
        List<Intent> started = new ArrayList<>();
        // The chooser is started after background work, so intents are collected until one
        // arrives.
        await("share", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) started.add(next);
            return !started.isEmpty();
        });
        Intent chooser = started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The files are shared in row order: C, then B.
        assertEquals(Arrays.asList(Uri.fromFile(c), Uri.fromFile(b)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        selectNewestTwo().getMenu().performIdentifierAction(R.id.delete_item, 0);
        // Confirming deletes C and B, and only A's row is left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows(RecordingListFragment.class, "5550001");
        assertFalse(b.exists());
        assertFalse(c.exists());
        assertTrue(a.exists());
    }
}
