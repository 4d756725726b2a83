/*
 * Drives the app's after-call view inside a Robolectric-built caller-ID activity and checks what
 * each of its cards launches. showAfterCallView builds a new host on every call and installs the
 * view as its content, so each tap starts from a live screen. await and nextStarted poll the
 * shadow application's queue of started activities while idling the main looper, because the view
 * finds the newest recording in the background and posts the result back. One test creates a
 * recording file and taps share, play and voice in turn; the other taps play with no file created
 * and expects the not-found toast.
 */
package com.ralrovo.acr.callrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.calldorado.ui.aftercall.CallerIdActivity;
import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.AudioHistoryActivity;
import com.ralrovo.acr.activities.CallPlayerActivity;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * The caller-ID SDK's after-call screen would create AfterCallCustomView and show it; this
 * example does that host's part with the stand-in CallerIdActivity, then taps each card.
 * Run it with `mvn test -Dtest=AfterCallExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterCallExample {

    /**
     * Robolectric's application; its shadow queues every activity started through it, which
     * nextStarted reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets the recordings list load in the background and report on the main looper. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, about five seconds, before failing. The looper
        // is idled before each check, so work posted to the main thread is seen in the same round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            // Only a non-null value ends the wait, so a supplier whose real answer is null can
            // never be awaited.
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Each call removes one intent from the queue and returns null when it is empty, so intents
     * must be read in the order the taps produced them.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Overwritten by every showAfterCallView call, so assertions on it always concern the most
     * recently shown screen.
     */
    private CallerIdActivity host;

    /** The SDK's part: start its after-call screen and show the app's view in it. */
    private View showAfterCallView() {
        // setup runs create, start and resume, so the host is live before the view is attached to
        // it.
        host = Robolectric.buildActivity(CallerIdActivity.class).setup().get();
        View root = new AfterCallCustomView(host).getRootView();
        host.setContentView(root);
        return root;
    }

    @Test
    public void cardsShareAndPlayTheNewestRecordingAndOpenTheVoiceRecorder() throws Exception {
        File folder = AppUtils.getRecordingsDirectory(app);
        folder.mkdirs();
        // Follows the same name pattern as record in RecordingTabsTest, with the current time
        // after TP1 so this file is the newest in the folder.
        File recording = new File(folder, "call-recorder-1-TP1" + System.currentTimeMillis() + "TP2TP35551234TP41TP5TP60TP7.amr");
        assertTrue(recording.createNewFile());

        showAfterCallView().findViewById(R.id.cv_share).performClick();
        // Awaited because the share intent is only started once the background file lookup has
        // reported.
        Intent chooser = await(this::nextStarted);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(recording), files.get(0));
        // Sharing also finishes the host, which is why the next card is tapped on a freshly shown
        // view.
        assertTrue(host.isFinishing());

        showAfterCallView().findViewById(R.id.cv_play).performClick();
        Intent play = await(this::nextStarted);
        assertEquals(CallPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(recording.getPath(), play.getStringExtra("PARAM_FILE_PATH"));

        showAfterCallView().findViewById(R.id.cv_voice).performClick();
        // Read without await: the voice card's intent is expected to be queued as soon as the
        // click returns.
        Intent voice = nextStarted();
        assertEquals(HomePageActivity.class.getName(), voice.getComponent().getClassName());
        assertTrue(voice.getBooleanExtra("PARAM_OPEN_VOICE", false));
        // Starting the home page with the voice flag should start the audio history in turn. The
        // loop drains the whole queue because the home page may start other activities as well.
        Robolectric.buildActivity(HomePageActivity.class, voice).setup();
        boolean audioHistory = false;
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            // The |= keeps the flag true once any drained intent names AudioHistoryActivity;
            // intents without a component never match.
            audioHistory |= i.getComponent() != null
                    && AudioHistoryActivity.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(audioHistory);
    }

    @Test
    public void playWithNoRecordingsSaysFileNotFound() throws Exception {
        showAfterCallView().findViewById(R.id.cv_play).performClick();
        // No recording file is created in this test, so play finds nothing; the toast appears only
        // after the background lookup, hence the await.
        assertEquals(app.getString(R.string.file_not_found), await(ShadowToast::getTextOfLatestToast));
    }
}
