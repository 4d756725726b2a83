// Stand-in for the caller-ID SDK's entry point. Its lookups need the SDK's servers, so no
// search runs here; the overlay permission and the accepted conditions work locally.
package com.calldorado;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.calldorado.search.manual_search.CDOPhoneNumber;
import com.calldorado.search.manual_search.CDOSearchProcessListener;

import java.util.HashMap;
import java.util.Map;

public class Calldorado {

    public enum Condition {
        EULA,
        PRIVACY_POLICY
    }

    public interface OverlayCallback {
        void a(boolean granted);
    }

    /** Starts the SDK. */
    public static void o(Context context) {
    }

    /** Starts the SDK's caller-ID part. */
    public static void p(Context context) {
    }

    /** Opens the SDK's settings. */
    public static void c(Context context) {
    }

    /** Whether the permission the action stands for is granted; only the overlay is known. */
    public static boolean g(Context context, String action) {
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action)) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        }
        return false;
    }

    /** Asks for the overlay permission when it is off, then reports the current state. */
    public static void h(Activity activity, OverlayCallback callback) {
        boolean granted = g(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        if (!granted) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        callback.a(granted);
    }

    /** Keeps the conditions the user accepted. */
    public static void a(Context context, Map<Condition, Boolean> conditions) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<Condition, Boolean> entry : conditions.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                editor.putBoolean(entry.getKey().name(), entry.getValue());
            }
        }
        editor.apply();
    }

    public static Map<Condition, Boolean> getAcceptedConditions(Context context) {
        Map<Condition, Boolean> conditions = new HashMap<>();
        for (Condition condition : Condition.values()) {
            conditions.put(condition, prefs(context).getBoolean(condition.name(), false));
        }
        return conditions;
    }

    /** Number lookup: there is no lookup server here, so the search only starts. */
    public static void k(Context context, CDOPhoneNumber number, CDOSearchProcessListener listener) {
        listener.B();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("calldorado_conditions", Context.MODE_PRIVATE);
    }
}
