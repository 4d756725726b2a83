// Stand-in for the ad engine's server settings and purchase state. Nothing can be bought
// here, so the purchase checks answer unpaid (false).
package engine.app.server.v2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Slave {
    public static List<LaunchCount> LAUNCH_NON_REPEAT_COUNT = new ArrayList<>();
    public static String fullAdsFlag = null;
    /** Store page of the app, set by EngineAppApplication. */
    public static String m3;

    public static class LaunchCount {
        public String launch_rate;
    }

    public static boolean hasPurchased(Context context) {
        return false;
    }

    public static boolean isPremium(Context context) {
        return false;
    }

    public static boolean isCalldoradoEnabled(Context context) {
        return true;
    }
}
