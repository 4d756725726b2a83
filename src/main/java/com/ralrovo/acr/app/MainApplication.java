/*
 * Sets up the application when it is created: it enables vector resources, the status
 * notification, the ad SDK, a default font through ViewPump and Calligraphy, and the Calldorado
 * library. It also hosts static formatting helpers used by dialogs such as FileInfo. Notification
 * setup runs only on Android O and later, in this order: setupNotifications fetches the manager,
 * createChannel registers the "default" channel, then buildNotification builds the notification
 * and caches it in the shared static field. On older versions both static fields stay null until
 * buildNotification is called elsewhere.
 */
package com.ralrovo.acr.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.calldorado.Calldorado;
import com.facebook.ads.AudienceNetworkAds;
import com.ralrovo.acr.R;

import engine.app.EngineAppApplication;
import engine.app.server.v2.DataHubConstant;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class MainApplication extends EngineAppApplication {
    /**
     * Set only by setupNotifications on Android O and later, and null otherwise.
     */
    public static NotificationManager notificationManager = null;
    public static Notification notification;

    /**
     * Splits milliseconds into days, hours, minutes and seconds; the day count is unbounded while
     * hours wrap at 24. For example, 3,725,000 ms gives 01:02:05, 65,000 ms gives 01:05, and
     * 90,061,000 ms gives 1 plus the days symbol, then 01:01:01. Leading fields are dropped only
     * when they are zero.
     */
    public static String formatDuration(Context context, long millis) {
        int seconds = (int) ((millis / 1000) % 60);
        int minutes = (int) ((millis / 60000) % 60);
        int hours = (int) ((millis / 3600000) % 24);
        int days = (int) (millis / 86400000);
        if (days > 0) {
            return days + context.getString(R.string.days_symbol) + " " + twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
        } else if (hours > 0) {
            return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
        } else {
            return twoDigits(minutes) + ":" + twoDigits(seconds);
        }
    }

    public static String twoDigits(int i) {
        return String.format("%02d", i);
    }

    public static String formatSize(Context context, long size) {
        Log.d("MainApplication", "Test formatSize..." + size);
        // Each threshold sits at a tenth of the next unit: above 107,374,182 bytes (0.1 GiB) sizes
        // show in GB, above 104,857.6 bytes (0.1 MiB) they show in MB, and otherwise in KB. So 200
        // MiB shows as about 0.2 GB, and 500,000 bytes as about 0.48 MB.
        if (size > 107374182) {
            return context.getString(R.string.size_gb, Float.valueOf(size / 1024.0f / 1024.0f / 1024.0f));
        } else if (size > 104857.6d) {
            float megabytes = size / 1024.0f / 1024.0f;
            Log.d("MainApplication", "Test formatSize222..." + size + "  " + megabytes);
            return context.getString(R.string.size_mb, Float.valueOf(megabytes));
        } else {
            float kilobytes = size / 1024.0f;
            Log.d("MainApplication", "Test formatSize333..." + size + "  " + kilobytes);
            return context.getString(R.string.size_kb, Float.valueOf(kilobytes));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(NotificationManager manager) {
        if (manager != null) {
            // The channel id must match the "default" id passed to Notification.Builder in
            // buildNotification.
            NotificationChannel notificationChannel = new NotificationChannel("default", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(notificationChannel);
            buildNotification(getApplicationContext());
        }
    }

    @RequiresApi
    public static Notification buildNotification(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_default_notification);
        Notification.Builder builder;
        // The builder that takes a channel id exists only from Android O on, so older versions use
        // the plain constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "default");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(DataHubConstant.e);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("click_type", "deeplink");
        intent.putExtra("click_value", "DL_PERMANENT_NOTIFICATION_PROMPT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent for
        // this intent and replaces its extras.
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setSmallIcon(R.drawable.status_app_icon)
                .setAutoCancel(false)
                .setOngoing(false)
                .setContentIntent(activity)
                .setOnlyAlertOnce(true)
                .setContent(remoteViews);

        notification = builder.build();
        // These flags are ORed onto the built object, so the cached notification carries them in
        // addition to what the builder set.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    private void setupNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                createChannel(notificationManager);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load on older Android versions.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setupNotifications();
        AudienceNetworkAds.initialize(this);
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Regular.ttf").setFontAttrId(R.attr.fontPath).build())).build());
        Calldorado.o(this);
    }
}
