/*
 * Exercises the number lookup screen, MobileLocatorActivity, opened through the home page's drawer
 * entry. openFromDrawer builds the home page, clicks the entry and builds the locator from the
 * intent that click queued. await idles the main looper because the tracked-number history is
 * loaded and saved off the main thread. The first test covers input validation, the progress
 * dialog, the history list, the six-second search timeout and clearing the history. The second
 * serves a call log from an in-memory provider to check that a number picked in CallLogActivity
 * fills the input without starting a lookup. The third checks validation from the keyboard's
 * search action.
 */
package com.ralrovo.acr.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.CallLogActivity;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.activities.MobileLocatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The number lookup (issue 6 J1), opened from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets the history's background tasks report to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks before every round, for up to 500 rounds of 10 ms plus an idle, then asserts so
        // that a timeout fails with a message instead of passing silently.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private MobileLocatorActivity openFromDrawer() throws InterruptedException {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.layoutMobileLoc).performClick();
        Intent started;
        // The home page may have queued other activities first; those intents are skipped until
        // the locator's intent comes out of the queue.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !MobileLocatorActivity.class.getName().equals(started.getComponent().getClassName()));
        MobileLocatorActivity locator = Robolectric.buildActivity(MobileLocatorActivity.class, started).setup().get();
        // Waits until the view holding tv_no_history has been inflated into the locator's layout.
        await(() -> locator.findViewById(R.id.tv_no_history) != null);
        return locator;
    }

    private static int rows(MobileLocatorActivity a) {
        // Counts through the adapter rather than the visible children, so rows scrolled off screen
        // still count.
        return ((ListView) a.findViewById(R.id.listViewResult)).getAdapter().getCount();
    }

    private static View row(MobileLocatorActivity a, int position) {
        ListView list = a.findViewById(R.id.listViewResult);
        // Asks the adapter for a new row view; clicks on it reach whatever listeners the adapter
        // set while building it.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowNumber(MobileLocatorActivity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.iv_number)).getText().toString();
    }

    private static void track(MobileLocatorActivity a, String number) {
        ((EditText) a.findViewById(R.id.et_number)).setText(number);
        // Typing a number and tapping the track button, the same path a user takes.
        a.findViewById(R.id.btn_track).performClick();
    }

    @Test
    public void tracksNumbersKeepsHistoryAndClearsIt() throws Exception {
        MobileLocatorActivity locator = openFromDrawer();
        View noHistory = locator.findViewById(R.id.tv_no_history);
        // A fresh history shows the placeholder and an empty list.
        await(() -> noHistory.getVisibility() == View.VISIBLE && rows(locator) == 0);

        EditText input = locator.findViewById(R.id.et_number);
        Dialog before = ShadowDialog.getLatestDialog();
        track(locator, "12345");
        assertEquals(app.getString(R.string.error_valid_number_10), String.valueOf(input.getError()));
        // A five-digit number sets the ten-digit error and opens no dialog: the latest dialog is
        // still the one recorded before the tap.
        assertSame(before, ShadowDialog.getLatestDialog());

        track(locator, "9876543210");
        // A valid number shows a progress dialog and is added to the history before any answer
        // comes back.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> rows(locator) == 1);
        assertEquals("9876543210", rowNumber(locator, 0));
        String dateTime = ((TextView) row(locator, 0).findViewById(R.id.iv_date)).getText().toString();
        // The row shows the date as dd-dd-dddd and the time with seconds, joined by " | ".
        assertTrue(dateTime, dateTime.matches("\\d\\d-\\d\\d-\\d{4} \\| \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, noHistory.getVisibility());

        // The lookup server never answers; the fragment's own timeout ends the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds of looper time passes the timeout, which shows this toast and dismisses the
        // progress dialog.
        assertEquals("Try again after some time", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());

        track(locator, "9123456780");
        await(() -> rows(locator) == 2);
        // The newer number is listed in row 0.
        assertEquals("9123456780", rowNumber(locator, 0));
        // Lets this search time out as well, so its dialog is closed before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // Tapping a row tracks that number again; it is stored once.
        row(locator, 0).findViewById(R.id.layoutTrack).performClick();
        // Tapping a row puts its number into the input and starts a new lookup with its own
        // dialog.
        assertEquals(rowNumber(locator, 0), input.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The timeout dismisses that dialog; the history still holds two rows, as the reopened
        // screen shows below.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Left within the six seconds, the timeout goes with the screen.
        ActivityController<MobileLocatorActivity> left = Robolectric.buildActivity(MobileLocatorActivity.class).setup();
        track(left.get(), "9123456780");
        // The screen is destroyed before its timeout is due; the idle that follows must then run
        // without failing.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // Opened again, the history lists the newest number first.
        MobileLocatorActivity again = openFromDrawer();
        // The history survives the destroyed screens, and the repeat of 9123456780 from the closed
        // screen did not add a third row.
        await(() -> rows(again) == 2);
        assertEquals("9123456780", rowNumber(again, 0));
        assertEquals("9876543210", rowNumber(again, 1));

        again.findViewById(R.id.rl_clear_history).performClick();
        // Clearing first asks for confirmation in an AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.are_you_sure_want_to_clear_history),
                shadowOf(confirm).getMessage().toString());
        // Confirming empties the list, shows the placeholder again and hides the clear button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows(again) == 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_no_history).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.rl_clear_history).getVisibility());
    }

    @Test
    public void callLogPutsTheTappedNumberInTheInputWithoutTracking() throws Exception {
        // Registers the in-memory provider under the call log authority, so the app's queries on
        // CallLog.Calls.CONTENT_URI reach this table.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        long now = System.currentTimeMillis();
        // Three calls, one number twice; the call log lists all three rows, so the calls are not
        // merged by number.
        call("9876543210", null, now - 3000);
        call("9876543210", null, now - 2000);
        call("9123456780", "Asha", now - 1000);
        MobileLocatorActivity locator = openFromDrawer();
        EditText input = locator.findViewById(R.id.et_number);
        // A partial number, so the test can tell whether a result replaces the input or leaves it
        // alone.
        input.setText("98765");
        Dialog before = ShadowDialog.getLatestDialog();

        // Refused the call log, the screen closes with nothing.
        CallLogActivity refused = returnFromCallLog(locator, callLog -> {
            ShadowActivity.PermissionsRequest asked = shadowOf(callLog).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG}, asked.requestedPermissions);
            // The denial is fed back through the activity's own permission callback, as the system
            // would deliver it.
            callLog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
        });
        // Closing with RESULT_CANCELED leaves the typed text untouched.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals("98765", input.getText().toString());

        // Once the permission is granted, the call log lists the calls newest first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        returnFromCallLog(locator, callLog -> {
            ListView list = callLog.findViewById(R.id.lv_call_log);
            assertEquals(3, list.getAdapter().getCount());
            View newest = list.getAdapter().getView(0, null, list);
            assertEquals("9123456780", ((TextView) newest.findViewById(android.R.id.text1)).getText().toString());
            String details = ((TextView) newest.findViewById(android.R.id.text2)).getText().toString();
            // The second line joins the cached name, the date and the time with " | ".
            assertTrue(details, details.matches("Asha \\| \\d\\d-\\d\\d-\\d{4} \\| \\d\\d:\\d\\d:\\d\\d"));
            View second = list.getAdapter().getView(1, null, list);
            assertEquals("9876543210", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
            // Picks the older number, shown in row 1.
            list.performItemClick(second, 1, 0);
        });
        assertEquals("9876543210", input.getText().toString());
        // The cursor is placed after the picked number's ten characters.
        assertEquals(10, input.getSelectionStart());

        // Back closes the call log without a pick, and the input keeps the earlier choice.
        returnFromCallLog(locator, CallLogActivity::onBackPressed);
        assertEquals("9876543210", input.getText().toString());
        // Gives any background work a moment and idles: no number was tracked and no dialog
        // opened, so picking never starts a lookup.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(locator));
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** Opens the call log from the lookup, lets the user act there, and hands its result back. */
    private CallLogActivity returnFromCallLog(MobileLocatorActivity locator, Consumer<CallLogActivity> user) {
        // The button starts the call log for a result; the shadow keeps that request instead of
        // launching it.
        locator.findViewById(R.id.img_btn_call_log).performClick();
        Intent started = shadowOf(locator).getNextStartedActivityForResult().intent;
        CallLogActivity callLog = Robolectric.buildActivity(CallLogActivity.class, started).setup().get();
        user.accept(callLog);
        // The user's action must finish the call log, or there would be no result to hand back.
        assertTrue(callLog.isFinishing());
        // Delivers the call log's result code and intent to the locator as if the system returned
        // them.
        shadowOf(locator).receiveResult(started, shadowOf(callLog).getResultCode(), shadowOf(callLog).getResultIntent());
        return callLog;
    }

    private void call(String number, String name, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.DATE, date);
        // Goes through the resolver, so rows reach CallLogProvider only after setupContentProvider
        // has registered it.
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** The phone's call log: its rows in an in-memory table, queried as asked. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Created in onCreate and held for the provider's life; every query and insert goes to its
         * single table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) makes an in-memory database that lasts only as long as this object. The
            // column names are the values of the CallLog.Calls constants used in call, so the
            // inserted values land in the right columns.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored; the caller's projection, selection, arguments and sort order are
            // passed straight to the table, with no grouping.
            return db.query("calls", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given uri.
            return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void blankOrShortNumbersAreRefusedFromKeyboardToo() throws Exception {
        MobileLocatorActivity locator = openFromDrawer();
        EditText input = locator.findViewById(R.id.et_number);
        Dialog before = ShadowDialog.getLatestDialog();

        // The search key with an empty input gives the blank-number error.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.error_valid_number_blank), String.valueOf(input.getError()));

        // Eight characters, one of them a space, give the ten-digit error.
        input.setText("98765 43");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.error_valid_number_10), String.valueOf(input.getError()));

        // Neither keyboard attempt stored a number or opened a dialog.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(locator));
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
