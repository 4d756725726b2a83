// Stand-in for the ad engine's helpers: number parsing, the stored page position, sharing,
// the store pages, feedback mail and the terms-and-conditions layout. Analytics do nothing.
package engine.app.serviceprovider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

public class Utils {

    public static int stringToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setCurrentPosition(Context context, int position) {
        context.getSharedPreferences("engine_utils", Context.MODE_PRIVATE).edit()
                .putInt("current_position", position).apply();
    }

    public static void b(Context context, String event) {
    }

    public void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName(activity));
        intent.putExtra(Intent.EXTRA_TEXT, storePage(activity));
        start(activity, Intent.createChooser(intent, null));
    }

    public void moreApps(Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps")));
    }

    public void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName(activity));
        start(activity, intent);
    }

    public void openPlayStore(Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(storePage(activity))));
    }

    public void setTncLayout(Activity activity, LinearLayout layout, boolean show) {
        if (layout != null) {
            layout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private static String storePage(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
