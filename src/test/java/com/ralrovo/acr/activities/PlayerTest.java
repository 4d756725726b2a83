package com.ralrovo.acr.activities;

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
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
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
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J3: a recording plays inline in its tab and in CallPlayerActivity, whose delete removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Application app;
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
        // The process-wide holders outlive a test in Robolectric's shared sandbox.
        reset(RecordingList.class);
        reset(FetchData.class);
        AppUtils.recordingEnabled = false;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        a = record("5550001", OutgoingReceiver.incomingCallType);
        b = record("5550002", OutgoingReceiver.outgoingCallType);
        c = record("5550003", OutgoingReceiver.outgoingCallType);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void playsInlineAndInThePlayerWhoseDeleteDropsTheRow() {
        startHome();
        ListView all = list(RecordingListFragment.class);
        row(all, "5550003").findViewById(R.id.play).performClick();
        assertPlaying(c);
        assertEquals(View.VISIBLE, page(RecordingListFragment.class).findViewById(R.id.playerLL).getVisibility());

        // Incoming lists A alone, so its row 0 plays A.
        selectTab(2);
        ListView incoming = list(IncomingFragment.class);
        row(incoming, "5550001").findViewById(R.id.play).performClick();
        assertEquals(0, incoming.getPositionForView(row(incoming, "5550001")));
        assertPlaying(a);

        // A tap on C's row opens the player on C.
        selectTab(0);
        View rowC = row(all, "5550003");
        all.performItemClick(rowC, all.getPositionForView(rowC), 0);
        Intent playerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPlayerActivity.class.getName(), playerIntent.getComponent().getClassName());
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class, playerIntent).setup().get();
        waitFor(() -> players.get(players.size() - 1).isPlaying());
        assertPlaying(c);

        // Delete, yes: the file goes, the player hands back the row and the tab drops it.
        detailRow(player).findViewById(R.id.recording_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(c.exists());
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals("delete", result.getStringExtra("type"));
        shadowOf(home).receiveResult(playerIntent, Activity.RESULT_OK, result);
        waitFor(() -> numbers(all).equals(Arrays.asList("5550002", "5550001")));
    }

    @Test
    public void previousAndNextWrapOnTheRowsTheTabShows() throws Exception {
        File d = record("5550004", OutgoingReceiver.outgoingCallType);
        startHome();
        selectTab(3);
        // Outgoing shows D, C, the ad row, B: fewer rows than the All tab holds.
        ListView outgoing = list(OutgoingFragment.class);
        row(outgoing, "5550004").findViewById(R.id.play).performClick();
        assertPlaying(d);
        page(OutgoingFragment.class).findViewById(R.id.recording_previous).performClick();
        assertPlaying(b);
        page(OutgoingFragment.class).findViewById(R.id.recording_next).performClick();
        assertPlaying(d);
    }

    @Test
    public void playerPausesSharesAndOpensTheNote() {
        AppUtils.openPlayer(app, b);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class, intent).setup().get();
        waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());
        assertPlaying(b);
        View pause = detailRow(player).findViewById(R.id.recording_pause);
        assertTrue(pause.isSelected());

        pause.performClick();
        idle();
        assertFalse(players.get(0).isPlaying());
        assertFalse(detailRow(player).findViewById(R.id.recording_pause).isSelected());
        detailRow(player).findViewById(R.id.recording_pause).performClick();
        idle();
        assertPlaying(b);

        detailRow(player).findViewById(R.id.recording_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Collections.singletonList(Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        detailRow(player).findViewById(R.id.recording_note).performClick();
        Intent note = shadowOf(app).getNextStartedActivity();
        assertEquals(AddNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(b.getPath(), note.getStringExtra("PARAM_FILE_PATH"));
    }

    @Test
    public void playerOnAMissingFileSaysSoAndCloses() {
        assertTrue(b.delete());
        AppUtils.openPlayer(app, b);
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        assertTrue(players.isEmpty());
    }

    private static void reset(Class<?> holder) throws Exception {
        Field instance = holder.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private File record(String number, String type) throws Exception {
        File file = AppUtils.createRecordingFile(app, number, type, MediaRecorder.OutputFormat.AMR_NB);
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The name carries the creation time, which orders the list.
        Thread.sleep(5);
        return file;
    }

    private void startHome() {
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
    }

    private void selectTab(int position) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle();
    }

    /** Exactly one player plays, and it plays the file. */
    private void assertPlaying(File file) {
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

    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.requireView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private ListView list(Class<? extends Fragment> type) {
        return page(type).findViewById(R.id.play_file_list);
    }

    /** The numbers of the recording rows shown, in order. */
    private static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.number);
            if (number != null) numbers.add(number.getText().toString().trim());
        }
        return numbers;
    }

    /** The shown row of the number, once loaded. */
    private static View row(ListView list, String number) {
        waitFor(() -> numbers(list).contains(number));
        for (int i = 0; ; i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.number);
            if (text != null && text.getText().toString().trim().equals(number)) return list.getChildAt(i);
        }
    }

    private static View detailRow(CallPlayerActivity player) {
        RecyclerView recycler = player.findViewById(R.id.rv_call_details);
        waitFor(() -> recycler.getChildCount() > 0);
        return recycler.getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
