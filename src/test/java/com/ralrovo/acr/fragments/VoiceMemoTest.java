/*
 * Robolectric tests for the voice memo recorder, its RecordingService and the history list. The
 * microphone is replaced by a ShadowAudioRecord source that feeds consecutive sample values at
 * real-time pace. Robolectric only records started service intents, so deliver() hands each
 * pending intent, in order, to a service the test built itself. The recording thread fills a
 * temporary file from Storage, and stopping turns it into a wav in the recording folder, which is
 * checked header field by field and sample by sample. Navigation is followed by taking the next
 * started activity intent and building that activity from it.
 */
package com.ralrovo.acr.fragments;

import static com.ralrovo.acr.Recordings.idle;
import static org.junit.Assert.assertArrayEquals;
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.AudioHistoryActivity;
import com.ralrovo.acr.activities.AudioRecordingActivity;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.app.Storage;
import com.ralrovo.acr.services.RecordingService;
import com.ralrovo.acr.services.RecordingThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceMemoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every data source reports 3000 ms, which yields the "00:03" duration and lets playback
        // end within the 4 s idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * A take stopped within the service's minute; then home (opened by the engine's deep link to
     * the recorder) -> drawer -> history -> fab -> recorder; record, wait out the service's
     * minute while the microphone feeds counting samples, pause from the notification, stop, and
     * find the wav in the history, holding this take's samples only.
     */
    @Test
    public void recordsVoiceMemo() throws Exception {
        // A one-element array lets the anonymous source advance the counter; as a short it wraps
        // from 32767 to -32768, which the wav check allows.
        short[] fed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // For 4410 samples this sleeps 4410 * 1000 / 44100 + 10 = 110 ms.
                    Thread.sleep(size * 1000L / 44100 + 10); // a microphone delivers in real time
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // one sample short of the request: a read may deliver less than asked for
                for (int i = 0; i < size - 1; i++)
                    data[offset + i] = fed[0]++;
                // Because the counter persists across reads, samples stay consecutive even when
                // each read comes up one short.
                return size - 1;
            }
        });
        // Record, then Stop after 3 s: the thread that waited for the minute never starts.
        ActivityController<AudioRecordingActivity> early = Robolectric.buildActivity(AudioRecordingActivity.class).setup();
        early.get().findViewById(R.id.recording_record).performClick();
        // The service is created by hand because the shadow application only records the start
        // request.
        ServiceController<RecordingService> first = Robolectric.buildService(RecordingService.class).create();
        deliver(first.get());
        // Three seconds is well inside the service's minute.
        Thread.sleep(3000);
        early.get().findViewById(R.id.recording_record).performClick();
        deliver(first.get());
        first.destroy();
        early.pause().stop().destroy();
        // Drains the stop records left by the first take, so later checks of stopped services see
        // only the second take.
        while (shadowOf(app).getNextStoppedService() != null) {
        }

        // The click_value extra makes home start AudioRecordingActivity; started() consumes that
        // intent and fails if it is missing.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class,
                new Intent(app, HomePageActivity.class).putExtra("click_value", "DL_Voice_Recording_Page")).setup().get();
        idle();
        started(AudioRecordingActivity.class);
        home.findViewById(R.id.layoutAudio).performClick();
        ActivityController<AudioHistoryActivity> history = next(AudioHistoryActivity.class);
        history.get().findViewById(R.id.fab).performClick();
        AudioRecordingActivity recorder = next(AudioRecordingActivity.class).get();
        TextView record = recorder.findViewById(R.id.recording_record);
        TextView pause = recorder.findViewById(R.id.recording_pause);

        record.performClick();
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        // The last intent delivered starts the recording thread and must carry a positive sample
        // rate and update interval.
        List<Intent> sent = deliver(service);
        Intent thread = sent.get(sent.size() - 1);
        assertEquals(RecordingService.THREAD_RECORDING_ACTION, thread.getAction());
        assertTrue(thread.getIntExtra("sample_rate", 0) > 0);
        assertTrue(thread.getIntExtra("sample_update", 0) > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));

        File temp = new Storage(app).getTempRecording();
        // Allows up to 90 s (900 × 100 ms), which covers the service's minute before the thread
        // starts writing.
        for (int i = 0; i < 900 && temp.length() < 40000; i++)
            Thread.sleep(100);
        assertTrue(temp.length() >= 40000);

        // The notification's text opens the app and its button asks the recorder to pause; neither
        // tap ends the take by itself.
        View shown = shadowOf(nm).getNotification(1).contentView.apply(app, null);
        shown.findViewById(R.id.status_bar_latest_event_content).performClick();
        shown.findViewById(R.id.notification_pause).performClick();
        // Of the intents the taps sent, the second is the pause request.
        List<Intent> taps = deliver(service);
        assertEquals(RecordingService.PAUSE_BUTTON_ACTION, taps.get(1).getAction());
        started(HomePageActivity.class);
        // The file still growing after 500 ms shows that neither tap ended the take.
        long taking = temp.length();
        Thread.sleep(500);
        assertTrue("the taps stopped the take", temp.length() > taking);
        idle();
        // After the looper runs, the recorder shows "Resume", so it took the pause.
        assertEquals("Resume", pause.getText().toString());
        // Delivering what the pause sent makes the service stop; the loop below gives that up to 5
        // s.
        deliver(service);
        Intent stopped = null;
        for (int i = 0; i < 100 && stopped == null; i++) {
            Thread.sleep(50);
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertNotNull(stopped);
        // The thread must end before the length is read, or the data size checked below could
        // still change.
        for (int i = 0; i < 100 && recordingThreadRuns(); i++)
            Thread.sleep(50);
        assertFalse("a recording thread still runs", recordingThreadRuns());
        long taken = temp.length();

        // Recording again stops the service, finishes the recorder, removes the temp file and
        // leaves exactly one wav.
        record.performClick();
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(recorder.isFinishing());
        assertFalse(temp.exists());
        File[] memos = new Storage(app).getRecordingDir().listFiles();
        assertEquals(1, memos.length);
        assertTrue(memos[0].getName().endsWith(".wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(memos[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus the data; the RIFF size is file length minus 8, which is 36 plus
        // the data.
        assertEquals(44 + taken, wav.limit());
        assertEquals("RIFF", tag(wav, 0));
        assertEquals(36 + taken, wav.getInt(4));
        assertEquals("WAVEfmt ", tag(wav, 8) + tag(wav, 12));
        // fmt chunk size 16, PCM format 1, one channel, 44100 Hz, byte rate 44100 * 1 * 2 = 88200,
        // block align 2, 16 bits.
        assertArrayEquals(new int[]{16, 1, 1, 44100, 88200, 2, 16},
                new int[]{wav.getInt(16), wav.getShort(20), wav.getShort(22), wav.getInt(24), wav.getInt(28), wav.getShort(32), wav.getShort(34)});
        assertEquals("data", tag(wav, 36));
        assertEquals(taken, wav.getInt(40));
        // Starting at the second sample, each value is one more than the last, so no sample was
        // lost, doubled or taken from elsewhere.
        for (int at = 46; at < wav.limit(); at += 2)
            assertEquals((short) (wav.getShort(at - 2) + 1), wav.getShort(at));

        // Pausing and resuming the history makes it reload and list the new memo.
        history.pause().resume();
        idle();
        assertEquals(memos[0].getName(), rowText(history.get(), 0, R.id.recording_title));
    }

    /**
     * Resuming after a pause makes the thread append after the samples already taken, and stop
     * turns exactly those big-endian samples into little-endian wav data.
     */
    @Test
    public void resumeAppendsToTake() throws Exception {
        AudioRecordingActivity recorder = Robolectric.buildActivity(AudioRecordingActivity.class).setup().get();
        TextView record = recorder.findViewById(R.id.recording_record);
        TextView pause = recorder.findViewById(R.id.recording_pause);
        record.performClick();
        // Pausing frees the temp file, which is then overwritten with two big-endian samples,
        // 0x0102 and 0xfeff.
        pause.performClick();
        File temp = new Storage(app).getTempRecording();
        Files.write(temp.toPath(), new byte[]{0x01, 0x02, (byte) 0xfe, (byte) 0xff});
        pause.performClick();
        Intent resume = null;
        // The last started service intent is the one sent on resume, and it carries sample_time 4
        // bytes / 2 = 2.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            resume = intent;
        assertEquals(RecordingService.THREAD_RECORDING_ACTION, resume.getAction());
        assertEquals(2, resume.getLongExtra("sample_time", -1));

        record.performClick();
        File[] memos = new Storage(app).getRecordingDir().listFiles();
        byte[] wav = Files.readAllBytes(memos[0].toPath());
        // Each sample's bytes are swapped, turning the big-endian input into little-endian wav
        // data.
        assertArrayEquals(new byte[]{0x02, 0x01, (byte) 0xff, (byte) 0xfe}, Arrays.copyOfRange(wav, 44, wav.length));
    }

    /**
     * Two memos and a file MediaPlayer cannot open: the memos are listed newest first; a tap plays; long-press selects and a tap deselects; share sends a content Uri;
     * delete removes the file; after that action mode a row's play button works again.
     */
    @Test
    public void voiceMemoList() throws Exception {
        File dir = new Storage(app).getRecordingDir();
        // Two distinct epoch times fix the order; the broken file shares the newer time.
        long olderTime = 1_600_000_000_000L, newerTime = 1_700_000_000_000L;
        File older = memo(dir, "older.wav", olderTime);
        memo(dir, "newer.wav", newerTime);
        File broken = memo(dir, "broken.wav", newerTime);
        // The player fails on the broken file, and it is left out of the "2 recordings" count
        // checked below.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(broken)), new IOException("not audio"));
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        idle();
        home.findViewById(R.id.layoutAudio).performClick();
        AudioHistoryActivity history = next(AudioHistoryActivity.class).get();
        idle();
        assertEquals("newer.wav", rowText(history, 0, R.id.recording_title));
        assertEquals("older.wav", rowText(history, 1, R.id.recording_title));
        assertEquals("00:03", rowText(history, 1, R.id.recording_duration));
        // Each memo holds 2048 zero bytes, shown as 2.00 KB.
        assertEquals(" | 2.00 KB", rowText(history, 1, R.id.recording_size));
        // Formatted here with the same patterns in the default zone, so the check holds wherever
        // the test runs.
        assertEquals(" " + new SimpleDateFormat("dd-MM-yyyy").format(new Date(olderTime)), rowText(history, 1, R.id.recording_date));
        assertEquals(" " + new SimpleDateFormat("hh:mm a").format(new Date(olderTime)), rowText(history, 1, R.id.recording_time));
        assertEquals("2 recordings", ((TextView) history.findViewById(R.id.space_left)).getText().toString());

        AudioHistoryFragment fragment = (AudioHistoryFragment) history.getSupportFragmentManager().findFragmentById(android.R.id.content);
        row(history, 0).performClick();
        assertTrue(fragment.isPlaying());
        // With a 3000 ms length, 4 s of looper time lets playback finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(fragment.isPlaying());

        // Long-press selects; a tap on the only selected row deselects it and ends the action
        // mode.
        row(history, 1).performLongClick();
        row(history, 1).performClick();
        assertNull(AudioHistoryFragment.activeActionMode);

        row(history, 1).performLongClick();
        assertEquals("1 selected", AudioHistoryFragment.activeActionMode.getTitle().toString());
        // Sharing sends a chooser that wraps an ACTION_SEND_MULTIPLE intent with content Uris, and
        // it closes the action mode.
        AudioHistoryFragment.activeActionMode.getMenu().performIdentifierAction(R.id.action_multi_share, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.get(0).toString(), uris.get(0).toString().startsWith("content://com.ralrovo.acr.provider/"));
        assertTrue(uris.get(0).toString().endsWith("/older.wav"));
        assertNull(AudioHistoryFragment.activeActionMode);

        row(history, 1).performLongClick();
        AudioHistoryFragment.activeActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper lets the deletion and list update finish.
        idle();
        assertFalse(older.exists());
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertNull(AudioHistoryFragment.activeActionMode);

        // Once the action mode has ended, a row's play button starts playback again.
        row(history, 0).findViewById(R.id.recording_pause).performClick();
        assertTrue(fragment.isPlaying());
    }

    private Intent started(Class<? extends Activity> type) {
        // Skips other started activities and throws if none matches.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private <T extends Activity> ActivityController<T> next(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup();
    }

    /**
     * Hands the service the intents the app sent it, as the system would.
     */
    private List<Intent> deliver(RecordingService service) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Start ids run 1, 2, … in delivery order, as the system would number them.
            service.onStartCommand(intent, 0, sent.size() + 1);
            sent.add(intent);
        }
        return sent;
    }

    private static boolean recordingThreadRuns() {
        // Scans every live thread in the process for a RecordingThread.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof RecordingThread && t.isAlive());
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Forces a 1080×1920 layout so view holders exist; without it
        // findViewHolderForAdapterPosition can return null.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static String tag(ByteBuffer buffer, int at) {
        // Reads four bytes from the backing array, such as "RIFF" or "data".
        return new String(buffer.array(), at, 4);
    }

    private static File memo(File dir, String name, long time) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes, then the given modification time, which sets the list order.
            out.write(new byte[2048]);
        }
        file.setLastModified(time);
        return file;
    }
}
