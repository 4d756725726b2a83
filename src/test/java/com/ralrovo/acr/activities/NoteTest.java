/*
 * Robolectric tests that drive the home page's recording list, the number-edit dialog, the note
 * screen and the launch path from the "recording done" notification. They work on recordings that
 * setUp writes to disk. Each test that reaches the home page keeps its ActivityController in a
 * shared field, which tearDown winds down. A MediaPlayer create listener collects every player the
 * app makes, so playback is checked through the player's shadow. An edited number and a saved note
 * both show up as renamed files, so the tests assert on paths on disk first and then wait for the
 * list rows to follow.
 */
package com.ralrovo.acr.activities;

import static com.ralrovo.acr.Recordings.grantAll;
import static com.ralrovo.acr.Recordings.list;
import static com.ralrovo.acr.Recordings.next;
import static com.ralrovo.acr.Recordings.numbers;
import static com.ralrovo.acr.Recordings.record;
import static com.ralrovo.acr.Recordings.reset;
import static com.ralrovo.acr.Recordings.row;
import static com.ralrovo.acr.Recordings.text;
import static com.ralrovo.acr.Recordings.tick;
import static com.ralrovo.acr.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.engine.TransLaunchFullAdsActivity;
import com.ralrovo.acr.fragments.RecordingListFragment;
import com.ralrovo.acr.receiver.OutgoingReceiver;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.FetchData;
import com.ralrovo.acr.utils.Prefs;
import com.ralrovo.acr.utils.RecordingList;

import engine.app.fcm.GCMPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J6: a recording's number is edited from its row. J7: a note is added with AddNoteActivity, and
 * the "recording done" notification opens the player through the splash and the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    private Application app;
    /**
     * Filled by the ShadowMediaPlayer create listener in creation order, so the last entry is the
     * player the app made most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by startHome or by the notification test. It stays null when a test never builds the
     * home page, and tearDown checks for that.
     */
    private ActivityController<HomePageActivity> controller;
    private HomePageActivity home;
    /**
     * a is an incoming call from 5550001 and b an outgoing call from 5550002; rows are found by
     * these numbers.
     */
    private File a;
    private File b;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        grantAll(app);
        // reset is called on both classes and the recordingsChanged flag is cleared, so each test
        // starts from the files made here rather than from state an earlier test left.
        reset(RecordingList.class, FetchData.class);
        AppUtils.recordingsChanged = false;
        // Registered before any activity starts, so no player the app creates is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        a = record(app, "5550001", OutgoingReceiver.incomingCallType);
        b = record(app, "5550002", OutgoingReceiver.outgoingCallType);
    }

    @After
    public void tearDown() {
        // Takes the home page through pause, stop and destroy, so the next test does not begin
        // with it still live.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void editedNumberRenamesTheRecording() throws Exception {
        // Its number's digit also stands in the name's prefix and time.
        File c = record(app, "1", OutgoingReceiver.outgoingCallType);
        startHome();
        ListView all = list(home, RecordingListFragment.class);
        // A tap on the row's number area opens the edit dialog, and its field starts with the
        // current number.
        row(all, "5550001").findViewById(R.id.ll_number).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText number = dialog.findViewById(R.id.etNumber);
        assertEquals("5550001", number.getText().toString());

        // Saving renames a's file in place: the old path disappears, and the new path differs only
        // in the number between the TP3 and TP4 markers.
        number.setText("5557777");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick();
        assertFalse(a.exists());
        assertTrue(new File(a.getPath().replace("TP35550001TP4", "TP35557777TP4")).exists());
        // The list refills after the file changes, so the check is retried until it holds the new
        // number and no longer holds 5550001.
        waitFor(() -> numbers(all).equals(Arrays.asList("1", "5550002", "5557777")));

        row(all, "1").findViewById(R.id.ll_number).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etNumber)).setText("5558888");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick();
        // The match keeps its TP3 and TP4 markers so that only the number segment changes; a plain
        // replace of "1" would also touch the other 1s in c's path.
        assertTrue(new File(c.getPath().replace("TP31TP4", "TP35558888TP4")).exists());
    }

    @Test
    public void noteRenamesTheRecordingAndItsRowShowsIt() {
        startHome();
        ListView all = list(home, RecordingListFragment.class);
        View rowA = row(all, "5550001");
        // The item click starts CallPlayerActivity, and the test builds it from the intent queued
        // on the application shadow.
        all.performItemClick(rowA, all.getPositionForView(rowA), 0);
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView details = player.findViewById(R.id.rv_call_details);
        // The detail rows fill in after setup, so the note button is reached only once the first
        // row exists.
        waitFor(() -> details.getChildCount() > 0);
        details.getChildAt(0).findViewById(R.id.recording_note).performClick();
        // Pausing home stands for the user leaving for the note screen, so the resume below
        // replays the return.
        controller.pause();

        AddNoteActivity note = Robolectric.buildActivity(AddNoteActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditText text = note.findViewById(R.id.et_note);
        // A recording with no note opens with an empty field.
        assertEquals("", text.getText().toString());
        text.setText("hello");
        note.findViewById(R.id.btn_save).performClick();
        // The note text fills the empty TP5TP6 segment of the name, so a's old path no longer
        // exists.
        File noted = new File(a.getPath().replace("TP5TP6", "TP5helloTP6"));
        assertTrue(noted.exists());
        assertFalse(a.exists());
        assertTrue(note.isFinishing());
        // The result carries the renamed path under PARAM_FILE_PATH, so the caller can follow the
        // file.
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertEquals(noted.getPath(), shadowOf(note).getResultIntent().getStringExtra("PARAM_FILE_PATH"));

        // Back on the list, the All tab rescans and the row shows the note.
        controller.resume();
        waitFor(() -> "hello".equals(text(row(all, "5550001"), R.id.tv_location)));

        // Opened again, the note is there to edit.
        Intent again = new Intent(app, AddNoteActivity.class).putExtra("PARAM_FILE_PATH", noted.getPath());
        // The intent carries only the renamed path, so the field's "hello" must come from the file
        // name.
        note = Robolectric.buildActivity(AddNoteActivity.class, again).setup().get();
        assertEquals("hello", ((EditText) note.findViewById(R.id.et_note)).getText().toString());
    }

    @Test
    public void notificationOpensThePlayerOnceThroughSplashAndHome() {
        // These prefs set the state of a returning user who has already granted permissions and is
        // past the first run.
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSIONS", true);
        new GCMPreferences(app).setFirstTime(false);
        // The extras the "recording done" notification sends (CallRecordService).
        Intent tap = new Intent(app, AppNotificationActivity.class)
                .putExtra("PARAM_FILE_PATH", b.getPath())
                .putExtra("PARAM_FROM_NOTI", true)
                .putExtra("PARAM_FILE_TYPE", "PARAM_FILE_PLAYER");
        // AppNotificationActivity only relays: it finishes during setup and starts the splash.
        assertTrue(Robolectric.buildActivity(AppNotificationActivity.class, tap).setup().get().isFinishing());
        Intent splash = next(app, SplashActivityV3.class);
        // Both flags must be set, so the splash opens in a fresh task and does not stack on what
        // was open.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                splash.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        Robolectric.buildActivity(SplashActivityV3.class, splash).setup();
        // Ten seconds of main-looper time lets the splash's delayed work run before its next start
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The chain runs splash, then TransLaunchFullAdsActivity, then HomePageActivity, each
        // built from the intent the one before it started.
        Robolectric.buildActivity(TransLaunchFullAdsActivity.class, next(app, TransLaunchFullAdsActivity.class)).setup();
        controller = Robolectric.buildActivity(HomePageActivity.class, next(app, HomePageActivity.class)).setup();
        home = controller.get();

        // The home page, not the splash, opens the player, and it carries b's path from the
        // notification.
        Intent open = next(app, CallPlayerActivity.class);
        assertEquals(b.getPath(), open.getStringExtra("PARAM_FILE_PATH"));
        Robolectric.buildActivity(CallPlayerActivity.class, open).setup();
        // The last player created must be playing before its data source is compared with b.
        waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        ShadowMediaPlayer shadow = Shadow.extract(players.get(players.size() - 1));
        assertEquals(DataSource.toDataSource(b.getPath()), shadow.getDataSource());

        // Once the list has loaded, nothing else has opened the player.
        row(list(home, RecordingListFragment.class), "5550002");
        // getNextStartedActivity drains the queue, so a second start of the player would be caught
        // here.
        assertNoOtherPlayer();
    }

    /**
     * Removes every activity start still queued on the application and fails if any of them names
     * CallPlayerActivity; a start with no component counts as some other activity.
     */
    private void assertNoOtherPlayer() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(CallPlayerActivity.class.getName().equals(started.getComponent() == null
                    ? null : started.getComponent().getClassName()));
        }
    }

    /**
     * Builds HomePageActivity with a default intent and keeps the controller, which the note test
     * pauses and resumes and tearDown destroys.
     */
    private void startHome() {
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
    }
}
