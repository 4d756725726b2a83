/*
 * Robolectric tests follow a phone call through CallRecordService: phone-state broadcasts start
 * the service, which records through a MediaRecorder, shows running and completion notifications,
 * and stops on idle or on a stop broadcast. Every test points the saved recording path at a
 * temporary folder, so output files land there. The running notification comes from another
 * thread, so tests poll for it instead of reading it once. follow walks the activity chain from a
 * launch intent to the home page, and nextStartedService picks a service start out of the
 * application's queue. Because Robolectric only records stops, tests call destroy themselves to
 * run the service's teardown.
 */
package com.ralrovo.acr.services;

import static com.ralrovo.acr.Recordings.answer;
import static com.ralrovo.acr.Recordings.idle;
import static com.ralrovo.acr.Recordings.phoneState;
import static com.ralrovo.acr.Recordings.recorder;
import static com.ralrovo.acr.Recordings.reset;
import static com.ralrovo.acr.Recordings.startRecording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.activities.SettingActivity;
import com.ralrovo.acr.receiver.OutgoingReceiver;
import com.ralrovo.acr.utils.Prefs;
import com.ralrovo.acr.utils.RecordingList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;

/** Issue 4, J1 (record a call automatically) and J2 (always-running notification). */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    /**
     * Each test gets a new empty root that is deleted afterwards, so recordings from one test
     * never appear in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Notification id 2 holds the running notification while a call is recorded, and id 1 holds
     * the completion notification afterwards.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recording path is saved before any service starts, so the first test can expect its
        // file in this root's ".Call Recordings" folder.
        Prefs.putString(app, "PREF_RECORDING_PATH", tmp.getRoot().getPath());
    }

    /** A stopped service starts a recordings-list load that ends on the main looper, which Robolectric clears. */
    @After
    public void resetRecordingList() throws Exception {
        reset(RecordingList.class);
    }

    @Test
    public void answeredCallIsRecordedUntilIdle() throws Exception {
        ServiceController<CallRecordService> service = answerCall();

        ShadowMediaRecorder recorder = recorder(service.get());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The audio mode is in-communication during the call and must return to normal once the
        // service is destroyed.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
        File output = new File(recorder.getOutputPath());
        assertEquals(new File(tmp.getRoot(), ".Call Recordings"), output.getParentFile());
        // From API 28 the receiver passes "Private Number" instead of the extra's number.
        assertTrue(output.getName(), output.getName().startsWith("call-recorder-1-TP1"));
        assertTrue(output.getName(), output.getName().endsWith("TP3Private NumberTP4incommingTP5TP60TP7.amr"));
        assertEquals(R.layout.custom_running_notification, waitForRunningNotification().contentView.getLayoutId());

        // IDLE makes the receiver stop the service; the stop is only recorded, so destroy is
        // called by hand to run the teardown that restores the audio mode and swaps notifications.
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(CallRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // After teardown, id 2 is cleared and id 1 now carries the completion layout.
        assertNull(shadowOf(notifications).getNotification(2));
        Notification done = shadowOf(notifications).getNotification(1);
        assertEquals(R.layout.custom_recording_complete_notification, done.contentView.getLayoutId());
    }

    /** The system hands each phone-state broadcast to a new receiver instance. */
    @Test
    public void callStartingWithinASecondOfTheLastOneKeepsTheService() {
        Intent offhook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Each broadcast goes to a fresh receiver, so nothing kept in an instance carries from
        // OFFHOOK to IDLE to OFFHOOK.
        new OutgoingReceiver().onReceive(app, offhook);
        new OutgoingReceiver().onReceive(app, new Intent(offhook).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        new OutgoingReceiver().onReceive(app, offhook);
        // Two seconds of main-looper time run everything the three receivers posted; the queue of
        // stopped services must still be empty afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void stopButtonBroadcastEndsTheRecording() throws Exception {
        ServiceController<CallRecordService> service = answerCall();
        waitForRunningNotification();

        // Limited to the app's own package, the broadcast reaches only this app's receivers; idle
        // then delivers it and runs the resulting stop.
        app.sendBroadcast(new Intent("ACTION_STOP_RECORDING_INTERNAL").setPackage(app.getPackageName()));
        idle();

        assertEquals(CallRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(R.layout.custom_recording_complete_notification,
                shadowOf(notifications).getNotification(1).contentView.getLayoutId());
    }

    @Test
    public void savedSourceIsUsedAndTheNativeSourceMovesOn() throws Exception {
        // With source 3 saved, the recorder must use the MIC audio source.
        Prefs.putInt(app, "PREF_AUDIO_SOURCE_RECORDING", 3);
        ServiceController<CallRecordService> service = answerCall();
        assertEquals(MediaRecorder.AudioSource.MIC, recorder(service.get()).getAudioSource());
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        service.destroy();

        // Source 2 hands over to the native recorder; its stand-in reports a failure, so the
        // service goes on to source 3 and keeps that as the working one.
        Prefs.putInt(app, "PREF_AUDIO_SOURCE_RECORDING", 2);
        service = answerCall();
        // Polls up to 1000 times at 10 ms, about ten seconds, draining queued work each time, and
        // ends early once the saved source reads 3.
        for (int i = 0; i < 1000 && Prefs.getInt(app, "PREF_AUDIO_SOURCE_RECORDING", -1) != 3; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(3, Prefs.getInt(app, "PREF_AUDIO_SOURCE_RECORDING", -1));
        // The recorder now in use must be a MIC recorder that is actually recording.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder(service.get()).getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(service.get()).getState());
        service.destroy();
    }

    @Test
    public void returningUserGetsThePermanentNotificationAndItsTapShowsTheAlert() throws Exception {
        // The first_time flag in gcm_prefs, the grant flag and the granted permissions together
        // make this launch a returning user's.
        app.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE).edit().putBoolean("first_time", false).commit();
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSIONS", true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);

        // Walking from the launcher to the home page queues the service start that
        // nextStartedService picks up.
        follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent started = nextStartedService(CallRecordService.class);
        // startCommand with flags 0 and start id 1 runs onStartCommand, where the service goes
        // foreground with the permanent notification.
        ServiceController<CallRecordService> service =
                Robolectric.buildService(CallRecordService.class, started).create().startCommand(0, 1);

        Notification permanent = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.layout.custom_default_notification, permanent.contentView.getLayoutId());
        // The PendingIntent's saved intent is the one a tap would send; its click_value extra is
        // what the home page reacts to.
        Intent tap = shadowOf(permanent.contentIntent).getSavedIntent();
        assertEquals("DL_PERMANENT_NOTIFICATION_PROMPT", tap.getStringExtra("click_value"));

        // Following the tap must end on the home page with the alert showing the
        // running-notification text.
        Activity last = follow(tap);
        assertTrue(last instanceof HomePageActivity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.running_notification_info),
                ((TextView) alert.findViewById(R.id.subtext)).getText().toString());
    }

    @Test
    public void switchingTheRunningNotificationOffWarnsAndDisableStopsTheService() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        settings.findViewById(R.id.sw_running_notification).performClick();
        // Idling lets the warning dialog show after the switch click.
        idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) warning.findViewById(R.id.subtext)).getText().toString().startsWith("Warning! "));
        // The negative button is the disable choice: after it, the preference reads false and a
        // stop of the service is recorded.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // The default of true means only a written false passes.
        assertFalse(Prefs.getBoolean(app, "PREF_RUNNING_NOTIFICATION", true));
        assertEquals(CallRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** RINGING then OFFHOOK to the manifest's receiver; builds the service it started, for an incoming call. */
    private ServiceController<CallRecordService> answerCall() {
        // answer returns the intent the receiver used to start the service, which must name
        // CallRecordService and carry the call type.
        Intent started = answer(app);
        assertEquals(CallRecordService.class.getName(), started.getComponent().getClassName());
        assertEquals("incomming", started.getStringExtra("call_type"));
        return startRecording(started);
    }

    /** The running notification is posted from the service's one-second timer thread. */
    private Notification waitForRunningNotification() throws InterruptedException {
        // Polls id 2 up to 1000 times at 10 ms, about ten seconds; anything else under id 2 keeps
        // the wait going until the running layout appears.
        for (int i = 0; i < 1000; i++) {
            Notification n = shadowOf(notifications).getNotification(2);
            if (n != null && n.contentView != null && n.contentView.getLayoutId() == R.layout.custom_running_notification) return n;
            Thread.sleep(10);
        }
        throw new AssertionError("no running notification");
    }

    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        // Service starts are drained in order until one names the class, and those skipped are
        // lost; an empty queue throws.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getName());
    }

    /** Starts the intent's activity, then each activity of this app it starts, up to the home page. */
    private Activity follow(Intent next) throws Exception {
        Activity last = null;
        while (next != null) {
            // An intent without a component is resolved to the activity the package manager would
            // pick; if nothing resolves, reading activityInfo throws.
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
            last = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
            // Cleared so the walk ends unless a new activity of this app is started below.
            next = null;
            idle();
            // Up to 15 one-second looper steps give delayed starts time to fire; for example, a
            // start posted three seconds ahead is found in the third step. The loop stops early at
            // the home page or once a next intent is found.
            for (int second = 0; second < 15 && next == null && !(last instanceof HomePageActivity); second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Intent started;
                while (next == null && (started = shadowOf(app).getNextStartedActivity()) != null) {
                    // Started intents from this app's package, or implicit ones that resolve,
                    // become the next step; any other started intent is dropped.
                    if (started.getComponent() != null && started.getComponent().getClassName().startsWith("com.ralrovo.acr")
                            || started.getComponent() == null && app.getPackageManager().resolveActivity(started, 0) != null) {
                        next = started;
                    }
                }
            }
        }
        return last;
    }
}
