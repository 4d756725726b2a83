/*
 * Robolectric tests of playback: inline play from the home tabs, the previous and next controls,
 * and the pause, share, note and delete actions of CallPlayerActivity. setUp writes three
 * recordings and collects every MediaPlayer the app creates. assertPlaying then scans that list to
 * require that exactly one player plays and that its data source is the expected file. Tabs are
 * switched through the TabLayout, with a tick after each switch. The player screen's controls are
 * reached through the first row of its details RecyclerView, once that row exists.
 */
package com.ralrovo.acr.activities;

import static com.ralrovo.acr.Recordings.list;
import static com.ralrovo.acr.Recordings.next;
import static com.ralrovo.acr.Recordings.numbers;
import static com.ralrovo.acr.Recordings.page;
import static com.ralrovo.acr.Recordings.record;
import static com.ralrovo.acr.Recordings.reset;
import static com.ralrovo.acr.Recordings.row;
import static com.ralrovo.acr.Recordings.tick;
import static com.ralrovo.acr.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralrovo.acr.R;
import com.ralrovo.acr.fragments.IncomingFragment;
import com.ralrovo.acr.fragments.OutgoingFragment;
import com.ralrovo.acr.fragments.RecordingListFragment;
import com.ralrovo.acr.receiver.OutgoingReceiver;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * J3: a recording plays inline in its tab and in CallPlayerActivity, whose delete removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Application app;
    /**
     * Every MediaPlayer the app creates, in order. assertPlaying scans all of them, and the player
     * tests take the last one or index 0.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<HomePageActivity> controller;
    private HomePageActivity home;
    private File a;
    private File b;
    private File c;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_MEDIA_AUDIO);
        reset(RecordingList.class, FetchData.class);
        AppUtils.recordingsChanged = false;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // a is the only incoming recording, while b, c and, in one test, d are outgoing, which
        // decides the tabs each one appears in.
        a = record(app, "5550001", OutgoingReceiver.incomingCallType);
        b = record(app, "5550002", OutgoingReceiver.outgoingCallType);
        c = record(app, "5550003", OutgoingReceiver.outgoingCallType);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void playsInlineAndInThePlayerWhoseDeleteDropsTheRow() {
        startHome();
        ListView all = list(home, RecordingListFragment.class);
        row(all, "5550003").findViewById(R.id.play).performClick();
        assertPlaying(c);
        // Inline play also shows the page's player bar.
        assertEquals(View.VISIBLE, page(home, RecordingListFragment.class).findViewById(R.id.playerLL).getVisibility());

        // Incoming lists A alone, so its row 0 plays A.
        selectTab(2);
        ListView incoming = list(home, IncomingFragment.class);
        row(incoming, "5550001").findViewById(R.id.play).performClick();
        // Row 0 is checked after the click to show that the position counts within the Incoming
        // tab, not within All.
        assertEquals(0, incoming.getPositionForView(row(incoming, "5550001")));
        assertPlaying(a);

        // A tap on C's row opens the player on C.
        selectTab(0);
        View rowC = row(all, "5550003");
        all.performItemClick(rowC, all.getPositionForView(rowC), 0);
        // The intent is kept because the delete result is later handed back to home against it.
        Intent playerIntent = next(app, CallPlayerActivity.class);
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class, playerIntent).setup().get();
        // The screen starts its own playback. assertPlaying then also proves that c's inline
        // player stopped, since only one may play.
        waitFor(() -> players.get(players.size() - 1).isPlaying());
        assertPlaying(c);

        // Delete, yes: the file goes, the player hands back the row and the tab drops it.
        detailRow(player).findViewById(R.id.recording_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // tick lets the confirmed delete run before the file and the result are checked.
        tick();
        assertFalse(c.exists());
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        // The type extra tells the home page that the action coming back is a delete.
        assertEquals("delete", result.getStringExtra("type"));
        // Robolectric does not route the result back by itself, so it is delivered to home as
        // onActivityResult would receive it.
        shadowOf(home).receiveResult(playerIntent, Activity.RESULT_OK, result);
        // C's row is gone, which leaves B and then A in the All tab.
        waitFor(() -> numbers(all).equals(Arrays.asList("5550002", "5550001")));
    }

    @Test
    public void previousAndNextWrapOnTheRowsTheTabShows() throws Exception {
        // d is outgoing, so the Outgoing tab holds D, C and B.
        File d = record(app, "5550004", OutgoingReceiver.outgoingCallType);
        startHome();
        // Position 3 is the Outgoing tab, 2 is Incoming and 0 is All.
        selectTab(3);
        // Outgoing shows D, C, the ad row, B: fewer rows than the All tab holds.
        ListView outgoing = list(home, OutgoingFragment.class);
        row(outgoing, "5550004").findViewById(R.id.play).performClick();
        assertPlaying(d);
        // Previous from D, the tab's first row, wraps to B, its last recording, and not to a
        // recording that only the All tab shows.
        page(home, OutgoingFragment.class).findViewById(R.id.recording_previous).performClick();
        assertPlaying(b);
        // Next from B wraps back to D.
        page(home, OutgoingFragment.class).findViewById(R.id.recording_next).performClick();
        assertPlaying(d);

        // Away and back, the tabs make their views anew on the players they have: none is added.
        int made = players.size();
        selectTab(0);
        selectTab(3);
        row(list(home, OutgoingFragment.class), "5550004").findViewById(R.id.play).performClick();
        assertPlaying(d);
        assertEquals(made, players.size());
    }

    @Test
    public void playerPausesSharesAndOpensTheNote() {
        // openPlayer queues a start of CallPlayerActivity for b, and the test builds the screen
        // from that intent.
        AppUtils.openPlayer(app, b);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class, intent).setup().get();
        // Only one player exists in this test, so index 0 is the screen's player.
        waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());
        assertPlaying(b);
        View pause = detailRow(player).findViewById(R.id.recording_pause);
        // While playing, the pause button is selected, and a pause clears that state.
        assertTrue(pause.isSelected());

        pause.performClick();
        tick();
        assertFalse(players.get(0).isPlaying());
        assertFalse(detailRow(player).findViewById(R.id.recording_pause).isSelected());
        // A second tap resumes the same player; no new one is created.
        detailRow(player).findViewById(R.id.recording_pause).performClick();
        tick();
        assertPlaying(b);

        // Share starts an intent whose EXTRA_INTENT wraps an ACTION_SEND_MULTIPLE carrying b alone
        // as a file Uri.
        detailRow(player).findViewById(R.id.recording_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Collections.singletonList(Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        detailRow(player).findViewById(R.id.recording_note).performClick();
        // The note button opens AddNoteActivity on b's path.
        Intent note = next(app, AddNoteActivity.class);
        assertEquals(b.getPath(), note.getStringExtra("PARAM_FILE_PATH"));
    }

    @Test
    public void playerOnAMissingFileSaysSoAndCloses() {
        // The file is removed before opening, so the player meets a path that no longer exists.
        assertTrue(b.delete());
        AppUtils.openPlayer(app, b);
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        // No MediaPlayer is created for the missing file.
        assertTrue(players.isEmpty());
    }

    private void startHome() {
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
    }

    /**
     * Selects the tab at position, then ticks so the new page's views exist before the test looks
     * them up.
     */
    private void selectTab(int position) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(position).select();
        tick();
    }

    /** Exactly one player plays, and it plays the file. */
    private void assertPlaying(File file) {
        // A second playing player fails with "two players play", and none at all fails with
        // "nothing plays". The data source is compared by absolute path.
        MediaPlayer playing = null;
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                assertNull("two players play", playing);
                playing = player;
            }
        }
        assertNotNull("nothing plays", playing);
        ShadowMediaPlayer shadow = Shadow.extract(playing);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadow.getDataSource());
    }

    /**
     * Waits until the details list has a child and returns the first one, which holds the pause,
     * share, note and delete controls.
     */
    private static View detailRow(CallPlayerActivity player) {
        RecyclerView recycler = player.findViewById(R.id.rv_call_details);
        waitFor(() -> recycler.getChildCount() > 0);
        return recycler.getChildAt(0);
    }
}
