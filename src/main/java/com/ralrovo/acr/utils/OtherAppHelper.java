/*
 * Finds installed non-system apps whose label suggests call recording and that hold granted
 * microphone and phone-state permissions. scanForRecordingApps starts the scan, doInBackground
 * walks the package list off the main thread, and onPostExecute hands the result to the listener
 * on the main thread. When nothing matches, the result is null rather than an empty list, so
 * listeners must handle null.
 */
package com.ralrovo.acr.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class OtherAppHelper {
    public static void scanForRecordingApps(Context context, OtherAppScanListener scanListener){
        // The thread-pool executor lets this scan run alongside other AsyncTasks instead of
        // queuing behind them on the serial default; the context travels as the single task
        // parameter.
        new GetOtherRecordingAppAsyncTask(scanListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    private static class GetOtherRecordingAppAsyncTask extends AsyncTask<Context, Void, List<ApplicationInfo>>{
        private OtherAppScanListener listener;

        private GetOtherRecordingAppAsyncTask(OtherAppScanListener listener){
            this.listener = listener;
        }
        @Override
        protected List<ApplicationInfo> doInBackground(Context... contexts) {
            Context context = contexts[0];
            List<ApplicationInfo> availableApps = null;
            PackageManager packageManager = context.getPackageManager();
            for (ApplicationInfo appInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                // System apps are skipped by their FLAG_SYSTEM bit.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                } else {
                    String label = appInfo.loadLabel(packageManager).toString().toLowerCase();
                    // The label is lowercased first, so "Call Recorder" and "ACR" both match;
                    // "call" and "record" may appear anywhere, while "acr" must be the whole
                    // label.
                    if (label.contains("call") || label.contains("record") || label.equals("acr")) {
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = packageManager.getPackageInfo(appInfo.packageName,
                                    PackageManager.GET_PERMISSIONS);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // A package that disappears between listing and lookup throws
                        // NameNotFoundException and is skipped.
                        if (packageInfo == null){
                            continue;
                        }
                        String[] requestedPermissions = packageInfo.requestedPermissions;
                        String packageName = packageInfo.packageName;

                        boolean hasReadPhoneState = false;
                        boolean hasRecordAudio = false;
                        if (requestedPermissions != null) {
                            // This app's own package is never scanned, so both flags stay false
                            // and it is never added.
                            if (!packageName.equals(context.getPackageName())) {
                                for (int j = 0; j < requestedPermissions.length; j++) {
                                    String currentPermission = requestedPermissions[j];
                                    if (android.Manifest.permission.RECORD_AUDIO.equals(currentPermission) ||
                                            android.Manifest.permission.READ_PHONE_STATE.equals(currentPermission)) {
                                        int levelOfPermission = 0;
                                        try {
                                            // A permission not defined on the device throws here
                                            // and is skipped without being counted.
                                            PermissionInfo permissionInfo = packageManager.getPermissionInfo(currentPermission, 0);
                                            levelOfPermission = permissionInfo.protectionLevel;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            DebugLogger.logError("GetOtherRecordingAppAsyncTask", "Error in getGrantedPermissions");
                                            continue;
                                        }

                                        // requestedPermissionsFlags is parallel to
                                        // requestedPermissions, so index j gives the grant state
                                        // of the same permission; requested but not granted does
                                        // not count.
                                        boolean isGranted = (packageInfo.requestedPermissionsFlags[j]
                                                & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                                        if (!isGranted){
                                            continue;
                                        }else {
                                            if (android.Manifest.permission.RECORD_AUDIO.equals(currentPermission)){
                                                hasRecordAudio = true;
                                            }
                                            if (android.Manifest.permission.READ_PHONE_STATE.equals(currentPermission)){
                                                hasReadPhoneState = true;
                                            }
                                        }
                                    }
                                }
                            }
                            // Both must be granted; an app holding RECORD_AUDIO without
                            // READ_PHONE_STATE is left out.
                            if (hasRecordAudio && hasReadPhoneState){
                                if (availableApps == null){
                                    availableApps = new ArrayList<>();
                                }
                                availableApps.add(appInfo);
                            }
                        }

                    }else {
                        continue;
                    }
                }

            }
            return availableApps;
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> applicationInfos) {
            super.onPostExecute(applicationInfos);
            // The listener is optional; with none set, the result is dropped.
            if (listener != null){
                listener.onScanFinished(applicationInfos);
            }
        }
    }

    /**
     * Receives the matching apps, or null when none matched.
     */
    public interface OtherAppScanListener{
        void onScanFinished(List<ApplicationInfo> installedApps);
    }
}
