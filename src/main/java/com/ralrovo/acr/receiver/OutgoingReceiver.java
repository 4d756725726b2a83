/*
 * Turns call state changes reported by PhoneCallReceiver into starting and stopping
 * CallRecordService. When a call starts, it launches the service with the number and call type as
 * extras. When a call ends, it stops the service at once if the static
 * CallRecordService.recordingActive flag is false. Otherwise it waits one second and stops the
 * service only if no new start request has arrived. The static recordingRequested flag carries
 * that request from one receiver instance to the next, and the two static helpers switch the
 * SplashActivityV3 component on or off.
 */
package com.ralrovo.acr.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ralrovo.acr.activities.SplashActivityV3;
import com.ralrovo.acr.services.CallRecordService;
import com.ralrovo.acr.utils.DebugLogger;

public class OutgoingReceiver extends PhoneCallReceiver {
    /**
     * Extra keys and call type values that CallRecordService.onStartCommand reads back.
     * startNativeRecording also compares callType with incomingCallType, so this spelling must
     * match on both sides.
     */
    public static String numberExtraKey = "mob_no";
    public static String incomingCallType = "incomming";
    public static String outgoingCallType = "outgoing";
    public static String callTypeExtraKey = "call_type";

    /**
     * Enables the SplashActivityV3 component without killing the app process. Any exception from
     * the package manager is swallowed, so the caller gets no sign that the change failed.
     */
    public static void enableSplashActivity(Context context) {
        try {
            PackageManager p = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, SplashActivityV3.class);
            p.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {

        }
    }

    /**
     * Same as enableSplashActivity but sets the disabled state, with the same DONT_KILL_APP flag
     * and the same silent failure.
     */
    public static void disableSplashActivity(Context context) {
        try {
            PackageManager p = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, SplashActivityV3.class);
            p.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {

        }
    }

    private Handler handler;
    // Static: the system hands each broadcast to a new receiver instance, so the start of the
    // next call and the delayed stop of the last one meet only through a shared flag.
    private static boolean recordingRequested;

    public OutgoingReceiver() {
        // The no-argument Handler binds to the Looper of the constructing thread, so the delayed
        // stop posted in stopRecording runs on that thread.
        handler = new Handler();
    }

    private void stopCallService(Context context) {
        if (context != null)
            context.stopService(new Intent(context, CallRecordService.class));
    }

    private void startCallService(Context context, String mobileNumber, String type) {
        DebugLogger.debug("OutgoingReceiver", "Callrecording service startService checking.." + mobileNumber + "  " + type);
        // The flag is set before the empty-number check, so even a start with no number cancels a
        // pending delayed stop.
        recordingRequested = true;
        if (TextUtils.isEmpty(mobileNumber)) return;
        try {
            {
                DebugLogger.debug("OutgoingReceiver", "Hello startService number222 = " + mobileNumber + " " + type);
                Intent serviceIntent = new Intent(context, CallRecordService.class);
                serviceIntent.putExtra(numberExtraKey, mobileNumber);
                serviceIntent.putExtra(callTypeExtraKey, type);
                // The service is marked active before the start request. A call end that arrives
                // quickly then takes the delayed-stop path. If starting the service throws, the
                // flag is reset.
                CallRecordService.recordingActive = true;
                // From Android O a background start must use startForegroundService.
                // CallRecordService calls startForeground in its onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            CallRecordService.recordingActive = false;
                        Log.d("OutgoingReceiver", "Test startService without permanent.." + e.getMessage());
        }
    }


    private void stopRecording(final Context context) {
        try {
            // The flag is cleared first, so the delayed check below only sees start requests made
            // after this call ended.
            recordingRequested = false;
            DebugLogger.debug("OutgoingReceiver", "Callrecording service stopService checking.." + CallRecordService.recordingActive + "  " + recordingRequested);
            if (!CallRecordService.recordingActive) {
                stopCallService(context);
            } else {
                // give a new call a moment to request recording before stopping the service
                if (handler != null)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: call A ends at t=0 and call B starts at t=0.4s, setting
                            // recordingRequested to true. At t=1s this check skips the stop, and
                            // the service keeps running for B.
                            if (!recordingRequested) stopCallService(context);
                        }
                    }, 1000);
            }


            DebugLogger.debug("OutgoingReceiver", "Hello in stopService " + context);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number) {
        DebugLogger.debug("OutgoingReceiver", "Hello " + "OutgoingReceiver.onIncomingCallEnded " + number);
        // Incoming and outgoing call ends take the same stop path. The call type matters only when
        // starting.
        stopRecording(context);
    }

    /**
     * Ringing is ignored here. Recording starts only once the call goes off-hook.
     */
    @Override
    protected void onIncomingCallRinging(Context context, String number) {
    }

    @Override
    protected void onIncomingCallStarted(Context context, String number) {
        DebugLogger.debug("OutgoingReceiver", "Hello " + "OutgoingReceiver.onIncomingCallStarted " + number);
        startCallService(context, number, incomingCallType);


    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number) {
        DebugLogger.debug("OutgoingReceiver", "Hello " + "OutgoingReceiver.onOutgoingCallEnded " + number);
        stopRecording(context);
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number) {
        DebugLogger.debug("OutgoingReceiver", "Hello " + "OutgoingReceiver.onOutgoingCallStarted " + number);
        startCallService(context, number, outgoingCallType);
    }

    @Override
    protected void onCallRinging(Context context, String number) {
    }
}
