package com.ralrovo.acr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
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
import com.ralrovo.acr.fragments.RecordingListFragment;
import com.ralrovo.acr.receiver.OutgoingReceiver;
import com.ralrovo.acr.utils.AppUtils;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J3: a recording plays inline in its tab and in CallPlayerActivity, whose delete removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Application app;
    private final List<MediaPlayer> players = new ArrayList<>();
    private File a;
    private File b;
    private File c;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_MEDIA_AUDIO);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        a = record("5550001", OutgoingReceiver.incomingCallType);
        b = record("5550002", OutgoingReceiver.outgoingCallType);
        c = record("5550003", OutgoingReceiver.outgoingCallType);
    }

    @Test
    public void playsInlineAndInThePlayerWhoseDeleteDropsTheRow() {
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        HomePageActivity home = controller.get();
        ListView all = list(home, RecordingListFragment.class);
        // Newest first, with the ad row after the second: C, B, ad, A.
        View rowC = row(all, "5550003");

        rowC.findViewById(R.id.play).performClick();
        assertPlaying(c);
        assertEquals(View.VISIBLE, fragment(home, RecordingListFragment.class).requireView()
                .findViewById(R.id.playerLL).getVisibility());

        // Incoming lists A alone, so its row 0 plays A.
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        row(list(home, IncomingFragment.class), "5550001").findViewById(R.id.play).performClick();
        assertPlaying(a);

        // A tap on C's row opens the player on C.
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        rowC = row(all, "5550003");
        all.performItemClick(rowC, all.getPositionForView(rowC), 0);
        Intent playerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPlayerActivity.class.getName(), playerIntent.getComponent().getClassName());
        CallPlayerActivity player = Robolectric.buildActivity(CallPlayerActivity.class, playerIntent).setup().get();
        waitFor(() -> players.size() > 0 && last().isPlaying());
        assertPlaying(c);

        // Delete, yes: the file goes, the player returns the row and the tab drops it.
        View detail = detailRow(player);
        detail.findViewById(R.id.recording_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(c.exists());
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals("delete", result.getStringExtra("type"));
        int rows = all.getAdapter().getCount();
        shadowOf(home).receiveResult(playerIntent, Activity.RESULT_OK, result);
        idle();
        assertEquals(rows - 1, all.getAdapter().getCount());
        assertFalse(texts(all).contains("5550003 "));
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

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private void assertPlaying(File file) {
        MediaPlayer player = null;
        for (MediaPlayer p : players) {
            if (p.isPlaying()) {
                assertEquals(null, player);
                player = p;
            }
        }
        assertNotNull("nothing plays", player);
        ShadowMediaPlayer shadow = Shadow.extract(player);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadow.getDataSource());
    }

    private static <T extends Fragment> T fragment(HomePageActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static ListView list(HomePageActivity home, Class<? extends Fragment> type) {
        idle();
        return fragment(home, type).requireView().findViewById(R.id.play_file_list);
    }

    /** The shown row whose number starts with the given one, once loaded. */
    private static View row(ListView list, String number) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.number);
                if (text != null && text.getText().toString().startsWith(number)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.number);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static View detailRow(CallPlayerActivity player) {
        RecyclerView recycler = player.findViewById(R.id.rv_call_details);
        waitFor(() -> recycler.getChildCount() > 0);
        return recycler.getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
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
