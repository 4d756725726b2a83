/*
 * Records a phone call to a file while running as a foreground service. onStartCommand passes the
 * number and call type to startCallRecording. That method applies the user's preferences
 * (recording on or off, contact allow or ignore lists, output format, time limit, call volume),
 * creates the output file and calls startRecorder. startRecorder and prepareRecorder try audio
 * sources in a fixed order, stepping audioSourceIndex forward through nextAudioSource on each
 * failure; index 2 hands recording to NativeCallRecService on a background task. Once recording
 * starts, a one-second timer refreshes an ongoing notification that has a stop button, and
 * stopRecordingTask tears everything down and stops the service.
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
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.AddNoteActivity;
import com.ralrovo.acr.activities.AppNotificationActivity;
import com.ralrovo.acr.app.MainApplication;
import com.ralrovo.acr.models.ContactsInfo;
import com.ralrovo.acr.receiver.OutgoingReceiver;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.DebugLogger;
import com.ralrovo.acr.utils.Prefs;
import com.ralrovo.acr.utils.RecordingList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.callrec.app.NativeCallRecService;
import net.callrec.app.NativeRecordingListener;
import net.callrec.app.ProcessingBase;

public class CallRecordService extends Service  implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, NativeRecordingListener {

    /**
     * Limit in minutes, read from preferences with a default of 15. The MediaRecorder path
     * converts it to milliseconds; the native path receives the minutes unchanged.
     */
    private int recordingTimeLimit;
    private boolean recordCalls = true;
    private boolean notifyEnabled = true;
    private MediaRecorder mediaRecorder = null;
    /**
     * Becomes true only in a(), once recording has really started. It decides whether the
     * completion notification is shown and whether the timer keeps running.
     */
    private boolean recording = false;
    private int outputFormat;                     /* specifies the output format to write our recordings in */
    private File outputFile = null;                         /* stores the file to write our recording to */
    /**
     * -1 means the volume was never saved, so stopRecordingTask leaves it alone.
     */
    private int savedVolume = -1;                   /* call volume saved before raising it for the recording */
    private AudioManager audioManager;       /* used to set and store audio volume */
    private String phoneNumber = null;
    private String callType = null;
    private Timer timer;
    private int elapsedSeconds = 0;
    private RemoteViews remoteViews;
    private StopRecordingReceiver stopReceiver;
    private Notification runningNotification;
    /**
     * Position in the source fallback order: 0 is voice call, 1 is voice recognition, 2 is the
     * native recorder, and 3 and 4 are the microphone. Any value above 4 abandons the recording.
     */
    private int audioSourceIndex;

    private NativeCallRecService nativeService;
    /**
     * Set in onDestroy so that a later call to a() does not mark a torn-down service as recording.
     */
    private boolean destroyed;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder foregroundBuilder;
    /**
     * Static so that OutgoingReceiver can read and set it without a service instance.
     */
    public static boolean recordingActive;
    private boolean limitEnabled;

    /**
     * Compares numbers by their last ten characters after trimming and removing spaces. Example:
     * "+91 98765 43210" becomes "+919876543210" (13 characters), which is cut to "9876543210" and
     * matches a stored "9876543210". Only spaces are removed, so dashes or brackets make the
     * strings differ. An empty list always gives false.
     */
    private boolean isNumberInList(final Context context, String number, final String recordList) {
        Log.d("CallRecordService", "Test checkNumberExistsInList111..." + number + "  "+recordList);

        ArrayList<ContactsInfo> contactsInfos = Prefs.getContactsList(context, recordList);
        Log.d("CallRecordService", "Test checkNumberExistsInList222..." + contactsInfos.size() + "  "+contactsInfos);
        if (contactsInfos.size() == 0) {
            return false;
        }
        number = number.trim();
        number = number.replace(" ", "");
        if (number.length() > 10) {
            number = number.substring(number.length() - 10);
        }

        for (ContactsInfo contactsInfo : contactsInfos) {
            String contactNumber = contactsInfo.number;
            // Contacts with no number are skipped instead of being compared.
            if (TextUtils.isEmpty(contactNumber)) continue;
            contactNumber = contactNumber.trim();
            contactNumber = contactNumber.replace(" ", "");

            if (contactNumber.length() > 10) {
                contactNumber = contactNumber.substring(contactNumber.length() - 10);
            }
            Log.d("CallRecordService", "Test checkNumberExistsInList..." + contactNumber+"  "+number);

            if (number.equals(contactNumber)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }


    /**
     * Builds the ongoing notification once and caches it together with its RemoteViews. The first
     * build also registers StopRecordingReceiver for the stop button's broadcast;
     * updateRunningNotification unregisters it later. setPackage limits that broadcast to this
     * app's own package.
     */
    private Notification buildRunningNotification() {

        if (remoteViews == null) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.custom_running_notification);
            Intent stopIntent = new Intent("ACTION_STOP_RECORDING_INTERNAL");
            stopIntent.setPackage(getPackageName());
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.btn_stop_recording, stopPendingIntent);
            stopReceiver = new StopRecordingReceiver(this);
            registerReceiver(stopReceiver, new IntentFilter("ACTION_STOP_RECORDING_INTERNAL"));
        }
        // The content intent wraps an empty Intent, so tapping the notification body has no target
        // of its own.
        if (runningNotification == null) {
            Notification.Builder notificationBuilder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new Notification.Builder(this, "default");
            } else {
                notificationBuilder = new Notification.Builder(this);
            }

            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0,
                            new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder
                    .setSmallIcon(R.drawable.status_app_icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setContent(remoteViews);
            runningNotification = notificationBuilder.build();
        }
        return runningNotification;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording starts only when the intent carries a call type. START_NOT_STICKY keeps the
        // system from recreating the service after it is killed unless start requests are still
        // pending.
        String callType = intent.getStringExtra(OutgoingReceiver.callTypeExtraKey);
        String mobile_no = intent.getStringExtra(OutgoingReceiver.numberExtraKey);
        if (callType != null) {
            startCallRecording(mobile_no, callType);
        }
        return START_NOT_STICKY;
    }


    private void showRunningNotification(NotificationManager notificationManager, String elapsedTime) {
        try {
            Notification notification = buildRunningNotification();
            // The cached notification uses this same RemoteViews, so setting the text before
            // notify updates the shown elapsed time. It is posted under id 2, the same id that
            // onCreate passes to startForeground.
            remoteViews.setTextViewText(R.id.number, "" + elapsedTime);
            notificationManager.notify(2, notification);
        } catch (Exception e) {
            DebugLogger.error("CallRecordService", "Error in notifyRunningNotification");
        }
    }

    /**
     * This method causes the method to attempt to initialise and use the next audio
     * source in our list.
     */
    private void nextAudioSource(Context context) {
        DebugLogger.debug("CallRecordService", "RecordService setAudioSourcePostion ..: " + audioSourceIndex);

        // Each failure moves one step down the order. prepareRecorder ends the chain once the
        // index passes 4.
        audioSourceIndex++;
        DebugLogger.debug("CallRecordService", "RecordService setAudioSourcePostion ..: " + audioSourceIndex);
        startRecorder(context);
    }

    /**
     * Initiates our media recorder.  Once this method is over, the media recorder
     * should be ready to accept audio and write to our file.  We obtain this audio
     * from the current audio source.
     */
    private boolean prepareRecorder(Context context) {



        // An index of 5 means every source has failed, so the whole recording is abandoned and the
        // service stops.
        if (audioSourceIndex > 4) {

            stopRecordingTask();
            return false;
        }


        if (mediaRecorder != null) {
            try {
                // reset returns the recorder to its idle state, so a new source can be set after a
                // failed attempt.
                mediaRecorder.reset();
                switch (audioSourceIndex) {
                    case 0: {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                        break;
                    }
                    case 1: {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                        break;
                    }
                    // Index 2 hands off to the native recorder and returns false, so startRecorder
                    // never calls start on the idle MediaRecorder.
                    case 2:
                        startNativeRecording(context);
                        return false;


                    // Indexes 3 and 4 both select the microphone, so it gets two attempts before
                    // the limit at 5.
                    default: {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                nextAudioSource(context);
                return false;
            }

            // MediaRecorder needs the source set before the output format, and the format before
            // the encoder, file and prepare, so these calls must stay in this order.
            mediaRecorder.setOutputFormat(outputFormat);
            /* see AudioEncoder for formats the remainder of these options can have */
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.setAudioEncodingBitRate(48000);
            mediaRecorder.setAudioSamplingRate(16000);

            // The stored preference means "no call limit" and defaults to true, so a limit applies
            // only after the user turns that option off.
            limitEnabled =!Prefs.getBoolean(context,"PREF_NO_CALL_LIMIT",true);

            DebugLogger.debug("CallRecordService", "Hello in startRecord isMic 11 = " + outputFile.getAbsolutePath()+"  "+limitEnabled);
            if (limitEnabled) {

              // Example: a limit of 15 gives 15*60*1000 = 900000 ms. When that is reached, onInfo
              // receives MAX_DURATION_REACHED and ends the recording.
              mediaRecorder.setMaxDuration(recordingTimeLimit * 60 * 1000);
            }

            mediaRecorder.setOnInfoListener(this);
            mediaRecorder.setOnErrorListener(this);

            try {
                DebugLogger.debug("CallRecordService", "Hello in startRecord isMic try =   " + mediaRecorder);
                mediaRecorder.prepare();
            } catch (IOException e) {
                DebugLogger.debug("CallRecordService", "Hello in startRecord isMic catch =   " + mediaRecorder);
                e.printStackTrace();
                stopRecordingTask();
                return false;
            }
        }
        return true;
    }

    /**
     * Packs the output path, number, limit and call type into a Bundle, then runs nativeService.d
     * with it on the AsyncTask thread pool instead of the calling thread.
     */
    private void startNativeRecording(Context context) {

        if (context == null) return;
        nativeService = new NativeCallRecService();
        nativeService.b(this);

        String path = outputFile.getAbsolutePath();
        Bundle bundle = new Bundle();
        bundle.putString(ProcessingBase.IntentKey.a.a(), path);
        bundle.putString(ProcessingBase.IntentKey.a.d(), phoneNumber);
        // -1 stands for no limit. Otherwise the limit goes in as minutes, not the milliseconds
        // used by MediaRecorder.
        int maxTime = -1;
        if (!Prefs.getBoolean(context, "PREF_NO_CALL_LIMIT", true)) {
            maxTime = recordingTimeLimit;
        }
        bundle.putInt(ProcessingBase.IntentKey.a.c(), maxTime);
        // Any call type other than the incoming string is sent as the second TypeCall value.
        bundle.putInt(ProcessingBase.IntentKey.a.e(), OutgoingReceiver.incomingCallType.equals(callType) ? ProcessingBase.TypeCall.a.a() : ProcessingBase.TypeCall.a.b());


        StartNativeRecordAsyncTask task = new StartNativeRecordAsyncTask(nativeService, bundle);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    /**
     * Marks recording as started and saves the source index that worked. startCallRecording reads
     * that index back, so the next call begins with this source. startRecorder calls this method
     * after MediaRecorder.start succeeds, and the call is ignored once onDestroy has run.
     */
    @Override
    public void a() {
        Log.d("CallRecordService", "Callrecording service Test onRecordingStarted" + destroyed);

        if (destroyed) return;
        recording = true;
        Prefs.putInt(getApplicationContext(), "PREF_AUDIO_SOURCE_RECORDING", audioSourceIndex);

        startTimer();
    }

    @Override
    public void b() {
        DebugLogger.error("CallRecordService", "Error in onMaxAudioLimit");
        // nativeService is cleared before teardown, so stopRecordingTask skips calling
        // nativeService.c() on it.
        nativeService = null;
        stopRecordingTask();
    }

    @Override
    public void c() {
        // Handled like a MediaRecorder failure: move on to the next audio source.
        nextAudioSource(getApplicationContext());
    }


    /**
     * Static and holding only the native service and the bundle, so the task keeps no reference to
     * the outer service.
     */
    private static class StartNativeRecordAsyncTask extends AsyncTask<String, Void, String> {
        private final NativeCallRecService recordService;
        private final Bundle bundle;

        private StartNativeRecordAsyncTask(NativeCallRecService recordService, Bundle bundle) {
            this.recordService = recordService;
            this.bundle = bundle;
        }

        @Override
        protected String doInBackground(String... params) {
            recordService.d(bundle);
            return null;
        }
    }

    private void startTimer() {
        DebugLogger.debug("CallRecordService", "Callrecording service Test startTimer" + timer + "  " + recording);

        // Only one timer exists at a time; a second call while one runs leaves its count alone.
        // The task runs every 1000 ms on the Timer's own thread, starting immediately.
        if (timer == null) {
            timer = new Timer();
            elapsedSeconds = 0;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (recording) {
                        // Example: elapsedSeconds = 125 gives minutes 2 and seconds 5, shown as
                        // "02:05".
                        int seconds = elapsedSeconds % 60;

                        int minutes = elapsedSeconds / 60;
                        String elapsedTime = String.format(Locale.US, "%02d:%02d", minutes, seconds);
                        updateRunningNotification(true, elapsedTime);
                        elapsedSeconds++;
                    } else {
                        // Once recording is false, the timer cancels itself on its next tick.
                        stopTimer();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Ends the recording, removes the running notification, restores the call volume
     * and stops the service.
     */
    private void stopRecordingTask() {


        // The completion notification is shown only when recording really started. It must come
        // before recording is reset below.
        if (recording)
            showRecordingCompleteNotification();

        DebugLogger.debug("CallRecordService", "Callrecording service Hello in stopRecordingTask start" + recording);
        // Cancels notification id 2, stops the timer and unregisters the stop-button receiver.
        updateRunningNotification(false, "");
        stopReceiver = null;
        recording = false;
        handler = null;
        phoneNumber = null;

        // reset and release each have their own try, so a failed reset still lets release run.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mediaRecorder = null;

        if (audioManager != null)
            try {
                if (savedVolume != -1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);

                }
                // Undoes the communication mode that startCallRecording set from Android 10.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                    audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Stops the native recorder if that path was in use.
        if (nativeService != null) {
            nativeService.c();
        }
        nativeService = null;
        remoteViews = null;
        runningNotification = null;
        audioManager = null;


        // Reloads the recording list so the new file shows up, then stops the service. Stopping
        // leads to onDestroy, which calls this method again. By then the fields cleared above make
        // the recorder, audio and native steps do nothing.
        RecordingList.getInstance().startLoading(this);
        Intent intent = new Intent(this, getClass());
        stopService(intent);
        DebugLogger.debug("CallRecordService", "Hello stopRecordingTask end");
    }

    private void stopTimer() {

        DebugLogger.debug("CallRecordService", "Callrecording service Test stopTimer");
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    private void showRecordingCompleteNotification() {
        // Returns without a notification when the user has turned off notifications or call
        // recording.
        if (!notifyEnabled || !recordCalls) return;
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        Notification.Builder builder = null;

        remoteViews = new RemoteViews(getPackageName(), R.layout.custom_recording_complete_notification);
        int notificationCount = Prefs.getInt(context, "PREF_NOTICICATION_COUNT", 0);

        notificationCount++;

        String contactName = AppUtils.getContactName(this, phoneNumber);
        CharSequence newPhoneNumber;
        if (TextUtils.isEmpty(contactName)) {
            newPhoneNumber = phoneNumber;
        } else {
            newPhoneNumber = contactName + " " + phoneNumber;
        }
        // From Pie onward the contact name lookup is discarded and only phoneNumber is shown.
        if (AppUtils.isPieOrLater()) {
            newPhoneNumber = phoneNumber;
        }

        CharSequence title = getString(R.string.new_recording);


        Intent resultIntent = new Intent(this, AppNotificationActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("PARAM_FILE_PATH", outputFile.getPath());
        resultIntent.putExtra("PARAM_FROM_NOTI", true);
        resultIntent.putExtra("PARAM_FILE_TYPE", "PARAM_FILE_PLAYER");

        PendingIntent resultPendingIntent = PendingIntent
                .getActivity(this, 0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


        PendingIntent noteIntent = PendingIntent
                .getActivity(this, 0,
                        new Intent(this, AddNoteActivity.class).putExtra("PARAM_FILE_PATH", outputFile.getPath())
                                .putExtra("PARAM_FROM_NOTI", true).putExtra("PARAM_FILE_TYPE", "PARAM_FILE_NOTE"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


        PendingIntent playIntent = PendingIntent
                .getActivity(this, 0,
                        new Intent(this, AppNotificationActivity.class)
                                .putExtra("PARAM_FILE_PATH", outputFile.getPath())
                                .putExtra("PARAM_FROM_NOTI", true).putExtra("PARAM_FILE_TYPE", "PARAM_FILE_PLAYER"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


        remoteViews.setTextViewText(R.id.subText, title);
        remoteViews.setTextViewText(R.id.recording_name_number, newPhoneNumber);
        remoteViews.setOnClickPendingIntent(R.id.recording_details, resultPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.play_recording, playIntent);
        remoteViews.setOnClickPendingIntent(R.id.add_Note, noteIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "default");
        } else {
            builder = new Notification.Builder(this);
        }


        // From Android N the custom layout is used for both the normal and the expanded view.
        // Older versions get plain text with Add note and Listen actions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.drawable.status_app_icon)
                    .setAutoCancel(true).setOnlyAlertOnce(true).setCustomContentView(remoteViews).setCustomBigContentView(remoteViews);
        } else {
            builder.setContentTitle(getResources().getString(R.string.new_record_call))
                    .setContentText(newPhoneNumber)
                    .setSmallIcon(R.drawable.status_app_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon)).setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).setOnlyAlertOnce(true)
                    .addAction(android.R.drawable.ic_menu_edit, getResources().getString(R.string.add_note_notification), noteIntent)
                    .addAction(android.R.drawable.ic_media_play, getResources().getString(R.string.listen_notification), playIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        }

        // Id 1 differs from the running notification's id 2, so cancelling id 2 in teardown leaves
        // this notification in place.
        notificationManager.notify(1, builder.build());

        Prefs.putInt(context, "PREF_NOTICICATION_COUNT", notificationCount);

        // Sets a shared flag telling other code that the recordings changed. The file is passed to
        // the media scan only when the user has turned that preference on.
        AppUtils.recordingsChanged = true;
        if (Prefs.getBoolean(context, "PREF_SHOW_SOUND_FILE", false)) {
            AppUtils.scanMediaFiles(context, new String[]{outputFile.getAbsolutePath()});
        }

    }

    /**
     * true refreshes the elapsed time in the ongoing notification. false stops the timer, cancels
     * id 2 and unregisters the stop receiver. unregisterReceiver throws for a receiver that is not
     * registered, so it is wrapped in a try.
     */
    private void updateRunningNotification(boolean isShow, String elapsedTime) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            DebugLogger.debug("CallRecordService", "Callrecording service updateRunningNotification" + isShow);
            if (isShow) {
                showRunningNotification(notificationManager, elapsedTime);
            } else {
                stopTimer();
                notificationManager.cancel(2);
                try {
                    if (stopReceiver != null) {
                        unregisterReceiver(stopReceiver);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopReceiver = null;

            }
        }

    }

    /**
     * The stop button's broadcast ends the recording through the same stopRecordingTask teardown
     * as a call end.
     */
    private static class StopRecordingReceiver extends BroadcastReceiver {
        private final CallRecordService service;


        private StopRecordingReceiver(CallRecordService service) {

            this.service = service;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLogger.debug("OutgoingReceiver", "Callrecording service onDestroy in App.." + service);

            service.stopRecordingTask();
        }
    }

    private Handler handler;

    public void startCallRecording(String mobileNumber, String type) {
        // A start command that arrives while recording is already running is ignored.
        if (recording) return;
        Context context = getApplicationContext();

        recordCalls = Prefs.getBoolean(context, "PREF_RECORD_CALLS", true);
        notifyEnabled = Prefs.getBoolean(context, "PREF_NOTIFICATION", true);
        // With recording turned off, teardown runs right away and the service stops.
        if (!recordCalls) {
            stopRecordingTask();
            return;
        }
        phoneNumber = mobileNumber;
        callType = type;


        audioSourceIndex = Prefs.getInt(context, "PREF_AUDIO_SOURCE_RECORDING", -1);
        int contactPref = Prefs.getInt(context, "PREF_CONTACT_RECORD_ID", 0);

        // The source chosen in Settings, or the last one that worked. -1 means neither is saved
        // yet, so start from the first one.
        if (audioSourceIndex == -1) {
            audioSourceIndex = 0;
        }

        // A contact preference of 1 records only numbers on the selected list, and 2 skips numbers
        // on the ignored list. Any other value records every call.
        if (contactPref == 1) {
            if (!isNumberInList(context, mobileNumber, "PREF_LIST_SELECTED")) {
                stopRecordingTask();
                return;
            }
        } else if (contactPref == 2) {
            if (isNumberInList(context, mobileNumber, "PREF_LIST_IGNORED")) {
                stopRecordingTask();
                return;
            }
        }
        // PREF_AUDIO_FORMAT indexes audio_format_options: AMR, MP4, 3GPP.
        outputFormat = new int[]{MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.OutputFormat.THREE_GPP}[Prefs.getInt(context, "PREF_AUDIO_FORMAT", 0)];


        // Minutes; used by prepareRecorder and startNativeRecording only when the no-limit
        // preference is off.
        recordingTimeLimit = Prefs.getInt(context, "PREF_RECORDING_TIME_LIMIT", 15);

        outputFile = AppUtils.createRecordingFile(context, mobileNumber, type, outputFormat);



        // Without an output file there is nothing to record to, so the service tears down and
        // stops.
        if (outputFile == null) {
            mediaRecorder = null;
            stopRecordingTask();
            return;
        }


        try {

            // On Android 10 and later (above P) this switches to communication mode. It saves the
            // current call volume for stopRecordingTask to restore, then raises the volume to the
            // maximum.
            if (Prefs.getBoolean(context, "PREF_INCREASE_CALL_VOLUME", true)) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                if (audioManager != null) {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    if (Prefs.getBoolean(context, "PREF_INCREASE_CALL_VOLUME", true)) {

                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    }
                }
            }
            // Reached whether or not the volume preference is on. Any exception up to this point
            // aborts the recording through teardown.
            startRecorder(context);

        }catch (Exception e){
            stopRecordingTask();
        }
    }

    /**
     * One MediaRecorder is reused across source attempts; prepareRecorder resets it each time.
     */
    private void startRecorder(Context context) {
        if (mediaRecorder == null)
            mediaRecorder = new MediaRecorder();

        if (prepareRecorder(context)) {
            try {
                mediaRecorder.start();
                /* marks the recording as started and starts the notification timer */
                a();
            }catch (Exception e){
                e.printStackTrace();
                // A start failure moves on to the next source, the same as a rejected source.
                nextAudioSource(context);
            }
        }
    }

    /**
     * On Android O and later this creates the "default" channel at low importance. It then calls
     * startForeground at once with id 2, as a service launched through startForegroundService must
     * do. The running notification later reuses that id.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default",
                    getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        foregroundBuilder = new NotificationCompat.Builder(this, "default");

        Notification notification = MainApplication.buildNotification(this);
        startForeground(2, notification);
        recordingActive = false;
        destroyed = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLogger.debug("OutgoingReceiver", "Callrecording service onDestroy in App.." + recording);
        // Set before teardown, so a late call to a() is ignored.
        destroyed = true;
        stopRecordingTask();
    }

    @Override
    public void onInfo(MediaRecorder recorder, int what, int extra) {

        // Only the max-duration info code ends the recording; any other code is only logged.
        Log.i("CallRecorder", "RecordService got MediaRecorder onInfo callback with what: " + what + " extra: " + extra + "  " + MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED);

        /* If the recorder received an info code stating that the maximum duration was reached, assume the call is complete and finish recording */
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecordingTask();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Releases the failing recorder, then runs the normal teardown, which also stops the
        // service.
        mr.release();

        stopRecordingTask();
    }

}
