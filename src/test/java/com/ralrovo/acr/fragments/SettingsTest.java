/*
 * Robolectric tests that drive the settings screen and check that each choice reaches the next
 * call recording, the recordings list or the files on disk. Before each test the recording-path
 * preference points at a temporary folder and the RecordingList singleton is reset; it is reset
 * again after the test so no load carries over. Tests build SettingActivity or HomePageActivity,
 * click views or dialog items, then start CallRecordService for an answered call through the
 * Recordings helpers and inspect the shadow MediaRecorder it created. Background work is awaited
 * by alternating 10 ms sleeps with idle() until a condition holds or about ten seconds pass.
 */
package com.ralrovo.acr.fragments;

import static com.ralrovo.acr.Recordings.answer;
import static com.ralrovo.acr.Recordings.idle;
import static com.ralrovo.acr.Recordings.list;
import static com.ralrovo.acr.Recordings.phoneState;
import static com.ralrovo.acr.Recordings.recorder;
import static com.ralrovo.acr.Recordings.reset;
import static com.ralrovo.acr.Recordings.row;
import static com.ralrovo.acr.Recordings.startRecording;
import static com.ralrovo.acr.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.activities.SettingActivity;
import com.ralrovo.acr.interfaces.OnRecordingListener;
import com.ralrovo.acr.models.CallRecordInfo;
import com.ralrovo.acr.services.CallRecordService;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.Prefs;
import com.ralrovo.acr.utils.RecordingList;

import engine.app.server.v2.Slave;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Issue 4, J3: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each test gets a fresh folder; setUp makes it the recording path, so every folder created,
     * moved or listed stays inside it and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        // Both "Call Recordings" and ".Call Recordings" are resolved under this root by the tests
        // below, so the app must build its folders from this preference.
        Prefs.putString(app, "PREF_RECORDING_PATH", tmp.getRoot().getPath());
        // Running the @After method here too means a test starts from an unloaded list even if an
        // earlier test class left the singleton loaded.
        resetRecordingList();
    }

    /**
     * The recordings list is a process-wide singleton whose load ends on the main looper, which
     * Robolectric clears between tests: each test starts and leaves it fresh.
     */
    @After
    public void resetRecordingList() throws Exception {
        reset(RecordingList.class);
    }

    @Test
    public void drawerOpensSettingsWithItsDefaults() {
        // Granted before setup so the home screen's permission checks pass when it opens.
        grantHomePermissions();
        Activity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.layoutSetting).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The home screen may start other activities first; intents are drained until one names
        // SettingActivity, and an intent with no component counts as no match.
        while (next != null && !SettingActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(next);

        // Building from the captured intent gives the settings screen whatever extras the drawer
        // sent.
        Activity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.settings), settings.getTitle().toString());
        // With no preferences stored these are the defaults; the audio source is checked by
        // position because its label is not fixed here.
        assertEquals("No Limit", text(settings, R.id.timelimit));
        assertEquals("Never", text(settings, R.id.sp_call_delete));
        assertEquals("AMR", text(settings, R.id.sp_audio_format));
        assertEquals(0, ((Spinner) settings.findViewById(R.id.sp_audio_source)).getSelectedItemPosition());
        assertTrue(checked(settings, R.id.sw_callrecord));
        assertTrue(checked(settings, R.id.sw_running_notification));
        assertTrue(checked(settings, R.id.sw_shownotification));
        assertFalse(checked(settings, R.id.sw_show_sound_file));
        assertTrue(checked(settings, R.id.rbtn_record_all));

        // Upgrade Now opens the in-app page, which sells nothing: the app stays unpaid.
        settings.findViewById(R.id.btn_upgrade_now).performClick();
        // The upgrade click shows its page as a dialog, so the latest dialog is that page.
        AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nothing can be bought here.", shadowOf(page).getMessage().toString());
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissal is posted to the main looper and only takes effect once it runs.
        idle();
        assertFalse(page.isShowing());
        // Closing the page must leave both flags false, so the premium card stays visible.
        assertFalse(Slave.hasPurchased(settings) || Slave.isPremium(settings));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cv_premium_layout).getVisibility());

        // The toolbar's home item finishes the screen instead of starting another one.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void timeLimitChoiceLimitsTheNextRecording() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.timelimit).performClick();
        // Item 1 is the second entry; the stored minutes come from call_time_limit_int[1] and the
        // label from call_time_limit[1], both read at run time so the test does not pin their
        // values.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();

        int minutes = Integer.parseInt(app.getResources().getStringArray(R.array.call_time_limit_int)[1]);
        assertEquals(minutes, Prefs.getInt(app, "PREF_RECORDING_TIME_LIMIT", 0));
        assertEquals(app.getResources().getStringArray(R.array.call_time_limit)[1], text(settings, R.id.timelimit));
        ServiceController<CallRecordService> service = startRecording(answer(app));
        // The limit is stored in minutes and applied in milliseconds: an entry of 5 gives 5 * 60 *
        // 1000 = 300000.
        assertEquals(minutes * 60 * 1000, recorder(service.get()).getMaxDuration());
        service.destroy();
    }

    @Test
    public void audioSourceAndFormatChoicesShapeTheNextRecording() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.sp_audio_source)).setSelection(3);
        idle();
        settings.findViewById(R.id.sp_audio_format).performClick();
        // Item 2 of the format dialog is 3GPP, which sets both the output format and the ".3gpp"
        // extension.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("3GPP", text(settings, R.id.sp_audio_format));

        ServiceController<CallRecordService> service = startRecording(answer(app));
        ShadowMediaRecorder recorder = recorder(service.get());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        File file = new File(recorder.getOutputPath());
        assertTrue(file.getName(), file.getName().endsWith(".3gpp"));
        // The shadow recorder writes no file: one stands in for it, and the All tab plays it.
        assertTrue(file.createNewFile());
        // Going idle ends the call, so the service finishes the take before it is destroyed.
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        service.destroy();

        // Gives the shadow player a 60000 ms length for this path so it can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the test can find the one that ends
        // up playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        grantHomePermissions();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        row(list(home, RecordingListFragment.class), "Private Number").findViewById(R.id.play).performClick();
        // Playback starts asynchronously after the click, so the test polls until some player
        // reports playing.
        waitFor(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
        ShadowMediaPlayer playing = Shadow.extract(players.stream().filter(MediaPlayer::isPlaying).findFirst().get());
        assertEquals(DataSource.toDataSource(file.getPath()), playing.getDataSource());
    }

    @Test
    public void callRecordingSwitchedOffRecordsNothing() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Switching off stores false and stops CallRecordService at once.
        settings.findViewById(R.id.sw_callrecord).performClick();
        // The default passed is true, so a missing key would fail the check.
        assertFalse(Prefs.getBoolean(app, "PREF_RECORD_CALLS", true));
        assertEquals(CallRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ServiceController<CallRecordService> service = startRecording(answer(app));
        // With recording off the service creates no recorder, stops itself, and after destroy
        // leaves no notification with id 1.
        assertNull(recorder(service.get()));
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void hidingRecordingsMovesThemToTheDotFolderAndShowingMovesThemBack() throws Exception {
        // Files start out shown, so the first click on the switch hides them.
        Prefs.putBoolean(app, "PREF_SHOW_SOUND_FILE", true);
        File shown = new File(tmp.getRoot(), "Call Recordings");
        File hidden = new File(tmp.getRoot(), ".Call Recordings");
        String name = recordingName(System.currentTimeMillis());
        assertTrue(shown.mkdirs() && new File(shown, name).createNewFile());
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(checked(settings, R.id.sw_show_sound_file));

        // Hiding renames the whole folder to its dot-prefixed name; afterwards the plain folder no
        // longer exists.
        settings.findViewById(R.id.sw_show_sound_file).performClick();
        assertTrue(new File(hidden, name).exists());
        assertFalse(shown.exists());
        // The list must now come from the hidden folder.
        List<CallRecordInfo> listed = loadRecordings();
        assertEquals(1, listed.size());
        assertEquals(new File(hidden, name), listed.get(0).file);
        ServiceController<CallRecordService> service = startRecording(answer(app));
        // While hiding is on, new recordings are written straight into the hidden folder.
        assertEquals(hidden, new File(recorder(service.get()).getOutputPath()).getParentFile());
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);
        service.destroy();

        // The second click moves the folder back.
        settings.findViewById(R.id.sw_show_sound_file).performClick();
        assertTrue(new File(shown, name).exists());
        assertFalse(hidden.exists());
        // The media scan is handed the moved files' paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(shown, name).getAbsolutePath()));
    }

    @Test
    public void oldRecordingsAreOfferedForDeletionOnceOnTheAllTab() throws Exception {
        // Index 0 selects call_delete_values[0], which the next line pins at 1 day.
        Prefs.putInt(app, "PREF_RECORD_DELETE", 0);
        assertEquals(1, app.getResources().getIntArray(R.array.call_delete_values)[0]);
        File folder = new File(tmp.getRoot(), ".Call Recordings");
        // Both files are created now, so their modification times match; only the time embedded in
        // the name (3 * 24 * 3600 * 1000 = 259200000 ms earlier) marks one as old.
        File old = new File(folder, recordingName(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        File recent = new File(folder, recordingName(System.currentTimeMillis()));
        assertTrue(folder.mkdirs() && old.createNewFile() && recent.createNewFile());
        grantHomePermissions();

        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Up to 1000 rounds of 10 ms (about 10 s), running the main looper each time so loads that
        // finish there can show the question.
        for (int i = 0; i < 1000 && deleteQuestions().isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Exactly one question, however many tabs load the list.
        assertEquals(1, deleteQuestions().size());
        // Accepting deletes the old file in the background, so the loop below waits for it.
        deleteQuestions().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 1000 && old.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // A pull to refresh finds nothing old left and asks nothing.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab instanceof RecordingListFragment) ((RecordingListFragment) tab).onRefresh();
        }
        assertEquals(1, loadRecordings().size());
        assertEquals(1, deleteQuestions().size());
    }

    /** The "delete old recordings?" questions shown so far. */
    private List<AlertDialog> deleteQuestions() {
        // Scans every dialog shown during the test and keeps the alert dialogs whose message is
        // the delete-old question text.
        List<AlertDialog> questions = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && app.getString(R.string.delete_old_Recording)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                questions.add((AlertDialog) dialog);
            }
        }
        return questions;
    }

    /** A recording's age counts whole calendar days, years included. */
    @Test
    public void recordingAgeCountsCalendarDays() {
        // A year and a day back is older than 7 days, 8 days back is older, and 1 day back is not.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -1);
        date.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(AppUtils.isOlderThanDays(date.getTime(), 7));
        assertTrue(AppUtils.isOlderThanDays(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L), 7));
        assertFalse(AppUtils.isOlderThanDays(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L), 7));
        // Late on the day before yesterday is 2 days old at any hour today, as 31 December is on
        // 2 January.
        date = Calendar.getInstance();
        // If today's hour is 00:01, 23:59 two days ago is only about 24 hours back, yet it counts
        // as 2 days and so is older than 1.
        date.add(Calendar.DAY_OF_YEAR, -2);
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        assertTrue(AppUtils.isOlderThanDays(date.getTime(), 1));
    }

    private static String recordingName(long millis) {
        // Only the millis vary; the deletion test depends on this embedded time giving the
        // recording its date.
        return "call-recorder-1-TP1" + millis + "TP2TP35551234TP4incommingTP5TP60TP7.amr";
    }

    private void grantHomePermissions() {
        // The full set needed for the home screen to record, read contacts and phone state, post
        // notifications and use storage.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Starts a load and returns the first list delivered to a one-time listener.
     */
    private List<CallRecordInfo> loadRecordings() throws InterruptedException {
        final List<CallRecordInfo> result = new ArrayList<>();
        final boolean[] done = {false};
        // The listener is added after the load starts; the load ends on the main looper, which
        // only runs in idle() below, so the callback cannot fire before the listener is
        // registered.
        RecordingList.getInstance().startLoading(app);
        RecordingList.getInstance().addListener(new OnRecordingListener() {
            @Override
            public void onRecordingsReady(List<CallRecordInfo> model, boolean isDeleteAll) {
                result.addAll(model);
                done[0] = true;
                // Removing itself keeps a later load from appending to this result.
                RecordingList.getInstance().removeListener(this);
            }
        });
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails if no list arrived within about ten seconds.
        assertTrue(done[0]);
        return result;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }
}
