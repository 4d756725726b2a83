/*
 * Static helpers that the recording tests combine. Setup helpers grant permissions, clear
 * singletons and create empty recording files that the media shadow plays as one-minute clips.
 * View helpers find a tab's list and read its rows. Looper helpers run or advance the main thread
 * and poll until a condition holds. Call helpers send phone-state broadcasts through the
 * manifest's receiver and build the recording service from the intent it asked to start. The
 * lookups of started activities and services remove what they return, so each result is returned
 * only once.
 */
package com.ralrovo.acr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrovo.acr.services.CallRecordService;
import com.ralrovo.acr.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests of the recordings share: permissions, singletons, recording files, the tabs' lists, calls. */
public final class Recordings {

    private Recordings() {
    }

    /** Grants all the permissions the app asks for (those the splash and the home page check). */
    public static void grantAll(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.VIBRATE, Manifest.permission.FOREGROUND_SERVICE);
    }

    /**
     * Clears each holder's singleton "instance": the process-wide holders outlive a test in
     * Robolectric's shared sandbox.
     */
    public static void reset(Class<?>... holders) throws Exception {
        for (Class<?> holder : holders) {
            // getDeclaredField throws when a holder has no field named instance, which fails the
            // test. The field must be static, because set is given a null target.
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A new empty recording file named by AppUtils, which ShadowMediaPlayer plays as one minute long. */
    public static File record(Context app, String number, String type) throws Exception {
        // AppUtils builds the name, using AMR_NB as the output format. The file is only created
        // here and is left empty.
        File file = AppUtils.createRecordingFile(app, number, type, MediaRecorder.OutputFormat.AMR_NB);
        // createNewFile returns false when the name already exists, so making the same recording
        // twice fails here.
        assertTrue(file.createNewFile());
        // A duration of 60000 ms and no preparation delay, so a player opens the file at once with
        // a length of one minute.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The name carries the creation time, which orders the list.
        Thread.sleep(5);
        return file;
    }

    /** The next started activity, which must be of the given class. */
    public static Intent next(Application app, Class<? extends Activity> type) {
        // Removes the head of the queue. With nothing started the result is null and getComponent
        // throws, which fails the test.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The view of the activity's fragment of the given type (a tab of the home page). */
    public static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment of the type wins; requireView throws if its view has not been
            // created yet.
            if (type.isInstance(fragment)) return fragment.requireView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The recordings list of the activity's fragment of the given type. */
    public static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
        return page(activity, type).findViewById(R.id.play_file_list);
    }

    /** The trimmed text of the row's TextView. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    /** The numbers of the recording rows shown, in order. */
    public static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a number view are skipped, so the result holds only the numbers shown.
            if (list.getChildAt(i).findViewById(R.id.number) != null) {
                numbers.add(text(list.getChildAt(i), R.id.number));
            }
        }
        return numbers;
    }

    /** The shown row of the number, once loaded. */
    public static View row(ListView list, String number) {
        waitFor(() -> numbers(list).contains(number));
        // The loop needs no end condition, because waitFor has already failed the test unless a
        // row with this number is shown.
        for (int i = 0; ; i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.number) != null && text(row, R.id.number).equals(number)) return row;
        }
    }

    /** Runs the main looper's tasks that are due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets 50 ms of main looper time pass. */
    public static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Ticks until the condition holds, for up to 400 rounds; fails if it never does. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round sleeps 10 ms of real time, so work on other threads can go on, then advances
        // 50 ms of looper time. In all that is about 4 s of sleeping and 20 s of looper time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            tick();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Sends the phone state, with the caller 5551234, to the manifest's receiver. */
    public static void phoneState(Application app, String state) {
        // Every state is sent with the same caller, so the ringing and the answered broadcast both
        // carry it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        // Runs the main looper, so the receiver's effects are visible when this returns.
        idle();
    }

    /** RINGING then OFFHOOK to the manifest's receiver; the service start it asked for. */
    public static Intent answer(Application app) {
        phoneState(app, TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The OFFHOOK broadcast must have started the service; getNextStartedService removes that
        // intent from the queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        return started;
    }

    /** Builds the call recording service on the intent and starts it. */
    public static ServiceController<CallRecordService> startRecording(Intent started) {
        ServiceController<CallRecordService> service =
                Robolectric.buildService(CallRecordService.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The service's own MediaRecorder (null when nothing is being recorded). */
    public static ShadowMediaRecorder recorder(CallRecordService service) throws Exception {
        // mediaRecorder is a private field of CallRecordService, read by reflection.
        Field field = CallRecordService.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(service);
        return recorder == null ? null : shadowOf(recorder);
    }
}
