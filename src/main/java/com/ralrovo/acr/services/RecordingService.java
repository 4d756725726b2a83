/*
 * Runs a started Service that shows a custom recording notification and, on request, starts a
 * RecordingThread after a one-minute delay. start() sends an intent with no action, carrying the
 * target file and recording flag, and onStartCommand uses it to post, demote or cancel the
 * notification. The notification's buttons send intents with actions back to this same service:
 * one opens HomePageActivity, one broadcasts the pause action, and one toggles recording with the
 * stored thread extras. onStartCommand, onDestroy and the timer task all synchronize on the
 * service, so timer, recordingThread, recording, paused and threadExtras change under one lock.
 * The thread calls stop() when it ends, which runs onDestroy.
 */
package com.ralrovo.acr.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.fragments.AudioRecordingFragment;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingService
        extends Service {

    public static final String TAG = RecordingService.class.getSimpleName();
    public static String SHOW_ACTIVITY_ACTION = RecordingService.class.getCanonicalName() + ".SHOW_ACTIVITY";
    public static String PAUSE_BUTTON_ACTION = RecordingService.class.getCanonicalName() + ".PAUSE_BUTTON";
    public static String THREAD_RECORDING_ACTION = RecordingService.class.getCanonicalName() + ".THREAD_RECORDING";
    /**
     * File name shown after ".../" in the notification text; it is set only by intents with no
     * action.
     */
    String targetFile;
    boolean recording;
    private RecordingThread recordingThread;
    private Timer timer;
    private NotificationManager notificationManager;
    private RecordingReceiver recordingReceiver;
    private String channelId, channelName, channelDescription;
    /**
     * Chooses which intent the notification's pause button sends; only a THREAD_RECORDING_ACTION
     * request sets it.
     */
    private boolean paused;
    /**
     * Extras of the last THREAD_RECORDING_ACTION request, copied into the toggle intent so a tap
     * restarts the thread with the same parameters.
     */
    private Bundle threadExtras = new Bundle();

    public static void start(Context context, String targetFile, boolean recording) {
        context.startService(new Intent(context, RecordingService.class)
                .putExtra("targetFile", targetFile)
                .putExtra("recording", recording));
    }

    /**
     * Needs onCreate to have run first, because the channel fields and notificationManager are set
     * there.
     */
    private Notification buildNotification() {
        // All three PendingIntents use request code 0 for the same service. Their different
        // actions keep them distinct, and FLAG_UPDATE_CURRENT replaces the toggle's extras on each
        // build.
        final PendingIntent pending = PendingIntent.getService(this, 0,
                new Intent(this, RecordingService.class)
                        .setAction(THREAD_RECORDING_ACTION).putExtras(threadExtras).putExtra("recording", !recording),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        PendingIntent home = PendingIntent.getService(this, 0,
                new Intent(this, RecordingService.class)
                        .setAction(SHOW_ACTIVITY_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        PendingIntent pause = PendingIntent.getService(this, 0,
                new Intent(this, RecordingService.class)
                        .setAction(PAUSE_BUTTON_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notifictaion_recording);

        view.setOnClickPendingIntent(R.id.status_bar_latest_event_content, home);
        view.setTextViewText(R.id.notification_text, ".../" + targetFile);
        // After a THREAD_RECORDING_ACTION that paused, the button resumes through the toggle
        // intent; otherwise it sends PAUSE_BUTTON_ACTION.
        if (paused)
            view.setOnClickPendingIntent(R.id.notification_pause, pending);
        else
            view.setOnClickPendingIntent(R.id.notification_pause, pause);

        // Shows play while not recording and pause while recording.
        view.setImageViewResource(R.id.notification_pause, !recording ? R.drawable.ic_play : R.drawable.ic_pause);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id, name and description are all the app name, set in onCreate.
            NotificationChannel channel = new NotificationChannel(this.channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.channelId)
                .setOngoing(recording)
                .setContentTitle(getString(R.string.recording_title))
                .setSmallIcon(R.drawable.status_app_icon)
                .setOnlyAlertOnce(true)
                .setContent(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        return builder.build();

    }

    /**
     * Uses id 1, the same id passed to startForeground, so notify replaces the foreground
     * notification instead of adding a second one.
     */
    public void updateNotification(boolean enabled) {
        if (!enabled)
            notificationManager.cancel(1);
        else
            notificationManager.notify(1, buildNotification());
    }

    public static void stop(Context context) {
        // stopService leads to onDestroy, which cancels the timer and interrupts the thread.
        context.stopService(new Intent(context, RecordingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        String appName = getResources().getString(R.string.app_name);
        channelId = appName;
        channelName = appName;
        channelDescription = appName;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        recordingReceiver = new RecordingReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(recordingReceiver, filter);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Runs first so the notification is cancelled even if the thread is still running.
        updateNotification(false);
        unregisterReceiver(recordingReceiver);
        if (timer != null) {
            timer.cancel();
        }
        // Clearing timer makes a task that has already begun return at its identity check.
        timer = null;
        if (recordingThread != null) {
            recordingThread.interrupt();
        }
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // The "notification" preference defaults to true when unset.
        boolean notificationenabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification", true);
        if (intent != null) {
            String action = intent.getAction();
            // A recording request or toggle cancels a thread still waiting on its Timer and
            // interrupts the running thread first; the pause and show taps leave them running.
            if (action == null || action.equals(THREAD_RECORDING_ACTION)) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
                if (recordingThread != null) {
                    recordingThread.interrupt();
                }
            }
            if (action == null) {
                // Missing extras give a null file name and recording false.
                targetFile = intent.getStringExtra("targetFile");
                recording = intent.getBooleanExtra("recording", false);
                System.out.println("<<<checking RecordingService.onStartCommand notificationenabled:" + notificationenabled + " recording:" + recording);
                if (notificationenabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Promotes the service with notification id 1 on Android O and later; on
                        // older releases only updateNotification posts it.
                        startForeground(1, buildNotification());
                    }
                    if (!recording) {
                        // false drops foreground status but keeps the notification, which stays
                        // dismissible because setOngoing was false.
                        stopForeground(false);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // STOP_FOREGROUND_REMOVE also removes the notification.
                        stopForeground(STOP_FOREGROUND_REMOVE);
                    }
                }
                updateNotification(notificationenabled);
            } else if (action.equals(PAUSE_BUTTON_ACTION)) {
                System.out.println("<<<checking RecordingService.onStartCommand");
                // Only broadcasts, so recording, paused and the timer stay unchanged.
                sendBroadcast(new Intent(AudioRecordingFragment.PAUSE_BUTTON));
            } else if (action.equals(SHOW_ACTIVITY_ACTION)) {
                // NEW_TASK is required to start an activity from a Service context.
                startActivity(new Intent(this, HomePageActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("click_type", "deeplink")
                        .putExtra("click_value", "DL_Voice_Recording_Page"));
            } else if (action.equals(THREAD_RECORDING_ACTION)) {
                // Missing extras become 0. The toggle intent from buildNotification carries those of
                // the last request.
                final int pitch_time = intent.getIntExtra("pitch_time", 0);
                final int sample_rate = intent.getIntExtra("sample_rate", 0);
                final long sample_time = intent.getLongExtra("sample_time", 0);
                final int sample_update = intent.getIntExtra("sample_update", 0);
                final int buffer_size = intent.getIntExtra("buffer_size", 0);
                threadExtras = intent.getExtras();
                // Example: recording=true gives paused=false, so the button sends
                // PAUSE_BUTTON_ACTION; recording=false gives paused=true, so the button sends the
                // toggle with recording=true.
                paused = !intent.getBooleanExtra("recording", false);
                recording = intent.getBooleanExtra("recording", false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(1, buildNotification());
                }
                if (!recording) {
                    stopForeground(false);
                }
                updateNotification(notificationenabled);
                timer = new Timer();
                // Captures this Timer so the task can tell if a later request or onDestroy has
                // replaced or cleared it.
                final Timer scheduled = timer;
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (RecordingService.this) {
                            // A later request or onDestroy cancelled this timer while the task began.
                            if (timer != scheduled) return;
                            // The thread reads these values as its recording parameters and stops
                            // this service when its run loop ends.
                            recordingThread = new RecordingThread(RecordingService.this, pitch_time, sample_rate, sample_time, sample_update, buffer_size);
                            recordingThread.start();
                        }
                    }
                };
                // 1 * 60 * 1000 = 60000 ms. Each request creates a new Timer; the next request or
                // onDestroy cancels it.
                timer.schedule(task, 1 * 60 * 1000);
            }
        }
            // The default return is START_STICKY, so the system may restart the service with a
            // null intent; the null check above handles that case.
            return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only started-service intents reach this class.
        return null;
    }

    public class Binder
            extends android.os.Binder {
    }

    public class RecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            if (i.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            }
            if (i.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            }
        }
    }
}
